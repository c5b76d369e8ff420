/*
 * Runs against the local RabbitMQ broker with a uniquely named queue per test, declared before and
 * deleted after on a connection that also publishes test messages and counts consumers. The tests
 * check that Subscription tracks whether its consumer runs across stops, restarts, a lost
 * connection and a broker cancel; that RabbitMqManager reports a lost connection and restarts its
 * subscriptions; that RQReceiveService reconnects on a connectivity broadcast; and that Message
 * survives its JSON form through the broker. Inbox records deliveries and can hold one to widen
 * timing windows.
 */
package amqp;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.pridanor.currentAffairs.AppTest;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Envelope;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import objects.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the chat rests on where a fault would hide: consumer state, lost connections, the message form. */
public class AmqpRulesTest extends AppTest {

    /**
     * The nanoTime suffix keeps this queue apart from those of other tests and earlier runs.
     */
    private final String queue = "rules" + System.nanoTime();
    private Connection broker;

    @Before
    public void declareQueue() throws Exception {
        broker = brokerFactory().newConnection();
        // Non-durable, non-exclusive and not auto-deleted, so it outlives channels and consumers
        // until deleteQueue removes it.
        broker.createChannel().queueDeclare(queue, false, false, false, null);
    }

    @After
    public void deleteQueue() throws Exception {
        broker.createChannel().queueDelete(queue);
        broker.close();
    }

    private void send(String body) throws Exception {
        // The content encoding is required: Inbox decodes every body with it.
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().contentEncoding("UTF-8").build();
        Channel ch = broker.createChannel();
        ch.basicPublish("", queue, props, body.getBytes("UTF-8"));
        ch.close();
    }

    /** Acknowledges and records each delivery; a delivery of "hold" first waits to be released. */
    static class Inbox implements SubscriptionDeliveryHandler {
        /**
         * Synchronized, since deliveries are added on the client's consumer threads while the test
         * thread reads the lists.
         */
        final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
        final List<String> cancels = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Volatile so waitFor on the test thread sees the value the delivery thread sets.
         */
        volatile boolean holding;

        @Override
        public void handleDelivery(Channel channel, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
            try {
                String text = new String(body, properties.getContentEncoding());
                if (text.equals("hold")) {
                    holding = true;
                    // Waits at most 10 seconds, so a test that never releases still ends.
                    release.await(10, TimeUnit.SECONDS);
                }
                bodies.add(text);
                // Acknowledged only after recording, so a delivery counts as handled once the test
                // can see its body.
                channel.basicAck(envelope.getDeliveryTag(), false);
            } catch (Exception closedMeanwhile) {
            }
        }

        @Override
        public void handleCancel(String consumerTag) {
            cancels.add(consumerTag);
        }
    }

    @Test
    public void subscriptionKnowsWhetherItsConsumerRuns() throws Exception {
        Inbox inbox = new Inbox();
        Subscription sub = new Subscription(queue, inbox);
        // A new subscription has no consumer before start.
        assertTrue(sub.isConsumerNull());
        sub.start(broker.createChannel());
        assertFalse(sub.isConsumerNull());
        sub.stop();
        assertTrue(sub.isConsumerNull());
        sub.start(broker.createChannel());
        send("after restart");
        waitFor(() -> inbox.bodies.contains("after restart"));
        sub.stop();

        // While a delivery is being handled, the connection's consumers hear nothing else, not even
        // their own tags: a subscription stopped meanwhile must still end its consumer on the broker.
        ThreadPoolExecutor work = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Its own single-thread executor runs this connection's dispatch, and the test later waits
        // until every task queued on it has completed.
        Connection lost = brokerFactory().newConnection(work);
        sub.start(lost.createChannel());
        send("hold");
        waitFor(() -> inbox.holding);
        Subscription quick = new Subscription(queue, inbox);
        quick.start(lost.createChannel());
        quick.stop();
        // Only the consumer of sub is left on the broker: the quick one ended there even though
        // its own dispatch is blocked behind the held delivery.
        assertEquals(1, consumers(broker, queue));

        // Then the connection is lost, and the subscription is stopped and started on a new one (as
        // RabbitMqManager does): the old consumer's late shutdown signal must not mark the new one down.
        lost.abort();
        // Stopped and started again before the held delivery is released, so the old connection's
        // shutdown signals arrive after the new consumer exists.
        sub.stop();
        sub.start(broker.createChannel());
        // Only now does the held delivery finish, letting the old connection's queued signals run.
        inbox.release.countDown();
        // Every task on the old connection's executor has run, including any late shutdown notice
        // for the old consumer.
        waitFor(() -> work.getTaskCount() == work.getCompletedTaskCount());
        work.shutdown();
        assertFalse(sub.isConsumerNull());

        // The broker cancels the consumer when the queue goes; the handler hears of it.
        broker.createChannel().queueDelete(queue);
        // Deleting the queue makes the broker cancel the consumer; the subscription must then
        // report it as down and pass the cancel to the handler once.
        waitFor(() -> sub.isConsumerNull());
        assertEquals(1, inbox.cancels.size());
        // Declared again so deleteQueue after the test finds it.
        broker.createChannel().queueDeclare(queue, false, false, false, null);
    }

    @Test
    public void managerReportsALostConnectionAndRestartsItsSubscriptions() throws Exception {
        RabbitMqManager manager = new RabbitMqManager(brokerFactory());
        manager.start();
        assertFalse(manager.isDown());
        Inbox inbox = new Inbox();
        manager.createSubscription(queue, inbox);
        assertFalse(manager.isAnySubscriptionDown());

        // Closing the connection directly, not through the manager, stands for a lost connection.
        manager.createChannel().getConnection().close();
        waitFor(manager::isDown);
        assertTrue(manager.isAnySubscriptionDown());
        // Sending while down yields null instead of throwing.
        assertNull(new UserMessageManager(manager, queue).sendTopicMessage("csg.chat.city.delhi", "lost", "60000"));

        // start on the same manager reconnects and must start the subscription created earlier, as
        // the delivery below shows.
        manager.start();
        assertFalse(manager.isDown());
        assertFalse(manager.isAnySubscriptionDown());
        send("back again");
        waitFor(() -> inbox.bodies.contains("back again"));
        manager.stop();
        assertTrue(manager.isDown());

        // No broker at all: nothing throws, the manager stays down and keeps the subscription to retry.
        ConnectionFactory nowhere = brokerFactory();
        // Nothing listens on port 1, so the connection is refused.
        nowhere.setPort(1);
        RabbitMqManager unreachable = new RabbitMqManager(nowhere);
        unreachable.start();
        assertTrue(unreachable.isDown());
        unreachable.createSubscription(queue, inbox);
        assertTrue(unreachable.isAnySubscriptionDown());
        // No connection means no channel: null rather than an exception.
        assertNull(unreachable.createChannel());
    }

    @Test
    public void serviceReconnectsWhenTheNetworkComesBackAfterALostConnection() throws Exception {
        // The user's queue is named after this address, as the cleanup below shows, so it is new
        // on each run.
        String user = "svc" + System.nanoTime() + "@example.com";
        signedIn("Ravi", user, 7);
        RQReceiveService service = Robolectric.buildService(RQReceiveService.class).create().startCommand(0, 1).get();
        try {
            // Its connect task has finished (a network change during one is left to the reconnector).
            waitFor(() -> consumers(broker, user) == 1 && !(Boolean) ReflectionHelpers.getField(service, "creating"));
            service.rabbitMqManager.createChannel().getConnection().close();
            waitFor(() -> service.rabbitMqManager.isDown());
            // The user's queue outlives the lost consumer, so the count reads 0 rather than -1.
            assertEquals(0, consumers(broker, user));

            // A connectivity broadcast saying the network is there is what makes the service
            // connect again.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
            waitFor(() -> consumers(broker, user) == 1);
            assertFalse(service.rabbitMqManager.isDown());
        } finally {
            service.onDestroy();
            broker.createChannel().queueDelete(user);
        }
    }

    @Test
    public void messageSurvivesItsJsonFormThroughTheBroker() throws Exception {
        RabbitMqManager manager = new RabbitMqManager(brokerFactory());
        manager.start();
        UserMessageManager user = new UserMessageManager(manager, queue);
        // Binds the test queue to the csg exchange under a subject key so the topic publish below
        // reaches it.
        broker.createChannel().queueBind(queue, "csg", "csg.chat.subject." + queue);
        Inbox inbox = new Inbox();
        user.subscribeToUserInbox(inbox);
        // A body with non-ASCII text, quotes and an ampersand tests both JSON escaping and UTF-8
        // transport.
        Message sent = new Message(3, "asha@example.com7", "Asha", "asha@example.com",
                "नमस्ते, \"quoted\" & done", "05-03-2016 14:07:00", 12, 1, 0);
        // A non-null result means the manager published the message.
        assertTrue(user.sendTopicMessage("csg.chat.subject." + queue, sent.convertToJSON().toString(), "60000") != null);
        waitFor(() -> inbox.bodies.size() == 1);
        manager.stop();

        Message got = Message.convertJsonToMessage(inbox.bodies.get(0));
        // Comparing the JSON forms checks every field that convertToJSON writes.
        assertEquals(sent.convertToJSON().toString(), got.convertToJSON().toString());
        assertEquals("नमस्ते, \"quoted\" & done", got.getbody());
        // Text that is no JSON object gives an empty message rather than an exception.
        Message broken = Message.convertJsonToMessage("not json");
        assertNull(broken.getbody());
        assertEquals(0, broken.getRoom());
    }
}
