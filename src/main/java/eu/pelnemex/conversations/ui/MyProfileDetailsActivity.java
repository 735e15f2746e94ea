package eu.pelnemex.conversations.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdanor.video.chat.R;

import entities.Contact;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;

/**
 * A profile: the user's own (extra ownProfile, from the stored sign-in) or a contact's (extra
 * contact, its address, from the roster): name, gender and picture.
 */
public class MyProfileDetailsActivity extends ConversationsBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        if (getIntent().getBooleanExtra("ownProfile", false)) {
            getSettings().edit().putBoolean("p_fetchprofile", false).apply();
            show(getSettings().getString("USER_NAME", ""), getSettings().getString("USER_GENDER", ""),
                    getSettings().getString("DEFAULT_PICTURE", null));
        }
    }

    @Override
    void onServiceReady() {
        String jid = getIntent().getStringExtra("contact");
        if (jid == null || xmppService.getAccounts().isEmpty()) return;
        try {
            Contact contact = xmppService.getAccounts().get(0).getRoster().getContact(Jid.parse(jid));
            show(contact.getDisplayName(), contact.getGender(), contact.getAvatarUrl());
        } catch (InvalidJidException e) {
            e.printStackTrace();
        }
    }

    private void show(String name, String gender, String pictureUrl) {
        setTitle(name);
        ((TextView) findViewById(R.id.profile_name)).setText(name);
        ((TextView) findViewById(R.id.profile_gender)).setText(gender);
        ImageView picture = findViewById(R.id.profile_picture);
        if (pictureUrl != null) Glide.with(this).load(pictureUrl).placeholder(R.drawable.ic_profile).into(picture);
        else picture.setImageResource(R.drawable.ic_profile);
    }

    @Override
    protected void onDelayedTick() {
    }
}
