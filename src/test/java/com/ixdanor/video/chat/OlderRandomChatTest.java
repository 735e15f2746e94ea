/*
 * Drives the older random chat package from its first screen: sign-in, gender choice, matching
 * against the chat/v1 match endpoint, reporting after a call, and cancelling. Static keys of its
 * MainActivity are cleared before each test. signInAndChooseGender keeps the matching controller,
 * which later tests pause and resume so that the screen sends queued work.
 */
package com.ixdanor.video.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.CallEndAlert;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import eu.pelnemex.conversations.ui.SignedInTest;

/** The older random chat (com.quaviro.livetalk) started as a screen: sign-in, gender, matching. */
public class OlderRandomChatTest extends SignedInTest {
    ActivityController<com.quaviro.livetalk.MainActivity> matching;

    @Before
    public void newProcess() {
        // These keys live in static fields; clearing them makes each test sign in again, as a
        // fresh process would.
        com.quaviro.livetalk.MainActivity.appKey = null;
        com.quaviro.livetalk.MainActivity.appKeySignature = null;
        CallActivity.wsUrl = null;
    }

    /** Another phone of the older version asks for a match. */
    void olderPhone(String id) throws Exception {
        // Signs the caller's own id, so olderPhone("older-peer") enters "older-peer" as a waiting
        // user; anything other than HTTP 200 fails the test.
        assertEquals(200, post("https://api.example/_ah/api/chat/v1/match", null,
                "{\"userId\":\"" + id + "\",\"signature\":\"" + server.sign(id) + "\"}"));
    }

    com.quaviro.livetalk.MainActivity signInAndChooseGender() {
        // Built with no intent, like the launcher would build it; the gender button is clicked
        // only after the login view shows, and "male" is then expected in the preferences.
        com.quaviro.livetalk.FirstActivity first = Robolectric.buildActivity(com.quaviro.livetalk.FirstActivity.class).setup().get();
        Device.waitFor(() -> first.findViewById(R.id.login_view).getVisibility() == View.VISIBLE);
        first.findViewById(R.id.gender_malebtn).performClick();
        Intent next = started(first, com.quaviro.livetalk.MainActivity.class.getName());
        matching = Robolectric.buildActivity(com.quaviro.livetalk.MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return matching.get();
    }

    @Test
    public void theGenderChoiceLeadsToMatchingAndAWaitingUserIsMatched() throws Exception {
        olderPhone("older-peer");
        com.quaviro.livetalk.MainActivity main = signInAndChooseGender();
        assertEquals("male", prefs.getString("LIVETALK_GENDER", null));
        matchedCall(main);
        assertEquals("older-peer", CallActivity.callerId);
    }

    /** Start matching; the call screen that the match opens. */
    Intent matchedCall(com.quaviro.livetalk.MainActivity main) {
        // The array keeps the first CallActivity intent found, so later checks succeed without
        // calling started again.
        main.findViewById(R.id.btn_start).performClick();
        Intent[] call = new Intent[1];
        Device.waitFor(() -> call[0] != null || (call[0] = started(main, CallActivity.class.getName())) != null);
        return call[0];
    }

    @Test
    public void aReportFromTheEndOfAMatchedCallReachesTheBackend() throws Exception {
        olderPhone("older-peer");
        com.quaviro.livetalk.MainActivity main = signInAndChooseGender();
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, matchedCall(main)).setup().get();
        screen.findViewById(R.id.button_call_disconnect).performClick();
        CallEndAlert alert = Robolectric.buildActivity(CallEndAlert.class, started(screen, CallEndAlert.class.getName())).setup().get();
        alert.findViewById(R.id.H).performClick();
        MatchingTest.tickAndGo(0);
        MatchingTest.tickAndGo(1);
        matching.pause().resume();
        Device.waitFor(() -> server.reports.stream().anyMatch(r -> r.has("reportedUser")
                && "older-peer,1".equals(r.get("reportedUser").getAsString())));
        matching.pause(); // the screen would match again after its countdown
    }

    @Test
    public void cancelTakesTheUserOffTheWaitingList() {
        com.quaviro.livetalk.MainActivity main = signInAndChooseGender();
        main.findViewById(R.id.btn_start).performClick();
        Device.waitFor(() -> server.waitingCount() == 1 && main.findViewById(R.id.btn_cancel).isEnabled());
        // still waiting after five seconds
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertEquals("MATCHING...", ((android.widget.TextView) main.findViewById(R.id.mainMatchingTxt)).getText().toString());
        assertEquals(1, server.waitingCount());
        main.findViewById(R.id.btn_cancel).performClick();
        Device.waitFor(() -> server.waitingCount() == 0);
    }
}
