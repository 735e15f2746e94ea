/*
 * Runs a user search through CallService when the keyboard's search key is pressed or when the
 * XMPP service binds. It then turns the results into contacts on the stored XMPP server and shows
 * them through a ContactAdapter over the shared contacts list. showResults reads the results from
 * a static field of CallActivity, not from the callback. In request mode a subclass skips the
 * search on bind and gets applyFilter(null) instead. applyFilter is the hook that subclasses
 * override, and this version only redraws the list.
 */
package eu.pelnemex.conversations.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltalor.callapi.backend.searchDocUsers.model.UserEntity;
import com.ixdanor.video.chat.R;

import org.bradarex.apprtc.CallActivity;
import org.bradarex.apprtc.CallService;

import java.util.ArrayList;
import java.util.List;

import adapters.ContactAdapter;
import entities.Contact;
import entities.ContactItem;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;

/** Base of the screens that pick users: a search field over the backend's user search and a list. */
public abstract class ChooseContactActivity extends ConversationsBaseActivity {
    /**
     * Owned by this screen and handed to the adapter, so clearing or adding here changes what the
     * list shows after notifyDataSetChanged.
     */
    private final List<ContactItem> contacts = new ArrayList<>();
    private ArrayAdapter<ContactItem> adapter;
    private ListView contactList;
    private EditText searchField;
    /** The list shows friend requests (from the local database), blocked ones too. */
    boolean showingRequests;
    boolean showBlocked = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_contact);
        contactList = findViewById(R.id.choose_contact_list);
        contactList.setEmptyView(findViewById(android.R.id.empty));
        searchField = findViewById(R.id.search_field);
        adapter = new ContactAdapter(this, contacts);
        contactList.setAdapter(adapter);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search; returning false lets other
                // actions keep their default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                search();
                return true;
            }
        });
    }

    @Override
    void onServiceReady() {
        // In request mode the list is filtered with no text instead of searching the backend.
        if (showingRequests) applyFilter(null);
        else search();
    }

    /** Asks the backend for users whose name holds the search text. */
    private void search() {
        // The country code comes from preferences and is null when none is stored.
        CallService.getDefaultInstance().searchUsersInDocument(searchField.getText().toString(),
                getPrefs().getString("COUNTRY_CODE", null), getApplicationContext(), false, new CallService.Callback() {
                    @Override
                    public void onSuccess() {
                        showResults();
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(ChooseContactActivity.this, "Search failed, try again.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private void showResults() {
        // Cleared first so that an empty result, or one that cannot be turned into addresses,
        // leaves an empty list rather than stale rows.
        contacts.clear();
        String server = getPrefs().getString("XMPP_SERVER", null);
        List<UserEntity> found = (List<UserEntity>) CallActivity.searchUsersObj;
        // Without a stored server name no address can be built, so the list stays empty.
        if (found != null && server != null) {
            for (UserEntity user : found) {
                try {
                    // The address is the username, an @ and the stored server; a username that
                    // does not parse is logged and skipped.
                    Jid jid = Jid.parse(user.getUsername() + "@" + server);
                    // Uses the first account's roster entry when the service has an account, so a
                    // known contact keeps its roster state; otherwise a bare Contact is made.
                    Contact contact = xmppService != null && !xmppService.getAccounts().isEmpty()
                            ? xmppService.getAccounts().get(0).getRoster().getContact(jid) : new Contact(jid);
                    contact.setName(user.getName());
                    contact.setFbId(user.getFbId());
                    contacts.add(contact);
                } catch (InvalidJidException e) {
                    e.printStackTrace();
                }
            }
        }
        // refreshContacts passes the current search text on to applyFilter.
        refreshContacts();
    }

    public List<ContactItem> getContacts() {
        return contacts;
    }

    public ArrayAdapter<ContactItem> getAdapter() {
        return adapter;
    }

    public ListView getContactList() {
        return contactList;
    }

    public EditText getSearchField() {
        return searchField;
    }

    public SharedPreferences getPrefs() {
        return getSettings();
    }

    public void refreshContacts() {
        applyFilter(searchField.getText().toString());
    }

    /**
     * Subclasses override this to filter; here needle plays no part and the adapter only redraws.
     */
    protected void applyFilter(String needle) {
        adapter.notifyDataSetChanged();
    }
}
