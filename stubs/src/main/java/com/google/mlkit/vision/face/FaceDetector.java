// Stand-in for ML Kit's face detector (an engine, not rebuilt): a picture that is not all one
// colour holds one face, in its middle; a blank one holds none.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class FaceDetector implements Closeable {
    public Task<List<Face>> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        List<Face> faces = new ArrayList<>();
        int first = bitmap.getPixel(0, 0);
        scan:
        for (int x = 0; x < bitmap.getWidth(); x += 4) {
            for (int y = 0; y < bitmap.getHeight(); y += 4) {
                if (bitmap.getPixel(x, y) != first) {
                    int w = bitmap.getWidth(), h = bitmap.getHeight();
                    faces.add(new Face(new Rect(w / 4, h / 4, 3 * w / 4, 3 * h / 4)));
                    break scan;
                }
            }
        }
        return Tasks.forResult(faces);
    }

    @Override
    public void close() {
    }
}
