package entities;

import java.util.HashMap;
import java.util.Map;

/** The statuses a contact is online with, one per resource. */
public class Presences {
    public static final int CHAT = 0, ONLINE = 1, AWAY = 2, XA = 3, DND = 4, OFFLINE = 5;

    private final Map<String, Integer> statuses = new HashMap<>();

    public synchronized void set(String resource, int status) {
        if (status == OFFLINE) statuses.remove(resource);
        else statuses.put(resource, status);
    }

    /** The most available status over all resources, OFFLINE when there is none. */
    public synchronized int getMostAvailableStatus() {
        int best = OFFLINE;
        for (int status : statuses.values()) best = Math.min(best, status);
        return best;
    }
}
