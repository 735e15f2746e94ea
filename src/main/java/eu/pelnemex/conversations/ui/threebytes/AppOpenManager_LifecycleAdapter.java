/*
 * Passes process lifecycle events to AppOpenManager, forwarding only ON_START to its onStart
 * method.
 */
package eu.pelnemex.conversations.ui.threebytes;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {

  final AppOpenManager appOpenManager;

  AppOpenManager_LifecycleAdapter(AppOpenManager receiver) {
    this.appOpenManager = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
                          boolean isCalledByLoader, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    // Loader calls are skipped, and the logger, when present, approves each onStart call once per
    // event, so onStart runs at most once per start.
    if (isCalledByLoader) return;

    if (event == Lifecycle.Event.ON_START) {
      if (!hasLogger || logger.approveCall("onStart", 1)) {
        appOpenManager.onStart();
      }
    }
  }
}
