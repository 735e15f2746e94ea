package com.ixdanor.video.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.google.firebase.database.FirebaseDatabase;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The host's part: a phone from the store (an Android id, Google Play services) and the app's
 * Firebase project holding the backend key at /flurry_app_id (each character as a 3-digit code).
 */
public final class Device {
    public static final String KEY = "test-secret";

    public static void prepare() {
        prepare("9774d56d682e549c");
    }

    /** A phone with this Android id; the backend knows the user by it. */
    public static void prepare(String androidId) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        StringBuilder codes = new StringBuilder();
        for (char c : KEY.toCharArray()) codes.append(String.format("%03d", (int) c));
        FirebaseDatabase.getInstance().getReference().child("flurry_app_id").setValue(codes.toString());
    }

    /** Runs the main thread until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
