/*
 * Two-slot adapter whose source and target objects take different roles depending on the method
 * called. Its uses are recording a named event through a measurement builder, creating a
 * Crashlytics marker file, caching loader lists by class triple, or encoding a bitmap drawable.
 * Each method casts the slots to the types it expects, so the instance must be built with matching
 * objects.
 */
package vision.face;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.google.android.gms.internal.measurement.j0_2;
import com.google.android.gms.internal.measurement.j5_2;
import com.google.android.gms.internal.measurement.q_2;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import bitmap.BitmapResource;

import collection.ArrayMap;

import crashlytics.FileStore;

import encoding.EncodeStrategy;
import encoding.Options;
import encoding.ResourceEncoder;

import keys.MultiClassKey;

import pool.BitmapPool;

import resource.Resource;

public final class EncoderAdapter implements j0_2, ResourceEncoder {
  public final Object source;
  public final Object target;

  /**
   * A size of 3 sets up an atomic reference and the ArrayMap that cacheLoaders needs; any other
   * size gets two HashMaps.
   */
  public EncoderAdapter(int size) {
    if (size != 3) {
      source = new HashMap();
      target = new HashMap();
    } else {
      source = new AtomicReference();
      target = new ArrayMap();
    }
  }

  public EncoderAdapter(Object decodeJobFactory, Object runLocal) {
    source = decodeJobFactory;
    target = runLocal;
  }

  @Override
  public final j5_2 a(q_2 bundle) {
    j5_2 eventBuilder = ((j5_2) source).e();
    String eventName = (String) target;

    eventBuilder.f(eventName, bundle);
    // The event name is also recorded as true in the builder's map.
    Map map = (Map) eventBuilder.d;
    Boolean bool = Boolean.TRUE;
    map.put(eventName, bool);

    return eventBuilder;
  }

  public final void createMarkerFile() {
    Object markerFile = this.source;
    try {
      FileStore fileStore = (FileStore) this.target;
      String markerName = (String) markerFile;
      fileStore.getClass();
      // An IOException is logged, not thrown; an existing file is left alone because createNewFile
      // just returns false.
      new File(fileStore.filesDir, markerName).createNewFile();
    } catch (IOException iOException) {
      Log.e("FirebaseCrashlytics", "Error creating marker: " + ((String) markerFile), iOException);
    }
  }

  public final void cacheLoaders(Class cls, Class cls2, Class cls3, List list) {
    // Locks on the map so concurrent puts do not interleave.
    synchronized (((ArrayMap) target)) {
      ((ArrayMap) target).put(new MultiClassKey(cls, cls2, cls3), list);
    }
  }

  @Override
  public final boolean encode(Object obj, File file, Options options) {
    Resource resource = (Resource) obj;
    // Wraps the drawable's bitmap in a BitmapResource backed by the source pool, then delegates to
    // the target encoder, which also decides the strategy.
    BitmapResource bitmapResource = new BitmapResource(((BitmapDrawable) resource.get()).getBitmap(), (BitmapPool) this.source);
    return ((ResourceEncoder) this.target).encode(bitmapResource, file, options);
  }

  @Override
  public final EncodeStrategy getEncodeStrategy(Options options) {
    return ((ResourceEncoder) this.target).getEncodeStrategy(options);
  }
}
