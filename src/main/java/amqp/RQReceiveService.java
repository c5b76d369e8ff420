/*
 * Keeps a RabbitMQ connection for the chat app, turns incoming deliveries into stored messages,
 * notifications and in-app broadcasts, and publishes outgoing messages. The CreateRabbitMqManager
 * background task builds the RabbitMqManager and UserMessageManager, then subscribes the user
 * inbox, every room stored in the database and the user's direct key. The network receiver, the
 * scheduled reconnector, onCreate and publishMessage each check the creating flag and set it
 * before launching that task; onPostExecute clears it. Each delivery goes from the addSubscription
 * handler to processMessage, which saves it through DatabaseHelper and queues pending
 * notifications in two JSON arrays that a MESSAGE_ACK broadcast clears. Other components publish
 * through the LocalBinder or a MESSAGE_PUB_REQ broadcast.
 */
package amqp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import com.pridanor.currentAffairs.MainActivity;
import com.pridanor.currentAffairs.MessageActivity;
import com.pridanor.currentAffairs.NotificationActivity;
import com.pridanor.currentAffairs.R;
import com.pridanor.currentAffairs.RoomListActivity;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.impl.LongStringHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import objects.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.DatabaseHelper;

public class RQReceiveService extends Service {

    /**
     * Both are read from the "BOOT_PREF" preferences in onCreate; email is the user identity given
     * to UserMessageManager, used to build the direct routing key and compared with each sender.
     */
    private String name = "";
    private String email = "";
    UserMessageManager userMessageManager;
    RabbitMqManager rabbitMqManager;
    private String host= "203.0.113.10";
    public DatabaseHelper mDbHelper;
    /**
     * Handed to sendTopicMessage as the message TTL; as milliseconds, 172800000 is 48 hours.
     */
    public static final String MESSAGE_TTL= "172800000";
    /**
     * Extra key under which processMessage broadcasts a received message as JSON.
     */
    public static final String PARAM_OUT_MSG = "omsg";
    public static final String PARAM_IN_MSG = "imsg";
    /**
     * Holds the last decoded delivery body, written by the delivery handler just before
     * processMessage.
     */
    public String text ="";
    /**
     * The two notifications use different IDs, so a new room notification replaces only the old
     * room one and a new direct one replaces only the old direct one.
     */
    public int NOTIFICATION_ID = 0;
    public int NOTIFICATION_DIRECT_ID = 1;
    public Bundle b = new Bundle();
    /**
     * Room messages waiting to be seen; notify builds its lines from this array, and it grows
     * until a MESSAGE_ACK broadcast replaces it with an empty one.
     */
    public JSONArray JSONMessageList = new JSONArray();
    /**
     * Same as JSONMessageList, but for messages on the notification routing key, shown by
     * notifyDirect.
     */
    public JSONArray JSONMessageListDirect = new JSONArray();
    /**
     * Both stay null until onStart registers them and are set back to null in onDestroy, so the
     * null checks in onStart register each only once per service instance.
     */
    private RQBroadCastReceiver receiver = null;
    private NetReceiver netReceiver = null;
    private String username = "csg_user";
    private String password = "PASSWORD_PLACEHOLDER";
    private String virtualhost = "csg";
    private IntentFilter filter;
    private IntentFilter messagePubIntentFilter;
    private IntentFilter internetIntentFilter;

    /**
     * Writes go through set_creating under lock; the launch sites read it directly before deciding
     * to start a connect.
     */
    private boolean creating=false;
    private final Object lock = new Object();

    /**
     * Single thread running the periodic reconnector; after onDestroy calls shutdownNow,
     * onPostExecute uses its shutdown state to tell that the service is gone.
     */
    public ScheduledExecutorService executor;
    /**
     * Set by NetReceiver from connectivity broadcasts; while false the reconnector only logs.
     */
    private boolean netOn = true;


    /**
     * On a connectivity change with a connected active network, starts a fresh connect if there is
     * no manager or its connection is down, otherwise restarts lost subscriptions; on a broadcast
     * saying there is no connectivity, it stops the manager.
     */
    public class NetReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            if(intent.getExtras()!=null)
            {
                ConnectivityManager cm =
                        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if(ni!=null && ni.getState()==NetworkInfo.State.CONNECTED)
                {
                    Log.e("app", "Network "+ni.getTypeName()+" connected");
                    netOn = true;

                    // Nothing is launched while a connect task is already in flight.
                    if(!creating) {
                        Log.v("NETRECEIVE :", " Creating");
                        if(rabbitMqManager == null) {
                            set_creating(true);
                            Log.v("RSERVICE:", "rabbit mq is null");
                            new CreateRabbitMqManager().execute();
                        } else if (rabbitMqManager.isDown()) {
                            set_creating(true);
                            Log.v("RSERVICE:", "rabbit mq is not null but connection down");
                            new CreateRabbitMqManager().execute();
                        }

                        else if (rabbitMqManager.isAnySubscriptionDown()) {
                            Log.v("RSERVICE:", "Connection Available #Restarting down subscriptions");
                            userMessageManager.onUserLogin();
                            rabbitMqManager.restartDownSubscriptions();
                        }

                    }
                }
            }
            // EXTRA_NO_CONNECTIVITY true means no network at all; netOn false also makes the
            // reconnector skip its checks until a connected broadcast sets it again.
            if(intent.getExtras().getBoolean(ConnectivityManager.
                    EXTRA_NO_CONNECTIVITY, false))
            {
                Log.e("app", "There's no network connectivity");
                netOn = false;
                if(rabbitMqManager != null)
                    rabbitMqManager.stop();
            }
        }
    };

    /**
     * Both managers are assigned on the connect thread, the RabbitMqManager first, so true means a
     * connect got as far as building the UserMessageManager.
     */
    public boolean isServiceFullyRunning(){
        return userMessageManager != null && rabbitMqManager != null;
    }

    /**
     * Handles the two app-internal actions that onStart registers for: clearing the pending
     * notification lists and publishing a message.
     */
    public class RQBroadCastReceiver extends BroadcastReceiver {

        public static final String MESSAGE_ACK = "com.example.rabbitmq.MESSAGE_ACK";
        public static final String MESSAGE_PUB_REQ = "com.example.rabbitmq.MESSAGE_PUB_REQ";

        @Override
        public void onReceive(Context context, Intent intent) {

            // A MESSAGE_ACK starts fresh lists, so the next notification lists only messages that
            // arrive after it.
            if(intent.getAction().compareTo(MESSAGE_ACK)==0) {
                JSONMessageList = new JSONArray();
                JSONMessageListDirect = new JSONArray();
                Log.v("RQBroadCastReceiver", Integer.toString(JSONMessageList.length()));
            }
            if(intent.getAction().compareTo(MESSAGE_PUB_REQ)==0) {
                // The publish below uses only routing key, body and MESSAGE_TTL.
                intent.getStringExtra("EXCHANGE_NAME");
                intent.getStringExtra("EXCHANGE_TYPE");
                String routing_key = intent.getStringExtra("ROUTING_KEY");
                String message = intent.getStringExtra("MESSAGE");
                Log.e("RQBroadCastReceiver", message);
                // userMessageManager is null until the first connect task has built it; until then
                // the user gets a toast instead.
                if(userMessageManager != null) {
                    try {
                    userMessageManager.sendTopicMessage(routing_key,message,MESSAGE_TTL);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else{
                    Toast.makeText(getApplicationContext(),"Please Check Internet connection",Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Clients that bind get LocalBinder and call getService to reach this instance's public
     * methods, such as publishMessage and the room subscribe calls.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public RQReceiveService getService() {
            // Return this instance so clients can call public methods
            return RQReceiveService.this;
        }
    }


    /**
     * Builds a ConnectionFactory with the client properties shown to the broker, then creates and
     * starts a RabbitMqManager on it. The host comes from the system property amqp.host when set.
     * It is called only from doInBackground, off the main thread.
     */
    protected static RabbitMqManager connectRabbitMqManager() {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("product", LongStringHelper.asLongString("CSG"));
        props.put("version", LongStringHelper.asLongString("3.3.4"));
        props.put("platform", LongStringHelper.asLongString("Java"));
        props.put("copyright", LongStringHelper.asLongString("Example Works"));
        props.put("information", LongStringHelper.asLongString(""));

        // The broker reads this nested map, stored under the "capabilities" client property, as
        // the protocol extensions this client supports.
        Map<String, Object> capabilities = new HashMap<String, Object>();
        capabilities.put("publisher_confirms", true);
        capabilities.put("exchange_exchange_bindings", true);
        capabilities.put("basic.nack", true);
        capabilities.put("consumer_cancel_notify", true);
        props.put("capabilities", capabilities);

        ConnectionFactory factory = new ConnectionFactory();
        factory.setUsername("USERNAME_PLACEHOLDER");
        factory.setPassword("PASSWORD_PLACEHOLDER");
        factory.setVirtualHost("csg");
        factory.setHost(System.getProperty("amqp.host", "203.0.113.10"));
        // Requested heartbeat interval, in seconds.
        factory.setRequestedHeartbeat(10);
        factory.setClientProperties(props);

        RabbitMqManager rabbitMqManager = new RabbitMqManager(factory);
        rabbitMqManager.start();
        return rabbitMqManager;
    }

    private void set_creating(boolean value){
        synchronized (lock){
            creating = value;
        }
    }

    /**
     * Reads the user identity, schedules the reconnector, launches the first connect and then
     * fetches the database helper.
     */
    @Override
    public void onCreate() {
        name=this.getSharedPreferences(
                "BOOT_PREF",MODE_PRIVATE).getString("name","Default");
        email=this.getSharedPreferences(
                "BOOT_PREF",MODE_PRIVATE).getString("email","Default");

        executor = Executors.newScheduledThreadPool(1);
        Log.e("RQSERVICE.onCreate()","Setting thread with fixed delay");
        // scheduleWithFixedDelay: the first check runs 60 seconds after creation, and each later
        // one 120 seconds after the previous one ends.
        executor.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                if (netOn) {
                    Log.e("Reconnector:", "Rechecking connection");
                    // Acts only once a manager exists and no connect is in flight; with a null
                    // manager this run does nothing.
                    if (rabbitMqManager != null && !creating) {
                        if (rabbitMqManager.isDown()) {
                            set_creating(true);
                            Log.e("Reconnector:", "Restarting connection");
                            new CreateRabbitMqManager().execute();
                        } else if (rabbitMqManager.isAnySubscriptionDown()) {
                                Log.v("Reconnector:", "Connection Available #Restarting down subscriptions");
                                userMessageManager.onUserLogin();
                                addSubscription(userMessageManager);
                        }
                    }
                    Log.e("Reconnector:", "Already connected.");
                } else {

                    Log.e("Reconnector:", "Internet Down");
                }
            }
        }, 60, 120, TimeUnit.SECONDS);

        // creating starts false and nothing sets it before this point, so a fresh instance
        // launches its first connect here.
        if(!creating) {
            set_creating(true);
            Log.e("ONCREATE", "Launched from onCreate");
            new CreateRabbitMqManager().execute();
        }
        mDbHelper = DatabaseHelper.getInstance(getApplicationContext());

    }

    /**
     * Runs the whole connect-and-subscribe sequence on a background thread and assigns the service
     * fields from there; onPostExecute runs on the main thread once the sequence returns.
     */
    private class CreateRabbitMqManager extends AsyncTask<Void, Void, RabbitMqManager> {

        @Override
        protected RabbitMqManager doInBackground(Void... params) {
            rabbitMqManager = connectRabbitMqManager();
            // A new UserMessageManager is built for each new RabbitMqManager with the current
            // email; onApplicationStart and onUserLogin run in this order before any subscription
            // is added.
            userMessageManager = new UserMessageManager(rabbitMqManager, email);
            userMessageManager.onApplicationStart();
            userMessageManager.onUserLogin();
            addSubscription(userMessageManager);
            return rabbitMqManager;
        }

        @Override
        protected void onPostExecute(RabbitMqManager rm){
            Log.v("Add Subscription", "Adding subscription");
            // Cleared only after the full sequence, so any launch site may start a new connect
            // from here on.
            set_creating(false);
            if(executor.isShutdown()) // destroyed while connecting: onDestroy could not stop it
                rm.stop();
        }


    }

    /**
     * Registers the inbox delivery handler, then subscribes the stored rooms plus the direct key;
     * a failure in the inbox subscription is printed and the room subscriptions are still
     * attempted.
     */
    private void addSubscription(UserMessageManager userMessageManager) {
        try {
            userMessageManager.subscribeToUserInbox(new SubscriptionDeliveryHandler() {
            @Override
                public void handleDelivery(Channel channel, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                    boolean acked = false;
                    try
                    {
                        // The body is decoded with the content encoding from the message
                        // properties; a missing encoding makes new String throw, and the delivery
                        // is rejected.
                        String contentEncoding = properties.getContentEncoding();
                        text = new String(body, contentEncoding);
                        new JSONObject(text); // a body that is no message is rejected below, not stored
                        String routing_key = envelope.getRoutingKey();
                        Log.v("Received Message :", new String(body, contentEncoding));
                        // The ack goes out before processMessage, so an exception there leaves the
                        // message acknowledged and it is not delivered again.
                        channel.basicAck(envelope.getDeliveryTag(), false);
                        acked = true;
                        processMessage(text,routing_key);
                    }
                    catch(Exception e)
                    {
                        try
                        {
                            // Not requeued, as it would fail the same way again; an acked tag is not rejected.
                            if (!acked) channel.basicReject(envelope.getDeliveryTag(), false);
                        }
                        catch(Exception e1){}
                    }
                }

                // Only logs the cancelled consumer tag; no resubscribe happens here.
                @Override
                public void handleCancel(String consumerTag) {
                    try {
                        Log.e("RQSERV.SubnDlvryHndlr",(consumerTag+"Is Cancelled Enjoy !"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        Set<String> already_subscribed_rooms = new HashSet<String>();
        already_subscribed_rooms = getAlreadySubscribedRooms();
        subscribeMultipleRooms(email,already_subscribed_rooms);
    }

    /**
     * Stored room routing keys plus the user's own direct key, e.g. email "a@b" adds
     * "csg.chat.direct.a@b".
     */
    public Set<String> getAlreadySubscribedRooms(){
        Set<String> already_subscribed_rooms = new HashSet<String>();
        already_subscribed_rooms = mDbHelper.getSubscribedRoom();
        already_subscribed_rooms.add("csg.chat.direct." + email);
        return already_subscribed_rooms;
    }

    /**
     * The empty third argument means this call unsubscribes nothing.
     */
    public void subscribeMultipleRooms(String email, Set<String> subscribed_rooms) {
        Set<String> empty_rooms = new HashSet<String>();
        try {
            userMessageManager.onUserTopicInterestChange(email, subscribed_rooms, empty_rooms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps one routing key in a set and passes an empty unsubscribe set; exceptions are printed,
     * not thrown.
     */
    public void subscribeSingleRoom(String email, String routing_key){
        Set<String> subscribed_rooms = new HashSet<String>();
        Set<String> dummy_rooms = new HashSet<String>();
        subscribed_rooms.add(routing_key);
        try {
            userMessageManager.onUserTopicInterestChange(email, subscribed_rooms, dummy_rooms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of subscribeSingleRoom: the key goes in the unsubscribe set and the subscribe set is
     * empty.
     */
    public void unSubscribeSingleRoom(String email, String routing_key){
        Set<String> unsubscribed_rooms = new HashSet<String>();
        Set<String> dummy_rooms = new HashSet<String>();
        unsubscribed_rooms.add(routing_key);
        try {
            userMessageManager.onUserTopicInterestChange(email, dummy_rooms, unsubscribed_rooms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes on the routing key: room messages are matched to a room ID, marked read if that room
     * is open in MessageActivity, otherwise queued, notified unless muted and broadcast; messages
     * on the notification key go to the direct list and both notifications. Every branch then
     * stores the message with its sent flag set to 1.
     */
    public void processMessage(String text, String routing_key){
        int room = 0;
        Message messageObject = null;
        // Any routing key other than the notification key, compared case-insensitively, is a room
        // message.
        if (routing_key.compareToIgnoreCase("csg.chat.other.notification")!=0)
        {
            try
            {
                Log.e("RECEIVED",text);
                messageObject = Message.convertJsonToMessage(text);
                // The room ID comes from the database by routing key; it decides whether the open
                // MessageActivity is showing this room.
                room = mDbHelper.getRoom(routing_key);
                messageObject.setRoom(room);
                try
                {
                    JSONObject jObj = new JSONObject(text);
                    // The user is looking at this room, so the message is stored as read and no
                    // notification is shown.
                    if (MessageActivity.alive && MessageActivity.ROOM_ID==room){
                        messageObject.setRead(1);
                    }
                    else {
                        Log.e("RQSERVICE NOTIFY", "notifying " + messageObject.getemail());
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                        JSONMessageList.put(jObj);
                        boolean mute = sharedPrefs.getBoolean("muteNotification", false);
                        if(!mute){
                            // notify builds its lines from JSONMessageList, which already holds
                            // this message.
                            notify(messageObject.getusername()+" : "+messageObject.getbody());
                        }
                        Intent broadcastIntentByRQ = new Intent();
                        broadcastIntentByRQ.setAction("com.example.rabbitmq.MESSAGE_RECEIVED");
                        broadcastIntentByRQ.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntentByRQ.setPackage(getPackageName());
                        broadcastIntentByRQ.putExtra(PARAM_OUT_MSG,messageObject.convertToJSON().toString());
                        sendBroadcast(broadcastIntentByRQ);
                        messageObject.setRead(0);

                    }
                }
                catch(JSONException e1)
                {
                    e1.printStackTrace();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                // Live update for the open room; messages whose email matches the user's own are
                // not broadcast here.
                if (messageObject.getemail().compareTo(email) != 0 && MessageActivity.alive && MessageActivity.ROOM_ID == room){
                    Intent broadcastIntentByRQ = new Intent();
                    broadcastIntentByRQ.setAction("com.example.rabbitmq.MESSAGE_RECEIVED");
                    broadcastIntentByRQ.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntentByRQ.setPackage(getPackageName());
                    broadcastIntentByRQ.putExtra(PARAM_OUT_MSG,messageObject.convertToJSON().toString());
                    sendBroadcast(broadcastIntentByRQ);
                }

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            messageObject = Message.convertJsonToMessage(text);
            try
            {
                JSONObject jObj = new JSONObject(text);
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Queued in the direct list; the room-style notification respects the mute
                // setting, while notifyDirect below is shown either way.
                JSONMessageListDirect.put(jObj);
                boolean mute = sharedPrefs.getBoolean("muteNotification", false);
                if(!mute){
                    notify(messageObject.getusername()+" : "+messageObject.getbody());
                }
                messageObject.setRead(0);
                notifyDirect(messageObject.getusername() + " : "+messageObject.getbody());
            }
            catch (Exception e)
            {
                Log.e("JSON",e.toString());
            }
        }
            messageObject.setSent(1);
            mDbHelper.insertMessage(messageObject);
    }

    /** Registers a receiver of the app's own chat broadcasts, which no other app can send to it. */
    public static void registerChatReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter){
        // API 33 and later use RECEIVER_NOT_EXPORTED; older versions require senders to hold the
        // "<package>.permission.CHAT" permission.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.CHAT", null);
    }

    /**
     * Called on each startService, including each one from CsgReceiver; the null checks keep
     * receivers from being registered twice.
     */
    @Override
    public void onStart(Intent intent, int startid){
        if(receiver == null) {
            filter = new IntentFilter(RQBroadCastReceiver.MESSAGE_ACK);
            messagePubIntentFilter = new IntentFilter(RQBroadCastReceiver.MESSAGE_PUB_REQ);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            messagePubIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new RQBroadCastReceiver();
            registerChatReceiver(this,receiver,filter);
            registerChatReceiver(this,receiver,messagePubIntentFilter);
        }

        if(netReceiver == null){
            // The system sends this action, so NetReceiver is registered without the chat
            // permission.
            internetIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            internetIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            netReceiver = new NetReceiver();
            registerReceiver(netReceiver,internetIntentFilter);
        }

    }

    /**
     * Stops the connection, interrupts the reconnector and unregisters both receivers; a connect
     * task still running stops its own manager in onPostExecute.
     */
    @Override
    public void onDestroy(){
        if(rabbitMqManager != null)
            rabbitMqManager.stop();
        executor.shutdownNow();
        if(receiver!=null)
        {
            unregisterReceiver(receiver);
            receiver = null;
        }
        if(netReceiver!=null)
        {
            unregisterReceiver(netReceiver);
            netReceiver = null;
        }

    }

    /**
     * Shows up to three queued room messages in an inbox-style notification; tapping opens
     * RoomListActivity over MainActivity with the whole list under "messageArray". The text
     * argument is not read. Example: with 5 queued messages it shows the first three lines and the
     * summary "+5 more".
     */
    public void notify(String text){

        Intent intent = new Intent(getApplicationContext(), RoomListActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        intent.putExtra("messageArray",JSONMessageList.toString());
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a tap
        // delivers the latest list.
        PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        int size = JSONMessageList.length();

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (int i = 0; i < JSONMessageList.length() && i < 3; i++) {
            try {
                JSONObject obj = JSONMessageList.getJSONObject(i);
                style.addLine(obj.getString("username") + " : " + obj.getString("body"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(size > 3){
            String msg = "+"+size+" more";
            style.setSummaryText(msg);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(getNotificationIcon())
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                R.drawable.launcher_icon_red72))
                        .setContentTitle("CSG Chat")
                        .setStyle(style)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setAutoCancel(true)
                        .setContentIntent(pIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        // Reusing NOTIFICATION_ID replaces the previous room notification instead of adding
        // another.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Same layout as notify, built from JSONMessageListDirect, opening NotificationActivity and
     * posted under NOTIFICATION_DIRECT_ID.
     */
    public void notifyDirect(String text){

        Intent intent = new Intent(getApplicationContext(), NotificationActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        intent.putExtra("messageArray",JSONMessageListDirect.toString());
        PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        int size = JSONMessageListDirect.length();

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (int i = 0; i < JSONMessageListDirect.length() && i < 3; i++) {
            try {
                JSONObject obj = JSONMessageListDirect.getJSONObject(i);
                style.addLine(obj.getString("username") + " : " + obj.getString("body"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(size > 3){
            String msg = "+"+size+" more";
            style.setSummaryText(msg);
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(getNotificationIcon())
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                R.drawable.launcher_icon_red72))
                        .setContentTitle("CSG Chat")
                        .setStyle(style)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setAutoCancel(true)
                        .setContentIntent(pIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        mNotificationManager.notify(NOTIFICATION_DIRECT_ID, notification);
    }

    /**
     * Returns true only when a live connection exists and sendTopicMessage does not throw.
     * Otherwise it launches a reconnect if none is in flight and returns false, with a toast when
     * no manager exists yet. The exchange name and type parameters are not read.
     */
    public boolean publishMessage(String EXCHANGE_NAME, String ROUTING_KEY, String EXCHANGE_TYPE, String MESSAGE){

        boolean result = true;
        if(rabbitMqManager != null) {
            if(!rabbitMqManager.isDown()) {
                try {
                    userMessageManager.sendTopicMessage(ROUTING_KEY, MESSAGE, MESSAGE_TTL);

                } catch (Exception e) {
                    Log.v("PublishMessage:",e.toString());
                    result = false;
                }
            }
            else
            {
                if (!creating){
                    Log.v("PublishMessage :"," Creating ");
                    set_creating(true);
                    Log.v("PublishMessage:", "rabbit mq is not null but connection down");
                    new CreateRabbitMqManager().execute();
                }
                result = false;
            }
        }
        else {
            if(!creating) {
                set_creating(true);
                Log.v("PublishMessage", "Creating because rabbitmqmanager is null");
                new CreateRabbitMqManager().execute();
            }
            Toast.makeText(getApplicationContext(),
                    "connection lost! Reconnecting...",
                    Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }

    private int getNotificationIcon() {
        // From Lollipop on, status bar icons are drawn as white silhouettes, so the white icon is
        // used there.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.white_icon : R.drawable.launcher_icon_red72;
    }


}
