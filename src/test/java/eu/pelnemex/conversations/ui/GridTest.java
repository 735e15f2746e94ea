/*
 * Checks the user grids and the user list screen against users registered with the local
 * BackendServer over HTTP. register creates a user as another phone would and returns its
 * dv-prefixed address, and openGrid reaches a grid through a contacts-screen FAB. menu and choose
 * stand in for the action bar and its single-choice dialogs. Names carry a nanoTime tag so each
 * test finds its own users among any that other tests registered, which is why most checks use
 * contains or positions of tagged names.
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixdanor.video.chat.Device;
import com.ixdanor.video.chat.R;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import entities.ContactItem;

/** The user grids read from the users database that the replacement backend fills. */
public class GridTest extends SignedInTest {

    /** Another phone's user registers with the backend (or is pushed to trending). */
    void call(String path, String signed, String json) throws Exception {
        // post's result is divided by 100, so any value from 200 to 299 passes; for example, 201
        // gives 2.
        assertEquals(2, post(BackendServer.HOST + path, signed, json) / 100);
    }

    String register(String name, String gender) throws Exception {
        // The hex id serves as userKey and, prefixed with t, as the token, and gender travels in
        // the email field. The returned dv plus id is the address peer can log in as, and
        // substring(2) recovers the id from it.
        String id = Long.toHexString(System.nanoTime());
        call("registration/v1/registerDeviceForChat", id, "{\"userKey\":\"" + id + "\",\"token\":\"t" + id
                + "\",\"name\":\"" + name + "\",\"email\":\"" + gender + "\"}");
        return "dv" + id;
    }

    /** The grid opened from the contacts screen's FAB menu button. */
    FirebaseGridActivity openGrid(int fab) {
        StartConversationActivity contacts = start(StartConversationActivity.class, new Intent(app, StartConversationActivity.class));
        // The FAB click only records an intent. started fetches it and start launches the grid
        // with it, since a recorded activity is not launched on its own.
        contacts.findViewById(fab).performClick();
        return start(FirebaseGridActivity.class, started(contacts, FirebaseGridActivity.class.getName()));
    }

    static List<String> names(FirebaseGridActivity grid) {
        GridView view = grid.findViewById(R.id.gridView);
        List<String> names = new ArrayList<>();
        // Names come in adapter order, which the tests compare with the expected newest-first
        // order.
        for (int i = 0; i < view.getAdapter().getCount(); i++) names.add(((ContactItem) view.getAdapter().getItem(i)).getDisplayName());
        return names;
    }

    /** The options menu as the action bar builds it. */
    static Menu menu(android.app.Activity activity) {
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        // onCreateOptionsMenu fills the popup's menu so findItem and onOptionsItemSelected work
        // without a real action bar.
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Picks an entry of the single-choice dialog that the menu item opens. */
    static void choose(android.app.Activity activity, Menu menu, int item, int position) {
        activity.onOptionsItemSelected(menu.findItem(item));
        // The item click goes to the latest dialog, and idling runs what the click posted to the
        // main thread before the caller asserts.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newUsersShowNewestFirstAndInTheirGenderFilter() throws Exception {
        String tag = Long.toHexString(System.nanoTime());
        // an entry that makes no user address is left out
        call("registration/v1/registerDeviceForChat", "no address " + tag, "{\"userKey\":\"no address " + tag
                + "\",\"token\":\"t" + tag + "\",\"name\":\"Nobody\",\"email\":\"female\"}");
        // Dave registers after Carol, so newest first puts Dave at 0 and Carol at 1.
        register("Carol " + tag, "female");
        register("Dave " + tag, "male");
        FirebaseGridActivity grid = openGrid(R.id.fab2);
        Device.waitFor(() -> names(grid).contains("Carol " + tag));
        assertEquals(List.of("Dave " + tag, "Carol " + tag), names(grid).subList(0, 2));
        Menu menu = menu(grid);
        assertEquals("New", grid.getActionBar().getTitle().toString());
        // Filter entry 0 keeps Carol and drops Dave, and the choice is saved as selected_filter 1.
        choose(grid, menu, R.id.action_filters, 0);
        Device.waitFor(() -> names(grid).contains("Carol " + tag));
        assertFalse(names(grid).contains("Dave " + tag));
        assertEquals(1L, prefs.getLong("selected_filter", 0));
    }

    @Test
    public void aUserPushedToTrendingShowsInTrending() throws Exception {
        String tag = Long.toHexString(System.nanoTime());
        String erin = register("Erin " + tag, "female");
        register("Frank " + tag, "male");
        // The trending call takes the bare id, without the dv prefix that register added.
        call("pushToTrending/v1/quadeLia", erin.substring(2), "{\"userId\":\"" + erin.substring(2) + "\"}");
        FirebaseGridActivity grid = openGrid(R.id.fab3);
        Device.waitFor(() -> names(grid).contains("Erin " + tag));
        assertFalse(names(grid).contains("Frank " + tag));
        GridView view = grid.findViewById(R.id.gridView);
        View cell = view.getAdapter().getView(names(grid).indexOf("Erin " + tag), null, view);
        assertEquals("United States", ((TextView) cell.findViewById(R.id.contact_subtitle)).getText().toString());
    }

    @Test
    public void nearbyShowsTheCountrysUsersAndSaysWhenAnotherHasNone() throws Exception {
        String tag = Long.toHexString(System.nanoTime());
        register("Gina " + tag, "female");
        FirebaseGridActivity grid = openGrid(R.id.fab4);
        Device.waitFor(() -> names(grid).contains("Gina " + tag));
        Menu menu = menu(grid);
        assertEquals("Nearby - US", grid.getActionBar().getTitle().toString());
        String[] codes = grid.getResources().getStringArray(R.array.country_code);
        // The entry is found by looking up IN in the country_code array rather than by a fixed
        // position. With no users there, the empty view shows its message and the grid stays
        // empty.
        choose(grid, menu, R.id.action_locations, java.util.Arrays.asList(codes).indexOf("IN"));
        TextView empty = grid.findViewById(android.R.id.empty);
        Device.waitFor(() -> "Users not found for selected country.".equals(empty.getText().toString()));
        assertTrue(names(grid).isEmpty());
    }

    @Test
    public void aUserRegisteringWhileTheGridIsOpenComesBehindTheBanner() throws Exception {
        String tag = Long.toHexString(System.nanoTime());
        // Forty users match the 40 cells the grid holds after its first load, so reaching that
        // size means the load finished.
        for (int i = 0; i < 40; i++) register("User " + i + " " + tag, "female");
        FirebaseGridActivity grid = openGrid(R.id.fab2);
        Device.waitFor(() -> names(grid).size() == 40);
        // A user who registers while the grid is open is held back behind the snackbar banner, and
        // clicking the banner brings Hank, the newest, to the front.
        register("Hank " + tag, "male");
        TextView banner = grid.findViewById(R.id.snackbar_message);
        Device.waitFor(() -> grid.findViewById(R.id.snackbar).getVisibility() == View.VISIBLE);
        assertEquals("New entries! touch to see them", banner.getText().toString());
        assertFalse(names(grid).contains("Hank " + tag));
        banner.performClick();
        assertEquals("Hank " + tag, names(grid).get(0));
    }

    @Test
    public void loadMoreBringsOlderUsersUntilThereAreNoMore() throws Exception {
        String tag = Long.toHexString(System.nanoTime());
        // With 45 users and 40 in the first load, users 0 to 4 are left for load more, so User 4
        // must be missing.
        for (int i = 0; i < 45; i++) register("User " + i + " " + tag, "male");
        FirebaseGridActivity grid = openGrid(R.id.fab2);
        Device.waitFor(() -> names(grid).size() == 40);
        assertFalse(names(grid).contains("User 4 " + tag));
        GridView view = grid.findViewById(R.id.gridView);
        // Selecting the last loaded cell, position 39, and idling makes the load-more view appear.
        view.setSelection(39);
        shadowOf(Looper.getMainLooper()).idle();
        View more = grid.findViewById(R.id.loadMoreUsers);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        Device.waitFor(() -> names(grid).contains("User 0 " + tag));
        // Keeps clicking, up to 100 times with 100 ms of looper time each, until the toast says
        // there are no more users, after which the load-more view must be gone.
        for (int i = 0; i < 100 && !"No more users to load.".equals(ShadowToast.getTextOfLatestToast()); i++) {
            more.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertEquals("No more users to load.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void theListScreenShowsEachUserOnceAndSendsAFriendRequest() throws Exception {
        String tag = Long.toHexString(System.nanoTime());
        String ivy = register("Ivy " + tag, "female");
        // The peer logs in as Ivy's address, so a friend request sent from the list reaches this
        // connection, whose listener records it without answering.
        XMPPTCPConnection peer = peer(ivy);
        List<String> asked = new ArrayList<>();
        Roster.getInstanceFor(peer).setSubscriptionMode(Roster.SubscriptionMode.manual);
        Roster.getInstanceFor(peer).addSubscribeListener((from, presence) -> {
            asked.add(from.asBareJid().toString());
            return null;
        });
        FirebaseContactActivity list = start(FirebaseContactActivity.class,
                new Intent(app, FirebaseContactActivity.class).putExtra("searchType", "new"));
        Device.waitFor(() -> list.getUsers().stream().anyMatch(c -> c.getDisplayName().equals("Ivy " + tag)));
        // Ivy must appear exactly once in getUsers, even though the list may be loaded more than
        // once.
        assertEquals(1, list.getUsers().stream().filter(c -> c.getDisplayName().equals("Ivy " + tag)).count());
        ListView rows = list.findViewById(R.id.choose_contact_list);
        // The row position is Ivy's index in getUsers. Clicking it opens a confirmation whose
        // positive button sends the request and shows the toast.
        int at = list.getUsers().indexOf(list.getUsers().stream().filter(c -> c.getDisplayName().equals("Ivy " + tag)).findFirst().get());
        rows.performItemClick(rows.getAdapter().getView(at, null, rows), at, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Device.waitFor(() -> asked.contains(myJid()));
        assertEquals("Friend request sent.", ShadowToast.getTextOfLatestToast());
    }
}
