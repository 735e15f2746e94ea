// Stand-in for WebRTC's RendererCommon (a renderer, not rebuilt): how video fits its view.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
