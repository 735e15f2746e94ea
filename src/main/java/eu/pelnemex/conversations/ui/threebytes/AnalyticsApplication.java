/*
 * Runs once per process before any screen: starts Firebase, stores the remote config instance in a
 * static field of XmppConnectionService, sets its defaults, starts a fetch and creates the
 * app-open ad manager.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ixdanor.video.chat.R;

import eu.pelnemex.conversations.services.XmppConnectionService;

/** The app: starts Firebase and the remote config before any screen, and the app-open ads. */
public class AnalyticsApplication extends Application {
    public static AppOpenManager appOpenManager;
    public static boolean adsEnabled = true;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        XmppConnectionService.remoteConfig = FirebaseRemoteConfig.getInstance();
        XmppConnectionService.remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Fetch and activation run in the background; until they finish, readers see the defaults
        // or values activated earlier.
        XmppConnectionService.remoteConfig.fetchAndActivate();
        appOpenManager = new AppOpenManager(this);
    }
}
