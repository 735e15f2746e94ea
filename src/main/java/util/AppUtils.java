/*
 * Stores a call-state flag in the app's default shared preferences and posts friend-request
 * notifications. Both notification methods go through notify. It makes sure the channel exists,
 * flags the intent so it can be launched from outside an activity, and shows an auto-cancelling
 * notification. The notification's id also serves as the pending intent's request code.
 */
package util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.ixdanor.video.chat.R;

import eu.pelnemex.conversations.ui.PendingInviteContactActivity;
import eu.pelnemex.conversations.ui.StartConversationActivity;

/** Whether a call is on ("Y") or not ("N"), and the friend-request notifications. */
public final class AppUtils {
    private static final String CHANNEL = "invites";

    private AppUtils() {
    }

    public static void setCallState(String state, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("CALL_STATE", state).apply();
    }

    /**
     * Falls back to "N" when nothing is stored, so a fresh install reads as no call in progress.
     */
    public static String getCallState(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("CALL_STATE", "N");
    }

    public static void showInviteRequestNotification(Context context) {
        // Because the id is fixed, a newer request replaces the earlier notification instead of
        // adding a second one.
        notify(context, 7001, "New friend request", "Tap to see who wants to be your friend.",
                new Intent(context, PendingInviteContactActivity.class).putExtra("multiple", false));
    }

    public static void showInviteAcceptedNotification(Context context, String name) {
        notify(context, 7002, "Friend request accepted", name + " is now your friend.",
                new Intent(context, StartConversationActivity.class));
    }

    private static void notify(Context context, int id, String title, String text, Intent open) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not duplicate it, so this can run on
        // every call; the NotificationChannel constructor needs Android 8.0 or later.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Friend requests", NotificationManager.IMPORTANCE_DEFAULT));
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP drops any
        // screens above an existing instance of the target.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each kind uses its own id as the request code, so FLAG_UPDATE_CURRENT refreshes only
        // that kind's pending intent and never the other one's.
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_person_add_white_24dp)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }
}
