/*
 * Holds three public String fields, which are null after the empty constructor or all set by the
 * three-argument one.
 */
package eu.pelnemex.conversations.firebase.model;

public class FirebaseUserProfile {

    public String id;
    public String nm;
    public String fb;

    public FirebaseUserProfile() {

    }

    public FirebaseUserProfile(String id, String nm, String fb) {
        this.id = id;
        this.nm = nm;
        this.fb = fb;
    }
}
