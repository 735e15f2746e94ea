/*
 * Shows a scrolling list of users read from a Firebase Realtime Database path chosen by a search
 * type: new, trending, nearby by country, or one profile's likes. Each record becomes a roster
 * Contact, shown through a ContactAdapter. onCreate works out the search type from the launching
 * intent and builds the database reference. onServiceReady attaches a child listener to the last
 * pageSize entries and, for nearby and liked lists, a one-shot value listener that reports an
 * empty result. The floating action menu, the country dialog and the options menu all switch lists
 * the same way: detach the listeners, rebuild dbReference, then call onServiceReady again. Entries
 * are inserted at the front, and a snackbar announces those that arrive while the user is scrolled
 * down.
 */
package eu.pelnemex.conversations.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdanor.video.chat.R;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import eu.pelnemex.conversations.ui.threebytes.FirebaseUser;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;

import adapters.ContactAdapter;
import entities.Account;
import entities.Contact;
import entities.ContactItem;
import jid.Jid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bradarex.apprtc.CallService;

public abstract class FirebaseContactListActivity extends ConversationsBaseActivity {

    /**
     * Backing list for the adapter, which is built over this same instance in onCreate, so changes
     * here appear in the list after notifyDataSetChanged.
     */
    private final List<ContactItem> users = new ArrayList<>();
    private ArrayAdapter<ContactItem> adapter;
    private ListView listView;
    /**
     * Country code used in the nearby path. Null means not yet resolved; once set,
     * buildCountryPath keeps it instead of reading preferences again.
     */
    private String countryCode = null;
    private boolean loading = false;
    /**
     * Entries that arrived while the list was scrolled away from the top. It is reset by a
     * snackbar tap, by scrolling back to the top, and on every reload.
     */
    private int newEntryCount = 0;
    /**
     * Mirrors the list's first visible position from the scroll listener; a value above zero is
     * what makes live entries raise the new-entries bar.
     */
    private int firstVisibleItem = 0;
    private RelativeLayout snackbar;
    private TextView snackbarMessage;
    /**
     * Current list path; query is limitToLast(pageSize) on it. The listeners are kept so they can
     * be removed before the path changes.
     */
    DatabaseReference dbReference;
    Query query;
    ValueEventListener valueListener;
    ChildEventListener childListener;
    FloatingActionButton newFab;
    FloatingActionButton trendingFab;
    FloatingActionButton nearbyFab;
    /**
     * onChildAdded calls since the last reload, skipped entries included. With pageSize 40 the
     * initial batch brings this to at most 40, so the 41st call is known to be a live addition.
     */
    private int loadedCount = 0;
    /**
     * Path suffix appended to firebaseUrl. Its prefix ("new", "trending", "nearby",
     * "profileliked") selects the title, the filters and whether the value listener is added; for
     * nearby it becomes "nearbyf/country/<code>".
     */
    private String searchType;
    private String firebaseUrl;
    private int pageSize = 40;
    TextView statusText;
    /**
     * Most recent auto-hide runnable posted on the snackbar by showNewEntriesBar.
     */
    Runnable hideSnackbarTask = null;
    /**
     * Checked index in the country dialog; -1 shows no item checked.
     */
    int selectedCountry = -1;

    /**
     * Static, so it is shared by every instance of this activity. Zero means the interstitial has
     * not been requested for the current load; reloadList and menu selections reset it.
     */
    public static int prefetchCount = 0;


    /**
     * Null until setupFabMenu runs in onCreate, which is why the lifecycle methods check it.
     */
    FloatingActionMenu menu = null;


    private View.OnClickListener snackbarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Scrolls to the top, hides the bar on the next pass of the view's message loop, and
            // clears the pending count.
            listView.smoothScrollToPosition(0);
            //remove snackbar
            v.post(new Runnable() {
                public void run() {
                    if (hideSnackbarTask != null) {
                        hideSnackbarTask = null;
                    }
                    snackbar.setVisibility(View.INVISIBLE);
                }
            });
            newEntryCount = 0;

        }

    };

    /**
     * Resolves countryCode only when it is still null, then always overwrites searchType with the
     * nearby path, whatever the current search type is. For example, code "DE" gives
     * "nearbyf/country/DE".
     */
    private void buildCountryPath() {
        if(countryCode == null){

        SharedPreferences preferences = getSettings();
        countryCode = preferences.getString("COUNTRY_CODE", "ZZ");
        // "ZZ" is also the default passed to getString, so both a missing key and a stored "ZZ"
        // fall back to the device locale's country.
        if(countryCode.equals("ZZ")){
            countryCode = getResources().getConfiguration().locale.getCountry();
        }

        }
        searchType = "nearbyf" + "/country/" + countryCode;

    }

    /**
     * Binds the floating menu, its icon toggle animation and the three buttons that switch
     * searchType and reload.
     */
    private void setupFabMenu() {
        menu = findViewById(R.id.menu1);

        int pickup = com.ixdanor.video.chat.R.drawable.ic_person_add_white_24dp;
        int search = com.ixdanor.video.chat.R.drawable.ic_action_cancel;

        AnimatorSet set = new AnimatorSet();

        // The icon shrinks to 20% in 50 ms, then grows back in 150 ms; the image is swapped
        // between the two phases.
        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(menu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(menu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(menu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(menu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Runs as the grow phase starts: the icon is the pickup drawable while the menu
                // reports it is open, and the search drawable otherwise.
                menu.getMenuIconView().setImageResource(menu.isOpened() ? pickup : search);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        // after(scaleOutX) delays the grow pair until the shrink ends. The overshoot interpolator
        // on the set gives the grow its bounce.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        menu.setIconToggleAnimatorSet(set);

        menu.setClosedOnTouchOutside(true);

        newFab = findViewById(R.id.fab2);
        trendingFab = findViewById(R.id.fab3);
        nearbyFab = findViewById(R.id.fab4);

        // toggle menu when clicked
        menu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.toggle(true);
            }
        });

        newFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.close(true);
                // The trailing "f" matches the form onCreate builds from the intent extra.
                searchType = "newf";
                reloadList();

            }
        });
        trendingFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.close(true);
                searchType = "trendingf";
                reloadList();

            }
        });

        nearbyFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.close(true);
                searchType = "nearbyf";
                // Turns "nearbyf" into the full country path before the reference is rebuilt.
                buildCountryPath();
                reloadList();
            }
        });
    }

    private void showCountryDialog() {
        // The name and code arrays are parallel by index, so the chosen row's index picks the
        // code.
        final String[] nameList = this.getResources().getStringArray(R.array.country_name);
        final String[] countryList = this.getResources().getStringArray(R.array.country_code);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Country");
        builder.setSingleChoiceItems(nameList, selectedCountry, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // countryCode is set to a non-null value first, so buildCountryPath uses the
                // picked code instead of the stored preference.
                countryCode = countryList[which];
                buildCountryPath();
                selectedCountry = which;

                invalidateOptionsMenu();
                dialog.cancel();

                // Detaching before the switch stops callbacks from the old path adding rows to the
                // new list.
                if (query != null) {
                    query.removeEventListener(childListener);
                    if (valueListener != null) {
                        query.removeEventListener(valueListener);
                    }
                }
                dbReference =
                        FirebaseDatabase.getInstance().getReferenceFromUrl(firebaseUrl + searchType);
                // onServiceReady clears the list and attaches listeners to the new reference; the
                // counters are zeroed after it.
                onServiceReady();
                loadedCount = 0;
                newEntryCount = 0;

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shared path switch for the floating buttons: detach, rebuild the reference from searchType,
     * reload.
     */
    private void reloadList() {
        if (query != null) {
            query.removeEventListener(childListener);
            if (valueListener != null) {
                query.removeEventListener(valueListener);
            }
        }
        // Lets the interstitial be requested again once live entries arrive for the new list.
        prefetchCount = 0;
        dbReference = FirebaseDatabase.getInstance().getReferenceFromUrl(firebaseUrl + searchType);
        onServiceReady();

        loadedCount = 0;
        newEntryCount = 0;
        // Re-runs onCreateOptionsMenu so the title and the locations item follow the new
        // searchType.
        invalidateOptionsMenu();
    }

    @Override
    void onServiceReady() {

        statusText.setText("Loading users list..");

        loading = true;

        // startLoading passes null to the subclass's loadFor.
        startLoading();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getUsers().clear();
                getAdapter().clear();
            }
        });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // With the default server setting, a temporary account with a fixed local part is built.
        // Otherwise the first account from xmppService is used, which requires at least one
        // account to exist.
        final String server = prefs.getString("XMPP_SERVER", "abc.com");
        Account account;
        if(server.equals("abc.com")) {
            Jid jid = null;
            try {
                jid = Jid.fromString("dvtemp@" + server);
            } catch (InvalidJidException e) {
                // An invalid JID ends the load with the rows cleared and no listeners attached.
                return;
            }
            account = new Account(jid.toBareJid(), "");
            account.setOption(0, true);
            account.setOption(3, true);
            account.setOption(2, false);
        }else{
            account = xmppService.getAccounts().get(0);
        }

        // Effectively final copy captured by the anonymous listener.
        final Account accountCopy = account;
        // Takes the last pageSize children of the reference in Firebase's default key order.
        query = dbReference.limitToLast(pageSize);
        childListener = query.addChildEventListener(
                new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                        FirebaseUser firebaseUser = dataSnapshot.getValue(FirebaseUser.class);
                        println("" + firebaseUser.id + " "+firebaseUser.name + " "+ firebaseUser.fbId);
                        // Counted before the duplicate and roster checks, so skipped entries still
                        // move the count past pageSize.
                        loadedCount++;

                        Jid jid = null;
                        try {
                            // The contact JID joins the record id with the same server as the
                            // account.
                            jid = Jid.fromString(firebaseUser.id + "@" + server);
                        } catch (InvalidJidException e) {
                            e.printStackTrace();

                        }
                        Contact contact = accountCopy.getRoster()
                                .getContact(jid);
                        contact.setName(firebaseUser.name);

                        final String fbid = firebaseUser.fbId;
                        if (fbid != null && !fbid.equals("")) {
                            contact.setFbId(fbid);
                        }
                        // The "ge" field is read two ways. Nearby lists store it as both gender
                        // and country code, with the selected code as country name. Other lists
                        // use it as the country name and clear the gender.
                        if (firebaseUser.ge != null) {
                            if (searchType.startsWith("nearby")) {
                                contact.setCountryName(countryCode);
                                contact.setGender(firebaseUser.ge);
                                contact.setCountryCode(firebaseUser.ge);
                            } else {
                                contact.setCountryName(firebaseUser.ge);
                                contact.setGender(null);
                            }
                        }

                        // The snapshot key is turned into a number by decodeBase32Id and used as
                        // the contact's sort key.
                        final long usn = decodeBase32Id(dataSnapshot.getKey());
                        contact.info.sortKey = usn;
                        contact.setAvatarUrl(firebaseUser.url);

                        boolean contactExists = xmppService.database.containsRosterEntry(jid.toString());
                        // Liked-profile lists only drop entries already shown. Other lists also
                        // drop users already in the local roster database and blocked contacts.
                        if (searchType.startsWith("profileliked")) {
                            if (getUsers().contains(contact)) return;
                        } else {

                            if (getUsers().contains(contact) || contactExists || contact.isBlocked()) return;
                        }

                        // Reverse, add, reverse inserts at the front: [A,B] becomes [B,A], then
                        // [B,A,C], then [C,A,B], so the newest entry is shown first.
                        Collections.reverse(getUsers());
                        getUsers().add(contact);
                        Collections.reverse(getUsers());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAdapter().notifyDataSetChanged();
                            }
                        });
                        // The first live entry past the initial page requests the interstitial
                        // once for this load.
                        if (prefetchCount == 0 && loadedCount > pageSize) {
                            showInterstitialIfDue(true);
                            prefetchCount++;
                        }
                        // A live entry arriving while scrolled down raises the new-entries bar.
                        if (firstVisibleItem > 0 && loadedCount > pageSize) {
                            newEntryCount++;
                            showNewEntriesBar(snackbarClickListener);
                        }


                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        println("cancelled" + databaseError.getMessage());

                    }
                }
        );
        // Added only for nearby and liked lists, to tell an empty path apart from one still
        // loading.
        if (searchType.startsWith("nearby") || searchType.startsWith("profileliked")) {
            valueListener = query
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            // A null value means the path has no children, so the status text,
                            // which is the list's empty view, explains why nothing is shown.
                            if (dataSnapshot.getValue() == null) {

                                if (searchType.startsWith("profileliked")) {
                                    statusText.setText("Not enough data to display.");
                                } else {
                                    statusText.setText("Users not found for selected country.");
                                }
                            }
                            // Removes itself after the first callback, so it reports only the
                            // initial state.
                            if (query != null && valueListener != null) {
                                query.removeEventListener(valueListener);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        }
    }

    // Logging is disabled; the message is built and discarded.
    private void println(String s) {
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open floating menu. Only when the menu is closed does it leave, and
        // liked lists also call finish.
        if (menu != null && menu.isOpened()) {
            menu.close(true);
        } else {
            super.onBackPressed();
            if (searchType.startsWith("profileliked")) {
                finish();
            }
        }

    }

    /**
     * Requires a "searchType" extra in the intent, since startsWith is called on it directly.
     * Liked lists use the extra as it is, while other types get "f" appended, e.g. "nearby"
     * becomes "nearbyf" and then the country path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.ixdanor.video.chat.R.layout.activity_choose_contact_firebaselist);

        listView = findViewById(com.ixdanor.video.chat.R.id.choose_contact_list);
        listView.setFastScrollEnabled(true);
        statusText = findViewById(android.R.id.empty);
        statusText.setText("Loading users list..");
        listView.setEmptyView(statusText);
        adapter = new ContactAdapter(this, users);
        listView.setAdapter(adapter);

        Intent i = getIntent();
        if (i.getStringExtra("searchType")
                .startsWith("profileliked")) {
            getActionBar().setTitle("Likes - " + i.getStringExtra("profileName"));
            searchType = i.getStringExtra("searchType");
        } else {

            searchType = i.getStringExtra("searchType") + "f";

            if (searchType.startsWith("nearby")) {

                buildCountryPath();
            }
        }

        firebaseUrl = CallService.getDefaultInstance().getServerUrl("firebase",getApplicationContext());
        // searchType is appended directly to this URL, so the fallback ends with a slash.
        if (firebaseUrl == null) firebaseUrl = "https://YOUR_FIREBASE_PROJECT.firebaseio.com/";
        dbReference = FirebaseDatabase.getInstance().getReferenceFromUrl(firebaseUrl + searchType);

        snackbar = findViewById(R.id.snackbar);
        snackbarMessage = findViewById(R.id.snackbar_message);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Qualified, because the parameter shadows the field.
                FirebaseContactListActivity.this.firstVisibleItem = firstVisibleItem;
                // Reaching the top counts as having seen the new entries, so the count is cleared
                // and the bar hidden.
                if (firstVisibleItem == 0) {
                    newEntryCount = 0;
                    if (snackbar.getVisibility() == View.VISIBLE)
                        snackbar.setVisibility(View.INVISIBLE);
                }


            }
        });
        setupFabMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.firebase_contact, menu);

        // The locations item is hidden by default and shown only for nearby lists, where it opens
        // the country dialog.
        MenuItem locationsItem = menu.findItem(R.id.action_locations);
        locationsItem.setVisible(false);

        SharedPreferences preferences = getSettings();

        String server  = preferences.getString("XMPP_SERVER","abc.com");
        // Friend requests are hidden while the default server is set.
        if (server.equals("abc.com")) {
            MenuItem requests = menu.findItem(R.id.action_friend_requests);
            requests.setVisible(false);
        }
        ActionBar actionBar = getActionBar();

        if (searchType.startsWith("new")) {
            if (actionBar != null)
                actionBar.setTitle(R.string.title_activity_firebase_contact_new);
        } else if (searchType.startsWith("trending")) {
            if (actionBar != null)
                actionBar.setTitle(R.string.title_activity_firebase_contact_trending);
        } else if (searchType.startsWith("nearby")) {
            if (actionBar != null)
                actionBar.setTitle(getString(R.string.title_activity_firebase_contact_nearby) + " - " + countryCode);
            locationsItem.setVisible(true);
        }

        // Also resets the floating menu: closed, icon restored and made visible again. onResume
        // calls invalidateOptionsMenu, so this is how the menu reappears after onPause or onStop
        // hides it.
        if (this.menu != null) {
            this.menu.close(true);
            int pickup = com.ixdanor.video.chat.R.drawable.ic_person_add_white_24dp;
            this.menu.getMenuIconView().setImageResource(pickup);
            this.menu.setVisibility(View.VISIBLE);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection detaches the current listeners first. Choosing a country in the dialog
        // attaches new ones.
        if (query != null) {
            query.removeEventListener(childListener);
            if (valueListener != null) {
                query.removeEventListener(valueListener);
            }
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            // Allows the interstitial again for whatever loads next.
            prefetchCount = 0;

            if (item.getItemId() == R.id.action_friend_requests) {
                // The snackbar is hidden before the pending-invite screen opens.
                snackbar.setVisibility(View.INVISIBLE);
                hideSnackbarTask = null;
                Intent intent = new Intent(getApplicationContext(), PendingInviteContactActivity.class);
                intent.putExtra("multiple", false);
                startActivity(intent);
                return super.onOptionsItemSelected(item);
            } else if (item.getItemId() == R.id.action_locations) {
                if (menu != null) {
                    menu.close(true);
                }
                showCountryDialog();
            }
            invalidateOptionsMenu();
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Listeners are detached so no rows are added while the activity is paused, and the
        // floating menu is closed without animation and hidden.
        super.onPause();
        if (query != null) {
            query.removeEventListener(childListener);
            if (valueListener != null) {
                query.removeEventListener(valueListener);
            }
        }
        if (menu != null) {
            menu.close(false);
            menu.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateOptionsMenu();
    }

    @Override
    public void onStop() {
        // Same detach and hide as onPause, but here the menu closes with animation.
        super.onStop();
        if (query != null) {
            query.removeEventListener(childListener);
            if (valueListener != null) {
                query.removeEventListener(valueListener);
            }
        }

        if (menu != null) {
            menu.close(true);
            menu.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Shows the bar, routes taps on the message to the given listener, and posts a runnable that
     * hides the bar after 6000 ms.
     */
    protected void showNewEntriesBar(View.OnClickListener snackbarClickListener) {

        snackbar.setVisibility(View.VISIBLE);
        snackbar.setOnClickListener(null);
        snackbarMessage.setText("New entries! touch to see them");
        snackbarMessage.setOnClickListener(null);
        snackbarMessage.setOnClickListener(snackbarClickListener);
        if (hideSnackbarTask != null) {
            hideSnackbarTask = null;
        }

        hideSnackbarTask = new Runnable() {
            public void run() {
                //remove snackbar
                snackbar.setVisibility(View.INVISIBLE);
            }
        };

        //display snackbar for 6 secs
        snackbar.postDelayed(hideSnackbarTask, 6000L);

    }

    /**
     * Hook run at the start of each load, passing null to the subclass.
     */
    protected void startLoading() {
        loadFor(null);
    }

    /**
     * Implemented by subclasses; it is called with null from startLoading.
     */
    protected abstract void loadFor(String contactJid);

    public ArrayAdapter<ContactItem> getAdapter() {
        return adapter;
    }

    /**
     * Returns the live backing list, not a copy; changes affect the adapter.
     */
    public List<ContactItem> getUsers() {
        return users;
    }

    public ListView getListView() {
        return listView;
    }


}
