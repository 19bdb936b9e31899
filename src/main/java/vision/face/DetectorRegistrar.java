/*
 * Component factory that builds a DetectorFactory from the container's AppContextProvider. It also
 * supplies a flag value: the result of d() on the accessor held in qb_2.r. Two separate instances
 * are kept as statics.
 */
package vision.face;

import com.google.android.gms.internal.measurement.qb_2;
import com.google.android.gms.internal.measurement.tb_2;

import java.util.List;

import common.AppContextProvider;

import components.ComponentContainer;
import components.ComponentFactory;

import flags.FlagRegistry;
import flags.ValueSupplier;

public final class DetectorRegistrar implements ComponentFactory, ValueSupplier {
  public static final DetectorRegistrar instance = new DetectorRegistrar();
  public static final DetectorRegistrar legacyInstance = new DetectorRegistrar();

  @Override
  public final Object create(ComponentContainer container) {
    return new DetectorFactory(container.get(AppContextProvider.class));
  }

  @Override
  public final Object provideValue() {
    List list = FlagRegistry.entries;
    tb_2 tbAccessor = (tb_2) qb_2.r.get();
    return tbAccessor.d();
  }
}
