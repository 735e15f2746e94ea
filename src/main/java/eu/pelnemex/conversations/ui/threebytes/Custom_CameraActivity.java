/*
 * Camera screen that takes a photo, checks it for a face with ML Kit and, if a face is found,
 * writes the full-size image as a JPEG to the path in the "uri" extra, then finishes with a
 * result. onCreate builds the picture callback and reads the path, and initCamera opens a camera
 * and wires the capture button to takePicture. The callback rotates the photo and gives detectFace
 * a 512-pixel copy while keeping the full-size bitmap for saving. If no face is found the preview
 * restarts for another try; onStop releases the camera and detector and finishes.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ixdanor.video.chat.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.List;

public class Custom_CameraActivity extends Activity {

    private Camera camera;
    private CameraPreview cameraPreview;
    Button captureButton;
    FrameLayout previewContainer;
    FaceDetector faceDetector;
    AsyncTask<Void, Void, Exception> detectionTask;
    /**
     * Destination file taken from the "uri" extra; while it is null the picture callback ignores
     * every capture.
     */
    String outputPath = null;

    Camera.PictureCallback pictureCallback;
    ProgressDialog progressDialog = null;
    /**
     * Index handed to Camera.open; it stays 0 on devices with fewer than two cameras.
     */
    int cameraIndex = 0;

    /**
     * Runs face detection on the scaled bitmap and, if at least one face is found, saves
     * originalSizeBitmap. Each call closes any previous detector and builds a new one in accurate
     * mode, requiring a face at least half the image width. A non-cancelable progress dialog is
     * shown meanwhile; its Cancel button closes the detector, restarts the preview and re-enables
     * capture.
     */
    private void detectFace(final Bitmap bitmapImage, final Bitmap originalSizeBitmap) {
        FaceDetectorOptions options =

                new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                        .setMinFaceSize(0.5f)
                        .build();
        if (faceDetector != null) {
            try {
                faceDetector.close();
            } catch (Exception e) {
            }
        }
        faceDetector = FaceDetection.getClient(options);

        progressDialog = new ProgressDialog(Custom_CameraActivity.this);
        progressDialog.setTitle("Update profile");
        progressDialog.setMessage("Detecting face...");
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    faceDetector.close();
                } catch (Exception e) {
                }
                if (camera != null) {
                    camera.startPreview();
                    previewContainer.invalidate();
                    captureButton.setPressed(false);
                    captureButton.setEnabled(true);
                }
            }
        });
        progressDialog.show();

        // Rotation 0, because the picture callback has already rotated the bitmap.
        InputImage image = InputImage.fromBitmap(bitmapImage, 0);


        faceDetector.process(image)
                .addOnSuccessListener(new OnSuccessListener<List<Face>>() {
                    @Override
                    public void onSuccess(List<Face> faces) {
                        // A photo that can't be written is no result.
                        int result = Activity.RESULT_OK;
                        try {
                            faceDetector.close();

                            // Save the full-size photo only when a face was found
                            if (faces.size() > 0) {
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                // Quality 100 keeps the saved JPEG at maximum quality; the whole
                                // image is held in memory before the write.
                                originalSizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                                byte[] byteArray = bytes.toByteArray();
                                FileOutputStream fileOutputStream = new FileOutputStream(outputPath);
                                fileOutputStream.write(byteArray);
                                fileOutputStream.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            result = Activity.RESULT_CANCELED;
                        }
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                        // Zero faces while the camera is still held means another try, and the
                        // activity stays open. Every other case sets the result and finishes. So
                        // zero faces after the camera was released gives RESULT_OK with no file
                        // written.
                        if (faces.size() == 0 && camera != null) {
                            Toast toast = Toast.makeText(getApplicationContext(), "Face not detected, try again", Toast.LENGTH_SHORT);

                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            try {
                                camera.startPreview();
                            } catch (Exception e) {
                            }
                            previewContainer.invalidate();
                            captureButton.setPressed(false);
                            captureButton.setEnabled(true);
                        } else {

                            // When this activity is embedded in a parent, the result is set on the
                            // parent so it reaches the caller.
                            if (getParent() == null) {
                                setResult(result);
                            } else {
                                getParent().setResult(result);
                            }
                            finish();
                        }

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A detection failure restarts the preview only while the camera is held;
                        // after release no result is set here.
                        if (camera != null) {
                            camera.startPreview();
                            Toast toast = Toast.makeText(getApplicationContext(), "Face not detected, try again", Toast.LENGTH_SHORT);

                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            previewContainer.invalidate();
                            captureButton.setPressed(false);
                            captureButton.setEnabled(true);

                        }
                    }
                });
    }

    /**
     * Chooses an index and opens it, returning null on any failure. With two or more cameras it
     * takes the first front-facing one; if there is none it moves cameraIndex one step, wrapping
     * at the count, so 0 becomes 1 on a two-camera device. With one camera it opens index 0.
     */
    private Camera openCamera() {
        try {
            if (Camera.getNumberOfCameras() >= 2) {

                Integer frontFacingCameraId = findFrontCameraIndex();
                if (frontFacingCameraId != null) {
                    cameraIndex = frontFacingCameraId;

                } else {

                    cameraIndex = (cameraIndex + 1) % Camera.getNumberOfCameras();
                }

            }
            return Camera.open(cameraIndex);
        } catch (final Exception e) {
            return null;

        }
    }

    private void initCamera() {
        // Open a camera and attach its preview to the layout

        camera = openCamera();

        // With no camera the activity reports to Crashlytics, shows a toast and finishes; the
        // return skips wiring views that would use the camera.
        if (camera == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Custom_CameraActivity  mCamera is null > failed to open camera"));
            Toast toast = Toast.makeText(this, "Failed to open camera, try again", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
            return;
        }


        cameraPreview = new CameraPreview(this, camera);
        previewContainer = findViewById(R.id.camera_preview);
        previewContainer.addView(cameraPreview);
        captureButton = findViewById(R.id.button_capture);
        captureButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button stays disabled until detection ends or is cancelled, which
                        // stops a second takePicture while one is in flight.
                        captureButton.setPressed(true);
                        captureButton.setEnabled(false);
                        try {
                            camera.takePicture(null, null, pictureCallback);
                        } catch (Exception e) {
                        }
                    }
                }
        );
    }


    /**
     * Returns the lowest index whose CameraInfo reports front-facing, or null if there is none; a
     * camera whose info can't be read is skipped.
     */
    public Integer findFrontCameraIndex() {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            try {
                Camera.getCameraInfo(i, cameraInfo);
            } catch (Exception e) {
                e.printStackTrace();
                continue; // skip this camera
            }

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }

        return null; //no front-facing camera
    }

    /**
     * Fits the bitmap into a size-by-size box, keeping its aspect ratio, so the longer side
     * becomes size. With size 512, a 4000x3000 image (ratio about 1.333) becomes 512x384, a
     * 3000x4000 image becomes 384x512, and a square image becomes 512x512.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int size) {
        float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
        int width = size, height = size;
        if (ratio > 1) {
            width = size;
            height = (int) (width / ratio);
        } else {
            height = size;
            width = (int) (height * ratio);
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cutome_camera);

        // Built before initCamera runs, because the capture button passes this field to
        // takePicture.
        pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera camera) {
                if (outputPath == null) return;

                final Matrix matrix = new Matrix();
                // The photo is turned 270 degrees before detection, so a 4000x3000 capture becomes
                // 3000x4000.
                matrix.postRotate(270);
                Bitmap originalImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                Bitmap rotatedBitmap = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, false);
                Bitmap originalSizeBitmap = rotatedBitmap;
                // Detection works on a copy at most 512 pixels on its longer side, while the
                // rotated full-size bitmap is the one that gets saved.
                rotatedBitmap = scaleBitmap(rotatedBitmap, 512);
                detectFace(rotatedBitmap, originalSizeBitmap);
            }
        };
        // Without a "uri" extra outputPath stays null and every capture is ignored.
        if (getIntent().getStringExtra("uri") != null) {
            outputPath = getIntent().getStringExtra("uri");
        }
     // Runs last so that pictureCallback and outputPath are set before the button can fire.
     initCamera();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        if (camera != null) {
            if (detectionTask != null) {
                detectionTask.cancel(true);

            }
            camera.release();
            // With camera null, the detection listeners skip restarting the preview after
            // teardown.
            camera = null;
        }
        if (faceDetector != null) {
            try {
                faceDetector.close();
            } catch (Exception e) {
            }
        }
        finish();
    }
}
