// Stand-in for Firebase ML model downloader's DownloadType.
package com.google.firebase.ml.modeldownloader;

public enum DownloadType { LOCAL_MODEL, LOCAL_MODEL_UPDATE_IN_BACKGROUND, LATEST_MODEL }
