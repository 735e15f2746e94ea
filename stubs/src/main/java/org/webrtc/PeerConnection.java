// Stand-in for WebRTC's PeerConnection (a device and renderer, not rebuilt): it makes session
// descriptions and reports the connection CONNECTED once a local and a remote one are both set,
// so two sides connect only when they really exchanged them. No media flows.
package org.webrtc;

import java.util.List;
import java.util.UUID;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState state);
    }

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private SessionDescription local, remote;
    private IceConnectionState state = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // The observer is called before this returns and constraints are ignored; WebRTC calls
        // back later on its signalling thread.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        local = sdp;
        sdpObserver.onSetSuccess();
        check();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Only the leading v=0 is checked here; WebRTC parses the whole description.
        if (sdp.description == null || !sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("not a session description");
            return;
        }
        remote = sdp;
        sdpObserver.onSetSuccess();
        check();
    }

    private void check() {
        if (local != null && remote != null && state == IceConnectionState.NEW) {
            state = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(state);
        }
    }

    public synchronized void close() {
        if (state != IceConnectionState.CLOSED) {
            state = IceConnectionState.CLOSED;
            observer.onIceConnectionChange(state);
        }
    }

    private static String sdp() {
        return "v=0\r\no=- " + Math.abs(UUID.randomUUID().getMostSignificantBits()) + " 2 IN IP4 host\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=rtpmap:96 VP8/90000\r\n";
    }
}
