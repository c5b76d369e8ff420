/*
 * Sets up and uses one user's queue on the durable topic exchange csg through the shared manager's
 * call helper, so each operation runs on its own short-lived channel. onApplicationStart declares
 * the exchange. onUserLogin declares the queue and binds it with a fixed key, and
 * onUserTopicInterestChange adds or removes bindings. Binding needs the exchange to exist on the
 * broker, so onApplicationStart has to run before these. sendTopicMessage publishes persistent,
 * expiring messages to the exchange.
 */
package amqp;

import android.util.Log;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class UserMessageManager {

    /**
     * One charset both encodes the body and labels it in the contentEncoding property, so the two
     * agree.
     */
    static final String MESSAGE_ENCODING = "UTF-8";
    static final String MESSAGE_CONTENT_TYPE = "application/vnd.ccm.pmsg.v1+json";
    static final String EXCHANGE = "csg";

    String queue;
    RabbitMqManager rabbitMqManager;

    public UserMessageManager(RabbitMqManager sharedrabbitMqManager, String user_queue) {
        this.rabbitMqManager = sharedrabbitMqManager;
        this.queue = user_queue;
    }
    public void onApplicationStart() {
        try {
            // call logs failures raised inside the callback and returns null, so a failed declare
            // does not reach this catch.
            rabbitMqManager.call(new ChannelCallable<AMQP.Exchange.DeclareOk>() {
                @Override
                public String getDescription() {
                    return "Declaring topic exchange: " + EXCHANGE;
                }

                @Override
                public AMQP.Exchange.DeclareOk call(Channel channel) throws IOException {
                    // Topic type, durable, not auto-deleted, no extra arguments.
                    return channel.exchangeDeclare(EXCHANGE, "topic", true, false, null);
                }
            });
        }
        catch (Exception e){
            Log.e("USERmessManager onApplicationStart", "Exchange declare failed");
        }
    }

    public String getUserInboxQueue() {
        return queue;
    }

    public void onUserLogin() {


        final String queue = this.getUserInboxQueue();
        try {
            rabbitMqManager.call(new ChannelCallable<AMQP.Queue.BindOk>() {
                @Override
                public String getDescription() {
                    return "Declaring user queue: " + queue + ", binding it to exchange: " + EXCHANGE ;
                }
                @Override
                public AMQP.Queue.BindOk call(Channel channel) throws IOException {
                    return declareUserMessageQueue(queue, channel);
                }
            });
        }
        catch (Exception e){
            Log.e("USERmessManager onUserLogin", "User login failed");
        }
    }


        private AMQP.Queue.BindOk declareUserMessageQueue(String queue, Channel channel) throws IOException {
        try {
            // Durable, non-exclusive, not auto-deleted queue; a declare failure is only logged,
            // and the bind below is still attempted.
            channel.queueDeclare(queue, true, false, false, null);
        }
        catch (Exception e){
            Log.e("USERmessManager onUserLogin","User queue failed");
        }
        // Binds with one fixed routing key; further keys come from onUserTopicInterestChange.
        return channel.queueBind(queue, EXCHANGE, "csg.chat.other.notification");
    }


    public Subscription subscribeToUserInbox(SubscriptionDeliveryHandler handler) throws Exception {
        String queue = this.getUserInboxQueue();
        return rabbitMqManager.createSubscription(queue,handler);
    }

    public void onUserTopicInterestChange(String user_queue, final Set<String> subscribes, final Set<String> unsubscribes ) throws Exception {

        final String queue = this.getUserInboxQueue();
        rabbitMqManager.call(new ChannelCallable<Void>() {
            @Override
            public String getDescription() {
                return "Binding user queue: " + queue + " to exchange: "  + EXCHANGE + " with: " + subscribes + ", unbinding: " + unsubscribes;
            }

            @Override
            public Void call(Channel channel) throws IOException {

                // Bindings run before unbindings, so a key in both sets, e.g. subscribes {x} and
                // unsubscribes {x}, ends up unbound.
                for(String subscribe : subscribes) {
                    channel.queueBind(queue, EXCHANGE, subscribe);
                    Log.e("UMM QUEUE",subscribe);
                }
                for(String unsubscribe : unsubscribes) {
                    channel.queueUnbind(queue, EXCHANGE, unsubscribe);
                }
                return null;
            }
        });
    }

    public String sendTopicMessage(final String routing_key, final String message, final String message_ttl) throws Exception {

        return rabbitMqManager.call(new ChannelCallable<String>() {
            @Override
            public String getDescription() {
                return "Sending message to topic: " + routing_key;
            }

            @Override
            public String call(Channel channel) throws IOException {

                // This random id is returned to the caller; call yields null instead when there is
                // no connection or publishing fails.
                String messageId = UUID.randomUUID().toString();

                // deliveryMode 2 marks the message persistent; expiration passes the caller's TTL
                // string through unchanged.
                AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                        .contentType(MESSAGE_CONTENT_TYPE)
                        .contentEncoding(MESSAGE_ENCODING)
                        .messageId(messageId)
                        .deliveryMode(2)
                        .expiration(message_ttl)
                        .build();

                channel.basicPublish(EXCHANGE,routing_key, props, message.getBytes(MESSAGE_ENCODING));
                return messageId;
            }
        });

    }

}
