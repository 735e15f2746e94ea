/*
 * Counts faces in each frame with the ML Kit face detector in accurate mode and reports the count
 * to an optional listener, while the base class handles rate limiting, frame copying and
 * throttling. A lone face counts only if its bounding box is at least a set fraction of the frame
 * width; with two or more faces the raw count is passed on.
 */
package com.google.firebase.samples.apps.mlkit.facedetection;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.samples.apps.mlkit.FrameMetadata;
import com.google.firebase.samples.apps.mlkit.VisionProcessorBase;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.List;

/** Face detection processor that reports the number of faces found. */
public class FaceDetectionProcessor extends VisionProcessorBase<List<Face>> {
    private static final String TAG = "FaceDetectionProcessor";
    public interface FaceDetectionEvents {
        void onFailure(String message);
        void onSuccess(int count);
    }

    private final FaceDetector detector;
    private FaceDetectionEvents events;
    private Context context;

    public FaceDetectionProcessor(FaceDetectionEvents events, long maxFps, Context context) {
        this.events = events;
        this.context = context;
        FaceDetectorOptions options = new FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE).build();

        this.detector = FaceDetection.getClient(options);

        // maxFps 4 gives 250 ms between frames; 0 disables the rate check, replacing the base
        // class default of 1000 ms.
        if (maxFps != 0) {
            TIME_BETWEEN_FRAMES = 1000 / maxFps;
        } else {
            TIME_BETWEEN_FRAMES = 0;
        }
    }

    @Override
    protected void onFailure(@NonNull Exception e) {
        if (events != null)
            events.onFailure(e.getMessage());
    }

    @Override
    public void stop() {
        // Exceptions from close are swallowed so stop never throws.
        try {
            detector.close();
        } catch (Exception e) {
            // errors while closing the detector are ignored
        }
    }

    @Override
    protected Task<List<Face>> detectInImage(InputImage image) {
        return detector.process(image);
    }

    @Override
    protected void onSuccess(@NonNull List<Face> faces, @NonNull FrameMetadata frameMetadata) {
        if (events == null)
            return;

        // The fraction comes from the default shared preferences key minFaceSize, 0.4 if unset.
        // With a 640-pixel-wide frame the face must be at least 256 pixels wide, otherwise 0 is
        // reported.
        if (faces.size() == 1) {
            float bound = PreferenceManager.getDefaultSharedPreferences(context).
                    getFloat("minFaceSize", 0.4F);
            float minWidth = frameMetadata.getWidth() * bound;

           if(Math.abs(faces.get(0).getBoundingBox().width()) >= minWidth) {
                events.onSuccess(1);
            }
            else
                events.onSuccess(0);
        }
        else {
            // Zero faces reports 0, and several faces are reported without any size check.
            events.onSuccess(faces.size());
        }
    }
}
