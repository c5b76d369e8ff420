/*
 * A unit of work run on a RabbitMQ channel, returning a result and a description.
 */
package amqp;

import com.rabbitmq.client.Channel;

import java.io.IOException;

public interface ChannelCallable<T> {
    T call(Channel channel) throws IOException;

    String getDescription();
}
