// Stand-in for WebRTC's PeerConnectionFactory.
package org.webrtc;

public class PeerConnectionFactory {
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        // The configuration and its ICE servers are ignored here.
        return new PeerConnection(observer);
    }
}
