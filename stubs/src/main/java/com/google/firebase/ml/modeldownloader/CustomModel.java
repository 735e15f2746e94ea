// Stand-in for Firebase ML model downloader's CustomModel: a model file on this device.
package com.google.firebase.ml.modeldownloader;

import java.io.File;

public class CustomModel {
    private final String name;
    private final File file;

    CustomModel(String name, File file) {
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    public String getLocalFilePath() {
        return file.getAbsolutePath();
    }
}
