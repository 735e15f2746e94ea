package com.ixdanor.video.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.MyFcmListenerService;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import eu.pelnemex.conversations.ui.SignedInTest;
import eu.pelnemex.conversations.ui.StartConversationActivity;

/** The random chat: going live from the contacts screen, and matching on the replacement backend. */
public class MatchingTest extends SignedInTest {
    ActivityController<MainActivity> matching;

    @Before
    public void newProcess() {
        MainActivity.authSignature = null;
        MainActivity.configKey = null;
        MainActivity.callSucceeded = false;
    }

    /** Another phone asks for a match (or reports a user), as its MainActivity does. */
    int api(String path, String signed, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.example/_ah/api/api/v1/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.replace("AUTH", server.sign(signed)).getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }

    /** Go live: the rules, the sign-in of the random chat, the gender; the matching screen. */
    MainActivity goLive() {
        StartConversationActivity contacts = start(StartConversationActivity.class, new Intent(app, StartConversationActivity.class));
        contacts.findViewById(R.id.golive).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, started(contacts, FirstActivity.class.getName())).setup().get();
        Device.waitFor(() -> first.findViewById(R.id.login_view).getVisibility() == View.VISIBLE);
        first.findViewById(R.id.gender_femalebtn).performClick();
        matching = Robolectric.buildActivity(MainActivity.class, started(first, MainActivity.class.getName())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return matching.get();
    }

    TextView status(MainActivity main) {
        return main.findViewById(R.id.mainMatchingTxt);
    }

    @Test
    public void goingLiveSignsInTheRandomChatAndTheSecondStartSkipsToMatching() {
        goLive();
        assertEquals("female", prefs.getString("LIVETALK_GENDER", null));
        assertNotNull(MainActivity.authSignature);
        FirstActivity again = Robolectric.buildActivity(FirstActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLoneUserWaitsAndCancelTakesItOffTheWaitingList() throws Exception {
        MainActivity main = goLive();
        main.findViewById(R.id.btn_start).performClick();
        assertEquals("MATCHING...", status(main).getText().toString());
        Device.waitFor(() -> main.findViewById(R.id.btn_cancel).isEnabled());
        assertNotNull(MyFcmListenerService.activeSession);
        main.findViewById(R.id.btn_cancel).performClick();
        Device.waitFor(() -> "START MATCHING".equals(status(main).getText().toString()));
        // a second phone finds nobody waiting
        assertEquals(200, api("connect", "peer", "{\"deviceModel\":\"peer\",\"authToken\":\"AUTH\"}"));
        assertEquals(1, server.waitingCount());
    }

    @Test
    public void aWaitingUserIsMatchedAndTheCallScreenStarts() throws Exception {
        api("connect", "peer", "{\"deviceModel\":\"peer\",\"authToken\":\"AUTH\"}");
        MainActivity main = goLive();
        main.findViewById(R.id.btn_start).performClick();
        Device.waitFor(() -> MainActivity.callSucceeded);
        assertNotNull(started(main, CallActivity.class.getName()));
        assertTrue(MainActivity.callSucceeded);
        assertEquals("peer", CallActivity.callerId);
    }

    @Test
    public void aMuchReportedUserIsSuspended() throws Exception {
        MainActivity main = goLive();
        String me = prefs.getString("LIVETALK_USER_ID", null);
        for (int i = 1; i <= 3; i++) {
            api("report", "peer" + i, "{\"userId\":\"peer" + i + "\",\"authToken\":\"AUTH\",\"reportedUser\":\"" + me + ",1\"}");
        }
        main.findViewById(R.id.btn_start).performClick();
        Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Account Alert".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_start).getVisibility());
    }

    @Test
    public void aStoredReportIsSentWhenTheMatchingScreenComesBack() {
        MainActivity main = goLive();
        prefs.edit().putString("reportedUser", "peer,2").apply();
        matching.pause().resume();
        Device.waitFor(() -> prefs.getString("reportedUser", null) == null);
        assertEquals("peer,2", server.reports.get(server.reports.size() - 1).get("reportedUser").getAsString());
    }
}
