// Stand-in for TFLite's GPU support check in Play services: this host has no GPU delegate.
package com.google.android.gms.tflite.gpu.support;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class TfLiteGpu {
    private TfLiteGpu() {
    }

    public static Task<Boolean> isGpuDelegateAvailable(Context context) {
        return Tasks.forResult(false);
    }
}
