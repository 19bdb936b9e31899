/*
 * LoadCallback whose constructor queries the Play services APK version for the context; release
 * does nothing.
 */
package vision.face;

import android.content.Context;

import playservices.ApiAvailability;

public final class DynamiteLoadCallback implements LoadCallback {
  public DynamiteLoadCallback(Context context) {
    ApiAvailability.INSTANCE.getClass();
    ApiAvailability.getApkVersion(context);
  }

  @Override
  public final void release() {}
}
