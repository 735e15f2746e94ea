package eu.pelnemex.conversations.ui;

import android.os.Bundle;

import account.AccountSettingsFragment;

/** The app's settings: the account part (profile, user id, disconnect, delete request). */
public class SettingsActivity extends ConversationsBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new AccountSettingsFragment()).commit();
        }
    }

    /** A guest is offered the Facebook login that lets friends chat with them. */
    public void showEnableChatLivetalk() {
        showFacebookLoginDialog();
    }

    @Override
    void onServiceReady() {
    }

    @Override
    protected void onDelayedTick() {
    }
}
