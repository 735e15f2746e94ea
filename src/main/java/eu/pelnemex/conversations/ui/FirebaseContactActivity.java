/*
 * Shows the parent list's users and sends friend requests to them. A request goes either to one
 * contact through a tap and a confirmation dialog, or, when the intent's "multiple" extra is true,
 * to several through a modal multi-choice action mode. Both paths first run the same check: a
 * contact whose JID domain is "abc.com", or no stored USER_NAME setting, brings up the login
 * dialog instead. A sent request sets the contact's status to "0" in AccountManager, adds the
 * contact through xmppService, removes it from getUsers() and calls startLoading().
 */
package eu.pelnemex.conversations.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ixdanor.video.chat.R;

import entities.Contact;
import entities.ContactItem;
import persistence.AccountManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FirebaseContactActivity extends FirebaseContactListActivity {

    /**
     * Recreated empty each time the action mode starts, so it is null until the first
     * multi-selection and never carries picks over from an earlier mode.
     */
    private Set<Contact> selectedContacts;

    private Set<String> friendIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        friendIds = new HashSet<>();
        // Multi-selection is enabled only when the launching intent sets "multiple" to true; the
        // extra defaults to false.
        if (getIntent().getBooleanExtra("multiple", false)) {
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    getMenuInflater().inflate(R.menu.select_multiple, menu);
                    selectedContacts = new HashSet<>();
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework the menu was not changed.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if (item.getItemId() == R.id.selection_submit) {
                        List<Contact> contacts = getSelectedContacts();
                        // The login dialog appears if any selected contact's domain is "abc.com",
                        // or if no USER_NAME preference is stored at all.
                        boolean placeholder = false;
                        for (Contact contact : contacts) placeholder |= contact.getJid().getDomain().equals("abc.com");
                        if (placeholder ||
                                getSettings().getString("USER_NAME", null) == null) {
                            showFacebookLoginDialog();
                            // mode.finish() is not reached on this path, so the action mode and
                            // its selection stay open behind the login dialog.
                            return false;
                        }
                        AccountManager accountManager = AccountManager.getInstance(getApplicationContext());
                        // Each selected contact goes through the same steps as a confirmed single
                        // request; selecting three contacts gives three addContact calls and
                        // removes three entries from getUsers().
                        for (int i = 0; i < contacts.size(); ++i) {
                            final Contact contact = contacts.get(i);
                            accountManager.setContactStatus(contact, "0");
                            xmppService.addContact(
                                    contact.getDisplayName(), contact.getJid().toBareJid(), false);
                            getUsers().remove(contact);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Friend requests sent.", Toast.LENGTH_SHORT).show();
                            }
                        });

                        // startLoading() runs after all the removals, once per submit rather than
                        // once per contact.
                        startLoading();
                        // Ending the action mode clears the selection.
                        mode.finish();

                        return true;
                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {

                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                                      boolean checked) {
                    // position indexes getUsers() directly and the entry is cast to Contact, so
                    // the list must hold Contact objects at every checkable position.
                    Contact contact = (Contact) getUsers().get(position);
                    if (checked) {
                        selectedContacts.add(contact);
                    } else {
                        selectedContacts.remove(contact);
                    }
                    selectedContacts.size();
                    // The title is set to "Invite" on every change of checked state, whatever the
                    // number selected.
                    mode.getMenu().findItem(R.id.selection_submit).setTitle("Invite");
                }
            });

        }

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry is read as a ContactItem for the domain check and cast on to Contact
                // only when the request dialog is shown.
                ContactItem contactItem = (ContactItem) getUsers().get(position);
                if (contactItem.getJid().getDomain().equals("abc.com") ||
                        getSettings().getString("USER_NAME", null) == null) {
                    showFacebookLoginDialog();
                } else {
                    showFriendRequestDialog((Contact) contactItem);
                }

            }
        });
    }

    /**
     * Confirmation for a single contact. The cancel button has no listener, so it only closes the
     * dialog, while "Yes" sends the request with the same steps as the multi-select submit.
     */
    private void showFriendRequestDialog(final Contact contact) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Friend request");
        alertDialog.setMessage("Do you want to send friend request?");

        alertDialog.setNeutralButton(getString(R.string.cancel),
                null);

        alertDialog.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Friend request sent.", Toast.LENGTH_SHORT).show();
                            }
                        });

                        AccountManager accountManager = AccountManager.getInstance(getApplicationContext());
                        accountManager.setContactStatus(contact, "0");
                        xmppService.addContact(
                                contact.getDisplayName(), contact.getJid().toBareJid(), false);
                        // remove(Object) drops the first entry in getUsers() that equals contact.
                        getUsers().remove(contact);

                        startLoading();

                    }
                });

        alertDialog.create().show();
    }

    /**
     * Copies the set into a new list in the set's iteration order, which for a HashSet does not
     * follow the order of selection; it is called only from the submit action, when the set
     * exists.
     */
    private List<Contact> getSelectedContacts() {
        List<Contact> contacts = new ArrayList<Contact>();
        for (Contact contact : selectedContacts) {
            contacts.add(contact);
        }
        return contacts;
    }

    @Override
    protected void loadFor(String query) {
        // The query is ignored; this only tells the adapter to redraw from the current contents of
        // getUsers().
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onDelayedTick() {

    }

    /**
     * Shared by both request paths; "Login" calls openLoginActivity() and cancel just closes the
     * dialog.
     */
    @Override
    public void showFacebookLoginDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Login");
        alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
        alertDialog.setMessage("You need Facebook login to continue chat/call.");

        alertDialog.setNeutralButton(getString(R.string.cancel),
                null);

        alertDialog.setPositiveButton("Login",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openLoginActivity();
                    }
                });

        alertDialog.create().show();
    }
}
