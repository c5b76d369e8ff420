/*
 * Keeps one shared broker connection and a registry of queue subscriptions, and hands out
 * short-lived channels for one-off work. start opens the connection, registers this object as its
 * shutdown listener and restarts every registered subscription on a channel of the new connection.
 * call runs a callback on a fresh channel and closes that channel afterwards. When the broker
 * reports shutdown, the connection field is cleared and stop tears down the subscriptions and the
 * executor, so isDown turns true.
 */
package amqp;

import android.util.Log;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RabbitMqManager implements ShutdownListener  {
    private boolean netGone = false;
    private final ConnectionFactory factory;
    private final ScheduledExecutorService executor;
    /**
     * Null whenever no connection is open; isDown and createChannel both test only this field, and
     * call depends on it through createChannel.
     */
    private volatile Connection connection;
    /**
     * Subscriptions stay registered across reconnects and are started again on new channels by
     * start.
     */
    private final Set<Subscription> subscriptions;



    public RabbitMqManager(ConnectionFactory factory) {
        this.factory = factory;
        executor = Executors.newSingleThreadScheduledExecutor();
        connection = null;
        subscriptions = Collections.synchronizedSet(new HashSet<Subscription>());
    }

    public void setNetGone(boolean val){
        netGone = val;
    }

    public void start() {
        // The Runnable is invoked directly with run(), so connecting happens synchronously on the
        // caller's thread.
        new Runnable() {
            @Override
            public void run() {
                try {
                    connection = factory.newConnection();
                } catch (IOException e) {
                    Log.e("RabbitMqManager: ","Failed to connect to " + factory.getHost() + ":" + factory.getPort(), e);
                }

            }
        }.run();
        // If connecting failed, connection is still null here; the calls below then throw, the
        // catch logs it, and no listener or subscription is set up.
        try {
            connection.addShutdownListener(this);
            Log.e("Client capabilities", connection.getClientProperties().get("capabilities").toString());
            restartSubscriptions();
            Log.v("RabbitMqManager","Connected to " + this.factory.getHost() + ":" + this.factory.getPort());
        }
        catch (Exception e){
            Log.e("SHUTDOWNLSNR_RMQMan", e.toString());
        }

    }

    public Subscription createSubscription(String queue, final SubscriptionDeliveryHandler handler) {
        final Subscription subscription = new Subscription(queue,handler);
        // Added to the set before starting, so without a connection it stays registered and is
        // started by the next start.
        subscriptions.add(subscription);
        startSubscription(subscription);
        return subscription;
    }
    private void startSubscription(final Subscription subscription) {

        new Runnable() {
            @Override
            public void  run() {
                // Each subscription gets its own channel; with no connection createChannel returns
                // null and nothing is started.
                Channel channel = createChannel();
                if(channel!=null) {
                    try {
                        subscription.start(channel);
                        Log.v("Subscription: ", "Subscription Channel Started");
                    } catch (Exception e) {
                        Log.e("RabbitMqManager :","Failed to start subscription: " + subscription + " on channel: " + channel, e);
                    }
                }
            }
        }.run();
    }

    private void restartSubscriptions() {
        Log.v("RabbitMqManager :","Restarting " + this.subscriptions.size() + " subscriptions");
        // Every subscription is stopped before any is started again, so each one restarts on a new
        // channel.
        stopSubscriptions();
        new Runnable() {
            @Override
            public void run( ) {
                synchronized (subscriptions) { // a synchronized set is iterated under its lock
                    for(Subscription subscription : subscriptions){
                        startSubscription(subscription);
                    }
                }
            }
       }.run();

    }
    public void stopSubscriptions() {

        new Runnable() {
            @Override
            public void run( ) {
                synchronized (subscriptions) { // a synchronized set is iterated under its lock
                    for (Subscription subscription : subscriptions) {
                        if(subscription!=null){
                            subscription.stop();
                        }

                    }
                }
            }
        }.run();
    }

    private void  asyncWaitAndReconnect() {
        // Checks 300 seconds later and calls start only if the connection is still missing, so a
        // connection restored meanwhile is left alone.
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                if(isDown()) {
                    RabbitMqManager.this.start();
                }
            }
        },300,TimeUnit.SECONDS);
    }

    @Override
    public void shutdownCompleted(ShutdownSignalException cause) {
        Log.e("RabbitMqManager: ","Lost connection to " + factory.getHost() + ":" + factory.getPort(), cause);
        // Cleared before stop, so stop does not try to close the connection that has already shut
        // down, and isDown reports true at once.
        this.connection = null;
        stop();
    }

    public void stop() {
        executor.shutdownNow();
        stopSubscriptions();
        if(connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                Log.e("RabbitMqManager: ", "Failed to close connection", e);
            } finally {
                // Nulled in finally, so the manager reads as down even when close throws.
                connection = null;
            }
        }
    }

    /**
     * Returns null instead of throwing when there is no connection or channel creation fails, so
     * callers must check for null.
     */
    public Channel createChannel() {

        Channel channel = null;
        try {
            if(connection!=null){channel = connection.createChannel();}

        } catch (Exception e) {
            Log.e("RabbitMqManager: ","Failed to create channel",e);
        }
        return channel;
    }

    public void closeChannel(Channel channel) {
        if(channel != null) {
            if(channel.isOpen()) {
                try {
                    channel.close();
                } catch (Exception e) {
                    Log.e("RabbitMqManager:  ", "Failed to close channel: " + channel, e);
                }
            }
        }
    }

    /**
     * The result is null when there is no connection, when the callable throws (logged, not
     * rethrown), or when the callable returns null.
     */
    public <T> T call(ChannelCallable<T> callable) {

        T result = null;
        Channel channel = createChannel();
        if(channel!=null) {
            try {
                result = callable.call(channel);
            } catch (Exception e) {
                Log.e("RabbitMqManager:","Failed to run: " + callable.getDescription() + " on channel: " + channel,e);
            } finally {
                closeChannel(channel);
            }
        }
        return result;
    }

    public boolean isDown() {
        return this.connection == null;
    }

    public void restartDownSubscriptions() {
        restartSubscriptions();
    }

    public boolean isAnySubscriptionDown() {
        boolean result = false;
        synchronized (subscriptions) { // a synchronized set is iterated under its lock

            // Stops at the first subscription with a null consumer: with three subscriptions where
            // the second has none, the third is never checked.
            for (Subscription subs : subscriptions) {
                if (subs != null) {
                    if (subs.isConsumerNull()) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

}
