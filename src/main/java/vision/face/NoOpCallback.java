/*
 * LoadCallback that DetectorFactory picks when no loading is needed; release does nothing.
 */
package vision.face;

public final class NoOpCallback implements LoadCallback {
  @Override
  public final void release() {}
}
