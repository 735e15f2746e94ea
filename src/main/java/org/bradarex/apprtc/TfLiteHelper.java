/*
 * Initializes the TensorFlow Lite runtime through Google Play services once per process. It first
 * asks whether a GPU delegate is available, then initializes with or without GPU support. Static
 * flags track progress: initializing blocks overlapping calls while an asynchronous task is
 * pending, and initialized and gpuDelegateAvailable are set only by a success listener. Every
 * failure clears initializing so that a later call can retry, and exceptions thrown synchronously
 * are also reported to Crashlytics.
 */
package org.bradarex.apprtc;

import android.content.Context;

import com.google.android.gms.tflite.client.TfLiteInitializationOptions;
import com.google.android.gms.tflite.gpu.support.TfLiteGpu;
import com.google.android.gms.tflite.java.TfLite;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class TfLiteHelper {

  private static boolean initializing = false;
  private static boolean initialized = false;
  /**
   * Null until an initialization succeeds. It then holds the GPU check's answer, or false after
   * initializeWithoutGpuSupport.
   */
  private static Boolean gpuDelegateAvailable = null;

  private static void onTfLiteInitFailure(Exception exception) {
    initializing = false;
  }

  /**
   * Success path of initialize. It records the same flag that was passed into the options, so
   * gpuDelegateAvailable reports what the runtime was initialized with.
   */
  private static void onGpuTfLiteReady(Boolean isGpuSupported, Void aVoid) {
    gpuDelegateAvailable = isGpuSupported;
    initialized = true;
    initializing = false;
  }

  private static void initializeTfLite(Context context, Boolean isGpuSupported) {
    try {
      TfLiteInitializationOptions options = TfLiteInitializationOptions.builder().setEnableGpuDelegateSupport(isGpuSupported).build();
      TfLite.initialize(context.getApplicationContext(), options).addOnSuccessListener((aVoid) -> onGpuTfLiteReady(isGpuSupported, aVoid)).addOnFailureListener((e) -> onTfLiteInitFailure(e));
    } catch (Exception e) {
      initializing = false;
      FirebaseCrashlytics.getInstance().recordException(new Exception("TfLite.initialize: " + e.getMessage()));
    }
  }

  private static void onGpuCheckFailure(Exception exception) {
    initializing = false;
  }

  /**
   * Repeat calls do nothing after success or while a task is in flight.
   * initializeWithoutGpuSupport shares the same flags, so whichever starts first wins.
   */
  public static void initialize(Context context) {
    if (initialized || initializing) {
      return;
    }

    initializing = true;

    try {
      // Two chained tasks run here: the GPU check's success starts initializeTfLite, and
      // initializing stays true until that second task reports back.
      TfLiteGpu.isGpuDelegateAvailable(context.getApplicationContext())
        .addOnSuccessListener((isGpuSupported) -> initializeTfLite(context, isGpuSupported))
        .addOnFailureListener((e) -> onGpuCheckFailure(e));
    } catch (Exception e) {
      initializing = false;
      FirebaseCrashlytics.getInstance().recordException(new Exception("TfLiteGpu.isGpuDelegateAvailable: " + e.getMessage()));
    }
  }

  private static void onTfLiteReadyWithoutGpu(Void aVoid) {
    gpuDelegateAvailable = false;
    initialized = true;
    initializing = false;
  }

  private static void onTfLiteFailureWithoutGpu(Exception exception) {
    initializing = false;
  }

  public static void initializeWithoutGpuSupport(Context context) {
    if (initialized || initializing) {
      return;
    }

    initializing = true;

    try {
      TfLiteInitializationOptions options = TfLiteInitializationOptions.builder().build();
      TfLite.initialize(context.getApplicationContext(), options).addOnSuccessListener((aVoid) -> onTfLiteReadyWithoutGpu(aVoid)).addOnFailureListener((e) -> onTfLiteFailureWithoutGpu(e));
    } catch (Exception e) {
      initializing = false;
      FirebaseCrashlytics.getInstance().recordException(new Exception("TfLite.initialize: " + e.getMessage()));
    }
  }

  public static Boolean isGpuDelegateAvailable() {
    return gpuDelegateAvailable;
  }

  public static boolean isInitialized() {
    return initialized;
  }
}
