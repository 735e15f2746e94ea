package app.init;

import android.content.Context;

import com.google.common.base.Preconditions;

import core.ComponentInitializer;
import core.CoreInitializer;
import core.MainInitializer;
import core.ServiceInitializer;

import support.ComponentSetup;
import support.ResourceInit;
import support.ResourceSetup;

public class InitState {
  private boolean initialized;

  private void checkContext(Context context) {
    Preconditions.checkNotNull(context, "Application Context cannot be null");
  }

  /**
   * Runs the setup sequence at most once per InitState, and a null context fails before any state
   * changes.
   */
  void startUp(Context context) {
    checkContext(context);
    if (!isInitialized()) {
      // The flag is set before the steps run, so if a step throws, this stays marked initialized
      // and a later call does not retry.
      setInitialized(true);
      CoreInitializer.getInstance().initialize(context);
      MainInitializer.getInstance().initialize(context);
      ResourceInit.initialize(context);
      ResourceSetup.initialize(context);
      ComponentSetup.initialize(context);
      ServiceInitializer.getInstance().initialize(context);
      ComponentInitializer.getInstance().initialize(context);
    }
  }

  void setInitialized(boolean initialized) {
    this.initialized = initialized;
  }

  boolean isInitialized() {
    return initialized;
  }
}
