/*
 * Base class for a subscriber that gets publish messages from a SubscriptionDispatcher on an event
 * loop, tracking demand and terminal signals. request may add demand from any thread. The
 * dispatcher later moves that demand into the plain requested field. drainState lets a subscriber
 * that stalled for lack of demand be rescheduled: request swaps in 1, and on seeing a 2 it queues
 * run on the loop. Terminal signals wait while items are pending or the subscriber is paused.
 */
package reactive.flow;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import api.Publish;

import backpressure.RequestCounter;

import clientconfig.ClientSettings;

import eventloop.EventLoop;

import flow.EventLoopFlow;

import plugins.ErrorPlugins;

import streams.Subscriber;
import streams.Subscription;

public abstract class BaseSubscriber extends EventLoopFlow implements Subscription, Runnable {
  /**
   * Demand added by request and not yet moved into requested; the dispatcher takes it with
   * getAndSet(0).
   */
  public final AtomicLong pendingRequests = new AtomicLong();
  /**
   * The dispatcher moves this from 0 to 2 when the subscriber runs out of demand; every request
   * sets it to 1.
   */
  public final AtomicInteger drainState = new AtomicInteger(0);
  public final Subscriber<? super Publish> downstream;

  public final SubscriptionDispatcher dispatcher;

  public final boolean copyRequired;

  public int pauseCount;
  /**
   * Marks a stall in dispatcher epoch lastEpoch; until the epoch changes, the dispatcher skips
   * this subscriber without rechecking demand.
   */
  public boolean epochFlag;
  public boolean done;
  public Throwable error;
  public long lastEpoch;
  public long requested;
  /**
   * Number of FlowItems still holding this subscriber; enqueue raises it and dispatchItem lowers
   * it.
   */
  public int pendingCount;

  public BaseSubscriber(Subscriber<? super Publish> subscriber, ClientSettings clientSettings, DispatchConfig dispatchConfig, boolean copyRequired) {
    super(clientSettings);
    this.downstream = subscriber;
    this.dispatcher = dispatchConfig.dispatcher;
    this.copyRequired = copyRequired;
  }

  @Override
  public final void request(long count) {
    if (count > 0 && !isCancelled()) {
      RequestCounter.add(this.pendingRequests, count);

      // state 2 marks a subscriber that stopped for lack of demand; resume it on the event loop
      if (this.drainState.getAndSet(1) == 2) {
        ((EventLoop) this.eventLoop).execute(this);
      }
    }
  }

  public void doCancel() {
    if (this.pendingCount > 0) {
      SubscriptionDispatcher subscriptionDispatcher = this.dispatcher;
      subscriptionDispatcher.drain();
    }
  }

  /**
   * A later error after done goes to ErrorPlugins unless it is the same object. The first one is
   * delivered now only if canEmit allows; otherwise a drain delivers it after the last pending
   * item.
   */
  public final void onError(Throwable throwable) {
    if (this.done) {
      if (throwable != this.error) {
        ErrorPlugins.onError(throwable);
      }
    } else {
      this.error = throwable;
      this.done = true;
      if (canEmit()) {
        this.downstream.onError(throwable);
      } else {
        this.dispatcher.drain();
      }
    }
  }

  @Override
  public final void run() {
    // Reached through the event loop when request resumes a stalled subscriber; it drains only if
    // items are still pending.
    if (this.pendingCount > 0) {
      SubscriptionDispatcher subscriptionDispatcher = this.dispatcher;
      subscriptionDispatcher.drain();
    }
  }

  @Override
  public final void scheduleDrain() {
    ((EventLoop) this.eventLoop).execute(new androidx.car.app.i_2(7, this));
  }

  @Override
  public final boolean canEmit() {
    // Adds the pending and pause checks to the base class's own condition.
    return this.pendingCount == 0 && this.pauseCount == 0 && super.canEmit();
  }
}
