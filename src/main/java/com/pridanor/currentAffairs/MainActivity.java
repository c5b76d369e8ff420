/*
 * Runs the app's main screen: a three-page tab pager titled LATEST, TOPICS and SAVED ARTICLES,
 * plus a navigation drawer that either switches pages or starts chat, forum, profile or login
 * screens. onCreate applies the stored theme before inflating the layout, runs one-time setup
 * gated by flags in the BOOT_PREF preferences, shows a changelog dialog when the installed version
 * code rises, then wires the pager, tabs and drawer. A drawer tap only records positionClicked;
 * the drawer-closed callback acts on it and resets it to -1. Theme switches save the style id and
 * restart the activity, and onResume restarts it when the saved id differs from mThemeId.
 */
package com.pridanor.currentAffairs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;

import fragments.CategoryFragment;
import fragments.NewsListFragment;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import objects.CustomDrawerAapter;

import utilities.DatabaseHelper;

/**
 * Implements both fragment listener interfaces so the pager's fragments report selections here,
 * where they become activity launches.
 */
public class MainActivity extends AppCompatActivity implements
        CategoryFragment.OnFragmentInteractionListener,
        NewsListFragment.OnNewsListFragmentInteractionListener {


    public DatabaseHelper mDbHelper;
    public Context context;
    ViewPager pager;

    TabLayout tabs;

    public Toolbar toolbar;

    /**
     * Read from BOOT_PREF in onCreate with a default of true; public so code holding this activity
     * can check them.
     */
    public boolean firstChatBoot, firstForumBoot;

    private CustomDrawerAapter mAdapter;

    private DrawerLayout mDrawer;

    private RecyclerView mRecyclerView;

    private android.support.v7.app.ActionBarDrawerToggle mDrawerToggle;

    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Set by the drawer toggle callbacks so onBackPressed can close an open drawer instead of
     * counting the press toward exit.
     */
    private boolean mDrawerOpen = false;

    /**
     * Drawer entries in display order; an entry's index is the position handled in onDrawerClosed,
     * and ICONS must stay parallel to it.
     */
    String TITLES[] = {"Topics", "Saved", "Chat", "Forums", "Profile"};
    int ICONS[] = {R.drawable.internet_new, R.drawable.floppy, R.drawable.chat_new, R.drawable.forum_new, R.drawable.person_new};

    /**
     * mThemeId is the style resource this instance was created with, 0 until one is read or
     * chosen; positionClicked is the pending drawer choice, -1 when there is none.
     */
    public int mThemeId = 0, backPressedFlag = 0, positionClicked = -1;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //Check for night mode
        mThemeId = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getInt("nightMode", mThemeId);
        // A stored id is applied directly; otherwise the base theme is chosen and saved so
        // onResume compares against a real id. setTheme must run before setContentView for the
        // style to reach the inflated views.
        if (mThemeId != 0) {
            setTheme(mThemeId);
        } else {
            mThemeId = R.style.AppTheme_Base;
            getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();
            setTheme(mThemeId);
        }

        setContentView(R.layout.main);

        // Get tracker.
        ((CivilServiceGuide) getApplication()).getTracker(
                CivilServiceGuide.TrackerName.APP_TRACKER);
        context = getApplicationContext();

        //Opening database instance for first time to create tables
        mDbHelper = DatabaseHelper.getInstance(context);

        //Starting crashlytics
        Fabric.with(this, new Crashlytics());

        //Check if app is opened for first time
        boolean firstBoot = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getBoolean("firstboot", true);
        // One-time setup on a fresh install; the flag is written only after the two database
        // calls, so if they throw, setup runs again on the next launch.
        if (firstBoot) {
            mDbHelper.createFirst();
            mDbHelper.copySaved();
            getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putBoolean("firstboot", false).commit();
            getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putString("timeStamp", "01/01/2013/00").commit();
        }

        //Check if app is opened for first time in Chat and Forum section
        firstChatBoot = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getBoolean("firstChatBoot", true);
        firstForumBoot = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getBoolean("firstForumBoot", true);

        boolean firstChatBootRoom = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getBoolean("firstChatBootRoom", true);
        // Creates the default Global chat room once, under its own flag, independent of the
        // firstboot block.
        if (firstChatBootRoom) {
            mDbHelper.createRoom("Global", "other", "csg.chat.other.global", 1);
            getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putBoolean("firstChatBootRoom", false).commit();
        }

        //Set Tool bar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setTitle(R.string.app_name);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The dark style gets a black toolbar set in code; other styles keep the toolbar colour
        // from the layout.
        if (mThemeId == R.style.AppTheme_Dark)
            toolbar.setBackgroundColor(Color.parseColor("#000000"));

        //Show change log dialog
        PackageManager manager = context.getPackageManager();
        PackageInfo info = new PackageInfo();
        try {
            info = manager.getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the lookup failed, info is still a new PackageInfo with versionCode 0, so against the
        // stored default of 0 the dialog below is not shown.
        int versionCode = info.versionCode;
        int version = getSharedPreferences(
                "BOOT_PREF", MODE_PRIVATE).getInt("version", 0);

        // Shown once per upgrade: with 4 stored and 5 installed the dialog opens and 5 is saved,
        // so the next launch tests 5 < 5 and skips it. The version is saved right after show(),
        // not when the dialog is dismissed.
        if (version < versionCode) {
            final Dialog dialog = new Dialog(MainActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog);
            // Touches outside the dialog do not close it; the OK button below does.
            dialog.setCanceledOnTouchOutside(false);
            TextView text = (TextView) dialog.findViewById(R.id.text);
            text.setText(getString(R.string.changelog_dialog_title));

            WebView wv = (WebView) dialog.findViewById(R.id.message);
            // The changelog string is rendered as HTML in a WebView rather than as plain text.
            wv.loadData(getString(R.string.changelog_dialog_text),
                    "text/html", "utf-8");

            Button dialogButton = (Button) dialog
                    .findViewById(R.id.dialogButtonOK);
            // if button is clicked, close the custom dialog
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
            getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit()
                    .putInt("version", versionCode).commit();
        }


        //Get data from previous activities
        Bundle extras = getIntent().getExtras();
        // Callers, including theme restarts that copy this intent's extras, can choose the
        // starting page; with no extras, page 0 is shown.
        int pagerPosition = 0;

        if (extras != null) {
            pagerPosition = extras.getInt("pagerPosition");
        }


        //Set View Pager
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new SectionPagerAdapter(
                getSupportFragmentManager()));

        //Set Tab layout
        tabs = (TabLayout) findViewById(R.id.tabLayout);
        tabs.setupWithViewPager(pager);


        // Set after setupWithViewPager so the selected tab follows the chosen page.
        pager.setCurrentItem(pagerPosition);
        // With three pages, a limit of 2 keeps every page alive whichever one is shown, since none
        // is more than two pages away.
        pager.setOffscreenPageLimit(2);


        //Setup nav drawer
        mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView); // Assigning the RecyclerView Object to the xml View

        mRecyclerView.setHasFixedSize(true); // Letting the system know that the list objects are of fixed size

        mAdapter = new CustomDrawerAapter(context, TITLES, ICONS);

        mRecyclerView.setAdapter(mAdapter); // Setting the adapter to RecyclerView

        mAdapter.SetOnItemClickListener(new CustomDrawerAapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                selectItem(position);
            }

        });


        mLayoutManager = new LinearLayoutManager(this); // Creating a layout Manager

        mRecyclerView.setLayoutManager(mLayoutManager); // Setting the layout Manager

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout); // Drawer object Assigned to the view

        // Passing the toolbar makes the toggle show its drawer icon there and open or close the
        // drawer when it is tapped.
        mDrawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mDrawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                mDrawerOpen = false;
                Intent i;
                Bundle b;
                boolean registered = getSharedPreferences(
                        "BOOT_PREF", MODE_PRIVATE).getBoolean(
                        "registered", false);

                // Each branch resets positionClicked, so a close with no tap behind it, such as a
                // swipe or back press, leaves -1 and does nothing. Tapping Topics (0) shows pager
                // page 1, and Saved (1) shows page 2.
                switch (positionClicked) {
                    case 0:
                        pager.setCurrentItem(1);
                        positionClicked = -1;
                        break;

                    case 1:
                        pager.setCurrentItem(2);
                        positionClicked = -1;
                        break;

                    // Chat and Forums go through LoginActivity until the registered preference is
                    // true; the for extra tells the started screen which section was chosen.
                    case 2:
                        if (!registered)
                            i = new Intent(MainActivity.this, LoginActivity.class);
                        else
                            i = new Intent(MainActivity.this, RoomListActivity.class);

                        i.putExtra("for", "chat");
                        startActivity(i);
                        positionClicked = -1;
                        break;

                    case 3:
                        if (!registered)
                            i = new Intent(MainActivity.this, LoginActivity.class);
                        else
                            i = new Intent(MainActivity.this, ForumActivity.class);

                        i.putExtra("for", "forums");
                        startActivity(i);
                        positionClicked = -1;
                        break;

                    // Profile opens directly for registered users; otherwise login starts with for
                    // set to home.
                    case 4:
                        if (registered) {
                            i = new Intent(MainActivity.this, ProfileActivity.class);
                            startActivity(i);
                        } else {
                            i = new Intent(MainActivity.this, LoginActivity.class);
                            b = new Bundle();
                            b.putString("for", "home");
                            i.putExtras(b);
                            startActivity(i);
                        }
                        positionClicked = -1;

                        break;
                }
            }
        };

        mDrawer.setDrawerListener(mDrawerToggle); // Drawer Listener set to the Drawer toggle
        mDrawerToggle.syncState();               // Finally we set the drawer toggle sync State


    }

    /**
     * Saves the dark style id, then starts a new MainActivity and finishes this one, since
     * setTheme only takes effect in onCreate; the new instance reads the saved id there.
     */
    public void setDarkTheme() {
        mThemeId = R.style.AppTheme_Dark;
        getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();

        Intent intent = new Intent(MainActivity.this, MainActivity.class);
        // The restart keeps the extras, e.g. the page the drawer opened.
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();

    }

    /**
     * Mirror of setDarkTheme for the base style.
     */
    public void setLightTheme() {
        mThemeId = R.style.AppTheme_Base;
        getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();
        Intent intent = new Intent(MainActivity.this, MainActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }


    /**
     * Builds the pager's pages when asked; FragmentPagerAdapter keeps created fragments in the
     * fragment manager, so getItem runs only for a page that has no fragment yet.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {
        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {

                case 0: {
                    // Page 0 is a news list fed from a fixed endpoint, with null as its second
                    // argument.
                    return NewsListFragment.newInstance("http://news-portal.example/get_latest_posts_endless", null);
                }

                // Pages 1 and 2 both use CategoryFragment and differ only by the integer argument,
                // 0 or 1.
                case 1: {
                    return CategoryFragment
                            .newInstance(0);
                }

                case 2: {
                    return CategoryFragment
                            .newInstance(1);
                }

                default:
                    return CategoryFragment
                            .newInstance(1);

            }
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle and the page numbers used by the
            // drawer and the search flag.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {

                case 0: {
                    return "LATEST";
                }

                case 1: {
                    return "TOPICS";
                }

                case 2: {
                    return "SAVED ARTICLES";
                }

                case 3: {
                    return "SAVED ARTICLES";
                }
            }
            return "SAVED ARTICLES";
        }
    }

    @Override
    public void onFragmentInteraction(String pk, String title) {
        Bundle bundle = new Bundle();
        // pk arrives as text and is parsed here, so a non-numeric value throws
        // NumberFormatException. The two category callbacks differ only in pk's type and in
        // savedFlag, 0 here and 1 below.
        bundle.putInt("pk", Integer.parseInt(pk));
        bundle.putString("title", title);
        bundle.putInt("savedFlag", 0);
        Intent i = new Intent(MainActivity.this, NewsListActivity.class);
        i.putExtras(bundle);
        startActivity(i);
    }

    @Override
    public void onSavedFragmentInteraction(int pk, String title) {
        Bundle bundle = new Bundle();
        bundle.putInt("pk", pk);
        bundle.putString("title", title);
        bundle.putInt("savedFlag", 1);
        Intent i = new Intent(MainActivity.this, NewsListActivity.class);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Part of a listener interface; this activity takes no action for either call.
     */
    @Override
    public void showView() {
    }

    @Override
    public void hideView() {
    }

    @Override
    public void onListItemClick(String catPK, String pk, ArrayList<String> pkArray, int pos, int flag) {
        // Passes the full pk list and the tapped index so the display activity has the
        // neighbouring items; the flag extra is 0 whatever flag the caller passes.
        Bundle dataBundle = new Bundle();
        dataBundle.putString("catPK", catPK);
        dataBundle.putString("pk", pk);
        dataBundle.putStringArrayList("pkArray", pkArray);
        dataBundle.putInt("position", pos);
        dataBundle.putInt("flag", 0);

        Intent myIntent = new Intent(MainActivity.this,
                NewsDisplayActivity.class);
        myIntent.putExtras(dataBundle);
        startActivity(myIntent);
    }

    /**
     * closeDrawer leads to onDrawerClosed, which reads positionClicked, so the position is stored
     * before the close is requested.
     */
    private void selectItem(int position) {
        // The chosen entry is acted on once the drawer has closed
        positionClicked = position;
        mDrawer.closeDrawer(mRecyclerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the drawer click listener again on each resume, replacing the one set in
        // onCreate with one that acts the same way.
        mAdapter.SetOnItemClickListener(new CustomDrawerAapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                selectItem(position);
            }

        });
        // Picks up a theme saved while this instance was in the background: if the saved id is the
        // dark style and this instance uses the base style, it restarts into the other one.
        int themeId = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getInt("nightMode", mThemeId);
        if (mThemeId != themeId) {
            if (mThemeId == R.style.AppTheme_Base)
                setDarkTheme();
            else
                setLightTheme();
        }

    }

    @Override
    public void onStart() {
        // Analytics start and stop reports are paired with this activity's onStart and onStop.
        super.onStart();
        // Get an Analytics tracker to report app starts and uncaught exceptions etc.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {


            case R.id.action_settings: {
                Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);
                return true;

            }

            // Toggles between the two styles: the base style switches to dark, and any other id
            // switches to light.
            case R.id.action_nightMode: {

                if (mThemeId == R.style.AppTheme_Base)
                    setDarkTheme();
                else
                    setLightTheme();

                break;
            }


            case R.id.action_search: {

                Intent i = new Intent(MainActivity.this, SearchActivity.class);
                Bundle b = new Bundle();
                // Page 2 is the SAVED ARTICLES page, so searchFlag 1 marks a search opened from
                // there and 0 from the other pages.
                if (pager.getCurrentItem() == 2)
                    b.putInt("searchFlag", 1);
                else
                    b.putInt("searchFlag", 0);

                i.putExtras(b);
                startActivity(i);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // An open drawer is closed first. Otherwise the first press only shows a toast and sets
        // backPressedFlag to 1, and any later press finishes; nothing in this class sets the flag
        // back to 0.
        if (mDrawerOpen)
            mDrawer.closeDrawer(mRecyclerView);
        else
        if (backPressedFlag == 0) {
            Toast.makeText(context, "Press one more time to exit", Toast.LENGTH_LONG).show();
            backPressedFlag++;
        }
        else
            finish();

    }

}
