/*
 * Consumer that passes each od.a_2 value it receives, along with the topic fixed at construction,
 * to PalMqttSignaling.ignoreTopicMessage.
 */
package com.dormetor.app.webRtcLib;

import java.util.function.Consumer;

import od.a_2;

public final class TopicConsumer
implements Consumer {
    public final String topic;

    public TopicConsumer(String string2) {
        this.topic = string2;
    }

    @Override
    public final void accept(Object object) {
        PalMqttSignaling.ignoreTopicMessage(this.topic, (a_2)object);
    }
}
