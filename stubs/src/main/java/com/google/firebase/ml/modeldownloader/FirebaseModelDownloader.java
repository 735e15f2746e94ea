// Stand-in for the Firebase ML model downloader (no model server here): the model is the file
// of that name under the app's files/models folder, made empty when it is not there yet.
package com.google.firebase.ml.modeldownloader;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.IOException;

public class FirebaseModelDownloader {
    private final File folder;

    private FirebaseModelDownloader(File folder) {
        this.folder = folder;
    }

    public static FirebaseModelDownloader getInstance(FirebaseApp app) {
        return new FirebaseModelDownloader(new File(app.getApplicationContext().getFilesDir(), "models"));
    }

    public Task<CustomModel> getModel(String name, DownloadType type, CustomModelDownloadConditions conditions) {
        try {
            File file = new File(folder, name + ".tflite");
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("no folder " + folder);
            if (!file.exists() && !file.createNewFile()) throw new IOException("no file " + file);
            return Tasks.forResult(new CustomModel(name, file));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
