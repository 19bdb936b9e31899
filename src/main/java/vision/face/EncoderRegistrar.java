/*
 * Component factory that pairs the container's DetectorFactory with its TaskExecutorProvider in an
 * EncoderAdapter. It also supplies a numeric flag read through the measurement accessor and
 * returned as an Integer.
 */
package vision.face;

import com.google.android.gms.internal.measurement.t9_2;
import com.google.android.gms.internal.measurement.w9_2;

import java.util.List;

import common.TaskExecutorProvider;

import components.ComponentContainer;
import components.ComponentFactory;

import flags.FlagRegistry;
import flags.ValueSupplier;

public final class EncoderRegistrar implements ComponentFactory, ValueSupplier {
  public static final EncoderRegistrar instance = new EncoderRegistrar();
  public static final EncoderRegistrar legacyInstance = new EncoderRegistrar();

  @Override
  public final Object create(ComponentContainer container) {
    DetectorFactory detectorFactory = (DetectorFactory) container.get(DetectorFactory.class);
    return new EncoderAdapter(detectorFactory, (TaskExecutorProvider) container.get(TaskExecutorProvider.class));
  }

  @Override
  public final Object provideValue() {
    List list = FlagRegistry.entries;
    w9_2 w9Accessor = (w9_2) t9_2.r.get();
    // The value is narrowed with an int cast before boxing, so anything beyond int range is
    // truncated.
    return Integer.valueOf((int) w9Accessor.e());
  }
}
