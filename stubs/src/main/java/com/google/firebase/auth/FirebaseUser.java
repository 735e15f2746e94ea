// Stand-in for firebase-auth's FirebaseUser.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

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

    /** A new ID token of this user on every call (no token service here: nothing checks it). */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(uid + "." + UUID.randomUUID()));
    }
}
