package eu.pelnemex.conversations.ui.threebytes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.ixdanor.video.chat.R;

import org.bradarex.apprtc.CallService;

import util.AppUtils;

/**
 * Calling a friend (extras remoteId: the friend's user id, remoteName, video): "Calling <name>…"
 * while the friend's phone rings. The answer (ACTION_STRING_FINISH) closes it, a decline or an
 * unreachable friend is shown, Cancel gives up.
 */
public class OutgoingCallActivity extends Activity {
    /** Whether the call being made is a video call (read when the answer starts the call screen). */
    public static boolean videoEnabled = true;

    private TextView label;
    private String name;

    private final BroadcastReceiver finish = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("answered") && !intent.getBooleanExtra("answered", false)) {
                label.setText(getString(R.string.call_declined, name));
            } else {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outgoing_call);
        videoEnabled = getIntent().getBooleanExtra("video", true);
        name = getIntent().getStringExtra("remoteName");
        label = findViewById(R.id.outgoing_label);
        label.setText(getString(R.string.calling, name));
        findViewById(R.id.outgoing_cancel).setOnClickListener(v -> {
            AppUtils.setCallState("N", this);
            finish();
        });
        registerReceiver(finish, new IntentFilter("ACTION_STRING_FINISH"), getPackageName() + ".PERMISSION", null, Context.RECEIVER_NOT_EXPORTED);
        AppUtils.setCallState("Y", this);
        CallService.getDefaultInstance().initiateCall(getIntent().getStringExtra("remoteId"), videoEnabled, this, "dv", new CallService.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
                AppUtils.setCallState("N", OutgoingCallActivity.this);
                label.setText("INVALID_REMOTE".equals(e.getMessage()) ? getString(R.string.call_unreachable, name) : getString(R.string.call_failed));
            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finish);
        super.onDestroy();
    }
}
