// Stand-in for TFLite in Play services (com.google.android.gms.tflite): initialisation options.
package com.google.android.gms.tflite.client;

public class TfLiteInitializationOptions {
    private final boolean gpuDelegateSupport;

    private TfLiteInitializationOptions(boolean gpuDelegateSupport) {
        this.gpuDelegateSupport = gpuDelegateSupport;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isGpuDelegateSupportEnabled() {
        return gpuDelegateSupport;
    }

    public static class Builder {
        private boolean gpuDelegateSupport;

        public Builder setEnableGpuDelegateSupport(boolean enable) {
            gpuDelegateSupport = enable;
            return this;
        }

        public TfLiteInitializationOptions build() {
            return new TfLiteInitializationOptions(gpuDelegateSupport);
        }
    }
}
