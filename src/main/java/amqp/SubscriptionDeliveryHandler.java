/*
 * Callback pair for a subscribed queue: one call per delivered message with its raw body, one per
 * consumer cancellation.
 */
package amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

public interface SubscriptionDeliveryHandler {
    void handleDelivery(Channel channel, Envelope envelope, AMQP.BasicProperties properties, byte[] body);
    void handleCancel(String consumerTag);
}
