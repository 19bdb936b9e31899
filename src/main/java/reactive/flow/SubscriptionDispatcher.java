/*
 * Fans each incoming publish out to its matching subscribers and delivers it as their demand
 * allows. enqueue gathers subscribers into a FlowItem from the router's trie and flow lists. It
 * drains queued items, counts the new item in each subscriber's pendingCount, then tries to
 * deliver it. drain walks the deferred queue and then the main queue in order. activeSubscribers
 * counts subscribers with pending items, and emittedCount counts those that stalled in the current
 * pass. When the two match, nobody can take more, so scanning stops early.
 */
package reactive.flow;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import collect.HandleList;
import collect.LinkedQueue;
import collect.NodeList;

import envelope.PublishEnvelope;

import log.Logger;
import log.LoggerFactory;

import message.PublishMessage;

import qos.QosLevel;

import streams.Subscriber;

import topic.TopicIterator;

public final class SubscriptionDispatcher {
  public static final Logger logger = LoggerFactory.getLogger(SubscriptionDispatcher.class);

  public final DispatchConfig config;
  public final LinkedQueue<FlowItem>.Cursor deferredIterator;
  public final LinkedQueue<FlowItem> deferredQueue;
  public final SubscriptionRouter router;
  public final LinkedQueue<FlowItem> queue;
  public final LinkedQueue<FlowItem>.Cursor queueIterator;
  /**
   * Raised at each drain; dispatchItem compares a subscriber's lastEpoch to it, so stall marks
   * from earlier passes expire.
   */
  public int epoch;

  public int emittedCount;
  public int activeSubscribers;

  public SubscriptionDispatcher(DispatchConfig config, SubscriptionRouter router) {
    LinkedQueue<FlowItem> mainQueue = new LinkedQueue<>();
    this.queue = mainQueue;
    this.queueIterator = mainQueue.new Cursor();

    LinkedQueue<FlowItem> laterQueue = new LinkedQueue<>();
    this.deferredQueue = laterQueue;
    this.deferredIterator = laterQueue.new Cursor();
    this.config = config;
    this.router = router;
  }

  /**
   * A deferred item leaves its queue only when it is at the head, has no subscribers left and
   * outstanding is 0, and config.onProcessed is then told. A main-queue item leaves once it is at
   * the head and empty. Example: with activeSubscribers 2, if both stall on the first item,
   * emittedCount reaches 2 and drain returns without looking further.
   */
  public final void drain() {
    int i = this.epoch + 1;
    this.epoch = i;
    this.emittedCount = 0;
    LinkedQueue<FlowItem>.Cursor deferredIterator = this.deferredIterator;
    deferredIterator.reset();
    while (deferredIterator.hasNext()) {
      FlowItem item = deferredIterator.next();
      dispatchItem(item);

      boolean isWarm = deferredIterator.index == 1 && item.isEmpty();
      boolean isExhausted = item.outstanding == 0;
      if (!(isWarm && isExhausted)) {
        if (this.emittedCount == this.activeSubscribers) {
          return;
        }
      } else {
        deferredIterator.remove();
        this.config.onProcessed(item);
      }
    }

    LinkedQueue<FlowItem>.Cursor queueIterator = this.queueIterator;
    queueIterator.reset();
    while (queueIterator.hasNext()) {
      FlowItem item2 = queueIterator.next();
      dispatchItem(item2);

      boolean isWarm = queueIterator.index == 1 && item2.isEmpty();
      if (isWarm) {
        queueIterator.remove();
      } else {
        if (this.emittedCount == this.activeSubscribers) {
          return;
        }
      }
    }
  }

  /**
   * Walks the item's subscriber handles. It delivers to each one with demand and drops cancelled
   * ones. Each delivery or drop lowers pendingCount. A subscriber whose count reaches zero leaves
   * activeSubscribers and, if done and canEmit allows, gets its held onError or onComplete.
   */
  public final void dispatchItem(FlowItem item) {
    NodeList.Node node = item.first;
    while (true) {
      HandleList.Handle handle = (HandleList.Handle) node;
      if (handle == null) {
        return;
      }
      BaseSubscriber subscriber = (BaseSubscriber) handle.element;
      if (subscriber.isCancelled()) {
        item.remove(handle);

        subscriber.pendingCount = subscriber.pendingCount - 1;
        if (subscriber.pendingCount == 0) {
          int remaining = this.activeSubscribers - 1;
          this.activeSubscribers = remaining;
        }

      } else {
        long initialEpoch = this.epoch;
        long requested = subscriber.requested;
        demand: {
          // If a subscriber is already marked stalled this epoch, it is skipped with requested -1.
          // Otherwise it is marked stalled by moving drainState from 0 to 2. If that fails, a
          // request came in, so the state is reset and pendingRequests is taken and added. A take
          // of zero loops back and marks the stall. Example: requested 0, pendingRequests 5 and
          // drainState 1 give requested 5. A sum that overflows to negative is clamped to
          // Long.MAX_VALUE.
          if (requested <= 0) {
            if (subscriber.epochFlag && subscriber.lastEpoch != initialEpoch) {
              subscriber.epochFlag = false;
            }

            if (subscriber.epochFlag) {
              requested = -1L;
            } else {
              long added;
              do {
                AtomicInteger atomicInteger = subscriber.drainState;
                if (atomicInteger.compareAndSet(0, 2)) {
                  subscriber.lastEpoch = initialEpoch;
                  subscriber.epochFlag = true;
                  requested = 0;
                  break demand;
                }
                atomicInteger.set(0);
                added = subscriber.pendingRequests.getAndSet(0L);
              } while (added <= 0);
              requested = subscriber.requested + added;
              if (requested < 0) {
                requested = Long.MAX_VALUE;
              }
              subscriber.requested = requested;
            }
          }
        }

        if (requested > 0L) {
          PublishMessage response = item.envelope.message;
          // Each copying subscriber gets its own PublishMessage built from the shared one's
          // fields.
          if (subscriber.copyRequired) {
            QosLevel qosLevel = response.qos;
            if (qosLevel == QosLevel.AT_MOST_ONCE) {
              new AtomicBoolean(false);
            } else {
              new AtomicBoolean(false);
            }
            response = new PublishMessage(response.topic, response.payload, response.qos, response.retain, response.expiryInterval, response.payloadFormat, response.contentType, response.responseTopic, response.correlationData, response.userProperties);
          }

          Subscriber downstream = subscriber.downstream;
          downstream.onNext(response);
          // Long.MAX_VALUE stands for unbounded demand and is never decremented.
          if (subscriber.requested != Long.MAX_VALUE) {
            subscriber.requested--;
          }

          item.remove(handle);

          subscriber.pendingCount = subscriber.pendingCount - 1;
          if (subscriber.pendingCount == 0) {
            int remaining = this.activeSubscribers - 1;
            this.activeSubscribers = remaining;
            if (subscriber.done && subscriber.canEmit()) {
              Throwable th = subscriber.error;
              if (th != null) {
                downstream.onError(th);
              } else {
                downstream.onComplete();
              }
            }
          }

        } else if (requested == 0 && ++this.emittedCount == this.activeSubscribers) {
          return;
        }
      }

      node = handle.next;
    }
  }

  /**
   * Subscribers are gathered in order: trie matches first, then flow list 1 if item.matched is set
   * or list 2 if not, then list 0 always. List 3 is used only when nothing has been added so far.
   */
  public final void enqueue(FlowItem item) {
    SubscriptionRouter router = this.router;
    SubscriberTrie trie = router.tree;
    trie.getClass();
    PublishEnvelope current = item.envelope;
    byte[] topicBytes = ((PublishMessage) current.message).topic.toBytes();
    TopicIterator iterator = new TopicIterator(-1, -1, topicBytes.length, topicBytes);

    for (SubscriberTrie.TrieNode trieNode = trie.root; trieNode != null; trieNode = trieNode.match(iterator, item)) {}

    HandleList<UnsupportedSubscriber>[] flows = router.flows;
    if (item.matched) {
      SubscriptionRouter.dispatchAll(item, flows[1]);
    } else {
      HandleList<UnsupportedSubscriber> unmatchedFlows = flows[2];
      SubscriptionRouter.dispatchAll(item, unmatchedFlows);
    }

    HandleList<UnsupportedSubscriber> allFlows = flows[0];
    SubscriptionRouter.dispatchAll(item, allFlows);

    boolean c = item.isEmpty();
    if (c) {
      HandleList<UnsupportedSubscriber> fallbackFlows = flows[3];
      SubscriptionRouter.dispatchAll(item, fallbackFlows);
    }

    if (item.isEmpty()) {
      logger.warn("No publish flow registered for {}.", (Object) current);
    }
    // Draining comes before this item's subscribers are counted, so queued items are offered first
    // and this item does not yet add to activeSubscribers.
    drain();

    NodeList.Node node = item.first;
    while (true) {
      HandleList.Handle handle = (HandleList.Handle) node;
      if (handle == null) {
        break;
      }

      BaseSubscriber subscriber = (BaseSubscriber) handle.element;
      // A pendingCount going from 0 to 1 adds the subscriber to activeSubscribers; dispatchItem
      // undoes this when the count returns to 0.
      int count = subscriber.pendingCount + 1;
      subscriber.pendingCount = count;
      if (count == 1) {
        this.activeSubscribers++;
      }

      node = handle.next;
    }

    dispatchItem(item);
  }
}
