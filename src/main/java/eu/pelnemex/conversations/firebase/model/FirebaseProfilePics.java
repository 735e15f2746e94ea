/*
 * Holds three public Strings, which the empty constructor leaves null and the other constructor
 * sets together.
 */
package eu.pelnemex.conversations.firebase.model;

public class FirebaseProfilePics {

    public String key;
    public String url;
    public String lks;

    public FirebaseProfilePics() {

    }

    public FirebaseProfilePics(String key, String url, String lks) {
        this.key = key;
        this.url = url;
        this.lks = lks;
    }
}
