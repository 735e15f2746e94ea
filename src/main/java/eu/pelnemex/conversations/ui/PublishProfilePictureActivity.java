/*
 * Lets the user pick a new avatar image for an account and publish it, and saves a display name to
 * the default SharedPreferences. The image is chosen through an ACTION_GET_CONTENT chooser. The
 * result becomes pendingAvatarUri and is previewed by showAvatar, which also decides whether
 * publishing is allowed. onServiceReady resolves the account from the "account" extra and reads
 * whether the server supports avatars, so previews wait for the service. Publishing hands the URI
 * to xmppService.publishAvatar with publishCallback: onUpdate re-enables the button with a
 * message, and onSuccess closes the screen, opening follow-up screens when the "setup" extra is
 * set.
 */
package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdanor.video.chat.R;

import account.ResultCallback;
import config.AppConfig;
import entities.Account;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;
import roster.RosterEntry;

public class PublishProfilePictureActivity extends ConversationsBaseActivity {
    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult.
     */
    private static final int REQUEST_AVATAR_PICKER = 44067;

    private ImageView avatarImage;
    private Button cancelButton;
    private Button publishButton;
    /**
     * URI that a long-press restores as the pending avatar; when it is non-null and differs from
     * the shown image, the secondary hint and the long-press are enabled.
     */
    private Uri avatarUri;
    /**
     * Image the publish button will send; when it is null, publishing only saves the name and
     * closes.
     */
    private Uri pendingAvatarUri;
    private TextView accountView;
    private TextView secondaryHint;
    private TextView hintOrWarning;
    private EditText nameEdit;


    /**
     * Loaded from the "userName" preference in onCreate, shown in accountView by onServiceReady,
     * and written back on publish.
     */
    private String userName = "";

    private boolean setupMode;
    /**
     * Stays false until onServiceReady finds a connection, so showAvatar keeps publishing disabled
     * before that.
     */
    private boolean serverSupportsAvatars;
    private Account account;


    /**
     * Enabled state and text colour always change together so the button looks the way it behaves.
     */
    protected void disablePublish() {
        publishButton.setEnabled(false);
        publishButton.setTextColor(getDisabledColor());
    }

    protected void enablePublish() {
        publishButton.setEnabled(true);
        publishButton.setTextColor(getEnabledColor());
    }

    /**
     * Previews the image as a 384 thumbnail. If no thumbnail can be made, publishing is disabled
     * with a conversion warning. Otherwise the button is enabled only when the server supports
     * avatars.
     */
    protected void showAvatar(Uri avatar) {
        Bitmap bm = xmppService.getFileBackend().getThumbnail(avatar, 384);
        if (bm == null) {
            disablePublish();
            hintOrWarning.setTextColor(getWarningColor());
            hintOrWarning.setText(R.string.error_publish_avatar_converting);
            return;
        }
        avatarImage.setImageBitmap(bm);
        if (serverSupportsAvatars) {
            enablePublish();
            publishButton.setText(R.string.publish);
            hintOrWarning.setText(R.string.publish_avatar_explanation);
            hintOrWarning.setTextColor(getEnabledColor());
        } else {
            disablePublish();
            hintOrWarning.setTextColor(getWarningColor());
            hintOrWarning.setText(R.string.error_publish_avatar_no_server_support);
        }
        // When the shown image is avatarUri there is nothing to revert, so the hint and long-press
        // are removed. With a null avatarUri, neither branch runs.
        if (this.avatarUri != null && avatar.equals(this.avatarUri)) {
            this.secondaryHint.setVisibility(View.INVISIBLE);
            this.avatarImage.setOnLongClickListener(null);
        } else if (this.avatarUri != null) {
            this.secondaryHint.setVisibility(View.VISIBLE);
            this.avatarImage.setOnLongClickListener(this.avatarLongClickListener);
        }
    }

    @Override
    protected void onServiceReady() {
        if (getIntent() != null) {
            Jid jid = null;
            try {
                // An invalid JID is swallowed, leaving jid null, and the whole account setup below
                // is skipped.
                jid = Jid.of(getIntent().getStringExtra("account"));
            } catch (InvalidJidException e) {
            }
            if (jid != null) {
                this.account = xmppService.findAccountByJid(jid);
                if (this.account.getXmppConnection() != null) {
                    // With no connection, serverSupportsAvatars keeps its previous value, false by
                    // default.
                    this.serverSupportsAvatars = this.account.getXmppConnection().getFeatures().supportsAvatars();
                }
                // A non-null pendingAvatarUri means an image was picked before the service was
                // ready, since onActivityResult defers the preview; it is shown here instead.
                if (this.pendingAvatarUri == null) {
                    if ((this.account.getAvatar() == null) && (this.avatarUri != null)) {
                        this.pendingAvatarUri = this.avatarUri;
                        showAvatar(this.pendingAvatarUri);
                        secondaryHint.setVisibility(View.INVISIBLE);
                    } else {
                        // Shows the account's current avatar from the cache at 194 dp, converted
                        // to pixels.
                        this.avatarImage.setImageBitmap(getAvatarCache().getAccountAvatar(account, dpToPx(194)));
                        if (this.avatarUri != null) {
                            this.avatarImage.setOnLongClickListener(this.avatarLongClickListener);
                        } else {
                            secondaryHint.setVisibility(View.INVISIBLE);
                        }
                        if (!this.serverSupportsAvatars) {
                            hintOrWarning.setTextColor(getWarningColor());
                            hintOrWarning.setText(R.string.error_publish_avatar_no_server_support);
                        }
                    }
                } else {
                    showAvatar(this.pendingAvatarUri);
                }
                if(AppConfig.instance != null) {
                    account.getJid().getLocalpart();
                } else {
                    account.getJid().asBareJid().toString();
                }
                // The account label shows the stored user name, not the JID.
                accountView.setText(userName);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored.
        if (resultCode == RESULT_OK && requestCode == REQUEST_AVATAR_PICKER) {
            pendingAvatarUri = data.getData();
            // If the service is not bound yet, onServiceReady shows the pending URI later.
            if (serviceBound) {
                showAvatar(pendingAvatarUri);
            }
        }
    }

    private View.OnLongClickListener avatarLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Reverts the pending choice to avatarUri; showAvatar then hides the hint because the
            // two match.
            PublishProfilePictureActivity.this.pendingAvatarUri = PublishProfilePictureActivity.this.avatarUri;
            showAvatar(avatarUri);
            return true;
        }
    };

    /**
     * Both callbacks post their view changes through runOnUiThread, so they can update views
     * whichever thread publishAvatar reports on.
     */
    private ResultCallback<RosterEntry> publishCallback = new ResultCallback<RosterEntry>() {

        @Override
        public void onUpdate(final int messageRes, final RosterEntry entry) {
            PublishProfilePictureActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    hintOrWarning.setText(messageRes);
                    hintOrWarning.setTextColor(getWarningColor());
                    publishButton.setText(R.string.publish);
                    enablePublish();
                }
            });

        }

        @Override
        public void onSuccess(final RosterEntry entry) {
            PublishProfilePictureActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (setupMode) {
                        Intent intent = new Intent(getApplicationContext(), StartConversationActivity.class);
                        intent.putExtra("init", true);
                        startActivity(intent);
                    }
                    Toast toast = Toast.makeText(PublishProfilePictureActivity.this,
                            R.string.avatar_has_been_published, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    if (setupMode) {
                        startActivity(new Intent(PublishProfilePictureActivity.this, SettingsActivity.class));
                    }
                    finish();
                }
            });

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_profile_picture);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        this.userName = sp.getString("userName","");

        this.avatarImage = findViewById(R.id.account_image);
        this.cancelButton = findViewById(R.id.cancel_button);
        this.publishButton = findViewById(R.id.publish_button);
        this.accountView = findViewById(R.id.account);
        this.hintOrWarning = findViewById(R.id.hint_or_warning);
        this.secondaryHint = findViewById(R.id.secondary_hint);

        nameEdit = findViewById(R.id.nameEdit);
        nameEdit.setText(this.userName);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (PublishProfilePictureActivity.this.serverSupportsAvatars) {
                    enablePublish();
                }
            }
        });

        this.publishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The button stays disabled and shows "publishing" until publishCallback
                // re-enables it or finishes the screen.
                if (pendingAvatarUri != null) {
                    publishButton.setText(R.string.publishing);
                    disablePublish();
                    xmppService.publishAvatar(account, pendingAvatarUri, publishCallback);
                }
                // The name is saved whether or not an avatar is sent; apply() writes the
                // preference asynchronously.
                userName = nameEdit.getText().toString();
                if(userName == null) { userName = ""; }
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("userName", userName);
                editor.apply();
                // Without an image the screen closes at once; with one, closing waits for
                // onSuccess.
                if (pendingAvatarUri == null) {
                    finish();
                }
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (setupMode) {
                    Intent intent = new Intent(getApplicationContext(), StartConversationActivity.class);
                    // "init" is set only when the service is available and holds exactly one
                    // account.
                    if (xmppService != null && xmppService.getAccounts().size() == 1) {
                        intent.putExtra("init", true);
                    }
                    startActivity(intent);

                    if (setupMode) {
                        startActivity(new Intent(PublishProfilePictureActivity.this, SettingsActivity.class));
                    }
                }
                finish();
            }
        });
        this.avatarImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent attachFileIntent = new Intent();
                attachFileIntent.setType("image/*");
                attachFileIntent.setAction(Intent.ACTION_GET_CONTENT);
                Intent chooser = Intent.createChooser(attachFileIntent, getString(R.string.attach_file));
                startActivityForResult(chooser, REQUEST_AVATAR_PICKER);
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getIntent() != null) {
            // setupMode is read here rather than in onServiceReady, so it is known before any
            // button can be pressed.
            this.setupMode = getIntent().getBooleanExtra("setup", false);
        }
        if (this.setupMode) {
            this.cancelButton.setText(R.string.skip);
        }

    }

    @Override
    public void onDelayedTick() {
    }
}
