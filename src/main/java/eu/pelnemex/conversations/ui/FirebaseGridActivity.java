/*
 * Shows a grid of users read from a Firebase Realtime Database path held in searchPath. The path
 * is built from a base filter (new, trending, nearby or a profileliked path), an interest letter
 * and, for nearby, a country segment. onServiceReady listens to the newest pageSize entries and
 * turns each into a roster contact placed at the top; entries arriving after that first page wait
 * in pendingUsers behind a tap-to-show banner. loadMoreUsers pages backwards from lastKey through
 * ChildListener. Filter buttons and dialogs rebuild searchPath, zero the counters and call
 * onServiceReady again, and lifecycle callbacks detach listeners unless resetOnStop is false.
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
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdanor.video.chat.R;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import adapters.ContactAdapter;
import entities.Account;
import entities.Contact;
import entities.ContactItem;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.threebytes.DeviceUtils;
import eu.pelnemex.conversations.ui.threebytes.FirebaseUser;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bradarex.apprtc.CallService;

public class FirebaseGridActivity extends ConversationsBaseActivity {
    /**
     * Zeroed on every reload; raised when a country change is followed by an interstitial. Any
     * non-zero value stops onBackPressed from showing another one.
     */
    public static int filterChangeCount;
    /**
     * Parallel with countryCodes: index i of this array is the display name for code i.
     */
    String[] countryNames;
    List<String> countryCodes;
    /**
     * Country code appended to nearby paths. It stays null until updateCountryPath resolves it or
     * the country dialog sets it.
     */
    String country = null;
    private GridView gridView;
    private ArrayAdapter<ContactItem> adapter;
    TextView emptyView;
    DatabaseReference databaseRef;
    DatabaseReference pageDatabaseRef;
    com.google.firebase.database.ChildEventListener childListener;
    com.google.firebase.database.ChildEventListener pageChildListener;
    com.google.firebase.database.ValueEventListener valueListener;
    com.google.firebase.database.ValueEventListener pageValueListener;
    Query query;
    Query pageQuery;
    /**
     * Key of the oldest entry loaded so far, used as the inclusive end bound of the next page.
     * Null means nothing has loaded yet, and loadMoreUsers then refuses to load.
     */
    String lastKey = null;
    /**
     * Path under databaseUrl that every query reads, such as "newf", "trendingfm" or
     * "nearbyff/country/FR".
     */
    String searchPath;
    private final List<ContactItem> users = new ArrayList<>();
    /**
     * Entries that arrived after the first page. They stay here until the banner is tapped and
     * flushPendingUsers moves them into the grid.
     */
    private List<ContactItem> pendingUsers = new ArrayList<>();
    private boolean loading = false;
    private String databaseUrl;
    private RelativeLayout snackbarLayout;
    private TextView snackbarText;
    private int newEntryCount = 0;
    private int firstVisibleItem = 0;
    /**
     * Number of child events from the main query since the last reset, counted before an entry can
     * be skipped. Zero lets onServiceReady rebuild the list, and counts above pageSize mark later
     * arrivals.
     */
    private int loadedCount = 0;
    private int pageSize = 40;
    Runnable hideBannerRunnable = null;
    int selectedCountryIndex = -1;
    /**
     * When false, the next onPause and onStop keep the main query listeners attached, and onStop
     * then sets this back to true.
     */
    boolean resetOnStop = true;
    private boolean adsPending = true;
    FloatingActionMenu filterMenu = null;
    FloatingActionButton fabNew;
    FloatingActionButton fabTrending;
    FloatingActionButton fabNearby;
    Button loadMoreButton;
    private boolean scrollingToTop = false;
    private String filterPrefKey = "selected_filter";
    AdView adView = null;

    /**
     * Each pending entry is inserted at index 0 in turn, so the last one ends up first. Pending
     * [a, b] becomes users [b, a, ...].
     */
    private void flushPendingUsers() {
        for (ContactItem contact : getPendingUsers()) {
            // Insert new entries at first row
            getUsers().add(0, contact);
        }
        getPendingUsers().clear();
        getAdapter().notifyDataSetChanged();
    }

    /**
     * The country is resolved only while still null. Because this appends a segment, it must
     * follow updateFilterSuffix, which strips the old segment; calling it again without that step
     * adds a second "/country/" part.
     */
    private void updateCountryPath() {
        if (country == null) {
            // "ZZ" marks that no code is stored, and the device locale's country is used instead.
            country = getSettings().getString("COUNTRY_CODE", "ZZ");
            if (country.equals("ZZ")) {
                country = getResources().getConfiguration().locale.getCountry();
            }
            // The dialog's preselected row is filled in only if none has been chosen yet.
            if (selectedCountryIndex == -1) {
                int index = countryCodes.indexOf(country);
                if (index > -1)
                    selectedCountryIndex = index;
            }
        }
        searchPath += "/country/" + country;
        // Listeners on the old path are detached here; onServiceReady or loadMoreUsers attaches
        // new ones.
        removeChildListener();
        removePageListener();
    }

    /**
     * Returns a child view only while its adapter position is on screen. With first visible 10 and
     * 6 children, positions 10 to 15 are visible: position 12 gives child 2, and position 16 gives
     * null.
     */
    public static View getViewForPosition(AdapterView adapterView, int position) {
        final int firstListItemPosition = adapterView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + adapterView.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition) {
            return null;
        } else {
            final int childIndex = position - firstListItemPosition;
            return adapterView.getChildAt(childIndex);
        }
    }

    /**
     * Keeps one named FirebaseApp per databaseUrl. getInstance throws when no app has that name,
     * and the catch then creates one from the remote-config app id and API key, so later calls
     * reuse it.
     */
    private FirebaseApp getFirebaseApp() {
        FirebaseApp fApp;
        try {
            fApp = FirebaseApp.getInstance(databaseUrl);
        } catch (Exception e) {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(XmppConnectionService.remoteConfig.getString("users_list_db_appid"))
                    .setApiKey(XmppConnectionService.remoteConfig.getString("users_list_db_apikey"))
                    .setDatabaseUrl(databaseUrl)
                    .build();

            fApp = FirebaseApp.initializeApp(getApplicationContext(), options, databaseUrl);
        }
        return fApp;
    }

    private void setupFilterMenu() {
        filterMenu = findViewById(R.id.menu1);
        AnimatorSet set = new AnimatorSet();

        // The toggle shrinks the menu icon to 0.2 scale in 50 ms, then grows it back in 150 ms
        // with overshoot. The filter icon is reset when the growth starts.
        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(filterMenu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(filterMenu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(filterMenu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(filterMenu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                filterMenu.getMenuIconView().setImageResource(R.drawable.ic_filter_list_white_24dp);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        filterMenu.setIconToggleAnimatorSet(set);
        filterMenu.setClosedOnTouchOutside(true);

        fabNew = findViewById(R.id.fab2);
        fabTrending = findViewById(R.id.fab3);
        fabNearby = findViewById(R.id.fab4);
        FloatingActionButton fabInvite = findViewById(R.id.fab1);

        filterMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterMenu.toggle(false);
            }
        });
        // Each filter button sets its base path and lets updateFilterSuffix add the interest
        // letter before reloading. Nearby also appends the country segment.
        fabNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterMenu.close(false);
                searchPath = "newf";
                updateFilterSuffix();
                resetAndReload();
            }
        });
        fabTrending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterMenu.close(false);
                searchPath = "trendingf";
                updateFilterSuffix();
                resetAndReload();
            }
        });
        fabNearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterMenu.close(false);
                searchPath = "nearbyf";
                updateFilterSuffix();
                updateCountryPath();
                resetAndReload();
            }
        });

        fabInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterMenu.close(false);

                // The multiple extra is passed to InviteContactActivity.
                Intent inviteIntent = new Intent(getApplicationContext(), InviteContactActivity.class);
                inviteIntent.putExtra("multiple", true);
                startActivity(inviteIntent);
            }
        });
    }

    private void showCountryDialog() {
        // These locals shadow the fields but are read from the same resources, so one dialog
        // position indexes both arrays.
        final String[] countryNames = getResources().getStringArray(R.array.country_name);
        final String[] countryCodes = getResources().getStringArray(R.array.country_code);

        AlertDialog.Builder builder = new AlertDialog.Builder(FirebaseGridActivity.this);
        builder.setTitle("Select Country");
        builder.setSingleChoiceItems(countryNames, selectedCountryIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int position) {
                // Country is set before the path is rebuilt, so updateCountryPath uses this choice
                // instead of the stored setting.
                country = countryCodes[position];
                updateFilterSuffix();
                updateCountryPath();
                selectedCountryIndex = position;
                invalidateOptionsMenu();

                // When an interstitial is shown, the change is counted and resetOnStop is cleared,
                // so the pause and stop it causes keep the listeners attached.
                if (showInterstitialIfDue(false)) {
                    filterChangeCount++;
                    resetOnStop = false;
                } else {
                    resetOnStop = true;
                }

                dialog.cancel();
                // Zeroing loadedCount lets onServiceReady rebuild; otherwise its guard returns at
                // once.
                loadedCount = 0;
                newEntryCount = 0;
                refreshAds();
                onServiceReady();
            }

        });
        AlertDialog dialog = builder.create();
        dialog. show();
    }

    private void showInterestDialog() {
        final String[] options = getResources().getStringArray(R.array.interested_in_array_filter);
        final String[] values = getResources().getStringArray(R.array.interested_in_array_values);
        // Stored values start at 1 and dialog rows at 0, so a stored 3 (also the default)
        // preselects row 2. A stored 0 stays row 0.
        int selectedInterest = (int) getSettings().getLong(filterPrefKey, 3);
        if(selectedInterest > 0) selectedInterest -= 1;

        AlertDialog.Builder builder = new AlertDialog.Builder(FirebaseGridActivity.this);
        builder.setTitle("Interested In");
        builder.setSingleChoiceItems(options, selectedInterest, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The stored value is the row plus 1, so rows 0 and 1 become the "f" and "m"
                // suffixes in updateFilterSuffix.
                final long interestInValue = (long)(which + 1);

                // p_interestin is overwritten only when it already holds a non-zero value.
                if (interestInValue > -1 && getSettings().getLong("p_interestin", 0L) != 0L) {
                    getSettings().edit()
                            .putLong("p_interestin", interestInValue)
                            .apply();
                }

                getSettings().edit().putLong(filterPrefKey, interestInValue).apply();

                // The running query is detached before searchPath changes, so no events from the
                // old path reach the list.
                if (query != null) {
                    query.removeEventListener(childListener);
                    if (valueListener != null)
                        query.removeEventListener(valueListener);
                }

                // Make changes in path
                updateFilterSuffix();

                // The country segment is added back, since updateFilterSuffix dropped it.
                if (searchPath.startsWith("nearby"))
                    updateCountryPath();

                invalidateOptionsMenu();
                dialog.cancel();
                databaseRef = FirebaseDatabase.getInstance(getFirebaseApp()).
                        getReferenceFromUrl(databaseUrl + searchPath);
                loadedCount = 0;
                newEntryCount = 0;
                filterChangeCount = 0;
                onServiceReady();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void refreshAds() {
        adsPending = true;

        // Banner ads are requested only when remote config names GOOGLE as the network and the
        // consent state allows requests.
        if (XmppConnectionService.remoteConfig.getString("native_ads_network").equals("GOOGLE")
                && ConversationsBaseActivity.consentInformation.canRequestAds()) {
            loadBannerAd();
        }
    }

    @Override
    public void onBackPressed() {
        resetOnStop = true;

        // An interstitial is offered on back only if no filter change has been counted since the
        // last reload.
        if (filterChangeCount == 0) {
            showInterstitialIfDue(true);
        }

        super.onBackPressed();

        // When opened with the topActivity extra, back also brings ConversationActivity to the
        // front, clearing activities above it, and closes this one.
        if (getIntent() != null && getIntent().getBooleanExtra("topActivity", false)) {
            Intent intent = new Intent(getApplicationContext(), ConversationActivity.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            finish();
        }

        // Liked-profile lists are always closed on back.
        if (searchPath.startsWith("profileliked")) {
            finish();
        }
    }

    private void removeChildListener() {
        // The null checks let this run before any query or listener exists.
        if (query != null && childListener != null) {
            query.removeEventListener(childListener);
        }
        if (query != null && valueListener != null) {
            query.removeEventListener(valueListener);
        }
    }

    private void removePageListener() {
        if (pageQuery != null && pageChildListener != null) {
            pageQuery.removeEventListener(pageChildListener);
        }
        if (pageQuery != null && pageValueListener != null) {
            pageQuery.removeEventListener(pageValueListener);
        }
    }

    /**
     * Detaches the main query, zeroes every counter so onServiceReady's guard passes, refreshes
     * ads and the menu, then reloads on the current searchPath.
     */
    private void resetAndReload() {
        if (query != null) {
            query.removeEventListener(childListener);
            if (valueListener != null)
                query.removeEventListener(valueListener);
        }
        filterChangeCount = 0;
        loadedCount = 0;
        newEntryCount = 0;
        refreshAds();
        resetOnStop = true;
        invalidateOptionsMenu();
        onServiceReady();
    }

    /**
     * Rebuilds the path from its base name, dropping any interest letter and country segment:
     * "nearbyfm/country/FR" becomes "nearbyf". A stored 1 then adds "f", 2 adds "m", and other
     * values, including the default 0, add nothing.
     */
    private void updateFilterSuffix() {
        // No changes for profile likes
        if(searchPath.startsWith("profileliked")) {
            return;
        }
        else if(searchPath.startsWith("trending"))
            searchPath = "trendingf";
        else if(searchPath.startsWith("nearby"))
            searchPath = "nearbyf";
        else if(searchPath.startsWith("new"))
            searchPath = "newf";

        int selectedInterest = (int) getSettings().getLong(filterPrefKey, 0L);
        if(selectedInterest == 1)
            searchPath += "f";
        else if(selectedInterest == 2)
            searchPath += "m";
    }

    public void loadBannerAd(){
        // Every call builds a new AdView. On load it replaces whatever the placeholder holds, so
        // only the latest banner is shown, and a failed load leaves the placeholder unchanged.
        adView = new AdView(getApplicationContext());
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        adView.setAdSize(AdSize.BANNER);

        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                super.onAdLoaded();
                final FrameLayout adPlaceholder = findViewById(R.id.fl_adplaceholder_grid);
                adPlaceholder.setVisibility(View.VISIBLE);
                adPlaceholder.removeAllViews();
                adPlaceholder.addView(adView);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {

            }
        });
    }

    protected void showNewEntriesBanner(View.OnClickListener listener) {
        // While the banner is visible, further arrivals neither reset its listener nor its timer.
        if (snackbarLayout.getVisibility() == View.VISIBLE)
            return;

        snackbarLayout.setVisibility(View.VISIBLE);
        snackbarLayout.setOnClickListener(null);
        String entryText = "New entr";

        final String text = entryText + "ies! touch to see them";
        snackbarText.setText(text);
        snackbarText.setOnClickListener(null);
        snackbarText.setOnClickListener(listener);
        if (hideBannerRunnable != null)
            hideBannerRunnable = null;

        hideBannerRunnable = new Runnable() {
            public void run() {
                if (snackbarLayout.getVisibility() == View.VISIBLE)
                    snackbarLayout.setVisibility(View.GONE);
            }
        };
        // The banner hides itself after 6000 ms unless it is already gone.
        snackbarLayout.postDelayed(hideBannerRunnable, 6000);
    }

    public void scrollToPosition(final AbsListView listView, final int position) {
        View view = getViewForPosition(listView, position);
        if (view != null) {
            // No scroll happens when the item already sits at the top, or sits lower but the list
            // cannot scroll down any further.
            if (view.getTop() == 0) { //first position already
                return;
            }

            else if (view.getTop() > 0 && !listView.canScrollVertically(1)) { //list cannot scroll further
                return;
            }
        }

        // Set so onScrollStateChanged snaps to row 0 once the smooth scroll settles.
        scrollingToTop = true;
        new Handler().post(new Runnable() {
            public void run() {
                listView.smoothScrollToPositionFromTop(position, 0);
            }
        });
    }

    public void loadMoreUsers(View view) {
        refreshUsers();
        if (XmppConnectionService.remoteConfig.getBoolean("reward_video_feature_enable"))
            invalidateOptionsMenu();

        // A null lastKey means the main query delivered nothing. Without an account there is no
        // server to build JIDs with.
        if (lastKey == null || xmppService.getAccounts().size() == 0) {
            Toast.makeText(FirebaseGridActivity.this, "No more users to load", Toast.LENGTH_SHORT).show();
            loadMoreButton.setVisibility(View.GONE);
            return;
        }

        loadMoreButton.setText("Loading....");
        loadMoreButton.setClickable(false);

        // The first account supplies the server part of every JID on this page.
        final Account acct = xmppService.getAccounts().get(0);
        final String server = acct.getConfig().getServer();

        removePageListener();

        pageDatabaseRef = FirebaseDatabase.getInstance(getFirebaseApp()).
                getReferenceFromUrl(databaseUrl + searchPath);
        // Keys are ordered ascending and endAt is inclusive, so the page is the pageSize keys up
        // to and including lastKey. That boundary entry is already listed and ChildListener skips
        // it.
        pageQuery = pageDatabaseRef.orderByKey().endAt(lastKey).limitToLast(pageSize);
        // The new ChildListener records the current list size as the insert point for this page.
        pageChildListener = pageQuery.addChildEventListener(new ChildListener(FirebaseGridActivity.this, server, acct));
        // The value event for the initial load arrives after its child events. A page holding no
        // more than the boundary entry means no older entries exist, and the listeners are then
        // removed so each page loads only once.
        pageValueListener = pageQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() <= 1) {
                    loadMoreButton.setVisibility(View.GONE);
                    Toast.makeText(FirebaseGridActivity.this, "No more users to load.", Toast.LENGTH_SHORT).show();
                }

                removePageListener();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    void onServiceReady() {
        // Runs only after a reset has zeroed loadedCount, so repeated service callbacks do not
        // reload a list that is already filled.
        if (loadedCount > 0)
            return;

        // Add stored entries
        flushPendingUsers();
        emptyView.setText("Loading users list..");
        lastKey = null;
        loading = true;

        // Clearing the lists and adapter is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getUsers().clear();
                getPendingUsers().clear();
                adapter.clear();
            }
        });

        // When the XMPP_SERVER setting equals its default, a temporary Account with a fixed local
        // part is built and no service account is read. Otherwise the first service account is
        // used, which must exist.
        final String server = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("XMPP_SERVER", "abc.com");
        final Account acct;
        if (server.equals("abc.com")) {
            Jid jid;
            try {
                jid = Jid.parse("dvtemp" + "@" + server);
            } catch (InvalidJidException e) {
                return;
            }
            acct = new Account(jid.toBareJid(), "");
            acct.setOption(0, true);
            acct.setOption(3, true);
            acct.setOption(2, false);
        } else {
            acct = xmppService.getAccounts().get(0);
        }

        // Old listeners are removed first, so only one main and no page query feed the list.
        removeChildListener();
        removePageListener();

        databaseRef = FirebaseDatabase.getInstance(getFirebaseApp()).
                getReferenceFromUrl(databaseUrl + searchPath);
        // The limitToLast window delivers the newest pageSize entries first; entries added later
        // at the end raise further onChildAdded calls.
        query = databaseRef.limitToLast(pageSize);
        childListener = query.addChildEventListener(new com.google.firebase.database.ChildEventListener() {
                    public void onChildAdded(DataSnapshot dataSnapshot, String previousChild) {
                        // A child with no fields shows the empty message and detaches all
                        // listeners.
                        if (dataSnapshot == null || dataSnapshot.getChildrenCount() == 0) {
                            emptyView.setText("Not enough data to display.");
                            removeChildListener();
                            removePageListener();
                            return;
                        }

                        FirebaseUser user = dataSnapshot.getValue(FirebaseUser.class);

                        // The first child of the initial load has the oldest key in the window and
                        // becomes the paging bound.
                        if (loadedCount == 0)
                            lastKey = dataSnapshot.getKey();

                        // Counted before the checks below, so skipped entries still count toward
                        // pageSize.
                        loadedCount += 1;
                        Jid contactJid;
                        try {
                            contactJid = Jid.parse(user.id + "@" + server);
                        } catch (InvalidJidException e) {
                            // no user address can be made of this entry: it is skipped
                            e.printStackTrace();
                            return;
                        }
                        Contact thisContact = acct.getRoster().getContact(contactJid);
                        thisContact.setName(user.name);

                        if (user.url != null) {
                            thisContact.setAvatarUrl(user.url);
                        }

                        String fbId = user.fbId;
                        if (user.ge != null) {
                            if (!searchPath.startsWith("nearby")) {
                                thisContact.setCountryCode(user.ge);
                                thisContact.setGender(null);
                                int index = countryCodes.indexOf(user.ge);

                                if (index > -1) {
                                    thisContact.setCountryName(countryNames[index]);
                                }
                            } else {
                                thisContact.setCountryCode(country);
                                thisContact.setGender(user.ge);
                                thisContact.setCountryName(user.ge);
                            }
                        }

                        long sortKey = decodeBase32Id(dataSnapshot.getKey());
                        thisContact.info.sortKey = sortKey;

                        if (fbId != null && !fbId.equals(""))
                            thisContact.setFbId(fbId);
                        if(xmppService.avatarManager.hasAvatarUrl(contactJid.toString()) && user.url != null)
                            xmppService.avatarManager.storeAvatarUrl(contactJid.toString(),
                                    user.url);

                        if (searchPath.startsWith("profileliked")) {
                            if (getPendingUsers().contains(thisContact) ||
                                    getUsers().contains(thisContact)) {
                                return;
                            }
                        } else {
                            if (getPendingUsers().contains(thisContact) ||
                                    getUsers().contains(thisContact) ||
                                    thisContact.isInRoster()) {
                                return;
                            }
                        }

                        // With pageSize 40, events 1 to 40 go straight to index 0, newest ending
                        // first. From the 41st event on, entries wait in pendingUsers and the
                        // banner is shown.
                        if (loadedCount > pageSize) {
                            newEntryCount += 1;
                            showNewEntriesBanner(bannerClickListener);
                            getPendingUsers().add(thisContact);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getUsers().add(0, thisContact);
                                    getAdapter().notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    public void onChildChanged(DataSnapshot dataSnapshot, String previousChild) {
                    }

                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                    }

                    public void onChildMoved(DataSnapshot dataSnapshot, String previousChild) {
                    }

                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

            // Only nearby and liked paths get a value listener. It runs once after the initial
            // data, and on a null value it shows an empty message and detaches the child listener.
            // It always detaches itself.
            if ((searchPath.startsWith("nearby") || searchPath.startsWith("profileliked"))) {
                valueListener = query.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() == null) {
                            //No data found
                            if (searchPath.startsWith("profileliked"))
                                emptyView.setText("Not enough data to display.");
                            else
                                emptyView.setText("Users not found for selected country.");

                            if (query != null && childListener != null) {
                                query.removeEventListener(childListener);
                            }
                        }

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

    public ArrayAdapter<ContactItem> getAdapter() {
        return this.adapter;
    }

    public List<ContactItem> getUsers() {
        return this.users;
    }

    public List<ContactItem> getPendingUsers() {
        return this.pendingUsers;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the screen to the orientation the activity started in.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // The assignment stores the device check in the static highEndDevice, and the same result
        // picks the layout.
        if(XmppConnectionService.highEndDevice = DeviceUtils.isHighEndDevice(getApplicationContext()))
            setContentView(R.layout.activity_choose_contact_grid);
        else
            setContentView(R.layout.activity_choose_contact_grid_lowres);

        gridView = findViewById(R.id.gridView);
        emptyView = findViewById(android.R.id.empty);
        emptyView.setText("Loading users list..");
        gridView.setEmptyView(emptyView);

        adapter = new ContactAdapter(this, users);
        gridView.setAdapter(adapter);

        countryNames = getResources().getStringArray(R.array.country_name);
        countryCodes = Arrays.asList(getResources().getStringArray(R.array.country_code));

        // The intent must carry a searchType extra. Liked paths are used unchanged, with the
        // profile name in the title; other paths get the "f" base, the interest letter and, on
        // nearby, the country.
        if(getIntent().getStringExtra("searchType").startsWith("profileliked")) {
            getActionBar().setTitle("Likes - " + getIntent().getStringExtra("profileName"));
            searchPath = getIntent().getStringExtra("searchType");
        } else {
            searchPath = getIntent().getStringExtra("searchType") + "f";

            updateFilterSuffix();
            if (searchPath.startsWith("nearby"))
                updateCountryPath();
        }

        // When country is still null, as on non-nearby paths, indexOf finds nothing and the index
        // stays -1.
        if (selectedCountryIndex == -1) {
            int index = countryCodes.indexOf(country);
            if (index > -1)
                selectedCountryIndex = index;
        }

        // Every query appends searchPath to this URL; the fixed address is used when the call
        // service has none.
        databaseUrl = CallService.getDefaultInstance().getServerUrl("firebase", getApplicationContext());
        if (databaseUrl == null)
            databaseUrl = "https://users-db.example/";
        filterChangeCount = 0;
        snackbarLayout = findViewById(R.id.snackbar);
        snackbarText = findViewById(R.id.snackbar_message);
        loadMoreButton = findViewById(R.id.loadMoreUsers);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
                firstVisibleItem = first;
                // The load-more button appears once at least a full page has loaded and the last
                // rows are in view. With 40 items and 12 visible, that means first is 28 or more.
                if (loadedCount >= pageSize && first >= totalCount - visibleCount) {
                    if (loadMoreButton.getVisibility() == View.GONE) {
                        loadMoreButton.setText("Load more");
                        loadMoreButton.setVisibility(View.VISIBLE);
                        loadMoreButton.setClickable(true);
                    }
                } else if (loadMoreButton.getVisibility() == View.VISIBLE) {
                    loadMoreButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScrollStateChanged(final AbsListView absListView, int scrollState) {
                // The flag is cleared on the first state change after scrollToPosition, and the
                // snap to row 0 happens only if that change is idle.
                if (scrollingToTop) {

                    scrollingToTop = false;
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // Jump to the top once the scroll has settled
                        new Handler().post(new Runnable() {
                            public void run() {
                                absListView.setSelection(0);
                            }
                        });
                    }
                }
            }
        });

        setupFilterMenu();
        refreshAds();
        refreshUsers();
    }

    /**
     * Moves pending entries to the top, scrolls there, hides the banner on the next frame and
     * zeroes the new-entry count.
     */
    private View.OnClickListener bannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            flushPendingUsers();
            scrollToPosition(gridView, 0);
            v.post(new Runnable() {
                @Override
                public void run() {
                    if (hideBannerRunnable != null)
                        hideBannerRunnable = null;

                    snackbarLayout.setVisibility(View.GONE);
                }
            });
            newEntryCount = 0;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.firebase_contact, menu);

        // The country item is shown only on nearby paths, below.
        MenuItem filterItem = menu.findItem(R.id.action_locations);
        filterItem.setVisible(false);

        MenuItem fbLoginItem = menu.findItem(R.id.action_facebook_login);
        // The login item is shown only when neither USER_FB_ID nor DEFAULT_PICTURE is stored and
        // remote config allows it.
        if (getSettings().getString("USER_FB_ID", null) == null &&
            getSettings().getString("DEFAULT_PICTURE", null) == null &&
            XmppConnectionService.remoteConfig.getBoolean("allow_facebook_login")) {
            fbLoginItem.setVisible(true);
            fbLoginItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        } else {
            fbLoginItem.setVisible(false);
        }

        MenuItem requestsItem = menu.findItem(R.id.action_friend_requests);
        setActionBadge(requestsItem, getApplicationContext());
        ActionBar actionBar = getActionBar();
        if (searchPath.startsWith("new")) {
            if (actionBar != null) {
                actionBar.setTitle(R.string.title_activity_firebase_contact_new);
            }
        } else if (searchPath.startsWith("trending")) {
            if (actionBar != null) {
                actionBar.setTitle(R.string.title_activity_firebase_contact_trending);
            }
        } else if (searchPath.startsWith("nearby")) {
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.title_activity_firebase_contact_nearby) + " - " + country);
            }
            filterItem.setVisible(true);
        }

        // Rebuilding the menu makes the filter menu visible again after onPause or onStop hid it.
        if (filterMenu != null) {
            filterMenu.close(false);
            filterMenu.getMenuIconView().setImageResource(R.drawable.ic_filter_list_white_24dp);
            filterMenu.setVisibility(View.VISIBLE);
        }

        MenuItem interestFilterItem = menu.findItem(R.id.action_filters);
        // Liked paths hide the interest filter, since updateFilterSuffix leaves those paths
        // unchanged.
        if(searchPath.startsWith("profileliked"))
            interestFilterItem.setVisible(false);
        else
            interestFilterItem.setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection first detaches the main query listeners. Only the country and interest
        // dialogs reattach them, through onServiceReady.
        removeChildListener();
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_facebook_login) {
            showFacebookLoginDialog();
            return true;
        } else if (item.getItemId() == R.id.action_friend_requests) {
            snackbarLayout.setVisibility(View.INVISIBLE);
            hideBannerRunnable = null;
            return super.onOptionsItemSelected(item);
        } else if (item.getItemId() == R.id.action_locations) {
            if (filterMenu != null)
                filterMenu.close(false);
            showCountryDialog();
        } else if(item.getItemId() == R.id.action_filters) {
            showInterestDialog();
            // The interest item returns false right after opening its dialog, skipping the menu
            // refresh below.
            return false;
        }

        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The page query is always detached.
        removePageListener();
        if (filterMenu != null) {
            filterMenu.close(false);
            filterMenu.setVisibility(View.INVISIBLE);
        }
        super.onPause();

        // The main listeners stay attached while resetOnStop is false. A failed reward-ad load
        // sets it back, so onStop detaches them.
        if (!resetOnStop) {
            if (ConversationsBaseActivity.rewardAdLoadFailed) {
                resetOnStop = true;
            }
            return;
        }

        removeChildListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateOptionsMenu();
    }

    @Override
    public void onStop() {
        removePageListener();
        if (filterMenu != null) {
            filterMenu.close(false);
            filterMenu.setVisibility(View.INVISIBLE);
        }
        super.onStop();

        // One skipped stop restores the flag, so the next stop detaches as usual.
        if (!resetOnStop) {
            resetOnStop = true;
            return;
        }

        removeChildListener();
    }

    @Override
    public void onDelayedTick() {
    }

}
