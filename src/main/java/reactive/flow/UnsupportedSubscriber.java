/*
 * Concrete BaseSubscriber type held in the router's flow lists.
 */
package reactive.flow;

public final class UnsupportedSubscriber extends BaseSubscriber {

  protected UnsupportedSubscriber() {
    super(null, null, null, false);
  }

  @Override
  public final void doCancel() {
    dispatcher.router.getClass();
    throw null;
  }
}
