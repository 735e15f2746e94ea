/*
 * Shows a scrollable list of users read from a Firebase Realtime Database path chosen by the
 * search type (new, trending, or nearby by country), turning each entry into a roster contact and
 * listing the newest first. onBackendConnected builds a query for the last initialLoadCount
 * entries and keeps a live child listener on it. loadMoreUsers pages older entries through a
 * second query that ends at the oldest key seen, nextChildKey. The options menu and the country
 * dialog change searchType, reset the counters and call onBackendConnected again to rebuild the
 * list. Lifecycle methods detach the listeners, and stopListener lets the live one survive a stop
 * caused by an interstitial ad; subclasses supply filterContacts.
 */
package eu.pelnemex.conversations.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdanor.video.chat.R;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.daltalor.callapi.CallService;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.ListItem;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.adapter.ListItemAdapter;
import eu.pelnemex.conversations.ui.threebytes.FirebaseUser;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class FirebaseContactSearchableListItemActivity extends XmppActivity {

    /**
     * Backing list for the adapter; the newest entries sit at index 0 because live additions are
     * prepended.
     */
    private final List<ListItem> listItems = new ArrayList<>();
    private boolean backEndConnected = false;
    private ListView mListView;
    private ArrayAdapter<ListItem> mListItemsAdapter;
    TextView emptyText;
    /**
     * Interstitials shown since the last list switch; while it is zero, the activity tries one on
     * back press and on the first live arrival past the initial page.
     */
    private int adsCount=0;
    /**
     * Country code used in the nearby path; null until it is set from the dialog, the COUNTRY_CODE
     * preference or the device locale.
     */
    private String CountryCode=null;
    /**
     * Entries that arrived live while the list was scrolled away from the top; reset when the top
     * is reached or the snackbar is tapped.
     */
    private int newCount=0;
    /**
     * First visible row, updated on every scroll; a value above zero means the user is not looking
     * at the top, where new entries land.
     */
    private int listPosition=0;
    /**
     * Children delivered by the live query since the last reset, counted before any entry is
     * skipped. It decides whether onBackendConnected rebuilds (20 or fewer) or only reattaches,
     * and whether Load more and the snackbar apply.
     */
    private int contactsCount=0;
    /**
     * Page size for both the live query and each load-more query.
     */
    private int initialLoadCount=40;
    private RelativeLayout snackbar;
    private TextView snackbarMessage;
    /**
     * Pending runnable that hides the snackbar after its timeout.
     */
    Runnable repeatedChecker=null;
    /**
     * Index of the chosen country in the dialog; -1 leaves no row checked.
     */
    int selectedItem=-1;
    private String firebaseURL;
    /**
     * When true, pausing or stopping detaches the live listener. An interstitial sets it false, so
     * the next onStop keeps the listener once and then sets it back to true.
     */
    boolean stopListener=true;
    private boolean addToList=true;
    /**
     * Key of the oldest entry listed, used as the inclusive end of the next load-more query; null
     * means there is nothing to page from.
     */
    private String nextChildKey=null;
    private Button loadMoreButton;
    /**
     * query and listener belong to the live first page; the Next fields belong to the older page
     * read by loadMoreUsers.
     */
    Query query,queryNext;
    ChildEventListener listener,listenerNext;
    ValueEventListener listenerDatasnap,listenerDatasnapNext;
    FloatingActionButton fablocation;
    ProgressDialog builder;
    private String searchType;
    DatabaseReference ref,refNext;
    /**
     * itemsCNCode and itemsCNNames are parallel arrays from resources: the same index gives a
     * country's code and its name.
     */
    private List<String> itemsCNCode;
    private String[] itemsCNNames;

    /**
     * Banner-style native ad shown in the placeholder frame; refreshNativeAd creates it once.
     */
    NativeExpressAdView adView;

    public NativeExpressAdView adAdmobViewProfile;

    /**
     * Snackbar tap scrolls to the top so the new entries are visible. On the next frame it hides
     * the snackbar and, if the live query has gone past the first page (41 or more entries with a
     * page of 40), tries an interstitial; when one shows, the listener is kept across the stop and
     * the list jumps to row 0.
     */
    private View.OnClickListener mResetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mListView.smoothScrollToPosition(0);
            v.post(new Runnable() {
                @Override
                public void run() {
                    if(repeatedChecker!=null)
                        repeatedChecker=null;

                    snackbar.setVisibility(View.INVISIBLE);

                    if(contactsCount>(initialLoadCount+1)){
                        boolean adsDisplayed = displayInterstitial(false);
                        if(adsDisplayed) {
                            stopListener = false;
                            mListView.setSelection(0);
                            adsCount++;
                        }
                    }
                }
            });
            // Counted arrivals are treated as seen once the user jumps back to the top.
            newCount = 0;
        }
    };

    public ListView getListView() {
        return this.mListView;
    }

    public List<ListItem> getListItems() {
        return listItems;
    }

    public ArrayAdapter<ListItem> getListItemAdapter() {
        return mListItemsAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Locks the activity to the orientation it started in, so turning the device does not
        // switch the layout while the list is live.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);


        setContentView(R.layout.activity_choose_contact_firebaselist);

        mListView = findViewById(R.id.choose_contact_list);
        mListView.setFastScrollEnabled(true);
        emptyText = findViewById(android.R.id.empty);
        emptyText.setText("Loading users list..");
        mListView.setEmptyView(emptyText);

        mListItemsAdapter = new ListItemAdapter(this, listItems);
        mListView.setAdapter(mListItemsAdapter);
        searchType = getIntent().getStringExtra("searchType")+"f";
        if(searchType.startsWith("nearby")) {
            checkCountryCodeAndCreateLink();
        }
        // The database base URL comes from the call service configuration, with a fixed fallback
        // when none is set.
        firebaseURL = CallService.getDefaultInstance().getServerUrl("firebase", getApplicationContext());

        if (firebaseURL == null) {
            firebaseURL = "https://users-list.example/";
        }
        snackbar = findViewById(R.id.snackbar);
        snackbarMessage = findViewById(R.id.snackbar_message);
        loadMoreButton = findViewById(R.id.loadMoreUsers);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listPosition=firstVisibleItem;

                // Reaching the top clears the new-entry count and hides the notice.
                if(firstVisibleItem==0){
                    newCount = 0;
                    if(snackbar.getVisibility()==View.VISIBLE){
                        snackbar.setVisibility(View.INVISIBLE);
                    }
                }

                // Shows Load more only once a full page has arrived and the last row is on screen:
                // with 40 rows of which 8 are visible, that is when the first visible row is 32 or
                // more.
                if(contactsCount>=initialLoadCount && (firstVisibleItem >= totalItemCount - visibleItemCount)){
                    if(loadMoreButton.getVisibility()==View.GONE){
                        loadMoreButton.setText("Load more");
                        loadMoreButton.setVisibility(View.VISIBLE);
                        loadMoreButton.setClickable(true);
                    }
                } else {
                    if(loadMoreButton.getVisibility()==View.VISIBLE)
                        loadMoreButton.setVisibility(View.GONE);
                }
            }
        });

        fablocation=findViewById(R.id.fablocation);
        fablocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCountryList();
            }
        });

        // Read once here so onChildAdded can map a country code to its name.
        itemsCNNames = getResources().getStringArray(R.array.country_name);
        itemsCNCode = Arrays.asList(getResources().getStringArray(R.array.country_code));

        refreshNativeAd();
        refreshMopubNativeProfile();
    }

    /**
     * Sets addToList and, on the first call, builds the native ad; when it loads, it replaces
     * whatever is in the placeholder frame and makes the frame visible. Later calls only reset the
     * flag.
     */
    private void refreshNativeAd() {
        addToList=true;

        // The native ad is only created and loaded once per activity instance
        if(adView==null){
            adView = new NativeExpressAdView(getApplicationContext());
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("44BC6C949DB99F6A35FA47AB4468E0DD")
                    .build();
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
            // Full width, 80 units tall.
            adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 80));
            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    final FrameLayout frameLayout =
                            findViewById(R.id.fl_adplaceholder);
                    frameLayout.setVisibility(View.VISIBLE);
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d("AdMob Native ad","failed to load");
                }
            });
        }
    }

    /**
     * Single-choice country dialog; the checked row follows selectedItem.
     */
    private void openCountryList() {
        final String[] items = getResources().getStringArray(R.array.country_name);
        final String[] itemsValues = getResources().getStringArray(R.array.country_code);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Country");
        builder.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The code and name arrays share indexes, so the tapped row maps straight to its
                // code.
                CountryCode = itemsValues[item];
                checkCountryCodeAndCreateLink();
                selectedItem=item;
                invalidateOptionsMenu();
                boolean adsDisplayed = displayInterstitial(false);
                if(adsDisplayed) {
                    adsCount++;
                }
                dialog.cancel();
                // Setting contactsCount to zero makes onBackendConnected clear and reload instead
                // of only reattaching the old listener.
                contactsCount=0;
                newCount=0;
                refreshNativeAd();
                onBackendConnected();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * When no country is chosen, it reads the COUNTRY_CODE preference and, if that still holds the
     * placeholder ZZ, falls back to the country of the device locale. It then points searchType at
     * that country's nearby path and detaches both queries, since they read the old path.
     */
    private void checkCountryCodeAndCreateLink() {
        if(CountryCode==null){
            CountryCode = getPreferences().getString("COUNTRY_CODE", "ZZ");
            if (CountryCode.equals("ZZ")) {
                Locale current = getResources().getConfiguration().locale;
                CountryCode = current.getCountry();
            }
        }
        searchType = "nearbyf/country/"+CountryCode;
        removeQueryListener();
        removeQueryListenerNext();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.firebase_contact, menu);

        MenuItem trendingContact = menu.findItem(R.id.action_trending_contacts);
        MenuItem newContact = menu.findItem(R.id.action_new_contacts);
        MenuItem nearbyContact = menu.findItem(R.id.action_nearby_contacts);
        fablocation.setVisibility(View.INVISIBLE);

        // While the XMPP_SERVER preference is still at its default there is no own account, so
        // friend requests are hidden.
        String userNumber = getPreferences().getString("XMPP_SERVER", "abc.com");
        if(userNumber.equals("abc.com")){
            MenuItem friendRequest = menu.findItem(R.id.action_friend_requests);
            friendRequest.setVisible(false);
        }
        MenuItem fbLogin = menu.findItem(R.id.action_facebook_login);
        // The login entry is shown and pinned to the bar while no USER_FB_ID is stored.
        if(getPreferences().getString("USER_FB_ID",null)==null) {
            fbLogin.setVisible(true);
            fbLogin.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        ActionBar ab = getActionBar();
        // Each list hides its own menu entry and sets the title; only nearby adds the country to
        // the title and shows the location button.
        if (searchType.startsWith("new")) {

            trendingContact.setVisible(true);
            newContact.setVisible(false);
            nearbyContact.setVisible(true);
            ab.setTitle(R.string.title_activity_firebase_contact_new);
        } else if (searchType.startsWith("trending")) {

            trendingContact.setVisible(false);
            newContact.setVisible(true);
            nearbyContact.setVisible(true);
            ab.setTitle(R.string.title_activity_firebase_contact_trending);
        }
        else if (searchType.startsWith("nearby")) {

            trendingContact.setVisible(true);
            newContact.setVisible(true);
            nearbyContact.setVisible(false);
            ab.setTitle(getString(R.string.title_activity_firebase_contact_nearby) + " - " + CountryCode);
            fablocation.setVisibility(View.VISIBLE);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {

            if (item.getItemId() == R.id.action_new_contacts) {
                searchType="newf";
            } else if (item.getItemId() == R.id.action_trending_contacts) {
                searchType="trendingf";
            }
            else if (item.getItemId() == R.id.action_nearby_contacts) {
                // Set to the bare type first; checkCountryCodeAndCreateLink then replaces it with
                // the country path.
                searchType="nearbyf";
                checkCountryCodeAndCreateLink();
            }
            else if (item.getItemId() == R.id.action_friend_requests) {
                snackbar.setVisibility(View.INVISIBLE);
                repeatedChecker=null;
                Intent addContactsIntent = new Intent(getApplicationContext(), PendingInviteContactActivity.class);
                addContactsIntent.putExtra("multiple", false);
                startActivity(addContactsIntent);
                return super.onOptionsItemSelected(item);
            }
            else if (item.getItemId() == R.id.action_facebook_login) {
                showLoginDialog();
                return false;
            }
            // Only a list switch drops the live listener; onBackendConnected attaches the new one.
            this.removeQueryListener();
            // Zeroed counters force the full reload in onBackendConnected and allow a fresh
            // interstitial.
            contactsCount=0;
            newCount = 0;
            adsCount=0;
            refreshNativeAd();
            onBackendConnected();
            invalidateOptionsMenu();
            if(searchType.startsWith("nearbyf")){
                boolean adsDisplayed = displayInterstitial(false);
                if(adsDisplayed) {
                    adsCount++;
                }
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Subclasses filter the list; onChildAdded calls it with an empty string after each insert,
     * and the no-argument form passes null.
     */
    protected abstract void filterContacts(String s);

    protected void filterContacts() {
        filterContacts(null);
    }

    @Override
    void onBackendConnected() {
        if (contactsCount > 20) {
            // The list stays; the live listener that onPause detached comes back (entries
            // already listed are not added twice).
            if (query != null && listener != null)
                query.addChildEventListener(listener);
            return;
        }
        emptyText.setText("Loading users list..");
        nextChildKey=null;
        backEndConnected = true;
        filterContacts();

        // Clearing is posted to the UI thread because the adapter drives the list view.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getListItems().clear();
                mListItemsAdapter.clear();
            }
        });

        Jid jid;
        Account account;
        final String chatServer = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("XMPP_SERVER", "abc.com");

        // With no server configured there is no real account, so a temporary one on the default
        // server holds the roster contacts. Otherwise the first account is used, which needs at
        // least one to exist.
        if (chatServer.equals("abc.com")) {
            try {
                jid = Jid.fromString("dvtemp@" + chatServer);
            } catch (final InvalidJidException ignored) {
                return;
            }
            Account mAccount = new Account(jid.toBareJid(), "");
            mAccount.setOption(Account.OPTION_USETLS, true);
            mAccount.setOption(Account.OPTION_USECOMPRESSION, true);
            mAccount.setOption(Account.OPTION_REGISTER, false);
            account = mAccount;
        } else {
            account = xmppConnectionService.getAccounts().get(0);
        }

        // Both old queries are detached before the reference is replaced; otherwise their
        // listeners would keep adding entries from the previous path.
        removeQueryListener();
        removeQueryListenerNext();

        ref = FirebaseDatabase.getInstance(getFirebaseRef()).getReferenceFromUrl(firebaseURL + searchType);
        // limitToLast delivers the newest 40 children in ascending key order and then reports
        // newer ones as they are added.
        query = ref.limitToLast(initialLoadCount);

        stopListener = true;

        final Account finalAccount=account;
        listener = query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
                FirebaseUser newPost = snapshot.getValue(FirebaseUser.class);
                Log.i("User", newPost.id+" "+newPost.name+" "+newPost.fbId);
                // The first child delivered is the oldest of the page, so its key becomes the
                // paging cursor.
                if(contactsCount==0)
                    nextChildKey=snapshot.getKey();
                contactsCount++;

                Jid jid = null;
                try {
                    jid = Jid.fromString(newPost.id + "@" + chatServer);
                } catch (final InvalidJidException e) {
                    // no user address can be made of this entry: it is skipped
                    e.printStackTrace();
                    return;
                }
                final Contact contact = finalAccount.getRoster().getContact(jid);
                contact.setServerName(newPost.name);
                String fb_id = newPost.fbId;
                if(fb_id!=null && !fb_id.equals("")) {
                    contact.setFacebookId(fb_id);
                }
                // ge holds a country code. Nearby lists show it as is, other lists show the
                // country name at the same index, and an unknown code sets no flag.
                if(newPost.ge!=null){
                    if(searchType.startsWith("nearby")) {
                        contact.setInviteFlag(newPost.ge);
                    } else {
                        int index = itemsCNCode.indexOf(newPost.ge);
                        if(index>-1) {
                            contact.setInviteFlag(itemsCNNames[index]);
                        }
                    }
                }
                // Users already invited and contacts already listed are not shown.
                boolean alreadyInvited = xmppConnectionService.databaseBackend.isInvitedUser(jid.toString());

                if (!getListItems().contains(contact) && !alreadyInvited) {
                    // Reversing, appending and reversing back puts the contact at index 0:
                    // starting from [B, C], the steps give [C, B], then [C, B, A], then [A, B, C].
                    // Since children arrive in ascending order, the newest ends up on top.
                    Collections.reverse(getListItems());
                    getListItems().add(contact);
                    Collections.reverse(getListItems());
                    filterContacts("");

                    // Outside nearby, the first live entry past the initial page (41 with a page
                    // of 40) triggers an interstitial when none has been shown for this list.
                    if(adsCount==0 && contactsCount>=(initialLoadCount+1) && !searchType.startsWith("nearby")){
                        boolean adsDisplayed = displayInterstitial(false);
                        if(adsDisplayed) {
                            stopListener = false;
                            adsCount++;
                        }
                    }

                    // Only entries that arrive after the first page, while the user is scrolled
                    // down, are announced.
                    if(listPosition>0) {
                        if (contactsCount > initialLoadCount) {
                            newCount++;
                            showSnackbar(mResetClickListener);
                        }
                    }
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
                Log.i("FirebaseUser", "cancelled" + databaseError.getMessage());
            }
        });

        // For nearby only, a one-time value check: an empty country shows the not-found text and
        // stops the child listener, and in either case the value listener then removes itself.
        if(searchType.startsWith("nearby")) {
            listenerDatasnap = query.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() == null) {
                        Log.i("FirebaseUser", "onDataChange: no data");
                        emptyText.setText("Users not found for selected country.");
                        if(query!=null && listener!=null)
                            query.removeEventListener(listener);
                    }
                    else
                        Log.i("FirebaseUser", "onDataChange: data found");

                    if(query!=null && listenerDatasnap!=null)
                        query.removeEventListener(listenerDatasnap);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Shows the new-entries notice with the given tap action and schedules it to hide after 6000
     * ms; each call posts a fresh hide runnable.
     */
    protected void showSnackbar(View.OnClickListener clickListener) {
        this.snackbar.setVisibility(View.VISIBLE);
        snackbar.setOnClickListener(null);
        snackbarMessage.setText("New entries! touch to see them");
        snackbarMessage.setOnClickListener(null);
        snackbarMessage.setOnClickListener(clickListener);
        if(repeatedChecker!=null)
            repeatedChecker=null;

        repeatedChecker = new Runnable() {
            @Override
            public void run() {
                snackbar.setVisibility(View.INVISIBLE);
            }
        };
        snackbar.postDelayed(repeatedChecker,6000);
    }

    @Override
    public void onStop() {
        removeQueryListenerNext();
        super.onStop();
        if(!stopListener)
            stopListener=true;
        else
            this.removeQueryListener();
    }

    @Override
    public void onPause(){
        removeQueryListenerNext();
        super.onPause();
        if(stopListener)
            this.removeQueryListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        stopListener=true;
        if(adsCount==0) {
            displayInterstitial(true);
        }
        super.onBackPressed();
        if(getIntent()!=null && getIntent().getBooleanExtra("topActivity",false)) {
            Intent intent = new Intent(getApplicationContext(), ConversationActivity.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getApplicationContext().startActivity(intent);
            finish();
        }
    }

    /**
     * Returns the Firebase app registered under the database URL. getInstance throws when no app
     * has that name; the catch then creates one from remote config values, so later calls reuse
     * it.
     */
    private FirebaseApp getFirebaseRef(){

        FirebaseApp app;

        try{
            app=FirebaseApp.getInstance(firebaseURL);
        } catch (Exception e){
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(XmppConnectionService.firebaseRemoteConfig.getString("users_list_db_appid"))
                    .setApiKey(XmppConnectionService.firebaseRemoteConfig.getString("users_list_db_apikey"))
                    .setDatabaseUrl(firebaseURL).build();
            app= FirebaseApp.initializeApp(getApplicationContext(),options,firebaseURL);
        }
        return app;
    }

    /**
     * Load-more handler. Without a stored USER_FB_ID it asks the user to log in. Otherwise it
     * queries up to initialLoadCount entries ordered by key and ending at nextChildKey inclusive,
     * which are the entries just older than those shown, and inserts them below the current list.
     */
    public void loadMoreUsers(View v){
        if(getPreferences().getString("USER_FB_ID",null)==null){
            showLoginDialog();
        } else {
            if(nextChildKey==null){
                Toast.makeText(this,"No more users to load",Toast.LENGTH_SHORT).show();
                loadMoreButton.setVisibility(View.GONE);
                return;
            }
            loadMoreButton.setText("Loading...");
            loadMoreButton.setClickable(false);
            // Contacts are attached to the first account and use its server domain, so an account
            // must exist.
            final Account finalAccount = xmppConnectionService.getAccounts().get(0);
            final String chatServer = finalAccount.getJid().getDomainpart();
            // Every entry of this page goes to the same index, one past the current end.
            final int positionToInsert = getListItems().size();
            this.removeQueryListenerNext();
            refNext = FirebaseDatabase.getInstance(getFirebaseRef()).getReferenceFromUrl(firebaseURL + searchType);
            queryNext = refNext.orderByKey().endAt(nextChildKey).limitToLast(initialLoadCount);

            listenerNext = queryNext.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
                    loadMoreButton.setVisibility(View.GONE);
                    FirebaseUser newPost = snapshot.getValue(FirebaseUser.class);
                    Log.i("User load more", newPost.id+" "+newPost.name+" "+newPost.fbId);
                    // A null previous key marks the first, oldest child of this page, which
                    // becomes the cursor for the next page.
                    if(previousChildKey==null)
                        nextChildKey=snapshot.getKey();
                    Jid jid = null;
                    try {
                        jid = Jid.fromString(newPost.id + "@" + chatServer);
                    } catch (final InvalidJidException e) {
                        e.printStackTrace();
                    }
                    final Contact contact = finalAccount.getRoster().getContact(jid);
                    contact.setServerName(newPost.name);
                    String fb_id = newPost.fbId;
                    if(newPost.ge!=null){
                        if(searchType.startsWith("nearby")) {
                            contact.setInviteFlag(newPost.ge);
                        } else {
                          int index = itemsCNCode.indexOf(newPost.ge);
                            if(index>-1) {
                                contact.setInviteFlag(itemsCNNames[index]);
                            }
                        }
                    }
                    if(fb_id!=null && !fb_id.equals("")) {
                        contact.setFacebookId(fb_id);
                    }
                    boolean alreadyInvited = xmppConnectionService.databaseBackend.isInvitedUser(jid.toString());
                    // Besides the duplicate and invited checks, contacts already in the roster and
                    // the own account are left out.
                    if (!getListItems().contains(contact) && !alreadyInvited && !contact.showInRoster() && !contact.isSelf()) {
                        // Inserting each ascending child at the same index pushes the earlier ones
                        // down: with 40 rows, k1 and then k2 both go to index 40, giving k2 before
                        // k1, so the page is newest-first too.
                        getListItems().add(positionToInsert, contact);
                        getListItemAdapter().notifyDataSetChanged();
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
                    Log.i("FirebaseUser", "cancelled" + databaseError.getMessage());
                }
            });

            // Reports an empty page, then removes both page listeners, so each page is read once.
            listenerDatasnapNext = queryNext.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() == null) {
                        Log.i("FirebaseUser", "onDataChange: no data");
                        loadMoreButton.setVisibility(View.GONE);
                        Toast.makeText(FirebaseContactSearchableListItemActivity.this,"No more users to load.",Toast.LENGTH_SHORT).show();
                    }
                    else
                    Log.i("FirebaseUser", "onDataChange: data found");
                    removeQueryListenerNext();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Detaches the load-more child and value listeners; it does nothing for listeners never
     * created.
     */
    private void removeQueryListenerNext() {
        if(queryNext!=null && listenerNext!=null)
            queryNext.removeEventListener(listenerNext);
        if(queryNext!=null && listenerDatasnapNext!=null)
            queryNext.removeEventListener(listenerDatasnapNext);
    }

    /**
     * Detaches the live child and value listeners; the query and listener references stay, so
     * onBackendConnected can reattach them.
     */
    private void removeQueryListener() {
        if(query!=null && listener!=null)
            this.query.removeEventListener(listener);
        if(query!=null && listenerDatasnap!=null)
            query.removeEventListener(listenerDatasnap);
    }

    /**
     * Loaded and displayed state of the profile native ad; displayed starts true so the first
     * refresh loads.
     */
    public boolean isMoPubNativeProfileLoaded = false;
    public boolean isMoPubNativeProfileDisplayed = true;

    /**
     * Loads a 280 by 80 native ad for the profile only in portrait, only while
     * isMoPubNativeProfileDisplayed is true, and only when the remote config value
     * native_ads_network is GOOGLE. Both callbacks set the displayed flag false, so later calls do
     * nothing until it is set true again; the loaded flag records whether an ad is ready.
     */
    public void refreshMopubNativeProfile() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        if (!isMoPubNativeProfileDisplayed) {
            return;
        }
        if (XmppConnectionService.firebaseRemoteConfig.getString("native_ads_network").equals("GOOGLE")) {
            isMoPubNativeProfileLoaded = false;

            if(adAdmobViewProfile !=null)
                adAdmobViewProfile =null;
            adAdmobViewProfile = new NativeExpressAdView(getApplicationContext());

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("44BC6C949DB99F6A35FA47AB4468E0DD")
                    .build();

            adAdmobViewProfile.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
            adAdmobViewProfile.setAdSize(new AdSize(280, 80));

            adAdmobViewProfile.loadAd(adRequest);

            adAdmobViewProfile.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d("AdMob Native ad","Ads Loaded for profile");
                    super.onAdLoaded();
                    isMoPubNativeProfileLoaded = true;
                    isMoPubNativeProfileDisplayed = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d("AdMob Native ad", "failed to load for profile");
                    isMoPubNativeProfileLoaded = false;
                    isMoPubNativeProfileDisplayed = false;
                }
            });
        }
    }
}
