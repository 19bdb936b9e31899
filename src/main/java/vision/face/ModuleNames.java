/*
 * Resolves the module name used for usage records, checking the face Dynamite module once and
 * caching the answer.
 */
package vision.face;

import com.google.android.gms.dynamite.DynamiteModule;

import java.util.concurrent.atomic.AtomicReference;

import common.AppContextProvider;

public final class ModuleNames {
  public static final AtomicReference cachedAvailability = new AtomicReference();

  /**
   * The first calls query DynamiteModule and store the result; later calls reuse it. A positive
   * module version gives face-detection, otherwise the Play services module name.
   */
  public static String getModuleName() {
    AtomicReference atomicReference = cachedAvailability;
    boolean available;
    if (atomicReference.get() != null) {
      available = ((Boolean) atomicReference.get()).booleanValue();
    } else {
      available = DynamiteModule.a(AppContextProvider.getInstance().getContext(), "com.google.mlkit.dynamite.face") > 0;
      atomicReference.set(Boolean.valueOf(available));
    }
    return (true != available) ? "play-services-mlkit-face-detection" : "face-detection";
  }
}
