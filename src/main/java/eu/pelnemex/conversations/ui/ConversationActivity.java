/*
 * Holds one list of rows that is either the service's conversations or one conversation's
 * messages, rebuilt in onDelayedTick. The adapter draws a Conversation row as its name and last
 * message, and any other row as sender and body. onServiceReady reads the address from the current
 * intent, so onNewIntent swaps the intent first and reruns it when already bound. The conversation
 * field set there is read by the row drawing, the send button, the menu and call. Roster changes
 * arrive through onRosterChanged, which queues onDelayedTick on the UI thread.
 */
package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdanor.video.chat.R;

import java.util.ArrayList;
import java.util.List;

import entities.Conversation;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.threebytes.OutgoingCallActivity;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;

/**
 * The home screen after sign-in. Without a conversation: the user's conversations (name, last
 * message), a tap opens one; with none yet it opens the contacts screen. With a conversation
 * (extra EXTRA_CONVERSATION, its address): the messages and a field to send one, and with a
 * friend the video-call and voice-call actions.
 */
public class ConversationActivity extends ConversationsBaseActivity implements XmppConnectionService.RosterChangeListener {
    public static final String EXTRA_CONVERSATION = "conversation";

    /**
     * Mixed rows: Conversation objects in list mode and Conversation.Message objects in
     * conversation mode; getView casts on the strength of this split.
     */
    private final List<Object> rows = new ArrayList<>();
    private ArrayAdapter<Object> adapter;
    private Conversation conversation;
    /**
     * Kept per instance, so the contacts screen opens at most once on an empty home screen rather
     * than on every rebind.
     */
    private boolean contactsOpened;
    private EditText messageInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        ListView list = findViewById(R.id.conversation_list);
        list.setEmptyView(findViewById(android.R.id.empty));
        // Uses the two-line platform layout: text1 carries the title and text2 the detail.
        adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                view = super.getView(position, view, parent);
                Object row = rows.get(position);
                TextView title = view.findViewById(android.R.id.text1);
                TextView text = view.findViewById(android.R.id.text2);
                if (row instanceof Conversation) {
                    Conversation.Message last = ((Conversation) row).getLatestMessage();
                    title.setText(((Conversation) row).getName());
                    text.setText(last == null ? "" : last.body);
                } else {
                    Conversation.Message message = (Conversation.Message) row;
                    // Incoming messages are labelled with the conversation's name and outgoing
                    // ones with the "me" string; conversation is set whenever message rows are
                    // shown.
                    title.setText(message.incoming ? conversation.getName() : getString(R.string.me));
                    text.setText(message.body);
                }
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Taps on message rows do nothing.
            if (rows.get(position) instanceof Conversation) switchToConversation((Conversation) rows.get(position));
        });
        messageInput = findViewById(R.id.message_input);
        findViewById(R.id.send_button).setOnClickListener(v -> {
            String body = messageInput.getText().toString().trim();
            // Input that is blank or only whitespace sends nothing, and nothing is sent in list
            // mode.
            if (conversation == null || body.isEmpty()) return;
            xmppService.sendMessage(conversation, body);
            messageInput.setText("");
        });
        // Marks the screen as a roster listener; the base class attaches it once the service
        // binds.
        onCreateRosterListener();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one so that onServiceReady reads the new address; before
        // the bind, onServiceConnected runs it instead.
        setIntent(intent);
        if (serviceBound) onServiceReady();
    }

    @Override
    void onServiceReady() {
        String jid = getIntent().getStringExtra(EXTRA_CONVERSATION);
        // Reset so that a missing address, an invalid one or no account falls back to the
        // conversation list.
        conversation = null;
        if (jid != null && !xmppService.getAccounts().isEmpty()) {
            try {
                conversation = xmppService.findOrCreateConversation(xmppService.getAccounts().get(0), Jid.parse(jid), false);
            } catch (InvalidJidException e) {
                e.printStackTrace();
            }
        }
        // The compose area shows only inside a conversation.
        findViewById(R.id.compose).setVisibility(conversation == null ? View.GONE : View.VISIBLE);
        setTitle(conversation == null ? getString(R.string.app_name) : conversation.getName());
        // Rebuilds the menu so the call actions match the new conversation.
        invalidateOptionsMenu();
        if (conversation == null && xmppService.getConversations().isEmpty() && !contactsOpened) {
            contactsOpened = true;
            startActivity(new Intent(this, StartConversationActivity.class));
        }
        onDelayedTick();
    }

    @Override
    protected void onDelayedTick() {
        // Can be queued before the service binds, so it returns until the service is there.
        if (xmppService == null) return;
        rows.clear();
        rows.addAll(conversation == null ? xmppService.getConversations() : conversation.getMessages());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRosterChanged() {
        refreshUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conversations, menu);
        // The call actions appear only for one-to-one chats whose address is not the strangers
        // address.
        boolean friend = conversation != null && !conversation.isMuc()
                && !conversation.getJid().toString().equals(XmppConnectionService.STRANGERS_JID);
        menu.findItem(R.id.action_video_call).setVisible(friend);
        menu.findItem(R.id.action_voice_call).setVisible(friend);
        return true;
    }

    /** Calls the friend of this conversation (its user id is the address's localpart after the app prefix). */
    private void call(boolean video) {
        // The remote id is the localpart without its first two characters; for example, localpart
        // ab42 gives 42.
        startActivity(new Intent(this, OutgoingCallActivity.class)
                .putExtra("remoteId", conversation.getJid().getLocalpart().substring(2))
                .putExtra("remoteName", conversation.getName())
                .putExtra("video", video));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both call items share call(), told apart by the video flag.
        if (item.getItemId() == R.id.action_video_call || item.getItemId() == R.id.action_voice_call) {
            call(item.getItemId() == R.id.action_video_call);
            return true;
        }
        if (item.getItemId() == R.id.action_contacts) {
            startActivity(new Intent(this, StartConversationActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
