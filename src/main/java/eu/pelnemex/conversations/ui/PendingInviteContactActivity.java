/*
 * Shows pending friend requests and blocked contacts, loaded from xmppService.roster, and acts on
 * a tapped entry through a dialog chosen by the text of its first entry. A "Blocked" entry can be
 * unblocked, which sets status "3", updates the roster entry and pushes the status. An incoming
 * request ("Confirm" or "Request received") can be accepted with status "3" and addContact(...,
 * true), deleted through AccountManager.removeContact, or blocked with status "2". Any other entry
 * is treated as an outgoing request that can be resent or deleted. After most actions,
 * applyFilter(null) reloads the list.
 */
package eu.pelnemex.conversations.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ixdanor.video.chat.R;

import entities.Contact;
import entities.ContactItem;
import persistence.AccountManager;

public class PendingInviteContactActivity extends ChooseContactActivity{

    @Override
    protected void applyFilter(final String needle) {
        getContacts().clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // showBlocked selects the boolean overload of getRosterItems; otherwise the
                // no-argument version fills the list.
                if(showBlocked) {
                    getContacts().addAll(xmppService.roster.getRosterItems(true));
                } else {
                    getContacts().addAll(xmppService.roster.getRosterItems());
                }

                PendingInviteContactActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdapter().notifyDataSetChanged();
                    }
                });
            }
        }).run();
    }


    @Override
    public void onDelayedTick() {

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Sets the inherited showingRequests flag only after the base onCreate has finished its
        // setup.
        showingRequests = true;

        getContactList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactItem contact = (ContactItem) getContacts().get(position);
                showRequestDialog(contact);
            }
        });
    }

    /**
     * Builds one dialog whose buttons depend on the status prefix; the Yes button added at the end
     * is shared by the two non-blocked branches.
     */
    public void showRequestDialog(final ContactItem contact) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Friend Request");
        // The status is read from the first entry, so every listed item needs at least one entry.
        // Matching uses startsWith, so only the text prefix decides the branch.
        final String status = contact.getEntries().get(0).getText();
        final AccountManager accountManager = AccountManager.getInstance(getApplicationContext());
        // This branch returns early so the shared Yes button below is not added to the unblock
        // dialog.
        if (status.startsWith("Blocked")) { // Blocked
            builder.setTitle(contact.getDisplayName());
            builder.setMessage("Would you like to unblock?");
            builder.setNeutralButton(getString(R.string.cancel), null);
            builder.setPositiveButton("Unblock", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The local status is set to "3", the roster entry is refreshed with the
                    // display name, and then the same status is pushed to the server. The list
                    // reload runs inside the UI-thread runnable, after the toast.
                    accountManager.setContactStatus((Contact) contact, "3");
                    xmppService.updateRosterEntry(contact.getJid().asBareJid().toString(), contact.getDisplayName());
                    xmppService.pushContactStatus((Contact) contact, "3");
                    PendingInviteContactActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(), "Unblocked.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            applyFilter(null);
                        }
                    });
                }
            });
            builder.create().show();
            return;
        } else if ((status.startsWith("Confirm")) || (status.startsWith("Request received")) ){
            builder.setMessage("Would you like to accept friend request?");
            builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removal is keyed by the bare JID string; the list is then reloaded so the
                    // entry disappears.
                    accountManager.removeContact((contact.getJid().asBareJid()).toString());
                    applyFilter(null);
                    PendingInviteContactActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(), "Friend Request deleted.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                }
            });
            builder.setNeutralButton("Block", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Blocking writes status "2" locally and pushes it through xmppService, then
                    // reloads the list.
                    accountManager.setContactStatus((Contact) contact, "2");
                    xmppService.pushContactStatus((Contact) contact, "2");
                    applyFilter(null);
                    PendingInviteContactActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(), "Friend request blocked.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                }
            });
        } else  { // Request not confirmed yet
            // Outgoing request still waiting: Cancel, Delete, and Yes, which resends it.
            builder.setMessage("Your request is not accepted. Would you like to invite again?");
            builder.setNeutralButton(getString(R.string.cancel), null);
            builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    accountManager.removeContact((contact.getJid().asBareJid()).toString());
                    applyFilter(null);
                    PendingInviteContactActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(), "Friend Request deleted.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                }
            });
        }
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same prefixes are tested again because status is the captured final value,
                // so Yes accepts for incoming requests and resends otherwise.
                if ((status.startsWith("Confirm")) || (status.startsWith("Request received")) ) {
                    accountManager.setContactStatus((Contact) contact, "3");
                    xmppService.updateRosterEntry(contact.getJid().asBareJid().toString(), contact.getDisplayName());
                    // Accepting passes true to addContact, whereas resending below passes false.
                    xmppService.addContact(contact.getDisplayName(), contact.getJid().asBareJid(), true);
                    applyFilter(null);
                    PendingInviteContactActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(), "Friend request accepted.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                } else  {
                    // A resend changes no stored status and does not reload the list.
                    xmppService.addContact(contact.getDisplayName(), contact.getJid().asBareJid(), false);
                    PendingInviteContactActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getApplicationContext(), "Friend request Resent.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                }
            }
        });
        builder.create().show();
    }
}
