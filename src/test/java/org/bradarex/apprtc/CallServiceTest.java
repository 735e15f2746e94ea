/*
 * Exercises the CallService singleton against an in-process BackendServer that is started once for
 * the class with the shared KEY; the service sends that key through setUserToken, and a different
 * token is refused with a 401. Before each test the server's user and push tables are emptied and
 * default preferences are written. A test may seed server users through known and a local identity
 * through signedIn, then call one service method with a Result and block in await until either
 * callback sets done. Assertions then read what the server recorded and what the service wrote to
 * SharedPreferences or to static fields of CallActivity and MyFcmListenerService.
 */
package org.bradarex.apprtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import com.ixdanor.video.chat.Device;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import android.content.Intent;

import com.daltalor.callapi.backend.getRallaNor.model.User;
import com.google.firebase.messaging.FirebaseMessaging;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallServiceTest {
    /**
     * Both the server constructor and setUserToken get this key, so requests pass the server's
     * check unless a test swaps the token.
     */
    static final String KEY = Device.KEY;
    /**
     * Static because one server serves every test; setUp clears its users and pushes, but reports
     * and trending are cleared only by the tests that read them.
     */
    static BackendServer server;
    /**
     * The service is a shared singleton, so a token set in one test stays in force until setUp
     * restores KEY.
     */
    final CallService service = CallService.getDefaultInstance();
    Context ctx;
    SharedPreferences prefs;

    /**
     * Records that the service finished and with which exception; error stays null on success,
     * which most tests assert.
     */
    static class Result extends CallService.Callback {
        boolean done;
        Exception error;

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onError(Exception e) {
            // The error is stored before done is set, because await returns as soon as done is
            // true and the test reads error right away.
            error = e;
            done = true;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer(KEY);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Emptying users and pushes makes lastPush and pushes.get(0) see only this test's pushes
        // and gives registration checks an empty table.
        server.users.clear();
        server.pushes.clear();
        // Restores the valid key because aWrongSignatureIsRefused replaces it on the shared
        // singleton.
        service.setUserToken(KEY);
        // GCM_ID is the token registerForChat uploads, which is why the first test expects
        // "token-me" on the stored user.
        prefs.edit().putString("APP_PREFIX", "dv").putString("GCM_ID", "token-me").apply();
    }

    static void waitFor(BooleanSupplier condition) {
        Device.waitFor(condition);
    }

    /**
     * Returns the same Result so the caller can check error once either callback has run.
     */
    static Result await(Result r) {
        waitFor(() -> r.done);
        return r;
    }

    @Test
    public void registerForChatStoresTheServersAnswer() {
        Result r = new Result();
        service.registerForChat("12345678901234", "Alice", "female", null, "sender", 1, ctx, r);
        await(r);
        assertNull(r.error);
        BackendServer.User u = server.users.get("12345678901234");
        assertEquals("Alice", u.name);
        assertEquals("female", u.gender);
        assertEquals("token-me", u.token);
        assertEquals("12345678901234", prefs.getString("USER_ID", null));
        // The XMPP server and password come from the server's answer, so the stored preferences
        // must equal what the server generated for this user.
        assertEquals(BackendServer.XMPP_SERVER, prefs.getString("XMPP_SERVER", null));
        assertEquals(u.xmppPassword, prefs.getString("XMPP_PWD", null));
    }

    /** A user the server already knows, as another device registered it. */
    static BackendServer.User known(String id, String name, String token) {
        BackendServer.User u = new BackendServer.User();
        u.id = id;
        u.name = name;
        u.token = token;
        u.versionCode = 1;
        // Writing straight into the server's table skips the registration call, so callees and
        // contacts can be set up without the service.
        server.users.put(id, u);
        return u;
    }

    /**
     * Makes id the local user on both sides; the remoteName "Me" checked in pushed data comes from
     * USER_NAME set here.
     */
    void signedIn(String id) {
        known(id, "Me", "token-me");
        prefs.edit().putString("USER_ID", id).putString("USER_NAME", "Me")
                .putString("PREFIX_DETAILS", server.prefixDetails()).apply();
    }

    Map<String, String> lastPush() {
        // Reads the data of the newest push; with no recorded push the index is -1 and the lookup
        // throws, failing the test.
        return server.pushes.get(server.pushes.size() - 1).data;
    }

    @Test
    public void registerSendsTheMessagingTokenThroughTheOldRegistration() {
        Result r = new Result();
        service.register("5550001", "Bob", "project-1", ctx, r);
        await(r);
        assertNull(r.error);
        // The expected token is whatever FirebaseMessaging hands out in this environment, not
        // GCM_ID from setUp, so register must fetch it from Firebase.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, server.users.get("5550001").token);
        assertEquals("5550001", prefs.getString("USER_ID", null));
        assertEquals("project-1", prefs.getString("GOOGLE_CLOUD_PROJECT_ID", null));
    }

    @Test
    public void aWrongSignatureIsRefused() {
        service.setUserToken("not-the-key");
        Result r = new Result();
        service.registerForChat("12345678901234", "Alice", "female", null, "sender", 1, ctx, r);
        await(r);
        // The message doubles as the assertion text so an unexpected failure shows what the
        // service reported; only the 401 in it is required.
        assertTrue(r.error.getMessage(), r.error.getMessage().contains("401"));
        assertNull(prefs.getString("USER_ID", null));
        assertTrue(server.users.isEmpty());
    }

    @Test
    public void updateProfileInfoChangesTheStoredProfile() {
        known("777", "Old", "t");
        // No callback is given, so the test polls the server's table until the new name appears,
        // then expects gender and facebookId to have changed with it.
        service.updateProfileInfo("777", "New Name", "male", "fb777", 1, ctx, null);
        waitFor(() -> "New Name".equals(server.users.get("777").name));
        assertEquals("male", server.users.get("777").gender);
        assertEquals("fb777", server.users.get("777").facebookId);
    }

    @Test
    public void updateRegIdToServerUploadsTheCurrentToken() {
        known("888", "Me", "old-token");
        prefs.edit().putString("USER_ID", "888").apply();
        Result r = new Result();
        service.updateRegIdToServer(ctx, r);
        await(r);
        assertNull(r.error);
        // The stored "old-token" must be replaced by the Firebase token for the user named in
        // USER_ID.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), server.users.get("888").token);
    }

    @Test
    public void getCountryCodeStoresCodeAndCity() {
        service.getCountryCode(ctx);
        // getCountryCode takes no callback; the test waits for COUNTRY_CODE and then expects
        // CITY_NAME to have been written as well.
        waitFor(() -> prefs.getString("COUNTRY_CODE", null) != null);
        assertNotNull(prefs.getString("CITY_NAME", null));
    }

    @Test
    public void loadPrefixDetailsFeedsTheServerTable() {
        Result r = new Result();
        service.loadPrefixDetails(ctx, r);
        await(r);
        assertNull(r.error);
        // The lookups below read this stored table: prefix "dv" gives the server host, "firebase"
        // the users database, and the unknown "zz" null.
        assertEquals(server.prefixDetails(), prefs.getString("PREFIX_DETAILS", null));
        assertEquals(BackendServer.HOST, service.getServerUrl("dv", ctx));
        assertEquals(BackendServer.USERS_DB, service.getServerUrl("firebase", ctx));
        assertNull(service.getServerUrl("zz", ctx));
        // isFbUser returns a boxed Boolean, so a null result fails here just as true would.
        assertEquals(Boolean.FALSE, service.isFbUser("vv", ctx));
        // Worked example: "dv123" loses its "dv" prefix, leaving id 123, and type "small" and
        // count "2" are appended as given.
        assertEquals("https://endpoints.example/getfbpic?id=123&type=small&count=2",
                service.getFBImageUrl("dv123", "small", ctx, "2"));
    }

    @Test
    public void initiateCallRingsTheCallee() {
        signedIn("100");
        known("200", "Callee", "token-callee");
        Result r = new Result();
        // The caller is "100" from signedIn; the push to the callee's token carries that id, the
        // name "Me" and the video flag as the string "true".
        service.initiateCall("200", true, ctx, "dv", r);
        await(r);
        assertNull(r.error);
        assertNotNull(MyFcmListenerService.activeSession);
        assertEquals("token-callee", server.pushes.get(0).token);
        assertEquals("INCOMING_CALL", lastPush().get("type"));
        assertEquals("100", lastPush().get("remoteId"));
        assertEquals("Me", lastPush().get("remoteName"));
        assertEquals("true", lastPush().get("videoStatus"));
    }

    @Test
    public void callingAnUnknownUserIsInvalidRemote() {
        signedIn("100");
        Result r = new Result();
        // User 999 is not in the server's table, so the call fails with INVALID_REMOTE and no push
        // goes out.
        service.initiateCall("999", true, ctx, "dv", r);
        await(r);
        assertEquals("INVALID_REMOTE", r.error.getMessage());
        assertTrue(server.pushes.isEmpty());
    }

    @Test
    public void callResponseAnswersTheCallerAndStoresTheSession() {
        signedIn("200");
        known("100", "Caller", "token-caller");
        server.calls.put("100", "0123456789abcdef"); // the caller's session
        Result r = new Result();
        // callResponse puts its outcome in CallActivity's static fields: connected, not initiator,
        // width 640 as an Integer, and a WebSocket URL on the RTC server.
        service.callResponse("100", true, ctx, "dv", r);
        await(r);
        assertNull(r.error);
        assertTrue(CallActivity.callConnected);
        assertEquals(Integer.valueOf(640), CallActivity.videoWidth);
        assertFalse(CallActivity.initiator);
        assertEquals("CALL_RESPONSE", lastPush().get("type"));
        assertEquals("true", lastPush().get("answered"));
        assertNotNull(lastPush().get("data"));
        assertTrue(CallActivity.wsUrl.startsWith("ws://rtc-server.example:8089/r"));
    }

    @Test
    public void reportUserFilesAReport() {
        signedIn("100");
        server.reports.clear();
        service.reportUser("dv555", ctx);
        waitFor(() -> !server.reports.isEmpty());
        // Worked example: reporting "dv555" files id "555", the app prefix "dv" removed.
        assertEquals("555", server.reports.get(0).get("reportedUser").getAsString());
    }

    @Test
    public void chatViaGcmPushesTheMessage() {
        signedIn("100");
        known("300", "Friend", "token-friend");
        Result r = new Result();
        // The pushed remoteJid is the sender's, built from prefix "dv", signed-in id "100" and
        // host "localhost", mirroring the recipient jid passed in.
        service.chatViaGCM("300", "hello", "m1", "dv300@localhost", ctx, null, r);
        await(r);
        assertNull(r.error);
        assertEquals("CHAT_MESSAGE", lastPush().get("type"));
        assertEquals("hello", lastPush().get("body"));
        assertEquals("dv100@localhost", lastPush().get("remoteJid"));
    }

    @Test
    public void pushToTrendingAddsTheUserToTrending() {
        signedIn("100");
        server.trending.clear();
        service.pushToTrending(ctx);
        waitFor(() -> !server.trending.isEmpty());
        assertEquals("Me", server.trending.get(0).get("userName").getAsString());
    }

    @Test
    public void syncMobileNumbersFindsKnownNumbers() {
        signedIn("100");
        known("9876543210", "Carol", "t");
        User contact = new User();
        // The contact only matches known user 9876543210 once spaces and the leading "+91" are
        // dropped from this number.
        contact.set("phoneNumber", "+91 98765 43210");
        Result r = new Result();
        service.syncMobileNumbers(Collections.singletonList(contact), ctx, false, r);
        await(r);
        assertNull(r.error);
        // The matches arrive as a static Object on CallActivity, so the test casts it to a list.
        List<?> matching = (List<?>) CallActivity.matchingUsersObj;
        assertEquals(1, matching.size());
        assertEquals("Carol", ((User) matching.get(0)).get("name"));
    }

    @Test
    public void sendMsgToStrangerReachesItsToken() {
        Result r = new Result();
        // No signed-in user is needed; the message goes straight to the given token, so it is the
        // first recorded push.
        service.sendMsgToStranger("TEXT", "hi there", "stranger-token", ctx, r);
        await(r);
        assertNull(r.error);
        assertEquals("stranger-token", server.pushes.get(0).token);
        assertEquals("hi there", lastPush().get("body"));
    }

    @Test
    public void removeUserRemovesTheRegistration() {
        known("400", "Gone", "token-400");
        Result r = new Result();
        service.removeUser("400", "token-400", ctx, r);
        await(r);
        assertNull(r.error);
        assertFalse(server.users.containsKey("400"));
    }

    @Test
    public void inviteFriendSendsTheInvite() {
        signedIn("100");
        known("500", "Dan", "token-dan");
        Result r = new Result();
        service.inviteFriend("500", false, "INVITE_REQUEST", "dv500", ctx, r);
        await(r);
        assertNull(r.error);
        assertEquals("token-dan", server.pushes.get(0).token);
        assertEquals("INVITE_REQUEST", lastPush().get("type"));
        assertEquals("Me", lastPush().get("remoteName"));
    }

    @Test
    public void searchUsersInDocumentPagesWithTheCursor() {
        signedIn("100");
        // 25 users "Bob 0" to "Bob 24" under ids "60" to "624"; the query "bob" must match them
        // regardless of case.
        for (int i = 0; i < 25; i++) known("6" + i, "Bob " + i, "t");
        Result first = new Result();
        service.searchUsersInDocument("bob", "US", ctx, false, first);
        await(first);
        // Paging example: 25 matches give a first page of 20 with cursor "20" saved, then
        // continuing from it gives the last 5 and clears the cursor.
        assertEquals(20, ((List<?>) CallActivity.searchUsersObj).size());
        assertEquals("20", prefs.getString("LAST_DOC_CURSOR", null));
        Result more = new Result();
        service.searchUsersInDocument("bob", "US", ctx, true, more);
        await(more);
        assertEquals(5, ((List<?>) CallActivity.searchUsersObj).size());
        assertNull(prefs.getString("LAST_DOC_CURSOR", null));
    }

    @Test
    public void searchUsersRestApiMatchesNames() {
        signedIn("100");
        known("700", "Erin", "t");
        known("701", "Frank", "t");
        Result r = new Result();
        service.searchUsersRestAPI("eri", ctx, r);
        await(r);
        assertNull(r.error);
        // Only "Erin" contains "eri"; "Frank" and the signed-in "Me" do not, so exactly one
        // result.
        assertEquals(1, ((List<?>) CallActivity.searchUsersObj).size());
    }

    @Test
    public void searchesThatCantReachTheServerReportTheError() throws Exception {
        signedIn("100");
        // With the server down, both searches must end in onError rather than leave done false.
        server.stop();
        try {
            Result paged = new Result();
            service.searchUsersInDocument("bob", "US", ctx, false, paged);
            await(paged);
            assertNotNull(paged.error);
            Result rest = new Result();
            service.searchUsersRestAPI("eri", ctx, rest);
            await(rest);
            assertNotNull(rest.error);
        } finally {
            // Runs even if an assertion fails and assigns a new BackendServer, so later tests find
            // a running server with empty tables.
            startServer();
        }
    }

    @Test
    public void setProfilePictureStoresThePicture() {
        known("100", "Me", "t");
        Result r = new Result();
        service.setProfilePicture("100", "https://pictures.example/me.png", ctx, r);
        await(r);
        assertNull(r.error);
        assertEquals("https://pictures.example/me.png", server.users.get("100").picture);
    }

    @Test
    public void sendFileTellsTheRecipient() {
        signedIn("100");
        known("800", "Gina", "token-gina");
        Result r = new Result();
        service.sendFile("800", "https://files.example/a.jpg", 1234, "dv", "dv", ctx, null, r);
        await(r);
        assertNull(r.error);
        assertEquals("https://files.example/a.jpg", lastPush().get("body"));
    }

    @Test
    public void uploadPictureAcceptsARealImage() throws Exception {
        File png = File.createTempFile("picture", ".png");
        // A real 4x4 PNG in a temporary file, passed as a file URI, gives uploadPicture actual
        // image data to upload.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        Result r = new Result();
        service.uploadPicture("100", true, "gs://bucket/pictures/100/p.png", png.toURI().toString(), ctx, r);
        await(r);
        assertNull(r.error);
    }

    @Test
    public void startLaunchesTheNegotiatedCall() {
        prefs.edit().putString("LIVETALK_USER_ID", "me-live").apply();
        // Must run before start: it supplies the width 640 that start saves as
        // LIVETALK_VIDEO_WIDTH.
        service.setCallActivityStatus(640, 480, "peer", "me", true, null);
        Result r = new Result();
        service.start("room-1", true, ctx, null, true, false, false, r);
        // No await: start has already called the callback by the time it returns.
        assertTrue(r.done);
        assertNull(r.error);
        // Robolectric's shadow records the started activity; its extras must carry CLIENT_ID from
        // LIVETALK_USER_ID and the room id as REMOTE_CLIENT_ID.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("me-live", started.getStringExtra("com.tinybyte.tartc.CLIENT_ID"));
        assertEquals("room-1", started.getStringExtra("com.tinybyte.tartc.REMOTE_CLIENT_ID"));
        assertFalse(CallActivity.isCallNegotiated);
        assertEquals(640, prefs.getInt("LIVETALK_VIDEO_WIDTH", 0));
    }
}
