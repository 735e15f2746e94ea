/*
 * Shows a contact list in one of two modes, picked by the "multiple" intent extra: pending
 * invitations, or people found by a search that the user can invite. In search mode,
 * onCreateOptionsMenu wires an expandable search field. StartSearching checks the text and calls
 * applySearchContact. That method sends a jabber:iq:search data form to the "search." service of
 * the first account's domain when the account is online, and otherwise asks CallService for a
 * document search. Both reply paths post three steps to the UI thread in order: clear the shared
 * listItems, add the found contacts, then summarize and call the subclass's filterContacts("").
 * The progress dialog in builder also acts as a gate: replies are handled only while it is
 * non-null, and onStop nulls it.
 */
package eu.pelnemex.conversations.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdanor.video.chat.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.NativeRendererHelper;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;
import com.daltalor.callapi.CallActivity;
import com.daltalor.callapi.CallService;
import com.daltalor.callapi.backend.searchDocUsers.model.UserEntity;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.ListItem;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.adapter.ListItemAdapter;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.OnIqPacketReceived;
import eu.pelnemex.conversations.xmpp.XmppConnection;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;
import eu.pelnemex.conversations.xmpp.stanzas.IqPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Subclasses implement filterContacts(String), which every reply path and menu collapse call to
 * rebuild the visible list from listItems after it has been changed here.
 */
public abstract class InviteSearchableListItemActivity extends XmppActivity {
    public static final String ADMOB_AD_UNIT_ID_SEARCH_INVITE_SMALL = "YOUR_ADMOB_AD_UNIT_ID_SEARCH_INVITE_SMALL";
    public static final String ADMOB_AD_UNIT_ID_INVITE_LARGE = "YOUR_ADMOB_AD_UNIT_ID_INVITE_LARGE";
    public static final String ADMOB_AD_UNIT_ID_INVITE = "YOUR_ADMOB_AD_UNIT_ID_INVITE";
    public static final String ADMOB_AD_UNIT_ID_SEARCH_LARGE = "YOUR_ADMOB_AD_UNIT_ID_SEARCH_LARGE";
    public static final String ADMOB_AD_UNIT_ID_SEARCH = "YOUR_ADMOB_AD_UNIT_ID_SEARCH";
    /**
     * Static, so it is shared by every instance. It is set after a search, in landscape and after
     * a failed AdMob load, and refreshNativeAd resets it once it has used it to pick the small
     * size.
     */
    public static boolean loadSmallAd = false;
    /**
     * Progress dialog of the search in flight. The IQ handler and the offline callbacks check it
     * for non-null before doing anything, so once onStop clears it, later replies are ignored.
     */
    ProgressDialog builder;
    /**
     * Text of the latest fresh search. It is kept because StartSearching empties the field right
     * after sending, and load-more requests must repeat the same query.
     */
    String firstSearchtext;
    public Button loadMoreButton;
    protected abstract void filterContacts(String needle);
    private final List<ListItem> listItems = new ArrayList<>();
    private ListView mListView;
    private ArrayAdapter<ListItem> mListItemsAdapter;
    private EditText mSearchEditText;
    private boolean backEndConnected = false;
    MenuItem menuShare;
    MenuItem menuSearchApplyView;
    TextView emptyText;
    public boolean inviteShowOnly = false;
    /**
     * Set when an offline search fails, when a load-more page is empty, or when fewer than 20
     * items are listed. While it is true, the scroll listener keeps the Load more button hidden.
     * Only StartSearching clears it.
     */
    public boolean disableLoadMoreButton = false;
    private String countryName;
    /**
     * Snapshot of countryCode taken when a fresh search starts. Load-more requests reuse it, so
     * picking another country between pages does not change the paged query.
     */
    private String lastSearchCode;
    public MoPubNative moPubNativeProfile;
    public MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer;
    /**
     * Read from the "COUNTRY_CODE" preference, where "ZZ" marks that no country is saved yet. The
     * dialog in openCountryList changes it.
     */
    private String countryCode = null;

    /**
     * Position in the parallel country arrays, used as the checked row of the country dialog; -1
     * leaves no row checked.
     */
    int selectedItem = -1;
    /**
     * Relies on onCreateOptionsMenu having run in search mode, since that is where mSearchEditText
     * and menuSearchApplyView are assigned.
     */
    public void StartSearching(){
        menuSearchApplyView.setVisible(true);

        // Only text of at least three characters is searched: "ab" shows the toast, "abc" starts a
        // search.
        if (!(mSearchEditText.getText() == null || mSearchEditText.getText().equals("") || mSearchEditText.getText().toString().length() < 3)) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            // Marks this as a fresh search, so applySearchContact stores the field text in
            // firstSearchtext and the offline reply replaces the list instead of appending.
            loadMore = false;
            disableLoadMoreButton=false;
            lastSearchCode = countryCode;
            applySearchContact();
            // The field is cleared only after applySearchContact has read its text synchronously;
            // clearing first would send an empty query.
            mSearchEditText.setText("");
            mSearchEditText.addTextChangedListener(mSearchTextWatcher);
            // Asks for the small banner; refreshNativeAd uses this flag and resets it.
            loadSmallAd = true;
            refreshNativeAd();
        } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "enter more than 3 char.", Toast.LENGTH_SHORT).show();
                    }
                });
            }

    }

    /**
     * Returns false, so after StartSearching the click still goes on to the normal menu handling
     * in onOptionsItemSelected.
     */
    private final MenuItem.OnMenuItemClickListener mOnClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

                switch (menuItem.getItemId()) {
                    case R.id.action_search_apply:
                        StartSearching();
                        break;

                }
            return false;
        }
    };

    /**
     * Returns true so the action view may expand. The visible state is set in a Runnable posted to
     * the field, which runs later on the UI thread, after this callback has returned.
     */
    private final MenuItem.OnActionExpandListener mOnActionExpandListener = new MenuItem.OnActionExpandListener() {

        @Override
        public boolean onMenuItemActionExpand(final MenuItem item) {
            mSearchEditText.post(new Runnable() {

                @Override
                public void run() {
                    mSearchEditText.setVisibility(View.VISIBLE);
                    // countryName may still be null if no country has been matched yet; the
                    // country dialog rewrites this hint when one is picked.
                    mSearchEditText.setHint("search in "+countryName);
                    locationButton.setVisible(true);
                    mSearchEditText.requestFocus();
                    menuSearchApplyView.setVisible(true);
                    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mSearchEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            return true;
        }

        // Returning true lets the view collapse. It resets the field, hides the apply and share
        // items, restores the empty-list prompt and refilters with a null needle through the
        // no-argument overload.
        @Override
        public boolean onMenuItemActionCollapse(final MenuItem item) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            mSearchEditText.setText("");
            menuSearchApplyView.setVisible(false);
            menuShare.setVisible(false);
            locationButton.setVisible(true);
            emptyText.setText("Search in "+countryName+" and start invite");
            filterContacts();
            return true;
        }
    };
    /**
     * Any edit only shows the apply item again; the search itself runs from the apply item or the
     * Enter key, never while typing.
     */
    private final TextWatcher mSearchTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(final Editable editable) {
            menuSearchApplyView.setVisible(true);

        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        }
    };
    MenuItem locationButton;
    /**
     * Accessors for subclasses. getListItems hands out the same list that the search replies fill,
     * not a copy.
     */
    public ListView getListView() {
        return this.mListView;
    }

    public List<ListItem> getListItems() {
        return listItems;
    }

    public EditText getSearchEditText() {
        return mSearchEditText;
    }

    public ArrayAdapter<ListItem> getListItemAdapter() {
        return mListItemsAdapter;
    }

    /**
     * The "multiple" extra decides the mode for the whole activity: without it, pending requests
     * are shown; with it, the search mode and its country setup are used.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_contact);
        this.mListView = findViewById(R.id.choose_contact_list);
        this.loadMoreButton = findViewById(R.id.loadMoreUsers);
        this.mListView.setFastScrollEnabled(true);

        if(!getIntent().getBooleanExtra("multiple",false)) {
            // inviteShowOnly later makes onCreateOptionsMenu show only the add-contact item
            // instead of the search items.
            inviteShowOnly = true;
            this.mListItemsAdapter = new ListItemAdapter(this, this.listItems, true);
            emptyText = findViewById(android.R.id.empty);
            emptyText.setText("No pending request.");
            this.mListView.setEmptyView(emptyText);
        }
        else{
            emptyText = findViewById(android.R.id.empty);
            emptyText.setText("Click on Search and start invite");
            this.mListView.setEmptyView(emptyText);
            this.mListItemsAdapter = new ListItemAdapter(this, this.listItems);
            // The two resource arrays are used as parallel lists: a position found in country_code
            // is used to index country_name.
            String[] items = getResources().getStringArray(R.array.country_name);
            List<String> itemsValues = Arrays.asList(getResources().getStringArray(R.array.country_code));

            countryCode = getPreferences().getString("COUNTRY_CODE","ZZ");
            // With no saved country, the picker dialog opens at once; selectedItem stays -1, so no
            // row is checked.
            if(countryCode.equals("ZZ")){
                openCountryList();
            }
            else{
                int index = itemsValues.indexOf(countryCode);
                if(index > -1){
                    selectedItem = index;
                }
            }
            // With "ZZ", or any code not found in the array, countryName stays null until the
            // dialog picks a country; the dialog then rewrites the prompt and the hint.
            int index = itemsValues.indexOf(countryCode);
            if(index > -1){
                countryName = items[index];
            }
            emptyText.setText("Search in "+countryName+" and start invite");

        }

        this.mListView.setAdapter(this.mListItemsAdapter);


        // The Load more button is managed only in search mode; the invite list never pages.
        if(getIntent().getBooleanExtra("multiple",false))
            this.mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Shows the button when the list is non-empty, its last screen is in view and
                    // paging is not disabled. For example, with 30 rows of which 10 are visible, a
                    // first visible row of 20 or more counts as reaching the bottom.
                    if (getListItems().size() > 0 && (firstVisibleItem >= (totalItemCount - visibleItemCount) && disableLoadMoreButton!=true)) {
                        // The label and clickability are reset only when the button goes from
                        // hidden to shown, which undoes the "Loading..." state that
                        // applySearchContact sets.
                        if (loadMoreButton.getVisibility() == View.GONE) {
                            loadMoreButton.setText("Load more");
                            loadMoreButton.setVisibility(View.VISIBLE);
                            loadMoreButton.setClickable(true);
                        }
                    } else {
                        if (loadMoreButton.getVisibility() == View.VISIBLE) {
                            loadMoreButton.setVisibility(View.GONE);
                        }
                    }


                }

            });

        // Loads the first ad for whichever mode was chosen above.
        refreshNativeAd();
    }

    /**
     * Single-choice country picker. A tap updates countryCode, selectedItem, countryName, the
     * empty-list prompt and the search hint, then closes the dialog.
     */
    private void openCountryList(){
        final String[] items = getResources().getStringArray(R.array.country_name);
        final String[] itemsValues = getResources().getStringArray(R.array.country_code);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Country");

        builder.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                countryCode = itemsValues[item];
                selectedItem = item;

                String[] items = getResources().getStringArray(R.array.country_name);
                List<String> itemsValues = Arrays.asList(getResources().getStringArray(R.array.country_code));


                // indexOf returns the first position holding the code. Because the code came from
                // itemsValues[item], this is the tapped row unless the same code also appears
                // earlier; for example, tapping row 5 gives the code at 5, then index 5, then the
                // name at 5.
                int index = itemsValues.indexOf(countryCode);
                if(index > -1){
                    countryName = items[index];

                }

                emptyText.setText("Search in "+countryName+" and start invite");

                mSearchEditText.setHint("search in "+countryName);

                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }




    /**
     * Add-contact restarts the flow as InviteContactActivity in search mode and finishes this
     * screen. Invite opens a share chooser with plain text. The locations item opens the picker
     * and still passes the item to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == R.id.action_create_contact) {
            Intent intent = new Intent(getApplicationContext(),InviteContactActivity.class);
            intent.putExtra("multiple",true);
            startActivity(intent);
            finish();
        } else if (item.getItemId() == R.id.action_invite) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi, install this app to video and text with me: https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(com.daltalor.callapi.R.string.app_name));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.invite_contact)));
        }else {
            if (item.getItemId() == R.id.action_locations) {
                openCountryList();
            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The neutral button only dismisses. The positive button shares the same plain-text invite
     * that the action_invite menu item uses.
     */
    public void showShareOfflineDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Invite");
        builder.setMessage("Initiating search service, please try after few moments. till then why don't invite your Facebook friends to video call them!");
        builder.setNeutralButton(getString(R.string.cancel), null);
        builder.setPositiveButton("Invite",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi, install this app to video and text with me: https://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName());
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(com.daltalor.callapi.R.string.app_name));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent,getString(R.string.invite_contact)));

            }
        });
        builder.create().show();
    }
    /**
     * Assigns the menu fields that other methods use (mSearchEditText, menuSearchApplyView,
     * menuShare, locationButton), and only in search mode. In invite mode they stay unset. The
     * search field starts hidden and is shown by the expand listener.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.choose_contact, menu);
        if(inviteShowOnly){
            MenuItem addContact = menu.findItem(R.id.action_create_contact);
            addContact.setVisible(true);
        }
        else{
            MenuItem menuSearchView = menu.findItem(R.id.action_search);
            menuSearchView.setVisible(true);
            mSearchEditText = (EditText) menuSearchView.getActionView().findViewById(R.id.search_field);
            mSearchEditText.addTextChangedListener(mSearchTextWatcher);
            mSearchEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    boolean handled = false;
                    // Acting only on ACTION_DOWN means one Enter press, which sends both a down
                    // and an up event, starts one search.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Perform action on key press
                        StartSearching();
                        handled = true;
                    }
                    return handled;
                }
            });
            menuSearchView.setOnActionExpandListener(this.mOnActionExpandListener);
            menuSearchApplyView = menu.findItem(R.id.action_search_apply);
            menuSearchApplyView.setOnMenuItemClickListener(this.mOnClickListener);

            menuSearchApplyView.setVisible(false);
            mSearchEditText.setVisibility(View.GONE);
            menuShare = menu.findItem(R.id.action_invite);
            locationButton = menu.findItem(R.id.action_locations);
            locationButton.setVisible(true);


        }
        return true;
    }

    protected void filterContacts() {
        filterContacts(null);
    }

    /**
     * applySearchContact does nothing until this flag is set; the refilter shows whatever
     * listItems already holds.
     */
    @Override
    void onBackendConnected() {
        backEndConnected = true;
        filterContacts();
    }

    /**
     * True while a Load more request is in flight. applySearchContact then resends
     * firstSearchtext, and the offline reply appends to the list and uses the "No more" messages.
     * The offline error path and an empty load-more page reset it.
     */
    boolean loadMore = false;
    /**
     * Returns without any feedback if the backend is not connected or there are no accounts.
     * Otherwise it always searches through the first account.
     */
    public void applySearchContact(){
        if (backEndConnected) {
            if(xmppConnectionService.getAccounts().size() != 0) {
                builder = new ProgressDialog(this);
                builder.setMessage("Please wait...");
                builder.setTitle("Searching");
                builder.setCancelable(true);
                // Cancel only dismisses the dialog and hides the button. builder stays non-null,
                // so a reply that arrives afterwards is still applied to the list.
                builder.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (loadMoreButton.getVisibility() == View.VISIBLE) {
                            loadMoreButton.setVisibility(View.GONE);
                        }
                    }
                });
                builder.show();



                String searchText = mSearchEditText.getText().toString();
                // For example, a fresh search for "anna" stores "anna". StartSearching then
                // empties the field, so a later Load more would read "" and instead resends
                // "anna".
                if (loadMore) {
                    searchText = firstSearchtext;
                } else {
                    firstSearchtext = searchText;
                }
                // The button stays unclickable with this label until the scroll listener shows it
                // again from the hidden state.
                loadMoreButton.setText("Loading...");
                loadMoreButton.setClickable(false);

                Account account = xmppConnectionService.getAccounts().get(0);

                XmppConnection connection = account.getXmppConnection();
                    // An offline account falls back to the CallService search; the data form below
                    // is only built and sent for an online account.
                    if (!xmppConnectionService.getAccounts().get(0).isOnlineAndConnected()) {
                        searchUsersWhileOffline(xmppConnectionService.getAccounts().get(0), searchText);
                    } else {

                // Builds a data-form search request: a hidden FORM_TYPE, the search text, and
                // boolean fields that choose what the service matches. Here only Name is switched
                // on ("1"), while Username and Email are off ("0").
                IqPacket iqPacket = new IqPacket(IqPacket.TYPE.SET);

                try {
                    // The search service is addressed as "search." followed by the account's
                    // domain; for domain d the request goes to search.d.
                    iqPacket.setTo(Jid.fromString("search." + account.getJid().getDomainpart()));
                } catch (InvalidJidException e) {
                    e.printStackTrace();
                }

                Element storage = iqPacket.query("jabber:iq:search").addChild("x");
                storage.setAttribute("xmlns", "jabber:x:data");
                storage.setAttribute("type", "submit");

                Element field = storage.addChild("field");
                field.setAttribute("var", "FORM_TYPE");
                field.setAttribute("type", "hidden");
                Element value = field.addChild("value");
                value.setContent("jabber:iq:search");

                field = storage.addChild("field");
                field.setAttribute("var", "search");
                field.setAttribute("type", "text-single");
                value = field.addChild("value");
                value.setContent(searchText);

                field = storage.addChild("field");
                field.setAttribute("var", "Username");
                field.setAttribute("type", "boolean");
                value = field.addChild("value");
                value.setContent("0");

                field = storage.addChild("field");
                field.setAttribute("var", "Name");
                field.setAttribute("type", "boolean");
                value = field.addChild("value");
                value.setContent("1");

                field = storage.addChild("field");
                field.setAttribute("var", "Email");
                field.setAttribute("type", "boolean");
                value = field.addChild("value");
                value.setContent("0");

                // The reply is handled by mDefaultIqHandler, which rebuilds listItems from the
                // returned form.
                xmppConnectionService.sendIqPacket(account, iqPacket, mDefaultIqHandler);

                // When the account has no connection object, the progress dialog is cancelled
                // right after the send call.
                if (connection == null) {
                    if (builder != null) {
                        builder.cancel();
                    }
                }
            }
            }
        }
    }


    /**
     * Click handler that receives the clicked View. Paging is only offered once a "USER_FB_ID"
     * preference exists; otherwise the login dialog is shown. It reuses applySearchContact with
     * loadMore set.
     */
    public void loadMoreUsers(View view) {
        if (getPreferences().getString("USER_FB_ID", null) == null) {
            showLoginDialog();
        } else {
            loadMore = true;
            applySearchContact();
        }
    }

    /**
     * Passes the query, the country snapshot and the paging flag to CallService. On success the
     * results are read from the static CallActivity.searchUsersObj and treated as a list of
     * UserEntity.
     */
    private void searchUsersWhileOffline(final Account account, final String searchText) {
        CallService.getDefaultInstance().searchUsersInDocument(searchText, lastSearchCode,getApplicationContext(), loadMore,new CallService.Callback() {
            @Override
            public void onError(Exception error) {
                // On failure: closes the dialog, toasts according to whether a page or a fresh
                // search failed, resets loadMore, hides the button and disables further paging.
                if (builder != null) {
                    if (builder != null) {
                        builder.cancel();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(loadMore) {
                                Toast.makeText(getApplicationContext(), "No more contacts found", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(getApplicationContext(), "No contacts found", Toast.LENGTH_SHORT).show();
                            }
                            loadMore = false;
                        }
                    });
                    error.printStackTrace();
                    if (loadMoreButton.getVisibility() == View.VISIBLE) {
                        loadMoreButton.setVisibility(View.GONE);
                    }
                    disableLoadMoreButton=true;
                }
            }

            @Override
            public void onSuccess() {
                // Posts three Runnables that run in posting order on the UI thread: clear the list
                // (unless paging), add the usable users, then summarize and refilter.
                if (builder != null) {
                    if (builder != null) {
                        builder.cancel();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A load-more page keeps the rows from earlier pages and appends to
                            // them.
                            if(!loadMore) {
                                getListItems().clear();
                                mListItemsAdapter.clear();
                            }
                            if (loadMoreButton.getVisibility() == View.VISIBLE) {
                                loadMoreButton.setVisibility(View.GONE);
                            }
                        }
                    });
                    // The results are added on the UI thread too, after the clear posted above.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    if(CallActivity.searchUsersObj!=null) {
                        List<UserEntity> entities = (List) CallActivity.searchUsersObj;
                        Log.d("searchparsing", "searchparsing ended");
                        if (entities != null && entities.size() > 0) {
                            Jid jid = null;
                            for (UserEntity entity : entities) {
                                jid = null;
                                try {
                                    // Each result becomes a bare address on the account's own
                                    // domain: username u on domain d gives u@d. Names that do not
                                    // parse are skipped because jid stays null.
                                    jid = Jid.fromString(entity.getUsername() + "@" + account.getJid().getDomainpart());
                                } catch (InvalidJidException e) {
                                    e.printStackTrace();
                                }
                                // don't show the contact when its yourself
                                // don't show the contact when its already in ur contact list
                                // profile is not invited for earlier
                                    if (jid != null && !account.getRoster().getContact(jid).isSelf() && !account.getRoster().getContact(jid).showInRoster() && xmppConnectionService.databaseBackend.isInvitedUser(jid.toBareJid().toString()) != true) {
                                        Contact contact = account.getRoster().getContact(jid);
                                        contact.setServerName(entity.getName());
                                        String fbId = entity.getFbId();
                                        // An empty or missing id leaves the contact's Facebook id
                                        // unchanged.
                                        if (fbId != null && !fbId.equals("")) {
                                            contact.setFacebookId(fbId);
                                        }
                                        getListItems().add(contact);
                                    }

                            }
                        } else {
                            // An empty result is reported here only for a load-more page, which
                            // also stops paging. An empty fresh search is reported by the summary
                            // step below.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loadMore) {
                                        Toast.makeText(getApplicationContext(), "No more contacts found.", Toast.LENGTH_SHORT).show();
                                        disableLoadMoreButton = true;
                                        loadMore = false;
                                    }
                                }
                            });
                        }
                    }
                        }
                    });
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The offline path passes false to displayInterstitial, while the IQ
                            // path passes true.
                            if (getListItems().size() == 0) {
                                Toast.makeText(getApplicationContext(),  "No contacts found.", Toast.LENGTH_SHORT).show();
                            } else {
                                displayInterstitial(false);
                            }
                            filterContacts("");
                            // Counts every row listed so far, earlier pages included; for example,
                            // 12 rows after the first page keeps the Load more button hidden from
                            // then on.
                            if(getListItems().size() < 20){
                                disableLoadMoreButton=true;
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Handles the reply to the search IQ. Only a RESULT is parsed, and only while builder is
     * non-null; any other reply type just shows "No contacts found". Unlike the offline path, this
     * path always clears the list, even when loadMore is set.
     */
    private OnIqPacketReceived mDefaultIqHandler = new OnIqPacketReceived() {
        @Override
        public void onIqPacketReceived(final Account account, final IqPacket packet) {

                    if (builder != null) {
                        if (builder != null) {
                            builder.cancel();
                        }
                        if (packet.getType() == IqPacket.TYPE.RESULT) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getListItems().clear();
                                    mListItemsAdapter.clear();
                                }
                            });

                            // The reply's data form follows the jabber:x:data layout. Each child
                            // is walked for field children; a reported block's fields carry no
                            // value element, so the size check below skips them and they yield no
                            // contact.
                            final Element query = packet.query().findChild("x", "jabber:x:data");

                            // The items are added on the UI thread too, after the clear posted
                            // just above, so the clear can't wipe them.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                            Jid jid = null;
                            String Name = null;
                            if (query != null) {
                                for (Element item : query.getChildren()) {
                                    if (item != null) {
                                        Name = null;
                                        jid = null;
                                        for (Element itemVal : item.getChildren()) {
                                            if (itemVal != null && itemVal.getName().equals("field")) {
                                                String var = itemVal.getAttribute("var");

                                                // Username and Email are ignored. Only the Name
                                                // field and the jid field feed the contact.
                                                if (var != null && (var.equals("Email") || var.equals("Username"))) {
                                                    continue;
                                                }

                                                List<Element> valueChildren = itemVal.getChildren();
                                                if (valueChildren == null || valueChildren.size() == 0) {
                                                    continue;
                                                }
                                                // Only the first value element of a field is read.
                                                Element value = valueChildren.get(0);
                                                String myVal = value.getContent();

                                                if (var != null && var.equals("Name")) {
                                                    Name = myVal;
                                                }
                                                if (var != null && (var.equals("jid"))) {
                                                    // Values beginning with "fd" are not turned into a
                                                    // JID, so such items add no contact.
                                                    if (myVal != null && !myVal.startsWith("fd")) {
                                                        try {
                                                            jid = Jid.fromString(myVal);
                                                        } catch (InvalidJidException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (jid != null) {
                                            // Skips your own account, anyone already shown in the
                                            // roster, and anyone the database already records as
                                            // invited.
                                            if (account.getRoster().getContact(jid).isSelf() || account.getRoster().getContact(jid).showInRoster() || xmppConnectionService.databaseBackend.isInvitedUser(jid.toBareJid().toString())) {
                                                continue;
                                            } else {
                                                Contact contact = account.getRoster().getContact(jid);
                                                contact.setServerName(Name);
                                                getListItems().add(contact);
                                            }
                                        }
                                        // Stops reading items once the list holds more than 100,
                                        // so at most 101 rows are listed. Both checks break out of
                                        // the same loop over the form's children.
                                        if (getListItems().size() > 100) {
                                            break;
                                        }
                                    }
                                    if (getListItems().size() > 100) {
                                        break;
                                    }

                                }
                            }
                                }
                            });
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getListItems().size() == 0) {
                                        Toast.makeText(getApplicationContext(), "No contacts found", Toast.LENGTH_SHORT).show();
                                    } else {
                                        displayInterstitial(true);
                                    }
                                    filterContacts("");
                                }
                            });

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "No contacts found", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

        }
    };

    /**
     * After the default back handling, a launch marked "topActivity" brings ConversationActivity
     * back. It is started from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getIntent() != null && getIntent().getBooleanExtra("topActivity", false)) {
            Intent prefsIntent = new Intent(getApplicationContext(), ConversationActivity.class);
            prefsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(prefsIntent);
            finish();
        }
    }

    /**
     * Requests a MoPub native ad for the current mode. The renderer is registered before
     * makeRequest, because onNativeLoad builds the view through it.
     */
    public void refreshNativeAdMopub(){
        String searchAdUnitId;

        searchAdUnitId = "YOUR_MOPUB_AD_UNIT_ID_INVITE";

        if(getIntent().getBooleanExtra("multiple",false)){
            searchAdUnitId = "YOUR_MOPUB_AD_UNIT_ID_SEARCH";
        }


        moPubNativeProfile = new MoPubNative(this, searchAdUnitId, new MoPubNative.MoPubNativeNetworkListener() {

            @Override
            public void onNativeLoad(final NativeAd nativeAd) {

                // Each loaded ad replaces whatever was in the placeholder. The privacy icon lookup
                // casts to StaticNativeAd, so it expects the static renderer's ad type.
                final ViewGroup adContainerView = findViewById(R.id.fl_adplaceholder);
                adContainerView.removeAllViews();
                final View adView = nativeAd.createAdView(InviteSearchableListItemActivity.this,adContainerView);
                TextView tv = adView.findViewById(R.id.native_ad_body);
                tv.setSelected(true);
                nativeAd.renderAdView(adView);
                nativeAd.prepare(adView);
                adContainerView.addView(adView);
                NativeRendererHelper.addPrivacyInformationIcon(
                        (ImageView) adView.findViewById(R.id.native_privacy_information_icon_image_profile),
                        (((StaticNativeAd) nativeAd.getBaseNativeAd()).getPrivacyInformationIconImageUrl()),
                        (((StaticNativeAd) nativeAd.getBaseNativeAd()).getPrivacyInformationIconClickThroughUrl()));

            }

            // A failed MoPub load leaves the placeholder unchanged.
            @Override
            public void onNativeFail(final NativeErrorCode errorCode) {
            }

        });
        // Maps the ad assets onto view ids in the ad_unit_mopub_invite_search layout; the asset
        // set requested below matches these views.
        ViewBinder viewBinderProfile = new ViewBinder.Builder(R.layout.ad_unit_mopub_invite_search)
                .iconImageId(R.id.native_icon_image_profile)
                .titleId(R.id.native_title_profile)
                .callToActionId(R.id.native_cta_profile)
                .textId(R.id.native_ad_body)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image_profile)
                .build();
        moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinderProfile);
        moPubNativeProfile.registerAdRenderer(moPubStaticNativeAdRenderer);

        EnumSet<RequestParameters.NativeAdAsset> desiredAssetsProfile = EnumSet.of(RequestParameters.NativeAdAsset.TITLE, RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT, RequestParameters.NativeAdAsset.ICON_IMAGE, RequestParameters.NativeAdAsset.TEXT);
        RequestParameters requestParametersProfile = new RequestParameters.Builder()
                .desiredAssets(desiredAssetsProfile)
                .build();
        moPubNativeProfile.makeRequest(requestParametersProfile);

    }

    /**
     * Remote config key "native_ads_network" chooses AdMob when it equals "GOOGLE"; any other
     * value goes to MoPub. Counts of pending and sent friend requests feed the choice of ad size.
     */
    public void refreshNativeAd(){

        if(XmppConnectionService.firebaseRemoteConfig.getString("native_ads_network").equals("GOOGLE")) {
            final NativeExpressAdView adView = new NativeExpressAdView(getApplicationContext());
            AdRequest adRequest;
            String AD_UNIT_ID = null;
            adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();


            DatabaseBackend databaseBackend = DatabaseBackend.getInstance(getApplicationContext());
            int friendsCount = databaseBackend.pendingFriendRequests() + databaseBackend.sentFriendRequests();

            // Landscape always takes the small 80-high ad.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                loadSmallAd = true;
            }

            // Example: invite mode in portrait with 1 request in total and no small-ad flag gives
            // the 250-high ad. In search mode, a refresh right after a search takes the small ad
            // and resets the flag; otherwise the 132-high ad is used.
            if (friendsCount <= 2 && loadSmallAd != true && !getIntent().getBooleanExtra("multiple", false)) {
                if (getIntent().getBooleanExtra("multiple", false)) {
                    AD_UNIT_ID = ADMOB_AD_UNIT_ID_SEARCH_LARGE;
                } else {
                    AD_UNIT_ID = ADMOB_AD_UNIT_ID_INVITE_LARGE;
                }
                adView.setAdUnitId(AD_UNIT_ID);
                adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 250));
            } else if (loadSmallAd) {
                AD_UNIT_ID = ADMOB_AD_UNIT_ID_SEARCH_INVITE_SMALL;
                adView.setAdUnitId(AD_UNIT_ID);
                adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 80));
                loadSmallAd = false;
            } else {
                if (getIntent().getBooleanExtra("multiple", false)) {
                    AD_UNIT_ID = ADMOB_AD_UNIT_ID_SEARCH;
                } else {
                    AD_UNIT_ID = ADMOB_AD_UNIT_ID_INVITE;
                }
                adView.setAdUnitId(AD_UNIT_ID);
                adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 132));
            }
            adView.loadAd(adRequest);

            // A loaded ad makes the placeholder visible and replaces its contents. A failed load
            // sets loadSmallAd, so the next refresh asks for the small size.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    FrameLayout frameLayout =
                            findViewById(R.id.fl_adplaceholder);
                    frameLayout.setVisibility(View.VISIBLE);
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d("AdMob Native ad", "failed to load");
                    loadSmallAd = true;
                }
            });
        }
        else{
            refreshNativeAdMopub();
        }
    }



    /**
     * Clearing builder makes any search reply that arrives after the activity stops skip all list
     * and toast handling.
     */
    @Override
    public void onStop(){
        super.onStop();
        builder = null;
    }

}
