package amqp;

import android.util.Log;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;

/**
 * Consumes one queue on the channel it is started with, with manual acknowledgement: the handler
 * gets every delivery (and acks or rejects it) and every cancellation by the broker. The consumer
 * is null before start, after stop, and once the broker cancelled it or its channel shut down.
 */
public class Subscription {

    private final String queue;
    private final SubscriptionDeliveryHandler handler;
    private volatile Channel channel;
    private volatile DefaultConsumer consumer;
    private volatile String consumerTag;

    public Subscription(String queue, SubscriptionDeliveryHandler handler) {
        this.queue = queue;
        this.handler = handler;
    }

    public void start(Channel channel) throws IOException {
        this.channel = channel;
        DefaultConsumer newConsumer = new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                handler.handleDelivery(getChannel(), envelope, properties, body);
            }

            @Override
            public void handleCancel(String consumerTag) {
                // Only this consumer's own end clears it; a late signal must not clear a newer one.
                if (consumer == this) consumer = null;
                handler.handleCancel(consumerTag);
            }

            @Override
            public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
                if (consumer == this) consumer = null;
            }
        };
        // autoAck false: the handler acknowledges each delivery itself.
        // The consumer learns its tag only when consume-ok is dispatched to it; stop may come sooner.
        consumerTag = channel.basicConsume(queue, false, newConsumer);
        consumer = newConsumer;
    }

    public void stop() {
        DefaultConsumer current = consumer;
        consumer = null;
        if (current != null && channel != null) {
            try {
                channel.basicCancel(consumerTag);
            } catch (Exception e) {
                Log.e("Subscription", "Failed to cancel consumer on queue: " + queue, e);
            }
        }
    }

    public boolean isConsumerNull() {
        return consumer == null;
    }
}
