package com.google.firebase.samples.apps.mlkit;

import org.webrtc.VideoFrame;

/** An interface to process the images with different vision detectors and custom image models. */
public interface VisionImageProcessor  {

  /** Processes the images with the underlying machine learning models. */
  boolean process(VideoFrame.I420Buffer i420Buffer, FrameMetadata metadata);

  /** Stops the underlying machine learning model and release resources. */
  void stop();
}
