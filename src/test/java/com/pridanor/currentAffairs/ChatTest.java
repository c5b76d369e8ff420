/*
 * Exercises the chat end to end under Robolectric: the real RQReceiveService connected to the
 * local RabbitMQ broker, RoomListActivity and MessageActivity driven by taps, and the app's
 * database read through DatabaseHelper. Each test signs in a user with a unique email, whose queue
 * the service consumes; other users are played by publishing JSON messages straight to the csg
 * exchange. Opened screens are recorded so stopChat can pause, stop and destroy them before the
 * service is destroyed and the user's queue deleted. waitFor bridges the broker's delivery threads
 * and the main looper.
 */
package com.pridanor.currentAffairs;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import amqp.RQReceiveService;
import fragments.RoomListFragment;
import objects.Message;
import objects.RoomObject;
import backend.BackendStub;
import utilities.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat rooms, subscriptions, messages, notifications and boot, on the local RabbitMQ. */
public class ChatTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Unique per test, so the user's queue, named after this email, starts empty each time.
     */
    private final String email = "ravi" + System.nanoTime() + "@example.com";
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Connection broker;
    private RQReceiveService service;
    private DatabaseHelper db;

    @Before
    public void signIn() throws Exception {
        signedIn("Ravi", email, 7);
        db = DatabaseHelper.getInstance(app);
        broker = brokerFactory().newConnection();
    }

    @After
    public void stopChat() throws Exception {
        // Screens are torn down before the service, then the user's queue is deleted on the test's
        // own connection.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        if (service != null) service.onDestroy();
        Channel ch = broker.createChannel();
        ch.queueDelete(email);
        broker.close();
    }

    /** The real service, as the app starts and binds it; waits until it consumes the user's queue and its rooms are bound. */
    private void startChatService() {
        // Start flags 0 and start id 1, as a plain startService would give.
        service = Robolectric.buildService(RQReceiveService.class).create().startCommand(0, 1).get();
        // Registers the service's binder so bindService from the screens delivers it; without this
        // the screens would hold no service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RQReceiveService.class), service.onBind(null));
        // creating is read by reflection; false together with one consumer means the connect task
        // has finished, so no publish can race it.
        waitFor(() -> consumers(broker, email) == 1 && !(Boolean) ReflectionHelpers.getField(service, "creating"));
    }

    /** Another user of the chat: a plain publisher on the exchange. */
    private void publish(String routingKey, String name, String body) throws Exception {
        Message m = new Message(0, "asha1", name, "asha@example.com", body, "05-03-2016 14:07:00", 99, 0, 0);
        // Sixty seconds of expiry keeps unconsumed test messages from piling up; the UTF-8 content
        // encoding is needed, as a delivery without it is dropped.
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                .contentEncoding("UTF-8").expiration("60000").build();
        Channel ch = broker.createChannel();
        // Published to the csg exchange under the given routing key, reaching every queue bound
        // with it.
        ch.basicPublish("csg", routingKey, props, m.convertToJSON().toString().getBytes("UTF-8"));
        ch.close();
    }

    private <T extends android.app.Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(controller);
        // Runs the work the new screen posted to the main looper before it is used.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private ActivityController<RoomListActivity> openRoomList() {
        ActivityController<RoomListActivity> list = open(RoomListActivity.class, new Intent(app, RoomListActivity.class));
        // The adapter exists only once the rooms have loaded.
        waitFor(() -> list.get().adapter != null);
        return list;
    }

    private static RoomListFragment tab(RoomListActivity rooms, int i) {
        return (RoomListFragment) rooms.adapter.getItem(i);
    }

    /** Taps the named room of a tab, as a user does; the list goes behind the room it opens. */
    private ActivityController<MessageActivity> enterRoom(ActivityController<RoomListActivity> list, int tab, String name) {
        RoomListActivity rooms = list.get();
        // Clicking the tab header selects that page, as a user's tap does.
        rooms.tabs.getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = tab(rooms, tab).roomsListView;
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (name.equals(((RoomObject) rows.getAdapter().getItem(i)).get_name())) rows.performItemClick(null, i, i);
        // Stopped as Android would when the room covers it, so it can come back through restart
        // later.
        list.pause().stop();
        // The intent the row click started opens the room screen.
        return open(MessageActivity.class, shadowOf(rooms).getNextStartedActivity());
    }

    /** A row's text as the list shows it on screen, not as its adapter holds it. */
    private static String rowText(ListView list, int position, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // Only visible rows have child views, so the position is offset by the first visible one;
        // e.g. with the first visible at 6, position 19 is child 13.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        TextView text = row.findViewById(id);
        // A hidden text view counts as empty, so a hidden unread badge reads "".
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private Intent roomIntent(int id, String name, String routingKey) {
        return new Intent(app, MessageActivity.class).putExtra("id", id).putExtra("room_name", name).putExtra("routing_key", routingKey);
    }

    private int messagesIn(int room, String body) {
        int n = 0;
        // Counts exact body matches, which lets a test prove a message was stored once and not
        // twice.
        for (Message m : db.getAllMessages(room)) if (body.equals(m.getbody())) n++;
        return n;
    }

    @Test
    public void roomsAreFetchedOnceShownInTabsAndSearched() {
        startChatService();
        RoomListActivity rooms = openRoomList().get();

        assertEquals(15, db.getAllRooms().size());
        // Cleared after the first successful fetch, so later boots read rooms from the database.
        assertFalse(app.getSharedPreferences("BOOT_PREF", 0).getBoolean("firstchatboot", true));
        // Opening the room list started the chat service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RQReceiveService.class.getName(), started.getComponent().getClassName());
        String[] titles = {"SUBSCRIBED", "CITIES", "STATES", "SUBJECTS", "OTHERS"};
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], rooms.adapter.getPageTitle(i));

        // The CITIES tab lists the five cities by name; the search box filters the shown tab.
        rooms.tabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView cities = tab(rooms, 1).roomsListView;
        // Five cities before filtering.
        assertEquals(5, cities.getAdapter().getCount());
        assertEquals("Bengaluru", rowText(cities, 0, R.id.room_name));
        rooms.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        assertEquals(View.VISIBLE, rooms.searchBoxRel.getVisibility());
        rooms.searchBox.setText("mum");
        // "mum" leaves only the one matching city.
        assertEquals(1, cities.getAdapter().getCount());
        assertEquals("Mumbai", rowText(cities, 0, R.id.room_name));

        // A later boot builds the tabs from the database at once and stores nothing twice.
        RoomListActivity again = open(RoomListActivity.class, new Intent(app, RoomListActivity.class)).get();
        assertNotNull(again.adapter);
        // Still 15: the second screen did not store the rooms again.
        assertEquals(15, db.getAllRooms().size());
    }

    @Test
    public void messagesAreSentReceivedStoredAndCounted() throws Exception {
        // A unique key so no earlier run's messages reach this room.
        String key = "csg.chat.city.pune" + System.nanoTime();
        // The last argument 1 makes the room subscribed, so it appears on the first tab.
        int pune = (int) db.createRoom("Pune", "city", key, 1);
        // 25 older messages, which the subscribed tab then shows as 25 unread.
        for (int i = 1; i <= 25; i++)
            db.insertMessage(new Message(0, "a" + i, "Asha", "asha@example.com", "old " + i, "05-03-2016 14:07:00", pune, 0, 1));
        startChatService();
        ActivityController<RoomListActivity> list = openRoomList();
        ListView subscribed = tab(list.get(), 0).roomsListView;
        assertEquals("Pune", rowText(subscribed, 0, R.id.room_name));
        assertEquals("25", rowText(subscribed, 0, R.id.notification_text));

        // A message for the room while the list is shown raises its unread count.
        publish(key, "Asha", "Anyone from Pune?");
        // Delivery runs through the service on another thread, so the badge is awaited rather than
        // checked at once.
        waitFor(() -> "26".equals(rowText(subscribed, 0, R.id.notification_text)));
        waitFor(() -> messagesIn(pune, "Anyone from Pune?") == 1);

        // Opening the room shows its last 20 messages and marks them read; scrolling up pages back.
        ActivityController<MessageActivity> room = enterRoom(list, 0, "Pune");
        MessageActivity chat = room.get();
        // 20 of the 26 messages are shown, the newest at position 19.
        assertEquals(20, chat.listView.getCount());
        assertEquals("Anyone from Pune?", rowText(chat.listView, 19, R.id.message_text));
        // 26 stored minus the 20 shown and marked read leaves 6 unread.
        assertEquals(6, db.getUnreadMessageCount(pune));
        chat.listView.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The scroll listener is read by reflection; reporting an idle scroll at the top is what
        // makes the room load the earlier page.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(chat.listView, "mOnScrollListener");
        scroll.onScrollStateChanged(chat.listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // All 26 shown after paging back.
        waitFor(() -> chat.listView.getCount() == 26);
        chat.listView.setSelection(0);
        assertEquals("old 1", rowText(chat.listView, 0, R.id.message_text));
        assertEquals(0, db.getUnreadMessageCount(pune));

        // Sending publishes through the service; the message is marked sent and comes back once.
        chat.messageBox.setText("Hello from Ravi");
        chat.send.performClick();
        // Index 26 is the new message, the 27th after the 26 already shown.
        Message sent = chat.messageList.get(26);
        waitFor(() -> sent.getSent() == 1);
        // The message comes back from the broker to the user's own queue; it must be stored once,
        // not a second time.
        waitFor(() -> messagesIn(pune, "Hello from Ravi") == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(27, chat.listView.getCount());

        // Another user's message is shown in the open room and stored as read.
        publish(key, "Asha", "Welcome Ravi");
        // The open room shows the new message at once, as the 28th row.
        waitFor(() -> chat.listView.getCount() == 28);
        assertEquals("Welcome Ravi", rowText(chat.listView, 27, R.id.message_text));
        waitFor(() -> messagesIn(pune, "Welcome Ravi") == 1);
        assertEquals(0, db.getUnreadMessageCount(pune));

        // An empty message is refused.
        chat.messageBox.setText("   ");
        chat.send.performClick();
        assertEquals("Please Enter some text", ShadowToast.getTextOfLatestToast());
        // Still 28 rows: nothing was added for the blank text.
        assertEquals(28, chat.listView.getCount());

        // Back on the list the room shows no unread count until the next message.
        room.pause().stop();
        list.restart().resume();
        // An empty badge, because the open room marked every message read.
        assertEquals("", rowText(subscribed, 0, R.id.notification_text));
        publish(key, "Asha", "Bye");
        waitFor(() -> messagesIn(pune, "Bye") == 1);
        shadowOf(Looper.getMainLooper()).idle();
        // One new message since, so the badge reads 1.
        assertEquals("1", rowText(subscribed, 0, R.id.notification_text));

        // The room was left without the back key; entered again, a new message gets a new unique id.
        MessageActivity again = enterRoom(list, 0, "Pune").get();
        again.messageBox.setText("Me again");
        again.send.performClick();
        waitFor(() -> messagesIn(pune, "Me again") == 1);
        // Both messages are in the database with different unique ids.
        assertNotEquals(db.searchMessages("Hello from Ravi").get(0).getUId(), db.searchMessages("Me again").get(0).getUId());
    }

    @Test
    public void aDeliveryThatIsNoMessageIsDroppedNeitherStoredNorRedelivered() throws Exception {
        String key = "csg.chat.city.pune" + System.nanoTime();
        int pune = (int) db.createRoom("Pune", "city", key, 1);
        startChatService();
        // One without its content encoding, one that is no JSON; then a real message.
        Channel ch = broker.createChannel();
        // No content encoding: the service cannot decode it.
        ch.basicPublish("csg", key, new AMQP.BasicProperties.Builder().build(), "{}".getBytes("UTF-8"));
        // Decodable, but not JSON.
        ch.basicPublish("csg", key, new AMQP.BasicProperties.Builder().contentEncoding("UTF-8").build(), "Hello?".getBytes("UTF-8"));
        ch.close();
        publish(key, "Asha", "A real one");
        waitFor(() -> messagesIn(pune, "A real one") == 1);
        // Only the real message was stored for the room.
        assertEquals(1, db.getAllMessages(pune).size());
        // Neither is back in the user's queue once the service has let go of it.
        service.onDestroy();
        service = null;
        // A message count of 0 shows neither dropped delivery was requeued when the consumer went
        // away.
        assertEquals(0, broker.createChannel().queueDeclarePassive(email).getMessageCount());
    }

    @Test
    public void tapsBeforeTheServiceIsBoundNeitherCrashNorPassForDone() {
        // The service connection has not come (yet): the screens hold no service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, RQReceiveService.class));
        // The last argument marks Pune as not subscribed and Goa as subscribed.
        int pune = (int) db.createRoom("Pune", "city", "csg.chat.city.pune", 0);
        int goa = (int) db.createRoom("Goa", "city", "csg.chat.city.goa", 1);

        open(MessageActivity.class, roomIntent(pune, "Pune", "csg.chat.city.pune")).get().subscribeBtn.performClick();
        // Without a bound service the tap must not mark the room as subscribed.
        assertEquals(0, db.getRoomObject(pune).getSubscribed());

        MessageActivity chat = open(MessageActivity.class, roomIntent(goa, "Goa", "csg.chat.city.goa")).get();
        chat.messageBox.setText("Hello Goa");
        chat.send.performClick();
        // The toast is awaited because the send attempt reports back asynchronously.
        waitFor(() -> "Please check internet".equals(ShadowToast.getTextOfLatestToast()));
        // The message was added to the list, but its sent flag stays 0.
        assertEquals(0, chat.messageList.get(0).getSent());
    }

    @Test
    public void aFailedFirstRoomFetchSaysSoAndTheScreenStillTakesSearchesAndMessages() throws Exception {
        String global = "csg.chat.other.global" + System.nanoTime();
        int globalId = (int) db.createRoom("Global", "other", global, 1);
        startChatService();
        // The backend fails, or answers with something that is no list of rooms.
        String[] answers = {null, "{\"detail\":\"Try later\"}"};
        try {
            for (String answer : answers) {
                backend.answer("GET", "/fapi/chatroom/", answer);
                RoomListActivity rooms = open(RoomListActivity.class, new Intent(app, RoomListActivity.class)).get();
                // The progress bar is hidden once the fetch has ended, failed or not.
                waitFor(() -> rooms.pb.getVisibility() == View.INVISIBLE);
                assertEquals(View.VISIBLE, rooms.noItems.getVisibility());
                assertEquals("Network Error, Could not Fetch the data", rooms.noItems.getText().toString());
                rooms.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
                // Searching with no rooms loaded must not throw.
                rooms.searchBox.setText("mum");
            }
        } finally { // the other tests fetch the seeded rooms
            backend.stop();
            backend = BackendStub.start();
            backend.useAsProxy();
        }
        // The flag stays set, so the next room list fetches again.
        assertTrue(app.getSharedPreferences("BOOT_PREF", 0).getBoolean("firstchatboot", true));
        // The service still receives for a room already in the database.
        publish(global, "Asha", "Hello all");
        waitFor(() -> messagesIn(globalId, "Hello all") == 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void subscribingBindsTheRoomOnTheBrokerAndUnsubscribingUnbindsIt() throws Exception {
        startChatService();
        // Tab 1 lists the cities, where the not yet subscribed room is found.
        MessageActivity chat = enterRoom(openRoomList(), 1, "Mumbai").get();
        int mumbai = chat.room.getPk();
        // An unsubscribed room offers the subscribe button and hides the message box.
        assertEquals(View.VISIBLE, chat.linearSubscribeBtn.getVisibility());
        assertEquals(View.INVISIBLE, chat.messageBox.getVisibility());

        chat.subscribeBtn.performClick();
        assertEquals(1, db.getRoomObject(mumbai).getSubscribed());
        assertEquals("Unsubscribe", chat.subUnsub.getText().toString());
        assertEquals(View.VISIBLE, chat.messageBox.getVisibility());
        // The room's key now reaches the user's queue, so the message is stored.
        publish("csg.chat.city.mumbai", "Asha", "Hello Mumbai");
        waitFor(() -> messagesIn(mumbai, "Hello Mumbai") == 1);

        chat.subUnsub.performClick();
        assertEquals(0, db.getRoomObject(mumbai).getSubscribed());
        assertEquals(View.VISIBLE, chat.linearSubscribeBtn.getVisibility());
        assertEquals(View.GONE, chat.subUnsub.getVisibility());
        // The room's key no longer reaches the user's queue; the user's own key, published after it, does.
        publish("csg.chat.city.mumbai", "Asha", "Anyone in Mumbai?");
        // Messages from one channel reach the queue in order, so once this later one is stored the
        // earlier room message would have been too, had its binding remained.
        publish("csg.chat.direct." + email, "Asha", "Only for Ravi");
        waitFor(() -> db.searchMessages("Only for Ravi").size() == 1);
        assertEquals(0, db.searchMessages("Anyone in Mumbai?").size());
    }

    @Test
    public void messagesForRoomsNotOnScreenNotifyAndDirectNotificationsOpenTheirList() throws Exception {
        // Unique so only this test's messages reach the room.
        String goa = "csg.chat.city.goa" + System.nanoTime();
        int goaId = (int) db.createRoom("Goa", "city", goa, 1);
        // Pune is the room the user opens, keeping Goa off screen.
        db.createRoom("Pune", "city", "csg.chat.city.pune" + System.nanoTime(), 1);
        startChatService();
        MessageActivity chat = enterRoom(openRoomList(), 0, "Pune").get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        publish(goa, "Asha", "Goa calling");
        // Chat messages for a room not on screen are posted under id 0.
        waitFor(() -> shadowOf(nm).getNotification(0) != null);
        Notification inbox = shadowOf(nm).getNotification(0);
        assertEquals("CSG Chat", inbox.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Asha : Goa calling", inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        // Stored (after its broadcast went out), but not shown in the room on screen.
        waitFor(() -> messagesIn(goaId, "Goa calling") == 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The open room shows none of the other room's messages.
        assertEquals(0, chat.listView.getAdapter().getCount());
        // Not shown, so not acknowledged: the next notification keeps the earlier line.
        publish(goa, "Kabir", "Hello Goa");
        waitFor(() -> messagesIn(goaId, "Hello Goa") == 1);
        // Two lines: the earlier message still appears beside the new one.
        assertEquals(2, shadowOf(nm).getNotification(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

        // The notification routing key is posted separately, under id 1.
        publish("csg.chat.other.notification", "Admin", "Exam dates announced");
        waitFor(() -> shadowOf(nm).getNotification(1) != null);
        // The content intent carries a stack of intents; its last one is the screen it opens.
        Intent[] stack = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntents();
        Intent opened = stack[stack.length - 1];
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        NotificationActivity notices = open(NotificationActivity.class, opened).get();
        assertEquals(1, notices.listView.getAdapter().getCount());
        assertEquals("Exam dates announced", rowText(notices.listView, 0, R.id.message_text));

        // Muted: the message is stored, but nothing is posted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("muteNotification", true).commit();
        // Cleared so the count below covers only what is posted after muting.
        nm.cancelAll();
        publish(goa, "Asha", "Still there?");
        waitFor(() -> messagesIn(goaId, "Still there?") == 1);
        // No notification posted while muted.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void bootStartsTheServiceAndTurnedOffChatStopsIt() {
        // The boot broadcast alone must start the service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RQReceiveService.class.getName(), started.getComponent().getClassName());

        // The service runs (as the host reports it) when the user has turned chat off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("turnOffChat", true).commit();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        // Makes the activity manager list the service as running, so the screens find it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // A binder for the running service, so any bind the screens make could connect.
        shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(),
                Robolectric.buildService(RQReceiveService.class).get().onBind(null));
        db.createRoom("Pune", "city", "csg.chat.city.pune", 1);

        ActivityController<RoomListActivity> list = openRoomList();
        // Opening the room list with chat turned off stops the running service.
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        MessageActivity chat = enterRoom(list, 0, "Pune").get();
        // Entering a room stops it as well.
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.turnedOffTextView).getVisibility());
        assertEquals("Please Turn on from Settings", ((TextView) chat.findViewById(R.id.turnedOffTextView)).getText().toString());
        // With chat turned off the room shows the notice and hides the message box.
        assertEquals(View.INVISIBLE, chat.messageBox.getVisibility());
        // Neither screen keeps the stopped service bound (binding would create it again).
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void aServiceStoppedWhileStillConnectingLeavesNoConnectionBehind() throws Exception {
        List<Runnable> connecting = new ArrayList<>();
        // Captures the service's AsyncTask work instead of running it, so its connect task has not
        // run when the service is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(connecting::add);
        ServiceController<RQReceiveService> stopped;
        try {
            stopped = Robolectric.buildService(RQReceiveService.class).create().startCommand(0, 1);
        } finally {
            // Restored in finally so later tests run their tasks normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // Destroyed before its connect task has run.
        stopped.destroy();
        // The connection comes up only now, after the service is gone.
        Thread late = new Thread(connecting.get(0));
        late.start();
        late.join();
        // Lets any result the task posted to the main looper run before counting consumers.
        shadowOf(Looper.getMainLooper()).idle();
        // The late connection left no consumer on the user's queue.
        assertEquals(0, consumers(broker, email));
    }
}
