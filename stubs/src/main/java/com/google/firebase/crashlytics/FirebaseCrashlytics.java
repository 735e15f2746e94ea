// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): keeps the records in memory.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final List<Throwable> recorded = new ArrayList<>();
    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void recordException(Throwable throwable) {
        // Only kept in memory and never reported, unlike the real SDK, which uploads non-fatal
        // reports.
        recorded.add(throwable);
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }
}
