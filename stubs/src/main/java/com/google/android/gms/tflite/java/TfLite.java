// Stand-in for TFLite in Play services (an engine, not rebuilt): initialising always succeeds.
package com.google.android.gms.tflite.java;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.tflite.client.TfLiteInitializationOptions;

public final class TfLite {
    private TfLite() {
    }

    public static Task<Void> initialize(Context context, TfLiteInitializationOptions options) {
        return Tasks.forResult(null);
    }
}
