/*
 * Maps a queued FlowItem or a PendingAck to its priority; any other object fails the cast.
 */
package reactive.flow;

import java.util.function.ToIntFunction;

import ack.PendingAck;

public final class PriorityExtractor implements ToIntFunction {
  @Override
  public final int applyAsInt(Object obj) {
    return obj instanceof FlowItem ? ((FlowItem) obj).envelope.priority : ((PendingAck) obj).priority;
  }
}
