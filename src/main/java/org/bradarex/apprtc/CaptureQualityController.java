package org.bradarex.apprtc;

import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.webrtc.CameraEnumerationAndroid.CaptureFormat;

/** Controller for adjusting camera capture parameters (i.e. resolution, frame rate). */
public class CaptureQualityController implements SeekBar.OnSeekBarChangeListener {
  // Ordered list of possible camera capture formats used by quality controller.
  private final List<CaptureFormat> formats = Arrays.asList(
      new CaptureFormat(1280, 720, 0, 30000), new CaptureFormat(960, 540, 0, 30000),
      new CaptureFormat(640, 480, 0, 30000), new CaptureFormat(480, 360, 0, 30000),
      new CaptureFormat(320, 240, 0, 30000), new CaptureFormat(256, 144, 0, 30000));

  private double targetArea;
  private int selectedWidth;
  private int selectedHeight;
  private int selectedFps;
  private TextView qualityLabel;
  private CallFragment.OnCallEvents events;

  public CaptureQualityController(TextView qualityLabel, CallFragment.OnCallEvents events) {
    this.qualityLabel = qualityLabel;
    this.events = events;
  }

  // Estimated capture fps for target frame area.
  private int estimateFrameRate(double targetArea, CaptureFormat captureFormat) {
    double captureArea = captureFormat.width * captureFormat.height;
    return (int) Math.round(Math.min(captureFormat.framerate.max,
        (int) Math.round(targetArea / captureArea)) / 1000.0);
  }

  // Prefer largest capture frame rate with at least 15 fps.
  private final Comparator<CaptureFormat> formatComparator = new Comparator<CaptureFormat>() {
    @Override
    public int compare(CaptureFormat first, CaptureFormat second) {
      int firstFps = estimateFrameRate(targetArea, first);
      int secondFps = estimateFrameRate(targetArea, second);
      if (firstFps >= 15 && secondFps >= 15 || firstFps == secondFps) {
        // If both formats support >= 15fps or have equal frame rates, select
        // the format that allows to collect more pixels.
        return first.width * first.height - second.width * second.height;
      } else {
        // Otherwise compare frame rates.
        return firstFps - secondFps;
      }
    }
  };

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (progress == 0) {
      selectedWidth = 0;
      selectedHeight = 0;
      selectedFps = 0;
      qualityLabel.setText(R.string.d);
      return;
    }

    // Extract max bandwidth (in millipixels * fps).
    long maxCaptureBandwidth = java.lang.Long.MIN_VALUE;
    for (CaptureFormat format : formats) {
      maxCaptureBandwidth = Math.max(
          maxCaptureBandwidth, (long) format.width * format.height * format.framerate.max);
    }

    // Fraction between 0 and 1.
    double bandwidthFraction = (double) progress / 100.0;
    // Make nonlinear mapping number between [0, 1] to number between [0, 1].
    final double kExpConstant = 3.0;
    bandwidthFraction =
        (Math.exp(kExpConstant * bandwidthFraction) - 1) / (Math.exp(kExpConstant) - 1);
    // Extract min bandwidth required to have at this point.
    targetArea = bandwidthFraction * maxCaptureBandwidth;

    // Choose best format given bandwidth.
    CaptureFormat bestFormat = Collections.max(formats, formatComparator);
    selectedWidth = bestFormat.width;
    selectedHeight = bestFormat.height;
    selectedFps = estimateFrameRate(targetArea, bestFormat);
    qualityLabel.setText(String.format(
        qualityLabel.getContext().getString(R.string.c),
        selectedWidth, selectedHeight, selectedFps));
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    events.onCaptureFormatChange(selectedWidth, selectedHeight, selectedFps);
  }
}
