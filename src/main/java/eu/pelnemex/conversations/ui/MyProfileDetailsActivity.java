/*
 * Fills one layout through show, either from stored preferences (own profile, in onCreate) or from
 * the first account's roster (a contact, once the service binds). show keeps the picture address
 * for load. load uses Glide with the placeholder while loading and shows the placeholder alone
 * when there is no address; showFullscreenPhoto reuses it in a dialog. SwipeListener turns touches
 * into a tap callback or a left or right swipe callback, and those callbacks are empty here for a
 * subclass to fill. onSwipeLeftProfile opens or creates the chat with the shown contact, and
 * onSwipeRightProfile closes the screen.
 */
package eu.pelnemex.conversations.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdanor.video.chat.R;

import entities.Contact;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import jid.Jid;

/**
 * A profile: the user's own (extra ownProfile, from the stored sign-in) or a contact's (extra
 * contact, its address, from the roster): name, gender and picture. A tap on the picture shows it
 * full screen; a swipe to the right goes back, to the left opens the chat with the contact.
 */
public class MyProfileDetailsActivity extends ConversationsBaseActivity {
    private String pictureUrl;
    private Contact contact;

    /** Tells taps and horizontal swipes on a view apart. */
    class SwipeListener implements View.OnTouchListener {
        private final GestureDetector detector;

        SwipeListener(Context context) {
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Claiming the down event is what lets the detector go on to report taps and
                    // flings.
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    onRefresh();
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                    // Mostly vertical flings, and flings with no start event, are passed on; equal
                    // horizontal and vertical movement counts as horizontal.
                    if (start == null || Math.abs(end.getX() - start.getX()) < Math.abs(end.getY() - start.getY())) return false;
                    // Movement toward smaller x is a left swipe; anything else, zero movement
                    // included, counts as right.
                    if (end.getX() < start.getX()) swipeLeft();
                    else swipeRight();
                    return true;
                }
            });
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return detector.onTouchEvent(event);
        }

        public void onRefresh() {
        }

        public void swipeLeft() {
        }

        public void swipeRight() {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        findViewById(R.id.profile_picture).setOnTouchListener(new SwipeHandler(this, this));
        if (getIntent().getBooleanExtra("ownProfile", false)) {
            getSettings().edit().putBoolean("p_fetchprofile", false).apply();
            // A missing name or gender shows as empty text; a missing picture address gives the
            // placeholder.
            show(getSettings().getString("USER_NAME", ""), getSettings().getString("USER_GENDER", ""),
                    getSettings().getString("DEFAULT_PICTURE", null));
        }
    }

    @Override
    void onServiceReady() {
        String jid = getIntent().getStringExtra("contact");
        // Own-profile screens carry no contact extra, so the stored profile stays after the bind.
        if (jid == null || xmppService.getAccounts().isEmpty()) return;
        try {
            // Looks the address up in the first account's roster.
            contact = xmppService.getAccounts().get(0).getRoster().getContact(Jid.parse(jid));
            show(contact.getDisplayName(), contact.getGender(), contact.getAvatarUrl());
        } catch (InvalidJidException e) {
            e.printStackTrace();
        }
    }

    private void show(String name, String gender, String pictureUrl) {
        // Kept so that showFullscreenPhoto can load the same picture later.
        this.pictureUrl = pictureUrl;
        setTitle(name);
        ((TextView) findViewById(R.id.profile_name)).setText(name);
        ((TextView) findViewById(R.id.profile_gender)).setText(gender);
        load((ImageView) findViewById(R.id.profile_picture));
    }

    private void load(ImageView picture) {
        if (pictureUrl != null) Glide.with(this).load(pictureUrl).placeholder(R.drawable.ic_profile).into(picture);
        else picture.setImageResource(R.drawable.ic_profile);
    }

    /** The picture over the whole screen; a tap closes it. */
    void showFullscreenPhoto() {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView picture = new ImageView(this);
        load(picture);
        picture.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(picture);
        dialog.show();
    }

    public void onSwipeLeftProfile(View view) {
        // Needs a contact loaded from the roster and a bound service; on the own profile it does
        // nothing.
        if (contact != null && serviceBound) {
            switchToConversation(xmppService.findOrCreateConversation(contact.getAccount(), contact.getJid(), false));
        }
    }

    public void onSwipeRightProfile(View view) {
        finish();
    }

    /**
     * This screen has no list to refresh.
     */
    @Override
    protected void onDelayedTick() {
    }
}
