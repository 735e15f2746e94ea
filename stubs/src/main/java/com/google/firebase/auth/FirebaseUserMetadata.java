// Stand-in for firebase-auth's FirebaseUserMetadata: when this device's user last signed in.
package com.google.firebase.auth;

public class FirebaseUserMetadata {
    private final long lastSignInTimestamp;

    FirebaseUserMetadata(long lastSignInTimestamp) {
        this.lastSignInTimestamp = lastSignInTimestamp;
    }

    public long getLastSignInTimestamp() {
        return lastSignInTimestamp;
    }
}
