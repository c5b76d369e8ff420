/*
 * Shows one chat room's messages and lets the user post to it, backed by the local DatabaseHelper
 * store and a bound RQReceiveService. onCreate reads the room name, routing key and id from the
 * launching intent, loads the newest page of stored messages for that room, and wires the send
 * button, top-of-list paging and the navigation drawer. onResume starts or stops the service
 * according to the turnOffChat preference, binds it, registers the ResponseReceiver and
 * NetReceiver and reloads the first page; onPause and onDestroy unregister them. Sent messages are
 * added to the shared messageList at once and published off the main thread through the bound
 * service. Incoming messages arrive as broadcasts and are added only when their room id matches.
 */
package com.pridanor.currentAffairs;

import amqp.RQReceiveService;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import objects.CustomDrawerAapter;
import objects.Message;
import objects.MessageAdapter;
import objects.RoomObject;

import org.json.JSONException;
import org.json.JSONObject;

import utilities.DatabaseHelper;

public class MessageActivity extends AppCompatActivity 
{
	/**
	 * Static, so every instance shares it; set from the intent extra "id" (0 when absent) and
	 * compared by ResponseReceiver against each incoming message's room.
	 */
	public static int ROOM_ID;
    public Context context;
    public Toolbar toolbar;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private CustomDrawerAapter mAdapter;
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Set by the drawer toggle callbacks; onBackPressed reads it to decide between closing the
     * drawer and leaving the screen.
     */
    private boolean mDrawerOpen = false;
    /**
     * Index-matched with ICONS; the positions 0 to 3 are the cases handled in onDrawerClosed.
     */
    String[] TITLES = {"Topics", "Saved", "Forums", "Profile"};
    int[] ICONS = {R.drawable.internet_new, R.drawable.floppy, R.drawable.forum_new, R.drawable.person_new};
    /**
     * ROOM_NAME and ROUTING_KEY are overwritten in onCreate from the intent extras, and become
     * null if those extras are missing.
     */
    private String ROOM_NAME = "CAFE";
    private String ROUTING_KEY = "csg.chat.global.room";
    /**
     * Exchange name and type are never reassigned; SendMessage passes them to publishMessage with
     * the room's routing key.
     */
    private String EXCHANGE_NAME = "csg";
    private String EXCHANGE_TYPE = "topic";
    private String message = "";
    /**
     * Both are read from the BOOT_PREF preferences with "Default" as fallback; email is also the
     * identity for subscribe calls and the prefix of each message uid.
     */
    private String name = "";
    private String email = "";

    public ProgressBar pb;
    public DatabaseHelper mDbHelper;
    public LinearLayout linearSubscribeBtn;
    /**
     * Null means not registered; onResume registers a new one when null and onPause unregisters it
     * and nulls it again.
     */
    private ResponseReceiver receiver = null;

    public MessageAdapter adapter;
    public ListView listView;
    public EditText messageBox;
    public ImageButton send;
    public ImageButton settings;
    public Button subUnsub;
    public ImageButton subscribeBtn;

    /**
     * The list handed to the adapter: send and ResponseReceiver append to it, FetchMessages
     * prepends older pages, and onResume replaces it with a fresh first page.
     */
    public ArrayList<Message> messageList = new ArrayList<Message>();
    public int NOTIFICATION_ID = 0;
    /**
     * Updated by NetReceiver; the send handler refuses to send while it is false.
     */
    public boolean isNetworkOn = true;
    public RoomObject room;
    private NetReceiver netReceiver = null;

    /**
     * True only between onResume and onPause.
     */
    public static boolean alive;
    /**
     * Set to true as soon as bindService is called, before onServiceConnected runs, so it means a
     * bind was requested rather than that mRQService is ready.
     */
    boolean mBound = false;
    private RQReceiveService mRQService;
    private Intent serviceIntent;
    private SimpleDateFormat sdf;
    /**
     * -1 means no drawer item is pending; selectItem sets it and onDrawerClosed consumes and
     * resets it.
     */
    public int positionClicked = -1;
    /**
     * Persisted under "messageCounter" in BOOT_PREF and appended to the email to build each
     * outgoing message uid.
     */
    public int messageCounter;
    public int pageNumber = 1;
    /**
     * Paging cursor passed to getAllMessagesLimit; it starts one above the highest stored id and
     * after each load becomes the id of the first message in the reversed page.
     */
    public int lastId = 0;
    public int numberToFetch = 20;
    private TextView tvChatTurnedOFF;
    private IntentFilter filter;
    /**
     * First visible position and its pixel offset, saved before a fetch so the view can stay put
     * after older rows are prepended.
     */
    public int index, top;
    private IntentFilter internetIntentFilter;


    /**
     * Defaults to false, so the chat counts as on until the turnOffChat preference is written as
     * true.
     */
    private boolean isChatOff()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("turnOffChat", false);
    }

    /**
     * Does nothing until onServiceConnected has set mRQService; otherwise flips the room's
     * subscription, saves the flag through updateRoom and switches between the chat views and the
     * subscribe panel.
     */
    public void sub_unsub_room(View v)
    {
        if(mRQService != null)
        {
            // Only 0 counts as unsubscribed; any other value takes the unsubscribe branch.
            if(room.getSubscribed() == 0)
            {
                mRQService.subscribeSingleRoom(email, ROUTING_KEY);
                room.setSubscribed(1);
                mDbHelper.updateRoom(room.getPk(), room);
                subUnsub.setText("Unsubscribe");
                subUnsub.setVisibility(View.VISIBLE);
                linearSubscribeBtn.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                messageBox.setVisibility(View.VISIBLE);
                send.setVisibility(View.VISIBLE);
                tvChatTurnedOFF.setVisibility(View.INVISIBLE);
                Toast.makeText(this, "subscribed to " + ROOM_NAME, Toast.LENGTH_SHORT).show();
            }
            else
            {
                mRQService.unSubscribeSingleRoom(email, ROUTING_KEY);
                room.setSubscribed(0);
                mDbHelper.updateRoom(room.getPk(), room);
                // Unsubscribing hides the list and input and shows the subscribe panel, leaving
                // tvChatTurnedOFF as it was.
                subUnsub.setVisibility(View.GONE);
                linearSubscribeBtn.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
                messageBox.setVisibility(View.INVISIBLE);
                send.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Order matters here: every view used by makeListInvisible and the room looked up from ROOM_ID
     * must be set before the service checks and the first message query further down.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);
        context = getApplicationContext();

        // ============================ ANALYTICS ===================================
        CivilServiceGuide application = (CivilServiceGuide) getApplication();
        // Called for its side effect only; the returned tracker is discarded.
        application.getTracker(CivilServiceGuide.TrackerName.APP_TRACKER);
        // ==========================================================================

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // ============== Drawer Code STARTS HERE ===============================
        mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        mRecyclerView.setHasFixedSize(true);

        // The drawer adapter gets the application context and the parallel TITLES and ICONS
        // arrays.
        mAdapter = new CustomDrawerAapter(context, TITLES, ICONS);
        mRecyclerView.setAdapter(mAdapter);

        // A click only records the position and closes the drawer.
        mAdapter.SetOnItemClickListener(new CustomDrawerAapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectItem(position);
            }
        });
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mDrawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                Intent i;
                mDrawerOpen = false;
                // navigation happens once the drawer has closed, based on the clicked position
                boolean registered = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getBoolean("registered", false);

                // Cases follow TITLES: 0 Topics, 1 Saved, 2 Forums, 3 Profile.
                switch (positionClicked) {
                    case 0: {
                        // start the main activity at pager position 1
                        i = new Intent(MessageActivity.this, MainActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("pagerPosition", 1);
                        i.putExtras(b);
                        // CLEAR_TOP removes activities above an existing MainActivity in the task,
                        // and finish() then closes this screen as well.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(i);
                        finish();
                    }
                    break;
                    // Same as case 0 but asks MainActivity for pager position 2.
                    case 1: {
                        // start the activity and get the saved fragment
                        i = new Intent(MessageActivity.this, MainActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("pagerPosition", 2);
                        i.putExtras(b);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                    break;
                    case 2: {
                        // Unlike cases 0 and 1 this keeps the chat screen open; the "for" extra
                        // goes to whichever activity is chosen.
                        if (!registered)
                            i = new Intent(MessageActivity.this, LoginActivity.class);
                        else
                            i = new Intent(MessageActivity.this, ForumActivity.class);
                        i.putExtra("for", "forums");
                        startActivity(i);
                    }
                    break;
                    case 3: {
                        // Unregistered users are sent to login with "for" set to "home" instead of
                        // the profile; this case falls through into default, which does nothing
                        // more.
                        if (registered) {
                            i = new Intent(MessageActivity.this, ProfileActivity.class);
                            startActivity(i);
                        } else {
                            i = new Intent(MessageActivity.this, LoginActivity.class);
                            Bundle b = new Bundle();
                            b.putString("for", "home");
                            i.putExtras(b);
                            startActivity(i);
                        }
                    }
                    default:
                        break;
                }
                // Reset so that closing the drawer without picking an item matches no case and
                // navigates nowhere.
                positionClicked = -1;
            }
        };
        mDrawer.setDrawerListener(mDrawerToggle);
        // Brings the toolbar toggle icon in line with the drawer's current open or closed state.
        mDrawerToggle.syncState();
        // =============== Drawer Code ENDS HERE ========================

        mDbHelper = DatabaseHelper.getInstance(context);
        // The same intent is reused for start, stop and bind so all three address
        // RQReceiveService.
        serviceIntent = new Intent(context, RQReceiveService.class);

        pb = (ProgressBar) findViewById(R.id.progress);
        pb.setVisibility(View.INVISIBLE);
        
        listView = (ListView) findViewById(R.id.list);
        linearSubscribeBtn = (LinearLayout) findViewById(R.id.linearSubscribe);

        subscribeBtn = (ImageButton) findViewById(R.id.subscribeBtn);
        subscribeBtn.setBackgroundResource(R.drawable.white_button);
        // Repeats the subscribe branch of sub_unsub_room for the panel's own button, with the same
        // check for an unbound service.
        subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRQService == null) return; // not bound yet, as sub_unsub_room checks
                mRQService.subscribeSingleRoom(email, ROUTING_KEY);
                room.setSubscribed(1);
                mDbHelper.updateRoom(room.getPk(), room);
                subUnsub.setText("Unsubscribe");
                subUnsub.setVisibility(View.VISIBLE);
                linearSubscribeBtn.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                messageBox.setVisibility(View.VISIBLE);
                send.setVisibility(View.VISIBLE);
                tvChatTurnedOFF.setVisibility(View.INVISIBLE);
                Toast.makeText(context, "subscribed to " + ROOM_NAME, Toast.LENGTH_SHORT).show();
            }
        });

        Intent intent = getIntent();
        // getStringExtra gives null and getIntExtra gives 0 when the launching intent lacks these
        // extras.
        this.ROOM_NAME = intent.getStringExtra("room_name");
        this.ROUTING_KEY = intent.getStringExtra("routing_key");
        this.ROOM_ID = intent.getIntExtra("id", 0);
        messageCounter = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getInt("messageCounter", 0);
        name = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getString("name", "Default");
        email = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getString("email", "Default");

        messageBox = (EditText) findViewById(R.id.out2);
        send = (ImageButton) findViewById(R.id.sendMessage);
        send.setBackgroundResource(R.drawable.grey_button);
        tvChatTurnedOFF = (TextView) findViewById(R.id.turnedOffTextView);
        // room supplies the subscription flag and the primary key used to filter message queries,
        // so it must be loaded before either is read.
        room = mDbHelper.getRoomObject(ROOM_ID); // set the current room
        subUnsub = (Button) findViewById(R.id.btn_sub_unsub);

        setTitle(ROOM_NAME);


        // Chat off: stop a running service and unbind if bound. Chat on: start and bind only when
        // it is not yet running; a service already running is bound later in onResume.
        if(isChatOff())
        {
            if(isMyServiceRunning(RQReceiveService.class)) // if Chat is OFF and service is running
            {
                stopService(serviceIntent);
                if(mBound)
                {
                    unbindService(mConnection);
                    mBound = false;
                }
            }
        }
        else
        {
            if(!isMyServiceRunning(RQReceiveService.class))
            {
                startService(serviceIntent);
                if(!mBound)
                {
                    bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
                    mBound = true;
                }
            }
        }

        // onResume repeats this block, so the null check keeps the receiver from being registered
        // twice.
        if(netReceiver == null)
        {
            internetIntentFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            internetIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            netReceiver = new NetReceiver();
            registerReceiver(netReceiver, internetIntentFilter);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any pending notification posted under NOTIFICATION_ID now that the chat screen is
        // open.
        notificationManager.cancel(NOTIFICATION_ID);
        
        sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        // Example: highest stored id 57 gives lastId 58; up to 20 rows come back, are reversed,
        // and if the first row is then id 38, lastId becomes 38 for the next scroll fetch.
        lastId = mDbHelper.getHighestMessageID() + 1;
        messageList = mDbHelper.getAllMessagesLimit(lastId, numberToFetch, room.getPk() );
        Collections.reverse(messageList);
        if(messageList.size()>0) {
            Log.e("FETCH" , "From " + lastId + " to " + messageList.get(0).getId());
            lastId = messageList.get(0).getId();
            Log.e("lastID", ": " + lastId);
        }

        // Each unread message (flag 0) in the loaded page is flagged 1 and written back one row at
        // a time.
        for (int i = 0; i < messageList.size(); i++) {
            if (messageList.get(i).getRead() == 0) {
                messageList.get(i).setRead(1);
                mDbHelper.updateMessage(messageList.get(i).getId(), messageList.get(i));
            }
        }

        // The chat starts hidden; onResume shows it when chat is on.
        makeListInvisible();

        // With TRANSCRIPT_MODE_NORMAL the list scrolls to new rows only if the last row is already
        // visible; stacking from the bottom keeps short lists at the bottom.
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        listView.setStackFromBottom(true);
        adapter = new MessageAdapter(this, R.layout.message_row_template, messageList);
        listView.setAdapter(adapter);

        // When scrolling stops with one of the first four rows visible, the position and offset
        // are saved and the next older page is loaded from lastId.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    if(view.getFirstVisiblePosition() <= 3) {
                        index = view.getFirstVisiblePosition();
                        View v = view.getChildAt(0);
                        // With no child view there is no offset to keep, so 0 is used.
                        top = (v == null) ? 0 : v.getTop();
                        FetchMessages fetch = new FetchMessages( lastId );
                        fetch.execute();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        if(getIntent().getExtras() != null)
        {
            // A "messageArray" extra triggers a reload of all stored messages and a MESSAGE_ACK
            // broadcast, as onNewIntent does for an already running instance.
            if( getIntent().getExtras().containsKey("messageArray") )
            {
                mDbHelper = DatabaseHelper.getInstance(context);
                messageList = mDbHelper.getAllMessages();
                Log.e("DATABASE 1", "Size = " + messageList.size());
                adapter.notifyDataSetChanged();
                Log.e("OnNEWINTENT" , "Sending for clearance");
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.example.rabbitmq.MESSAGE_ACK");
                // setPackage limits delivery of the broadcast to receivers in this app.
                broadcastIntent.setPackage(getPackageName());
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendBroadcast(broadcastIntent);
            }
        }

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentDateandTime;
                Message msg;
                if(isNetworkOn)
                {
                    message = messageBox.getText().toString();
                    // Whitespace-only text is rejected with a toast and nothing is sent.
                    if(message.trim().compareTo("") == 0)
                        Toast.makeText(context, "Please Enter some text", Toast.LENGTH_SHORT).show();
                    else
                    {
                        currentDateandTime = sdf.format(new Date());
                        String uid = email + Integer.toString(messageCounter);
                        messageCounter += 1;
                        getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("messageCounter", messageCounter).commit();
                        msg = new Message(0, uid, name, email, message, currentDateandTime, ROOM_ID, 1, 0);
                        Log.e("ONCLICK", msg.convertToJSON().toString());
                        // The message is shown right away, before publishing finishes; SendMessage
                        // later marks this same object as sent when the publish succeeds.
                        SendMessage sendMsg = new SendMessage(msg);
                        sendMsg.execute();
                        messageList.add(msg);
                        adapter.notifyDataSetChanged();
                        // Jumps to the last row so the new message is visible even if the user had
                        // scrolled up.
                        listView.setSelection(listView.getAdapter().getCount()-1);
                        messageBox.getText().clear();
                    }
                }
                else
                    Toast.makeText(context, "Please connect to Internet", Toast.LENGTH_LONG).show();
            }
        });

    }


    /**
     * The service is reached through a LocalBinder cast, which only works for an in-process
     * service; mRQService becomes non-null here and stays set after a disconnect, which only
     * clears mBound.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            RQReceiveService.LocalBinder binder = (RQReceiveService.LocalBinder) service;
            mRQService = binder.getService();
            Log.e("Message Activity","MRQService Ceated");
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Publishes through a MESSAGE_PUB_REQ broadcast to the app's own package instead of a direct
     * service call, passing exchange, routing key, type and body as extras.
     */
    public void publish_message_intent(String mExchange,
                                       String routingKey,
                                       String mExchangeType,
                                       String message )
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.rabbitmq.MESSAGE_PUB_REQ");
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("EXCHANGE_NAME", mExchange);
        broadcastIntent.putExtra("ROUTING_KEY", routingKey);
        broadcastIntent.putExtra("EXCHANGE_TYPE", mExchangeType);
        broadcastIntent.putExtra("MESSAGE", message);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
        Log.e("MainActivity: ", "message sent for service");
    }


    /**
     * Runs when a new intent is delivered to an existing instance; it handles the "messageArray"
     * extra the same way onCreate does.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("OnNEWINTENT" , "entering new intent");
        if(intent != null)
        {
            Log.e("OnNEWINTENT" , "intent is not null");
            if(intent.getExtras() != null)
            {
                if( intent.getExtras().containsKey("messageArray") )
                {
                    mDbHelper = DatabaseHelper.getInstance(context);
                    messageList = mDbHelper.getAllMessages();
                    Log.e("DATABASE", "Size = " + messageList.size());
                    adapter.notifyDataSetChanged();
                    Log.e("OnNEWINTENT" , "Sending for clearance");
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.rabbitmq.MESSAGE_ACK");
                    broadcastIntent.setPackage(getPackageName());
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendBroadcast(broadcastIntent);
                }
            }
        }
    }

    @Override
    public void onResume()
	{
        super.onResume();
        // The drawer click listener is set again on every resume.
        mAdapter.SetOnItemClickListener(new CustomDrawerAapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectItem(position);
            }
        });

        // Paging starts over from the newest message each time the screen resumes.
        pageNumber = 1;
        lastId = mDbHelper.getHighestMessageID() + 1;
        numberToFetch = 20;
        boolean isChatOFF = isChatOff();
        Log.e("CHATOFF" , "Chat is " + isChatOFF);
        // Chat off: the list is hidden and any bind is released whether or not the service was
        // running; the service is stopped only if it was running.
        if (isChatOFF) 
        {
            if(isMyServiceRunning(RQReceiveService.class))
            {
                Log.e("CHATOFF", "Stopping service ");
                stopService(serviceIntent);
                makeListInvisible();
                if(mBound)
                {
                    unbindService(mConnection);
                    mBound = false;
                }
            }
            else
            {
                makeListInvisible();
                if(mBound)
                {
                    unbindService(mConnection);
                    mBound = false;
                }
            }
        }
        else //chat is not off
        {
            // Chat on: start the service if needed and show the chat, then hide it again below if
            // the room is not subscribed.
            if(!isMyServiceRunning(RQReceiveService.class))
            {
                Log.e("CHATOFF", "starting service");
                startService(serviceIntent);
                makeListVisible();
                if(!mBound)
                {
                    bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
                    mBound = true;
                }
            }
            else
            {
                makeListVisible();
            }

            // Only a flag of 1 counts as subscribed here; the views were already made visible by
            // makeListVisible.
            if(room.getSubscribed() == 1)
            {
                // You are subscribed
                subUnsub.setText("Unsubscribe");
            }
            else
            {
                listView.setVisibility(View.INVISIBLE);
                messageBox.setVisibility(View.INVISIBLE);
                send.setVisibility(View.INVISIBLE);
                subUnsub.setVisibility(View.GONE);
                linearSubscribeBtn.setVisibility(View.VISIBLE);
                Log.e("SUBunSUB", "Made it invisible");
            }
        }

        // Covers a service that was already running, since the branches above bind only after
        // starting it themselves.
        if(!mBound && !isChatOFF)
        {
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            mBound = true;
        }

        // receiver is null on every resume after onPause, so this block re-registers it through
        // RQReceiveService and rebuilds the first page with a new adapter around the new list.
        if(receiver == null)
        {
            filter = new IntentFilter(ResponseReceiver.ACTION_RESP);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new ResponseReceiver();
            RQReceiveService.registerChatReceiver(this, receiver, filter);
            messageList.clear();

            messageList = mDbHelper.getAllMessagesLimit(lastId, numberToFetch, room.getPk() );
            Collections.reverse(messageList);
            if(messageList.size()>0) {
                Log.e("FETCH onResume" , "From " + lastId + " to " + messageList.get(0).getId());
                lastId = messageList.get(0).getId();
                Log.e("lastID  onResume", ": " + lastId);
            }

            // The old adapter is cleared before the new one replaces it on the list view.
            adapter.clear();
            adapter = new MessageAdapter(this, R.layout.message_row_template, messageList);
            listView.setAdapter(adapter);
        }

        if(netReceiver == null)
        {
            internetIntentFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            internetIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            netReceiver = new NetReceiver();
            registerReceiver(netReceiver, internetIntentFilter);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        // Sent on every resume, so the acknowledgement goes out whether or not new messages
        // arrived.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.rabbitmq.MESSAGE_ACK");
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);

        alive = true;
        Log.e("MessageActivity", "on resume ended");
    }

    /**
     * Both receivers are unregistered and nulled so that onResume registers fresh ones; while
     * paused, incoming broadcasts do not reach this screen.
     */
    @Override
    protected void onPause() 
    {
        super.onPause();
        if(receiver != null)
        {
            unregisterReceiver(receiver);
            receiver = null;
        }
        
        if(netReceiver != null)
        {
            unregisterReceiver(netReceiver);
            netReceiver = null;
        }
        alive = false;
    }

    /**
     * Shows the chat views and hides the chat-off notice; the subscription check in onResume may
     * hide them again.
     */
    public void makeListVisible()
    {
        listView.setVisibility(View.VISIBLE);
        messageBox.setVisibility(View.VISIBLE);
        send.setVisibility(View.VISIBLE);
        subUnsub.setVisibility(View.VISIBLE);
        tvChatTurnedOFF.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the chat views and shows the notice pointing the user to settings.
     */
    public void makeListInvisible()
    {
        listView.setVisibility(View.INVISIBLE);
        messageBox.setVisibility(View.INVISIBLE);
        send.setVisibility(View.INVISIBLE);
        subUnsub.setVisibility(View.INVISIBLE);
        tvChatTurnedOFF.setVisibility(View.VISIBLE);
        tvChatTurnedOFF.setText("Please Turn on from Settings");
    }
    /**
     * Navigation waits for onDrawerClosed, which reads positionClicked.
     */
    public void selectItem(int position) {
        positionClicked = position;
        mDrawer.closeDrawer(mRecyclerView);
    }

    @Override
    public void onStart() 
    {
        super.onStart();
        // Paired with reportActivityStop in onStop so analytics records when this screen is shown.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() 
    { 
        super.onStop();  			
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.menu_message, menu);
        return true;
    }

    /**
     * Only the settings item is handled here; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id)
        {
            case R.id.action_settings:
                Intent i = new Intent(MessageActivity.this, SettingsActivity.class);
                startActivity(i);
                return true;
        } 
        return super.onOptionsItemSelected(item);
    }

    /**
     * Captures lastId at creation, queries the next page on a background thread, then on the UI
     * thread prepends it, marks rows read and restores the scroll position.
     */
    private class FetchMessages extends AsyncTask<Void,Void,ArrayList<Message> >
    {
        int last;
        public FetchMessages(int lastID)
        {
            last = lastID;
        }

        @Override
        protected ArrayList<Message> doInBackground(Void... params) {
            // Writes the shared lastId field from the worker thread; the UI thread reads it for
            // the next fetch.
            lastId = last;
            ArrayList<Message> msgList = mDbHelper.getAllMessagesLimit(lastId, numberToFetch, room.getPk());

            Collections.reverse(msgList);
            if(msgList.size()>0) {
                lastId = msgList.get(0).getId();
                Log.e("FETCH" , "From " + lastId + " to " + msgList.get(0).getId());
            }
            return msgList;
        }

        @Override
        protected void onPostExecute(ArrayList<Message> msgList)
        {
            // Older messages go at index 0 so they appear above the ones already shown.
            messageList.addAll(0, msgList);
            Log.e("lastID" , ": " + lastId);
            // Walks the whole list, not just the new page; rows already flagged read are skipped.
            for (int i = 0; i < messageList.size(); i++) {
                if (messageList.get(i).getRead() == 0) {
                    messageList.get(i).setRead(1);
                    mDbHelper.updateMessage(messageList.get(i).getId(), messageList.get(i));
                }
            }
            adapter.notifyDataSetChanged();
            // Example: first visible index 2 at offset -15 with 20 rows prepended gives
            // setSelectionFromTop(22, -15), keeping the same row at the same place.
            listView.setSelectionFromTop(index + msgList.size(), top);
        }
    }


    /**
     * Expects the message JSON in the "omsg" extra; messages for other rooms are dropped without
     * an acknowledgement, and matching ones are appended and acknowledged with MESSAGE_ACK.
     */
    public class ResponseReceiver extends BroadcastReceiver 
    {
        public static final String ACTION_RESP = "com.example.rabbitmq.MESSAGE_RECEIVED";
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String text = intent.getStringExtra("omsg");
            Log.e("Broadcast Receiver", text);
            Message received = Message.convertJsonToMessage(text);
            if (received.getRoom() == ROOM_ID) {
                messageList.add(received);
                adapter.notifyDataSetChanged();
                Log.v("MessageAct -> Response", text);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.example.rabbitmq.MESSAGE_ACK");
                broadcastIntent.setPackage(getPackageName());
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * A CONNECTED state sets isNetworkOn to true and EXTRA_NO_CONNECTIVITY set to true sets it to
     * false; any other change leaves the flag unchanged.
     */
    public class NetReceiver extends BroadcastReceiver 
    {

        @Override
        public void onReceive(Context context, Intent intent) 
        {
            if(intent.getExtras()!=null) 
            {
                NetworkInfo ni=(NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                if(ni!=null && ni.getState()==NetworkInfo.State.CONNECTED) 
                {
                    Log.e("app","Network " + ni.getTypeName() + " connected");
                    isNetworkOn = true;
                }
            }
            if(intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false)) 
            {
                Log.e("app","There's no network connectivity");
                isNetworkOn = false;
            }
        }
    }
    // -------------------------------------------------------------------
    @Override
    public void onBackPressed() 
    {
        // With the drawer open, Back only closes it; otherwise the screen closes and
        // messageCounter is committed to BOOT_PREF.
        if (mDrawerOpen) {
            mDrawer.closeDrawer(mRecyclerView);
            mDrawerOpen = false;
        }
        else {
            super.onBackPressed();
            getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("messageCounter", messageCounter).commit();
        }
    }

    @Override
    public void onDestroy() 
    {
        // The receivers are normally already null after onPause; this also releases the service
        // bind, which onPause keeps.
        super.onDestroy();
        if (receiver != null) 
        {
            unregisterReceiver(receiver);
            receiver = null;
        }
        
        if (netReceiver != null) 
        {
            unregisterReceiver(netReceiver);
            netReceiver = null;
        }

        if(mBound)
        {
            unbindService(mConnection);
            mBound = false;
        }
    }
    /**
     * Adds the routing key to the message JSON and publishes it through the bound service; a false
     * result, including an unbound service, shows a toast and leaves the message unsent.
     */
    private class SendMessage extends AsyncTask<Void,Void,Boolean>
    {
        private Message msg;

        public SendMessage(Message msg)
        {
            this.msg = msg;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            JSONObject jObj = msg.convertToJSON();
            try {
                // A JSONException here is only printed, and the message is still published without
                // the key.
                jObj.put("routingKey", ROUTING_KEY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (mRQService == null) return false; // not bound: shown as not sent
            return mRQService.publishMessage(EXCHANGE_NAME, ROUTING_KEY, EXCHANGE_TYPE, jObj.toString());
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if(!result)
                Toast.makeText(getApplicationContext() , "Please check internet" , Toast.LENGTH_SHORT).show();
            else
            {
                // Flags the object already in messageList as sent and redraws so the row shows the
                // new state.
                msg.setSent(1);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Matches the class name against every running service the ActivityManager reports, returning
     * true on the first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
