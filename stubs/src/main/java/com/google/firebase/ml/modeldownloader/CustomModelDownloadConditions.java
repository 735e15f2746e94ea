// Stand-in for Firebase ML model downloader's CustomModelDownloadConditions.
package com.google.firebase.ml.modeldownloader;

public class CustomModelDownloadConditions {
    public static class Builder {
        public CustomModelDownloadConditions build() {
            return new CustomModelDownloadConditions();
        }
    }
}
