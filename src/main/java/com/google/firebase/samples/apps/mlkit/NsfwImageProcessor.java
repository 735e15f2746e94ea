/*
 * Samples video frames at a capped rate and scores them with a TensorFlow Lite detection model for
 * two classes, then reports the highest passing score to a listener. process runs on the caller's
 * thread and only decides whether to drop a frame. Accepted frames are posted to one
 * HandlerThread, which also creates the interpreter, owns the reused conversion buffers and frees
 * them, so all model and buffer work happens in order there. Each accepted frame is scaled to
 * 300x300, rotated, converted to packed RGB and fed to the model, and frames with a nonzero score
 * may also be uploaded as bitmaps. While the interpreter is null, before creation or after
 * release, process drops every frame.
 */
package com.google.firebase.samples.apps.mlkit;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bradarex.apprtc.NsfwFileUploadHelper;
import org.tensorflow.lite.InterpreterApi;
import org.tensorflow.lite.gpu.GpuDelegateFactory;
import org.webrtc.JniCommon;
import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

import yuv.ArgbFrame;
import yuv.I420Frame;
import yuv.Rgb24Frame;

// Processor to detect nudity/pornography in an image using a tensorflow lite model loaded from a file.
// The model outputs, by index:
//
// detections: ['detection_boxes', 'detection_classes', 'detection_scores', 'num_detections']


public class NsfwImageProcessor  {
    private static final String TAG = "NsfwImageProcessor";

    /**
     * True from the moment a frame is posted until processOnProcessingThread finishes it, so at
     * most one frame is queued or in work and later frames are dropped instead of piling up.
     */
    private final AtomicBoolean shouldThrottle = new AtomicBoolean(false);
    private final HandlerThread processingThread;
    private final Handler processingThreadHandler;
    private final NsfwImageEvents events;
    /**
     * Minimum milliseconds between accepted frames, derived from the fps argument; 0 turns the
     * rate check off.
     */
    private final long TIME_BETWEEN_FRAMES;
    private final float thresholdClass0;
    private final float thresholdClass1;
    private final String modelFile;
    /**
     * A score below the smaller of the two class thresholds cannot pass either class, which lets
     * detectInImage stop early on sorted scores.
     */
    private final float thresholdMin;
    private final boolean isLocal;
    private NsfwFileUploadHelper fileUploadHelper;
    private long lastFrameTime = 0;
    private boolean quiting = false;
    private static long bitmapCounter = 0L;

    /**
     * Created on the processing thread after the constructor returns; it stays null until then, if
     * creation fails, or after release.
     */
    private InterpreterApi interpreter;
    /**
     * These buffers are only touched on the processing thread, allocated on first use, reused for
     * every later frame and freed by releaseInternal.
     */
    private Rgb24Frame rgb24Buffer;
    private ByteBuffer rgb24ByteBuffer;
    private ArgbFrame argbBuffer;

    // receives the results of the processor
    public interface NsfwImageEvents {
        public void onNsfwProcessingCompleted(float score, boolean isLocal);
    }

    /**
     * Uses the system TensorFlow Lite runtime, optionally with the GPU delegate. If creation with
     * the GPU delegate throws, it retries once without it; if that attempt also throws,
     * interpreter stays null.
     */
    private void createInterpreter(boolean useGpuDelegate) {
        try {
            if (!useGpuDelegate)
                interpreter = InterpreterApi.create(new File(modelFile), new InterpreterApi.Options()
                        .setRuntime(InterpreterApi.Options.TfLiteRuntime.FROM_SYSTEM_ONLY));
            else {

                interpreter = InterpreterApi.create(new File(modelFile), new InterpreterApi.Options()
                        .setRuntime(InterpreterApi.Options.TfLiteRuntime.FROM_SYSTEM_ONLY)
                        .addDelegateFactory(new GpuDelegateFactory()));
            }
        }
        catch (Exception ex) {
            Log.e("NsfwImageProcessor", "no interpreter: " + ex.getMessage());
            // Without the GPU delegate the model may still run on the CPU.
            if (useGpuDelegate)
                createInterpreter(false);
        }
    }

    // starts the processing thread, which also creates the tensorflow interpreter
    public NsfwImageProcessor(NsfwImageEvents events, long fps, String modelFile, boolean isLocal,
                              float thresholdClass0, float thresholdClass1, boolean useGpuDelegate, NsfwFileUploadHelper fileUploadHelper) {
        this.isLocal = isLocal;
        this.events = events;
        this.thresholdClass0 = thresholdClass0;
        this.thresholdClass1 = thresholdClass1;
        this.modelFile = modelFile;
        this.fileUploadHelper = fileUploadHelper;
        this.thresholdMin = Math.min(thresholdClass0,thresholdClass1);
        this.processingThread= new HandlerThread(TAG);
        processingThread.start();
        this.processingThreadHandler = new Handler(processingThread.getLooper());

        // Integer division: fps 3 gives 333 ms and fps 5 gives 200 ms, while fps above 1000 gives
        // 0, which also disables the rate check.
        if (fps != 0) {
            TIME_BETWEEN_FRAMES = 1000 / fps;
        } else {
            TIME_BETWEEN_FRAMES = 0;
        }

        // initialize interpreter in processing thread
        processingThreadHandler.post(() -> createInterpreter(useGpuDelegate));
    }

    /**
     * Runs the model on one 300x300 RGB buffer and returns the highest score among detections
     * whose class meets its own threshold, or 0 when none does. Example with 0.6 for class 0 and
     * 0.8 for class 1: detections (class 1, 0.7) then (class 0, 0.65) give 0.65, since 0.7 misses
     * the class 1 threshold.
     */
    private float detectInImage(ByteBuffer buffer) {
        // Output arrays hold up to 10 detections; map keys 0 to 3 select the output tensors in the
        // order listed above the class.
        final int NUM_DETECTIONS = 10;
        Map<Integer, Object> outputMap = new HashMap<>();
        float[][][] outputBoxes = new float[1][NUM_DETECTIONS][4];
        float[][] outputClasses = new float[1][NUM_DETECTIONS];
        float[][] outputScores = new float[1][NUM_DETECTIONS];
        float[] numDetections = new float[1];
        float max = 0;

        outputMap.put(0, outputBoxes);
        outputMap.put(1, outputClasses);
        outputMap.put(2, outputScores);
        outputMap.put(3, numDetections);

        ByteBuffer[] inputBuffer=new ByteBuffer[1];
        inputBuffer[0] = buffer;

        interpreter.runForMultipleInputsOutputs(inputBuffer, outputMap);
        for (int i=0; i< numDetections[0]; i++) {
            // At this point, scores are sorted
            if (outputScores[0][i] < thresholdMin)
                break;
            // Classes other than 0 and 1 never count toward the result.
            if ((outputClasses[0][i] == 0 && outputScores[0][i] >= thresholdClass0) ||
                    (outputClasses[0][i] == 1 && outputScores[0][i] >= thresholdClass1)) {
                if (!isLocal)
                    String.format("nsfw class %1.0f, score: %1.4f", outputClasses[0][i], outputScores[0][i]);

                if (outputScores[0][i] > max)
                    max = outputScores[0][i];
            }
        }

        return max;
    }

    // runs on the processing thread for each frame handed over by process
    // if a score is found, fileUploadHelper is not null and the processor is not local, the frame is uploaded
    private void processOnProcessingThread(VideoFrame.I420Buffer i420Buffer, FrameMetadata metadata) {
        // crop & scale (300x300)
        VideoFrame.Buffer b = i420Buffer.cropAndScale(0, 0, metadata.getWidth(), metadata.getHeight(),
                300, 300);
        // process hands over ownership of the original buffer, and it is no longer needed once the
        // scaled copy exists.
        i420Buffer.release();

        // convert b to i420Buffer
        i420Buffer = b.toI420();
        b.release();

        // rotate into a contiguous yuv buffer (u and v planes swapped)
        ByteBuffer data = JniCommon.nativeAllocateByteBuffer(i420Buffer.getWidth() * i420Buffer.getHeight() * 3 / 2);
        // data holds all three planes back to back, 300*300*3/2 = 135000 bytes. Because the image
        // is square, a rotation by 90 or 270 degrees still yields 300x300, so the wrap below stays
        // valid.
        YuvHelper.I420Rotate(i420Buffer.getDataY(),
                i420Buffer.getStrideY(),
                i420Buffer.getDataV(),
                i420Buffer.getStrideV(),
                i420Buffer.getDataU(),
                i420Buffer.getStrideU(),
                data,
                i420Buffer.getWidth(),
                i420Buffer.getHeight(),
                metadata.getRotation());
        // The scaled buffer is released only after its planes have been copied into data.
        i420Buffer.release();
        data.rewind();

        // yuv buffer converter
        I420Frame converter = I420Frame.Factory.wrap(data, 300, 300);
        if (rgb24Buffer == null)
            rgb24Buffer = Rgb24Frame.Factory.allocate(300, 300);
        converter.convertToRgb24(rgb24Buffer);

        if (rgb24ByteBuffer == null) {
            // Direct buffer of 300*300*3 = 270000 bytes, one byte each for R, G and B, passed to
            // the model as its single input.
            rgb24ByteBuffer = ByteBuffer.allocateDirect(300 * 300 * 3);
        }
        rgb24ByteBuffer.clear();

        rgb24Buffer.writeTo(rgb24ByteBuffer);
        // clear and then the write leave the position at the end, so the rewind lets the
        // interpreter read from the start.
        rgb24ByteBuffer.rewind();

        float maxScore = detectInImage(rgb24ByteBuffer);

        // report the result to the listener, if one was given
        if (events != null)
            events.onNsfwProcessingCompleted(maxScore, this.isLocal);

        // process uploads if fileUploadHelper not null and maxScore is not 0
        if (fileUploadHelper != null && maxScore != 0 && !isLocal) {

            // convert to ARGB for bitmap.createBitmap
            if (argbBuffer == null) {
                // The ARGB frame is converted from the same data, so data must stay allocated
                // until this point.
                argbBuffer = ArgbFrame.Factory.allocate(300, 300);
            }

            converter.convertToArgb(argbBuffer);
            Bitmap bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(argbBuffer.asBuffer());

            fileUploadHelper.upload(bmp, maxScore);
        }

        // Freed only after both conversions. The throttle flag is cleared last, so a new frame is
        // accepted only once this frame's native memory is freed.
        JniCommon.nativeFreeByteBuffer(data);
        converter.close();
        shouldThrottle.set(false);
    }

    /**
     * Runs on the processing thread after any frames already queued there, so a frame in progress
     * keeps its buffers and interpreter. With interpreter set to null, process drops later frames.
     */
    private void releaseInternal() {
        if (rgb24Buffer != null) {
            rgb24Buffer.close();
            rgb24Buffer = null;
        }

        if (rgb24ByteBuffer != null) {
            rgb24ByteBuffer = null;
        }

        if (argbBuffer != null) {
            argbBuffer.close();
            argbBuffer = null;
        }

        if (interpreter != null) {
            interpreter.close();
            interpreter=null;
        }
    }

    // called for each frame
    // will call processOnProcessingThread on background thread if not throttled
    public void process(VideoFrame.I420Buffer i420Buffer, FrameMetadata metadata) {
        // Dropped frames must still be released, since process owns the buffer on every path.
        if (interpreter == null || shouldThrottle.get()) {
            i420Buffer.release();
            return;
        }

        if (TIME_BETWEEN_FRAMES != 0) {
            long currentTime = System.currentTimeMillis();
            // lastFrameTime advances only when a frame passes. With 200 ms spacing, a frame 150 ms
            // after the last accepted one is dropped and one at 210 ms is taken.
            if (currentTime >= lastFrameTime + TIME_BETWEEN_FRAMES)
                lastFrameTime = currentTime;
            else {
                i420Buffer.release();
                return;
            }

        }

        // Set before posting, so a later call cannot post another frame before this one finishes.
        shouldThrottle.set(true);
        processingThreadHandler.post(() -> processOnProcessingThread(i420Buffer, metadata));
    }

    // releases the buffers and the interpreter on the processing thread
    public void release() {
        // Posting instead of releasing directly orders the release after frames already queued on
        // the processing thread.
        processingThreadHandler.post(this::releaseInternal);
    }
}
