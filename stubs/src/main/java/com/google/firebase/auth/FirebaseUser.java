// Stand-in for firebase-auth's FirebaseUser.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final FirebaseUserMetadata metadata = new FirebaseUserMetadata(System.currentTimeMillis());

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public FirebaseUserMetadata getMetadata() {
        return metadata;
    }

    public String getUid() {
        return uid;
    }
}
