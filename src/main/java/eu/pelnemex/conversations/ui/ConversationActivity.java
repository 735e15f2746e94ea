package eu.pelnemex.conversations.ui;

import android.app.Activity;
import android.os.Bundle;

import com.ixdanor.video.chat.R;

/** The home screen after sign-in: the user's conversations. */
public class ConversationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
    }
}
