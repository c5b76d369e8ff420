/*
 * Shows a drawer screen whose five pager tabs each hold a RoomListFragment, and keeps a background
 * message service started or stopped according to the "turnOffChat" preference. On creation it
 * either builds the tabs at once from stored rooms, or, on a first boot with a connection, runs
 * FetchRooms to download the room list, store new rooms through DatabaseHelper and then build the
 * tabs. A drawer tap only records a position, and the drawer-closed callback opens the matching
 * screen. While resumed, a ResponseReceiver passes each broadcast message's room to the listener
 * so a row can refresh. The search bar sends typed text to the fragment of the current tab.
 */
package com.pridanor.currentAffairs;

import amqp.RQReceiveService;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import fragments.RoomListFragment;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import objects.CustomDrawerAapter;
import objects.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilities.DatabaseHelper;
import utilities.RestClient;
import utilities.SlidingTabLayout;
import utilities.Utils;

/**
 * Silences deprecation warnings from calls used below, such as setDrawerListener and
 * Resources.getColor(int).
 */
@SuppressWarnings("deprecation")
public class RoomListActivity extends AppCompatActivity {


    /*===============================================================================
     * 
     * Helper objects
     */
    public Context context;
    /**
     * Shared helper from DatabaseHelper.getInstance; FetchRooms writes downloaded rooms through it
     * on the main thread in onPostExecute.
     */
    public DatabaseHelper mDbHelper;

    /****************************************************************
     * Global layour variables
     */
    public Toolbar toolbar;
    /**
     * One message view serves both the offline notice and the fetch-error notice; it starts
     * invisible.
     */
    public TextView noItems;
    public ProgressBar pb;
    /**
     * Its drawer view is the RecyclerView, which is why closeDrawer is passed mRecyclerView.
     */
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Set by the toggle's open and close callbacks and read by onBackPressed, so Back closes the
     * drawer before anything else.
     */
    private boolean mDrawerOpen = false;
    public ImageButton searchButton;
    public EditText searchBox;
    public RelativeLayout searchBoxRel;
    public RoomListFragment rf;

    /*********************** For Pager ***********************************************/
    ViewPagerAdapter adapter;
    /**
     * Hidden while offline or while the first fetch runs, and shown once its adapter is set.
     */
    ViewPager pager;
    SlidingTabLayout tabs;
    /**
     * Tab labels in tab order; label i pairs with RoomListFragment.newInstance(i) from
     * getFragments.
     */
    CharSequence Titles[] = {"SUBSCRIBED", "CITIES", "STATES", "SUBJECTS", "OTHERS"};
    /**
     * Used as the pager's page count, so it must not exceed the five fragments that getFragments
     * builds, or getItem would index past the list.
     */
    int Numboftabs = 5;

    /**************** Fot Drawer **********************************************************/
    String TITLES[] = {"Topics", "Saved", "Forums", "Profile"};
    /**
     * Parallel to TITLES; the drawer-close switch maps positions 0 to 3 to Topics, Saved, Forums
     * and Profile in this order.
     */
    int ICONS[] = {R.drawable.internet_new, R.drawable.floppy, R.drawable.forum_new, R.drawable.person_new};
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private CustomDrawerAapter mAdapter;
    /**
     * -1 means no drawer choice is pending. selectItem sets it, and onDrawerClosed acts on it and
     * resets it, so a close without a tap opens nothing.
     */
    public int positionClicked = -1;

    /*************************** For HTTP Client  *****************************************/
    private JSONArray list = null;
    /**
     * Last text read from the search box, rewritten on each keystroke, search action or button
     * press.
     */
    public String searchString = "";
    /**
     * True while the search bar is shown; onBackPressed hides the bar before it lets Back leave
     * the activity.
     */
    public boolean searching = false;
    /**
     * Non-null only between registration in onResume and unregistration in onPause or onDestroy;
     * the null checks keep either path from unregistering twice.
     */
    private ResponseReceiver receiver = null;
    private IntentFilter filter;


    /***********************************************************************************/

    /*************************************************************************
     * For Rabbit MQ service
     */

    private RQReceiveService mRQService;
    /**
     * Set to true as soon as bindService is called, before onServiceConnected runs, so it records
     * that a bind was requested; mRQService stays null until the binder arrives.
     */
    boolean mBound = false;
    private Intent serviceIntent;

    /*****************************************************************************************************
     * Connection with RQSetivce Class
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            RQReceiveService.LocalBinder binder = (RQReceiveService.LocalBinder) service;
            // The cast holds only because the binder comes from RQReceiveService in this process;
            // mRQService is the direct handle to that service from here on.
            mRQService = binder.getService();

            Log.e("Message Activity", "MRQService Ceated");
            mBound = true;
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName arg0) {
            // The system calls this when the service's process goes away, not on unbindService;
            // clearing the flag lets the next onResume bind again.
            mBound = false;
        }
    };


    /*******************************************************************************/
    public interface RoomFragmentInterface {
        /**
         * Given a room id taken from a received message, the implementer refreshes that room's
         * row.
         */
        public void updateRow(int roomId);
    }
    /**
     * Target of ResponseReceiver's row updates; while it is null, incoming messages are only
     * logged.
     */
    public RoomFragmentInterface listener;

    private boolean isChatOff(){

        // Reads the default shared preferences, so chat counts as on when the key was never
        // written.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("turnOffChat", false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.pridanor.currentAffairs.R.layout.room_list);

        // Get tracker.
        ((CivilServiceGuide) getApplication()).getTracker(CivilServiceGuide.TrackerName.APP_TRACKER);


        SharedPreferences settings = getSharedPreferences("BOOT_PREF", MODE_PRIVATE);
        // commit writes synchronously on the main thread; the same settings object is read again
        // below for firstchatboot.
        settings.edit().putBoolean("firstForumBoot", false).commit();

        context = getApplicationContext();
        // The application context is passed so the singleton helper does not hold on to this
        // activity.
        mDbHelper = DatabaseHelper.getInstance(context);


        /**************** Rabbit MQ Intent
         */
        serviceIntent = new Intent(context, RQReceiveService.class);


        /***************************************************************************************************************
         * TOOLBAR
         */

        toolbar = (Toolbar) findViewById(com.pridanor.currentAffairs.R.id.tool_bar);
        setSupportActionBar(toolbar);
        setTitle(com.pridanor.currentAffairs.R.string.app_name);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        /**************************************************************************************************/
        /***************************************************************************************
         * TABS AND PAGER CODE
         */

        pager = (ViewPager) findViewById(com.pridanor.currentAffairs.R.id.pager);


        /*****************************************************************/
        /*
         DECLARING RECYCLERVIEW
          */
        mRecyclerView = (RecyclerView) findViewById(com.pridanor.currentAffairs.R.id.RecyclerView);
        // Lets the list skip relayout on item changes, which fits the four fixed drawer entries.
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new CustomDrawerAapter(context, TITLES, ICONS);
        mRecyclerView.setAdapter(mAdapter);
        // A tap does not navigate here; selectItem only records the position and closes the
        // drawer.
        mAdapter.SetOnItemClickListener(new CustomDrawerAapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {

                selectItem(position);
            }


        });


        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mDrawer = (DrawerLayout) findViewById(com.pridanor.currentAffairs.R.id.drawer_layout);

        // Besides driving the home icon, this toggle's close callback is where drawer navigation
        // happens, once the drawer has finished sliding shut.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, toolbar,
                com.pridanor.currentAffairs.R.string.drawer_open, com.pridanor.currentAffairs.R.string.drawer_close) {

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                mDrawerOpen = true;


            }

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                mDrawerOpen = false;

                // Read at each close so a login completed since the last close is seen; Forums and
                // Profile branch on it.
                SharedPreferences settings = getSharedPreferences("BOOT_PREF", MODE_PRIVATE);
                boolean registerCheck = settings.getBoolean("registered", false);


                // Open the screen for the drawer item picked before the drawer closed
                switch (positionClicked) {

                    // Topics and Saved both reopen MainActivity, at pager page 1 or 2; CLEAR_TOP
                    // drops activities above an existing MainActivity, and this screen finishes
                    // itself.
                    case 0:
                        Intent topicsIntent = new Intent(RoomListActivity.this, MainActivity.class);

                        // Bundle to pass user selected
                        Bundle topicsBundle = new Bundle();
                        topicsBundle.putInt("pagerPosition", 1);
                        topicsIntent.putExtras(topicsBundle);
                        topicsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(topicsIntent);
                        RoomListActivity.this.finish();
                        break;
                    case 1:
                        Intent i = new Intent(RoomListActivity.this, MainActivity.class);

                        // Bundle to pass user selected
                        Bundle b = new Bundle();
                        b.putInt("pagerPosition", 2);
                        i.putExtras(b);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        RoomListActivity.this.finish();

                        break;
                    case 2:
                        Intent intent;

                        // Unregistered users go to LoginActivity instead of ForumActivity; both
                        // get the extra for=forums, and this screen stays on the back stack.
                        if (!registerCheck)
                            intent = new Intent(RoomListActivity.this, LoginActivity.class);
                        else
                            intent = new Intent(RoomListActivity.this, ForumActivity.class);
                        intent.putExtra("for", "forums");
                        startActivity(intent);

                        break;
                    case 3: {
                        // Registered users see their profile; others are sent to log in, with
                        // for=home instead of the forums value.
                        if (registerCheck) {

                            intent = new Intent(RoomListActivity.this, ProfileActivity.class);

                            startActivity(intent);

                        } else{
                            intent = new Intent(RoomListActivity.this, LoginActivity.class);

                            Bundle loginBundle = new Bundle();
                            loginBundle.putString("for", "home");
                            intent.putExtras(loginBundle);

                            startActivity(intent);
                        }

                        break;
                    }
                    default:
                        break;
                }
                // Reset so a later close by swipe or by Back does not repeat the last navigation.
                positionClicked = -1;


            }
        };


        // Set the drawer toggle as the DrawerListener
        mDrawer.setDrawerListener(mDrawerToggle);
        // Brings the toggle icon in line with the drawer's current state after setup.
        mDrawerToggle.syncState();


/************************************************************************************************************
 * OTHER VARIABLES
 */
        pb = (ProgressBar) findViewById(com.pridanor.currentAffairs.R.id.progress);
        pb.setVisibility(View.INVISIBLE);

        noItems = (TextView) findViewById(com.pridanor.currentAffairs.R.id.emptyTextView);
        noItems.setVisibility(View.INVISIBLE);

        searchBoxRel = (RelativeLayout) findViewById(R.id.relativeSearch);
        // GONE rather than INVISIBLE, so the hidden search bar takes no layout space until the
        // search menu item shows it.
        searchBoxRel.setVisibility(View.GONE);

        searchBox = (EditText) findViewById(R.id.searchText);

        searchButton = (ImageButton) findViewById(R.id.search_button1);
        searchButton.setBackgroundResource(R.drawable.white_button);


        /*****************************************************************
         * MAKING TABS AND PAGER
         * 1. Creating Empty View
         * 2. Checking if app is bootint for first time
         * 3. If internet connection is Off then display internet OFFLINE
         * 3. If is first time boot, then show loading symbol and then make Fragments and set them to the Adapter
         *      and for next time when boot happens, we will make Fragments from Database
         * 4. We will show the tabs and pager.
         */

        if (Utils.isOnline(context) == false) {
            // Offline: no tabs are built, no fetch starts, and the service start/stop block below
            // is skipped; onResume still applies that policy.
            noItems.setText("Please turn on internet and try again");
            pager.setVisibility(View.INVISIBLE);
            noItems.setVisibility(View.VISIBLE);


        } else {

            // Defaults to true, so a device that never finished a fetch downloads rooms; only
            // FetchRooms' completion path writes false.
            boolean firstChatBoot = settings.getBoolean("firstchatboot", true);


            if (firstChatBoot) {


                pager.setVisibility(View.INVISIBLE);
                pb.setVisibility(View.VISIBLE);

                // Runs off the main thread; the tabs are built later, in onPostExecute, once the
                // rooms are stored.
                FetchRooms fr = new FetchRooms("http://forum-api.example/fapi/chatroom/");
                fr.execute();

            } else {

                // Later boots build the tabs straight from stored rooms, one fragment for each
                // index from 0 to 4.
                List<Fragment> fs = getFragments();
                adapter = new ViewPagerAdapter(getSupportFragmentManager(), Titles, Numboftabs, fs);

                pager = (ViewPager) findViewById(R.id.pager);
                pager.setAdapter(adapter);

                tabs = (SlidingTabLayout) findViewById(R.id.tabs);
                tabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width

                // Setting Custom Color for the Scroll bar indicator of the Tab View
                tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                    @Override
                    public int getIndicatorColor(int position) {
                        // Each tab gets the same indicator color, whatever its position.
                        return getResources().getColor(com.pridanor.currentAffairs.R.color.tabsScrollColor);
                    }
                });
                tabs.setViewPager(pager);
            }

            // Same policy as onResume: with chat off, a running service is stopped and the binding
            // dropped; with chat on, the service is started and bound only if it is not running
            // yet.
            if ( isChatOff()) {
                if ( isMyServiceRunning(RQReceiveService.class)) {
                    stopService(serviceIntent);
                    if (mBound) {
                        unbindService(mConnection);
                        mBound = false;
                    }
                }
            } else {
                if (!isMyServiceRunning(RQReceiveService.class)) {
                    startService(serviceIntent);
                    if (!mBound) {
                        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
                        mBound = true;
                    }
                }

            }

        }

    }


    /*************************************************************************************************/
    /*******************************************************************
     * DRAWER SELECTED IT
     */


    private void selectItem(int position) {

        // The drawer-close callback reads this value after the closing animation ends.
        positionClicked = position;

        // The selected item is handled once the drawer has closed
        mDrawer.closeDrawer(mRecyclerView);
    }

    /**
     * Each call builds new instances for indexes 0 to 4, so the first-boot and later-boot paths
     * never share fragments.
     */
    private List<Fragment> getFragments() {


        List<Fragment> fList = new ArrayList<Fragment>();

        for (int i = 0; i < 5; i++) {
            fList.add(RoomListFragment.newInstance(i));
        }
        return fList;
    }


    /*************************************************************************************************/
    /**************************** For GOOGLE ANALYTICS RELATED WORK **********************************/
    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen's visible time to Google Analytics, paired with reportActivityStop
        // in onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }


    /*************************************************************************************************/
    /****************************
     * Resuming the activity
     */
    @Override
    public void onResume() {
        super.onResume();


        // Sets the same drawer click handler as onCreate, on each resume.
        mAdapter.SetOnItemClickListener(new CustomDrawerAapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {

                selectItem(position);
            }


        });

        // Read on each resume, so a change made in SettingsActivity takes effect when the user
        // comes back.
        boolean chatOff = isChatOff();

        Log.e("CHATOFF", "Chat is " + chatOff);

        if(chatOff){
            if(isMyServiceRunning(RQReceiveService.class)){
                Log.e("CHATOFF", "Stopping service " );
                stopService(serviceIntent);
                if(mBound){
                    unbindService(mConnection);
                    mBound = false;
                }
            }
            else{
                // The service is already gone but a bind is still recorded, so the binding is
                // released to keep the flag in step.
                if(mBound){
                    unbindService(mConnection);
                    mBound = false;
                }
            }
        }else{
            if(!isMyServiceRunning(RQReceiveService.class)) {
                Log.e("CHATOFF", "starting service");
                startService(serviceIntent);
                if (!mBound) {
                    bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
                    mBound = true;
                }

            }
        }

        /** Binding to RQService***/
        if (!mBound && !chatOff) {
            // Covers chat on with the service already running but not bound by this instance.
            // Example: service running, mBound false, chat on, so the block above does nothing and
            // this line binds.
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

            mBound = true;
        }


        /***************
         * Registering Broadcast Receiver with Service
         */


        if (receiver == null) {

            // Matches only the service's message-received action in the default category; a new
            // receiver is made on each resume after onPause cleared it.
            filter = new IntentFilter(ResponseReceiver.ACTION_RESP);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new ResponseReceiver();
            // Registration goes through RQReceiveService.registerChatReceiver, while onPause and
            // onDestroy undo it with this activity's unregisterReceiver.
            RQReceiveService.registerChatReceiver(this, receiver, filter);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Messages broadcast while paused are not delivered to this screen; onResume registers a
        // new receiver.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }


    public void onDestroy() {

        // Receiver and binding are released here as well, for paths where they are still held when
        // the activity is destroyed.
        super.onDestroy();

        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        /** Ubinding from RQService**/
        if (mBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            // Cleared so no later path tries to unbind a second time.
            mBound = false;
        }

    }

    /*******************************************************************************************************
     * Broadcast Reciever
     * Receives the chat messages broadcast by the RabbitMQ service and
     * refreshes the row of the room the message belongs to
     */


    public class ResponseReceiver extends BroadcastReceiver {

        /**
         * The filter in onResume is built from this value, so it must match the action the service
         * broadcasts with.
         */
        public static final String ACTION_RESP = "com.example.rabbitmq.MESSAGE_RECEIVED";

        @Override
        public void onReceive(Context context, Intent intent) {

            // The omsg extra carries the message as JSON text, which Message.convertJsonToMessage
            // parses to find its room.
            String text = intent.getStringExtra("omsg");
            Log.e("RoomListActivity", text);


            Message message = Message.convertJsonToMessage(text);

            if (listener != null) // no tabs yet while the first fetch runs or after it failed
                listener.updateRow(message.getRoom());


        }

    }


    /**
     * Check if the given service is running
     * return true if it is else false
     */

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Scans the running services the system reports, with no count limit, and compares fully
        // qualified class names; false means no returned entry matched.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /*************************************************************************************************/
    /**************************
     * For Creating the toolbar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(com.pridanor.currentAffairs.R.menu.menu_room_list, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    /*****************************************************************************************************/
    /**********************************
     * User Clicked Menu Item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case com.pridanor.currentAffairs.R.id.action_settings:


        // Settings returns true at once; the search case instead leaves the switch and reaches the
        // superclass call at the end.
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
        return true;

            case R.id.action_search:
                // Search mode shows the bar and attaches handlers for the keyboard search action,
                // each text change and the search button.
                searching = true;
                searchBoxRel.setVisibility(View.VISIBLE);

                searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            if (adapter == null) return false; // no tabs yet: offline or still fetching
                            // Takes the fragment for the visible tab from the adapter's list, so
                            // the query goes to the page the user is looking at, along with that
                            // fragment's typeText value.
                            rf = (RoomListFragment) adapter.getItem(pager.getCurrentItem());
                            searchString = searchBox.getText().toString();
                            rf.searchRoomMethod(searchString, rf.typeText);
                            handled = true;
                        }
                        return handled;
                    }
                });

                searchBox.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Live search: each keystroke reruns the search on the current tab; before
                        // any tabs exist, only searchString is kept.
                        searchString = searchBox.getText().toString();
                        if (adapter == null) return;
                        rf = (RoomListFragment) adapter.getItem(pager.getCurrentItem());
                        searchString = searchBox.getText().toString();
                        Log.e("TYPE = ", rf.typeText);
                        rf.searchRoomMethod(searchString, rf.typeText);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same guard as the other handlers: with no adapter there is no fragment
                        // to search.
                        if (adapter == null) return;
                        rf = (RoomListFragment) adapter.getItem(pager.getCurrentItem());
                        searchString = searchBox.getText().toString();
                        rf.searchRoomMethod(searchString, rf.typeText);
                    }
                });

        }

        // Reached by the search case and by any other item not handled above.
        return super.onOptionsItemSelected(item);
    }

/**********************************************************************************************************************/


    /***********************************************************************************************************************
     * Called when the user presses the back button
     */
    @Override
    public void onBackPressed() {
        // Back closes layers in order: first the drawer, then the search bar, then the activity.
        if (mDrawerOpen) {
            mDrawer.closeDrawer(mRecyclerView);
            mDrawerOpen = false;
        } else {
            if (searching) {
                searchBoxRel.setVisibility(View.GONE);
                searching = false;
            } else {
                super.onBackPressed();


            }
        }
    }


    /*****************************************************************************************************************
     * Async Task for fetching the chat rooms
     */
    private class FetchRooms extends AsyncTask<String, Integer, String> {

        /**
         * Endpoint for the room list, given when the task is created.
         */
        String URL;

        public FetchRooms(String u) {
            URL = u;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        protected String doInBackground(String... params) {

            // Runs off the main thread; connection failures are only logged, and whatever response
            // the client then holds goes on to onPostExecute to be checked.
            RestClient client = new RestClient(URL, context);
            String response = null;
            publishProgress(0);
            try {
                client.Execute(RestClient.RequestMethod.GET);
            } catch (ConnectException ce) {
                ce.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // A cancelled task hands back null instead of the client's response.
            if (isCancelled()) {
                publishProgress(1);
                response = null;
            } else
                response = client.getResponse();


            return response;
        }


        protected void onPostExecute(String response) {


            // Anything Utils.isJson rejects shows the error and leaves firstchatboot true, so the
            // next boot fetches again.
            if (!Utils.isJson(response)) {

                noItems.setText("Network Error, Could not Fetch the data");
                noItems.setVisibility(View.VISIBLE);

                pb.setVisibility(View.INVISIBLE);


            } else {

                try {
                    // The response must be a top-level array of room objects; any other JSON lands
                    // in the catch below.
                    list = new JSONArray(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Not a list of rooms: shown as the failed fetch above, to be fetched again next time
                    noItems.setText("Network Error, Could not Fetch the data");
                    noItems.setVisibility(View.VISIBLE);
                    pb.setVisibility(View.INVISIBLE);
                    return;
                }


                try {

                    // Inserts only rooms whose routingKey is not stored yet, so a repeated fetch
                    // adds no duplicates. Example: keys a, b and c with b already stored creates
                    // rows for a and c, each with 0 as the last argument.
                    for (int i = 0; i < list.length(); i++) {

                        JSONObject jObj = list.getJSONObject(i);

                        if (!mDbHelper.RoomExists(jObj.getString("routingKey")))
                            mDbHelper.createRoom(jObj.getString("roomName"), jObj.getString("roomType"), jObj.getString("routingKey"),0);

                    }
                } catch (JSONException e) {
                    // A malformed entry stops the loop; rooms stored before it are kept, the tabs
                    // are still built and firstchatboot is still set to false.
                    Log.e("jsonFile", "1:error while parsing json");
                }

                // The tabs are built only after the rooms are stored, so the database already
                // holds them when the fragments are created.
                if (!isCancelled()) {

                    pb.setVisibility(View.INVISIBLE);
                    pager.setVisibility(View.VISIBLE);

                    List<Fragment> fs = getFragments();
                    adapter = new ViewPagerAdapter(getSupportFragmentManager(), Titles, Numboftabs, fs);


                    pager = (ViewPager) findViewById(R.id.pager);
                    pager.setAdapter(adapter);
                    tabs = (SlidingTabLayout) findViewById(R.id.tabs);
                    tabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width

                    // Setting Custom Color for the Scroll bar indicator of the Tab View
                    tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                        @Override
                        public int getIndicatorColor(int position) {
                            return getResources().getColor(com.pridanor.currentAffairs.R.color.tabsScrollColor);
                        }
                    });
                    tabs.setViewPager(pager);


                    // Rooms are stored now, later boots build the tabs from the database
                    SharedPreferences settings = getSharedPreferences("BOOT_PREF", MODE_PRIVATE);
                    settings.edit().putBoolean("firstchatboot", false).commit();
                }


            }


        }
    }


    /*****************************************************************************************************************
     * Pager adapter holding one room list fragment per tab
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * getItem returns the stored instance for a position, not a new one, and the search
         * handlers fetch fragments from here.
         */
        private List<Fragment> mFragments;
        CharSequence Titles[];
        int NumbOfTabs;

        public ViewPagerAdapter(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabs, List<Fragment> fragments) {
            super(fm);
            mFragments = fragments;
            Titles = mTitles;
            NumbOfTabs = mNumbOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            // position must be below the list size; getCount reports NumbOfTabs, so that count
            // must not exceed the list length.
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexed by the same positions as the fragments, so Titles needs at least NumbOfTabs
            // entries.
            return Titles[position];
        }

        @Override
        public int getCount() {
            return NumbOfTabs;
        }
    }

}
