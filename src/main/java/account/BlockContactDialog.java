/*
 * Asks for confirmation before blocking or unblocking a contact, or its whole domain. When
 * confirmed, it sends the matching request through the connection service.
 */
package account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixdanor.video.chat.R;

import eu.pelnemex.conversations.services.XmppConnectionService;

import entities.ContactItem;

public final class BlockContactDialog {

	public static void showBlockDialog(final Context c, final XmppConnectionService service, final ContactItem item) {

		AlertDialog.Builder b = new AlertDialog.Builder(c);

		// The item's current state sets the direction: a blocked item gets unblock wording and an
		// unblock request.
		final boolean blocked = item.isBlocked();
		// the whole domain is addressed rather than a single contact
		final boolean external = item.getJid().isDomainJid() || item.getAccount().isBlocked(item.getJid().getDomain());

		b.setNegativeButton(R.string.cancel, null);

		// The domain wording applies when the JID is itself a domain or the account already blocks
		// that domain; the message names either the bare JID or the domain.
		if (!external) {
			b.setTitle(blocked ? R.string.action_unblock_contact : R.string.action_block_contact);
			b.setMessage(c.getResources().getString(blocked ? R.string.unblock_contact_text : R.string.block_contact_text, item.getJid().asBareJid()));
		} else {
			b.setTitle(blocked ? R.string.action_unblock_domain : R.string.action_block_domain);
			b.setMessage(c.getResources().getString(blocked ? R.string.unblock_domain_text : R.string.block_domain_text, item.getJid().getDomain()));
		}

		// A request is sent only from this button; Cancel just closes the dialog.
		b.setPositiveButton(blocked ? R.string.unblock : R.string.block, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (blocked) {
					service.sendUnblockRequest(item);
				} else {
					service.sendBlockRequest(item);
				}
			}
		});

		b.create().show();
	}
}
