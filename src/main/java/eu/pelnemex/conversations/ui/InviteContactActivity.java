/*
 * Lists contacts inherited from ChooseContactActivity and lets the user send friend requests to
 * them. A single tap opens a confirmation dialog. When the launching intent carries "multiple" =
 * true, a modal multi-choice action mode also allows a batch invite. Each request sets the
 * contact's status to "0" through AccountManager, calls xmppService.addContact with the bare JID
 * and false, and removes the contact from the displayed list before refreshing. Contacts on the
 * "abc.com" domain, or a missing "USER_NAME" preference, divert to the login dialog instead.
 * applyFilter drops contacts that are already friends or already requested.
 */
package eu.pelnemex.conversations.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixdanor.video.chat.R;

import entities.Account;
import entities.Contact;
import entities.ContactItem;
import persistence.AccountManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InviteContactActivity extends ChooseContactActivity {


    private Set<String> seenJids;
    /**
     * Contacts checked in the current action mode; onCreateActionMode replaces it with a fresh
     * HashSet each time the mode starts, so checking the same contact twice still keeps only one
     * entry.
     */
    private Set<Contact> selectedContacts;





    /**
     * Shows a Yes/Cancel dialog; Cancel has no listener and just dismisses, while Yes sends one
     * friend request and takes the contact off this screen.
     */
    private void showFriendRequestDialog(final Contact contact) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Friend request");
        builder.setMessage("Do you want to send friend request?");
        builder.setNeutralButton(getString(R.string.cancel), null);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dialog clicks arrive on the UI thread, so runOnUiThread runs the toast at once,
                // before the request work below.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getApplicationContext(), "Friend request sent.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                // The local status is written before the XMPP request, and the contact is then
                // removed from the list so it cannot be requested twice from this screen.
                AccountManager.getInstance(getApplicationContext()).setContactStatus(contact,"0");
                xmppService.addContact(contact.getDisplayName(), contact.getJid().asBareJid(), false);
                getContacts().remove(contact);
                refreshContacts();
            }
        });
        builder.create().show();
    }

    /**
     * Copies the selection set into a list for the indexed loop in onActionItemClicked; the order
     * follows HashSet iteration, not the order of the list on screen.
     */
    private List<Contact> getSelectedContactList() {
        List<Contact> list = new ArrayList<>();
        for(Contact c : this.selectedContacts) {
            list.add(c);
        }
        return list;
    }

    /**
     * Login prompt used by both invite paths; Login calls openLoginActivity and Cancel only
     * dismisses.
     */
    @Override
    public void showFacebookLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Login");
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setMessage("You need Facebook login to continue chat/call.");
        builder.setNeutralButton(getString(R.string.cancel), null);
        builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openLoginActivity();
            }
        });
        builder.create().show();
    }

    /**
     * Removes every contact that is a friend or already requested, from each account whose status
     * is not DISABLED, then notifies the adapter. An empty list skips the scan but still gets the
     * notify.
     */
    @Override
    protected void applyFilter(String needle) {
        if (getContacts().size() > 0) {
            for(Account account:xmppService.getAccounts()) {
                if (account.getStatus() != Account.AccountStatus.DISABLED) {
                    // The loop walks the account roster rather than getContacts(), so removing
                    // from the displayed list does not disturb this iteration.
                    for(Contact contact:account.getRoster().getContacts()) {
                        if((contact.isFriend()) || (contact.isRequested())) {
                            getContacts().remove(contact);
                        }
                    }
                }
            }
        }
        getAdapter().notifyDataSetChanged();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.seenJids = new HashSet<>();
        // Without the "multiple" extra, only the single-tap path set up below is active.
        if (getIntent().getBooleanExtra("multiple", false)) {
            getContactList().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            getContactList().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
                    // The position indexes getContacts(), the same list the adapter shows, so the
                    // item is cast straight to Contact.
                    Contact contact = (Contact) getContacts().get(position);
                    if (checked) {
                        selectedContacts.add(contact);
                    } else {
                        selectedContacts.remove(contact);
                    }
                    int num = selectedContacts.size();
                    // The submit title is always "Invite", whatever the number of checked items.
                    mode.getMenu().findItem(R.id.selection_submit).setTitle("Invite");
                }

                @Override
                public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                    InputMethodManager methodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // Flag 1 is InputMethodManager.HIDE_IMPLICIT_ONLY; the keyboard is closed so
                    // the action bar and list are not covered.
                    methodManager.hideSoftInputFromWindow(InviteContactActivity.this.getSearchField().getWindowToken(), 1);
                    getMenuInflater().inflate(R.menu.select_multiple, menu);
                    selectedContacts = new HashSet<Contact>();
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                    // Returning false tells the framework the menu was not changed.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                    if (item.getItemId() == R.id.selection_submit) {
                        List<Contact> contacts = getSelectedContactList();
                        // Contacts on the placeholder domain or a missing user name require a login first
                        boolean placeholder = false;
                        // The |= means a single selected contact on that domain blocks the whole
                        // batch. For example, with three contacts selected and one on "abc.com",
                        // placeholder becomes true and no request is sent.
                        for (Contact contact : contacts) placeholder |= contact.getJid().getDomain().equals("abc.com");
                        if (placeholder ||
                                (getPrefs().getString("USER_NAME", null) == null )) {
                            showFacebookLoginDialog();
                            // Returning false leaves the action mode open, so the selection
                            // survives for another attempt after login.
                            return false;
                        }

                        AccountManager accountManager = AccountManager.getInstance(getApplicationContext());
                        // Each selected contact gets the same three steps as the single-tap path;
                        // the list is refreshed only once, after the loop.
                        for(int i = 0; i < contacts.size(); i++) {
                            Contact contact = contacts.get(i);
                            accountManager.setContactStatus(contact,"0");
                            xmppService.addContact(contact.getDisplayName(),contact.getJid().asBareJid(), false);
                            getContacts().remove(contact);
                        }

                        InviteContactActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(getApplicationContext(), "Friend requests sent.", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                        InviteContactActivity.this.refreshContacts();
                        // Ending the action mode clears the selection.
                        mode.finish();
                        return true;
                    }
                    // Any menu item other than submit is not handled here.
                    return false;
                }

                @Override
                public void onDestroyActionMode(android.view.ActionMode mode) {
                }
            });
        }
        // Taps are handled this way in both modes.
        getContactList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                InputMethodManager methodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                methodManager.hideSoftInputFromWindow(InviteContactActivity.this.getSearchField().getWindowToken(), 1);
                // The item is read as a ContactItem for its JID and later cast to Contact, so list
                // entries must be Contact instances.
                ContactItem contact = (ContactItem) InviteContactActivity.this.getContacts().get(position);
                // A request is offered only if both checks pass: the domain is not "abc.com" and a
                // USER_NAME preference exists.
                if ( (!contact.getJid().getDomain().equals("abc.com")) &&
                        (getPrefs().getString("USER_NAME", null) != null )) {
                    InviteContactActivity.this.showFriendRequestDialog((Contact) contact);
                } else {
                    showFacebookLoginDialog();
                }
            }
        });
    }

    @Override
    public void onDelayedTick() {
    }
}
