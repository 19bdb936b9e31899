/*
 * Builds a FaceDetector for the given options and picks how its module is loaded. If
 * DynamiteModule reports a positive version for the face module, or the Play services APK is
 * recent enough, it uses a NoOpCallback. Otherwise it uses a DynamiteLoadCallback. Module usage is
 * recorded before and after, under the name from ModuleNames.
 */
package vision.face;

import android.content.Context;

import com.google.android.gms.dynamite.DynamiteModule;

import common.AppContextProvider;

import factory.InstanceFactory;

import options.DetectorOptions;

import playservices.ApiAvailability;

import tracking.ModuleUsage;

public final class DetectorFactory extends InstanceFactory {
  public final AppContextProvider container;

  public DetectorFactory(AppContextProvider contextProvider) {
    super(2);
    this.container = contextProvider;
  }

  @Override
  public final Object create(Object obj) {
    DetectorOptions detectorOptions = (DetectorOptions) obj;
    Context context = this.container.getContext();
    ModuleUsage.record(ModuleNames.getModuleName());
    LoadCallback nooploadcallback;
    boolean useNoOp = DynamiteModule.a(context, "com.google.mlkit.dynamite.face") > 0;
    if (!useNoOp) {
      ApiAvailability.INSTANCE.getClass();
      // minimum Play services APK version
      useNoOp = ApiAvailability.getApkVersion(context) >= 204500000;
    }
    if (useNoOp) {
      nooploadcallback = new NoOpCallback();
    } else {
      nooploadcallback = new DynamiteLoadCallback(context);
    }
    Object initializedFlag = FaceDetector.initialized;
    ModuleUsage.record(ModuleNames.getModuleName());
    return new FaceDetector(detectorOptions, nooploadcallback);
  }
}
