/*
 * Blurs camera video frames one at a time on its own HandlerThread and hands each result to a
 * BlurImageEvents callback. process runs on the caller's thread and drops a frame if one is
 * already in flight or if the frame rate limit is not yet met. Otherwise it posts the frame to
 * processOnProcessingThread. That method copies the frame into native memory, builds a bitmap from
 * it, blurs the bitmap and reports it. It then frees the copy and clears the flag, so the next
 * frame can be accepted.
 */
package com.google.firebase.samples.apps.mlkit;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import io.alterac.blurkit.BlurKit;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.JniCommon;
import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

/** Blurs incoming video frames on a background thread and reports the blurred bitmaps. */
public class BlurImageProcessor {

  private static final String TAG = "BlurImageProcessor";
  private final HandlerThread processingThread;
  private final Handler processingThreadHandler;
  private BlurImageEvents events = null;
  /**
   * Minimum gap between accepted frames, in milliseconds; 0 turns the time limit off.
   */
  private final long TIME_BETWEEN_FRAMES;

  public BlurImageProcessor(BlurImageEvents events, long maxFps) {
    this.events = events;
    this.processingThread = new HandlerThread(TAG);
    processingThread.start();
    this.processingThreadHandler = new Handler(this.processingThread.getLooper());
    if (maxFps != 0) {
      // Integer division, e.g. maxFps 15 gives 1000 / 15 = 66 ms; any maxFps above 1000 also
      // yields 0 and so disables the limit.
      TIME_BETWEEN_FRAMES =(1000 / maxFps);
    } else {
      TIME_BETWEEN_FRAMES = 0;
    }
  }

  /**
   * Set on the caller's thread and cleared on the processing thread, hence atomic; while true,
   * every incoming frame is dropped, so at most one frame is queued or being processed.
   */
  private final AtomicBoolean shouldThrottle = new AtomicBoolean(false);
  /**
   * Read and written only inside process, on the caller's thread.
   */
  private long lastFrameTime = 0;

  /**
   * Blurs the latest frame on the processing thread, skipping it while a previous frame
   * is still being processed or when it arrives sooner than the frame rate limit allows.
   * @param i420Buffer the latest frame of captured camera data
   * @param frameMetadata the FrameMetadata of the latest frame captured by the camera
   */
  public void process(final VideoFrame.I420Buffer i420Buffer, final FrameMetadata frameMetadata) {
    if (shouldThrottle.get()) {
      // Every path releases the buffer exactly once: here for dropped frames, or in
      // processOnProcessingThread for accepted ones.
      i420Buffer.release();
      return;
    }
    if (TIME_BETWEEN_FRAMES != 0) {
      long newFrameTime = System.currentTimeMillis();
      if (newFrameTime < (lastFrameTime + TIME_BETWEEN_FRAMES)) {
        i420Buffer.release();
        return;
      }
      // Only accepted frames move the reference time; dropped ones do not push the next slot back.
      lastFrameTime = newFrameTime;
    }
    this.shouldThrottle.set(true);
    processingThreadHandler.post(new Runnable() {
      private final BlurImageProcessor imageProcessor = BlurImageProcessor.this;

      @Override
      public void run() {
        this.imageProcessor.processOnProcessingThread(i420Buffer, frameMetadata);
      }
    });
  }

  private void processOnProcessingThread(final VideoFrame.I420Buffer i420Buffer, final FrameMetadata frameMetadata) {
    int npixels = i420Buffer.getWidth() * i420Buffer.getHeight();
    // I420 holds a full Y plane plus quarter-size U and V planes, e.g. 640x480 gives 307200 * 3 /
    // 2 = 460800 bytes.
    int nbytes = npixels * 3 / 2;
    ByteBuffer byteBuffer = JniCommon.nativeAllocateByteBuffer(nbytes);
    // Passing V before U writes the V plane first, which is the YV12 layout declared in the
    // metadata below.
    YuvHelper.I420Copy(
            i420Buffer.getDataY(), i420Buffer.getStrideY(),
            i420Buffer.getDataV(), i420Buffer.getStrideV(),
            i420Buffer.getDataU(), i420Buffer.getStrideU(),
            byteBuffer, i420Buffer.getWidth(), i420Buffer.getHeight()
    );
    // Released as soon as the copy is made; everything after works on the native copy.
    i420Buffer.release();

    ((Buffer) byteBuffer).rewind();

    // Resets the position to zero so the image is read from the start of the copied data.
    FirebaseVisionImage image =
            FirebaseVisionImage.fromByteBuffer(
                    byteBuffer,
                    new FirebaseVisionImageMetadata.Builder()
                            .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_YV12)
                            .setWidth(frameMetadata.getWidth())
                            .setHeight(frameMetadata.getHeight())
                            .setRotation(frameMetadata.getRotation())
                            .build());
    Bitmap blurredBitmap = Bitmap.createBitmap(image.getBitmap());
    // Blurs the bitmap in place.
    BlurKit.getInstance().blur(blurredBitmap, 20);
    // The callback runs on the processing thread, not on the thread that called process.
    if (this.events != null) {
      this.events.onBlurImageReady(blurredBitmap);
    }
    // Freed only after the bitmap has been built and reported.
    JniCommon.nativeFreeByteBuffer(byteBuffer);
    // Cleared last, so a new frame is accepted only once this one is fully finished.
    shouldThrottle.set(false);
  }

  /**
   * Stops the looper; messages still queued on the handler are discarded.
   */
  public void release() {
    this.processingThread.quit();
  }

  /**
   * Implementations are called on the processing thread.
   */
  public interface BlurImageEvents {
    void onBlurImageReady(Bitmap bitmap);
  }
}
