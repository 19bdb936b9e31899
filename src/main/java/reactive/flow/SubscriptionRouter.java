/*
 * Holds a subscriber trie keyed by topic filter and an array of flow lists, and removes
 * subscription entries from the trie. dispatchAll adds every subscriber in one flow list to a
 * FlowItem; SubscriptionDispatcher.enqueue chooses which lists. route walks each filter of a
 * request down the trie and removes the entry matching filter, priority and acceptance. It drops
 * emptied entry sets and clears the root once it holds nothing.
 */
package reactive.flow;

import codes.ReasonCodeChecks;

import collect.HandleList;
import app.collect.ImmutableList;
import collect.NodeList;

import enums.EnumSupport;

import reason.ReasonCode;

import request.SubscriptionEntry;
import request.SubscriptionRequest;

import topic.TopicFilter;
import topic.TopicIterator;

public final class SubscriptionRouter {
  public final SubscriberTrie tree;
  public final HandleList<UnsupportedSubscriber>[] flows;

  public SubscriptionRouter() {
    SubscriberTrie subscriberRegistry = new SubscriberTrie();
    this.tree = subscriberRegistry;
    this.flows = new HandleList[EnumSupport.values(4).length];
  }

  public static void dispatchAll(FlowItem item, HandleList<UnsupportedSubscriber> flowList) {
    if (flowList != null) {
      NodeList.Node node = flowList.first;

      while (true) {
        HandleList.Handle handle = (HandleList.Handle) node;
        if (handle == null) {
          return;
        }

        BaseSubscriber subscriber = (BaseSubscriber) handle.element;
        item.add(subscriber);

        node = handle.next;
      }
    }
  }

  public final void route(SubscriptionRequest definition, int priority, ImmutableList<ReasonCode> policies) {
    ImmutableList<SubscriptionEntry> matchers = definition.entries;
    // With more filters than reason codes, every filter counts as accepted; otherwise filter i
    // uses reason code i. Example: 3 filters and 2 codes mark all 3 accepted.
    boolean numMisMatch = matchers.size() > policies.size();
    for (int i = 0; i < matchers.size(); i++) {
      SubscriptionEntry matcher = matchers.get(i);
      TopicFilter selector = matcher.filter;
      boolean passCheck;
      if (!numMisMatch) {
        ReasonCode policy = policies.get(i);
        policy.getClass();
        passCheck = ReasonCodeChecks.isAccepted(policy);
      } else {
        passCheck = true;
      }

      // walk down to the filter's node, drop its entry there, then prune an empty root
      SubscriberTrie trie = this.tree;
      trie.getClass();
      TopicIterator iterator = TopicIterator.of(selector);
      SubscriberTrie.TrieNode node = trie.root;
      while (node != null) {
        if (iterator.hasNext()) {
          node = node.next(iterator);
          continue;
        }
        // A filter whose iterator stops short of its last byte is removed from multiLevelEntries,
        // a full-length one from entries; a true result from removeEntry drops that set.
        if (iterator.end != iterator.bytes.length) {
          if (SubscriberTrie.TrieNode.removeEntry(node.multiLevelEntries, selector, priority, passCheck)) {
            node.multiLevelEntries = null;
          }
        } else if (SubscriberTrie.TrieNode.removeEntry(node.entries, selector, priority, passCheck)) {
          node.entries = null;
        }
        node.compact();
        // Setting node to null ends the walk after the target node is compacted.
        node = null;
      }
      SubscriberTrie.TrieNode rootNode = trie.root;
      if (rootNode != null
          && rootNode.exactChildren == null
          && rootNode.wildcardChildren == null
          && rootNode.entries == null
          && rootNode.multiLevelEntries == null) {
        trie.root = null;
      }
    }
  }
}
