package com.pridanor.currentAffairs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.junit.After;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;

import java.util.concurrent.Callable;

import backend.BackendStub;
import utilities.DatabaseHelper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the backend stand-in runs in-process and the JVM's settings point the
 * app's hosts and the chat broker at this machine, as the README describes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start();
        backend.useAsProxy();
        System.setProperty("amqp.host", "127.0.0.1");
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** The database helper is a process-wide singleton; each test gets a fresh one. */
    @After
    public void forgetDatabase() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** What LoginActivity stores for a signed-in user of the backend stand-in. */
    public static void signedIn(String name, String email, int userId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("BOOT_PREF", 0).edit()
                .putBoolean("registered", true).putString("name", name).putString("email", email)
                .putInt("userId", userId).commit();
    }

    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** The local broker, with the vhost, user and password that RQReceiveService names. */
    protected static ConnectionFactory brokerFactory() {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setVirtualHost("csg");
        factory.setUsername("USERNAME_PLACEHOLDER");
        factory.setPassword("PASSWORD_PLACEHOLDER");
        return factory;
    }

    /** The consumers of a queue on the broker, or -1 while there is no such queue. */
    protected static int consumers(Connection broker, String queue) throws Exception {
        Channel ch = broker.createChannel();
        try {
            return ch.queueDeclarePassive(queue).getConsumerCount();
        } catch (IOException noQueueYet) {
            return -1;
        } finally {
            if (ch.isOpen()) ch.close();
        }
    }

    /** Runs the main looper until the condition holds: AsyncTasks work on real threads. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(20);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting");
    }
}
