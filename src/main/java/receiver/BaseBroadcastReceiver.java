package receiver;

import androidx.legacy.content.WakefulBroadcastReceiver;

/** Base of the app's push-event receivers: the screens they start release the wakeful intent. */
public abstract class BaseBroadcastReceiver extends WakefulBroadcastReceiver {
}
