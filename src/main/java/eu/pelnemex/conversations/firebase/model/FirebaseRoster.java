/*
 * Holds four public String fields; the empty constructor leaves them null and the other sets all
 * four in order.
 */
package eu.pelnemex.conversations.firebase.model;

public class FirebaseRoster {
    public String nm;
    public String fb;
    public String st;
    public String pc;

    public FirebaseRoster() {
    }

    public FirebaseRoster(String nm, String fb, String st, String pc) {

        this.nm = nm;
        this.fb = fb;
        this.st = st;
        this.pc = pc;
    }

}
