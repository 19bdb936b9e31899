/*
 * Detection task that keeps the LoadCallback chosen by DetectorFactory. On construction it builds
 * a telemetry client tagged with the vision API name, using the context from AppContextProvider.
 * The static initialized flag starts true and DetectorFactory reads it before creating each
 * detector. The static block reads VisionConfig.defaultValue when the class loads.
 */
package vision.face;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import common.AppContextProvider;
import common.DetectionTask;

import options.DetectorOptions;

import telemetry.TelemetryOptions;

import telemetryclient.TelemetryClient;

import vision.VisionConfig;
import vision.VisionSupport;

public final class FaceDetector extends DetectionTask {
  public static final AtomicBoolean initialized = new AtomicBoolean(true);
  public final LoadCallback loader;

  public FaceDetector(DetectorOptions detectorOptions, LoadCallback loadcallback) {
    new VisionSupport();
    this.loader = loadcallback;
    Context context = AppContextProvider.getInstance().getContext();
    new AtomicLong(-1);
    TelemetryOptions defaults = TelemetryOptions.DEFAULT;
    TelemetryOptions.Builder builder = new TelemetryOptions.Builder();
    builder.api = "mlkit:vision";
    new TelemetryClient(context, new TelemetryOptions(builder.api));
  }

  static {
    int value = VisionConfig.defaultValue;
  }
}
