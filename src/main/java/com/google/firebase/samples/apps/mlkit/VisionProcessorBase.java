package com.google.firebase.samples.apps.mlkit;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.JniCommon;
import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

/**
 * Abstract base class for ML Kit frame processors. Subclasses need to implement {@link
 * #onSuccess(T, FrameMetadata)} to define what they want to with the detection
 * results and {@link #detectInImage(InputImage)} to specify the detector object.
 *
 * @param <T> The type of the detected feature.
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {

  // Set while a frame is being processed
  private  final AtomicBoolean shouldThrottle = new AtomicBoolean(false);

  /**
   * Defaults to one frame per second; 0 turns the time check off.
   */
  protected long TIME_BETWEEN_FRAMES = 1000;
  private long lastFrameTime = 0;

  // whenever a thread finishes processing a frame, it will set shouldThrottle to false

  protected abstract Task<T> detectInImage(InputImage image);

  /**
   * Callback that executes with a successful detection result.
   *
   * @param results The detected features in the image.
   */
  protected abstract void onSuccess(@NonNull T results, @NonNull FrameMetadata frameMetadata);

  protected abstract void onFailure(@NonNull Exception e);

  @Override
  public boolean process(VideoFrame.I420Buffer i420Buffer, FrameMetadata metadata) {
    // Dropped frames are released here because the caller hands over ownership. A return of false
    // means the frame was not processed.
    if (shouldThrottle.get()) {
      i420Buffer.release();
      return false;
    }

    if (TIME_BETWEEN_FRAMES != 0)
    {
      long currentTime = System.currentTimeMillis();
      if (currentTime >= (lastFrameTime + TIME_BETWEEN_FRAMES))
        lastFrameTime = currentTime;
      else {
        i420Buffer.release();
        return false;
      }
    }

    // Each accepted frame gets one native buffer, which a listener frees. Throttling ensures that
    // only one buffer is held in the single data field at a time.
    data = JniCommon.nativeAllocateByteBuffer(i420Buffer.getWidth() * i420Buffer.getHeight() * 3 / 2);
    // V is passed before U so the copy ends up in the Y, V, U plane order of IMAGE_FORMAT_YV12
    // used below.
    YuvHelper.I420Copy(i420Buffer.getDataY(),
            i420Buffer.getStrideY(),
            i420Buffer.getDataV(),
            i420Buffer.getStrideV(),
            i420Buffer.getDataU(),
            i420Buffer.getStrideU(),
            data,
            i420Buffer.getWidth(),
            i420Buffer.getHeight());
    i420Buffer.release();
    data.rewind();

    // The metadata width and height must match the buffer's, because the copy above was sized from
    // the buffer.
    InputImage inputImage =
            InputImage.fromByteBuffer(
                    data, metadata.getWidth(), metadata.getHeight(), metadata.getRotation(), InputImage.IMAGE_FORMAT_YV12);

    detectInVisionImage(inputImage, metadata);
    return true;
  }

  private void detectInVisionImage( InputImage image, final FrameMetadata metadata) {
    // Set before the detection starts, so a listener that runs at once clears it; cleared only by
    // the listeners below, which is the only way another frame is accepted.
    shouldThrottle.set(true);
    detectInImage(image)
            .addOnSuccessListener(
                  new OnSuccessListener<T>() {
                    @Override
                    public void onSuccess(T results) {
                      // Freed before the throttle clears, so a new frame cannot replace data
                      // before this one is freed.
                      JniCommon.nativeFreeByteBuffer(data);
                      shouldThrottle.set(false);
                      VisionProcessorBase.this.onSuccess(results, metadata);
                    }
                  })
            .addOnFailureListener(
                  new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                      JniCommon.nativeFreeByteBuffer(data);
                      shouldThrottle.set(false);
                      VisionProcessorBase.this.onFailure(e);
                    }
                  });
  }

  @Override
  public void stop() {
   //override this to do stuff here
  }
  private ByteBuffer data;
}
