// The call signalling server (outside code): a small working relay on Java-WebSocket. A client
// registers in a room ({"cmd":"register","roomid","clientid"}); once the room holds two, each gets
// {"cmd":"ready","initiator"} (the later one makes the offer); {"cmd":"send","msg"} goes on to the
// other client as {"msg"}; when a client leaves, the other gets a bye.
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignallingRelay extends WebSocketServer {
    public static final int PORT = 8089;
    public static final String URL = "ws://rtc-server.example:" + PORT + "/";

    private final Map<String, List<WebSocket>> rooms = new HashMap<>();

    public SignallingRelay() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        setReuseAddr(true);
        setDaemon(true);
    }

    private static SignallingRelay running;

    /** Starts the relay once for this JVM; it stops with it. */
    public static synchronized void ensureStarted() throws InterruptedException {
        if (running != null) return;
        running = new SignallingRelay();
        running.start();
        Thread.sleep(300);
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    @Override
    public synchronized void onMessage(WebSocket socket, String message) {
        JsonObject frame = JsonParser.parseString(message).getAsJsonObject();
        String cmd = frame.get("cmd").getAsString();
        if (cmd.equals("register")) {
            String room = frame.get("roomid").getAsString();
            socket.setAttachment(room);
            List<WebSocket> members = rooms.computeIfAbsent(room, k -> new ArrayList<>());
            members.add(socket);
            if (members.size() == 2) {
                members.get(0).send("{\"cmd\":\"ready\",\"initiator\":false}");
                members.get(1).send("{\"cmd\":\"ready\",\"initiator\":true}");
            }
        } else if (cmd.equals("send")) {
            JsonObject out = new JsonObject();
            out.addProperty("msg", frame.get("msg").getAsString());
            for (WebSocket other : others(socket)) other.send(out.toString());
        }
    }

    private List<WebSocket> others(WebSocket socket) {
        List<WebSocket> others = new ArrayList<>(rooms.getOrDefault((String) socket.getAttachment(), new ArrayList<>()));
        others.remove(socket);
        return others;
    }

    @Override
    public synchronized void onClose(WebSocket socket, int code, String reason, boolean remote) {
        for (WebSocket other : others(socket)) {
            if (other.isOpen()) other.send("{\"msg\":\"{\\\"type\\\":\\\"bye\\\"}\"}");
        }
        List<WebSocket> members = rooms.get((String) socket.getAttachment());
        if (members != null) members.remove(socket);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
