/*
 * Provider that builds a new SubscriptionRouter on each get, with one shared instance created on
 * first use in SingletonHolder.
 */
package reactive.flow;

import inject.Provider;

public final class RouterProvider implements Provider {
  @Override
  public final Object get() {
    return new SubscriptionRouter();
  }

  public static final class SingletonHolder {
    public static final RouterProvider INSTANCE = new RouterProvider();
  }
}
