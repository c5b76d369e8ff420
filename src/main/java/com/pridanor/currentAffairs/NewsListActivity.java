/*
 * Hosts one article list for a category, chosen by the launching intent's "pk", "title" and
 * "savedFlag" extras: savedFlag 0 shows the online news list, anything else the saved-article
 * list. The theme id comes from the "nightMode" preference before the layout is inflated, and
 * switching theme writes that preference and restarts the activity with the same extras. A
 * navigation drawer records the tapped row in positionClicked, closes, and only in onDrawerClosed
 * starts the matching screen, where chat, forums and profile depend on the "registered"
 * preference. Fragment callbacks open the article viewers with the list's ids and position.
 */
package com.pridanor.currentAffairs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;

import fragments.NewsListFragment;
import fragments.SavedArticleListFragment;

import java.util.ArrayList;

import objects.CustomDrawerAapter;

public class NewsListActivity extends AppCompatActivity implements NewsListFragment.OnNewsListFragmentInteractionListener,
        SavedArticleListFragment.OnSavedListFragmentInteractionListener {
    public Context context;
    /**
     * Category key from the "pk" extra; it is used both to build the news list URL and as the
     * saved-list key.
     */
    public Integer catPK;
    public String title;
    public Toolbar toolbar;

    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private boolean mDrawerOpen = false;

    private RecyclerView mRecyclerView;
    private CustomDrawerAapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Drawer rows by index; onDrawerClosed switches on these same indices, so reordering these two
     * arrays changes which screen each row opens.
     */
    String TITLES[] = {"Topics", "Saved", "Chat", "Forums", "Profile"};
    int ICONS[] = {R.drawable.internet_new, R.drawable.floppy, R.drawable.chat_new, R.drawable.forum_new, R.drawable.person_new};

    /**
     * Zero selects the online news list; any other value selects saved articles and is also
     * forwarded to search as "searchFlag".
     */
    public int savedFlag = 0;
    public int mThemeId = 0;
    /**
     * Drawer row waiting to be acted on once the drawer finishes closing; -1 means none, and it is
     * reset to -1 after every close.
     */
    public int positionClicked = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Theme
        mThemeId = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getInt("nightMode", mThemeId);
        // The theme must be set before setContentView so the inflated layout picks it up.
        if (mThemeId != 0) {
            setTheme(mThemeId);
        } else {
            // First run: store the base theme so later launches and the onResume comparison see a
            // real theme id instead of 0.
            mThemeId = R.style.AppTheme_Base;
            getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();
            setTheme(mThemeId);
        }
        setContentView(R.layout.news_list);

        //Set Tracker
        ((CivilServiceGuide) getApplication()).getTracker(
                CivilServiceGuide.TrackerName.APP_TRACKER);

        //Get context
        context = getApplicationContext();

        //Get Data Bundle
        Bundle b = getIntent().getExtras();
        // getExtras() is dereferenced directly, so this activity expects to be started with an
        // extras bundle.
        catPK = b.getInt("pk");
        title = b.getString("title");
        savedFlag = b.getInt("savedFlag");

        //Setup Tool Bar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setTitle(title);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if(mThemeId == R.style.AppTheme_Dark){
            toolbar.setBackgroundColor(Color.parseColor("#000000"));
        }

        //Initialize Drawer
        mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new CustomDrawerAapter(context,TITLES,ICONS);
        mRecyclerView.setAdapter(mAdapter);
        // Taps only record the row and close the drawer; the actual navigation happens in
        // onDrawerClosed so the new screen does not start mid-animation.
        mAdapter.SetOnItemClickListener(new CustomDrawerAapter.OnItemClickListener(){
            @Override
            public void onItemClick(View view, int position) {
                selectItem(position);
            }
        });
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.drawer_open,R.string.drawer_close) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mDrawerOpen = true;
            }

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                mDrawerOpen = false;
                // Read at close time rather than once in onCreate, so a login finished on another
                // screen is seen on the next drawer use.
                boolean registered = getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE).getBoolean("registered", false);
                switch (positionClicked){
                    case 0:
                        // Topics and Saved both return to MainActivity at pager page 1 or 2;
                        // CLEAR_TOP reuses an existing MainActivity above which this activity is
                        // then removed by finish().
                        Intent i = new Intent(NewsListActivity.this, MainActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("pagerPosition", 1);
                        i.putExtras(b);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                        break;

                    case 1:
                        Intent savedIntent = new Intent(NewsListActivity.this, MainActivity.class);
                        Bundle savedBundle = new Bundle();
                        savedBundle.putInt("pagerPosition", 2);
                        savedIntent.putExtras(savedBundle);
                        savedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(savedIntent);
                        finish();
                        break;

                    case 2:
                        Intent chatIntent;
                        // Chat and forums send unregistered users to LoginActivity, passing "for"
                        // so the login screen knows which feature was asked for.
                        if (!registered) {
                            chatIntent = new Intent(NewsListActivity.this, LoginActivity.class);
                        } else {
                            chatIntent = new Intent(NewsListActivity.this, RoomListActivity.class);
                        }
                        chatIntent.putExtra("for", "chat");
                        startActivity(chatIntent);
                        break;

                    case 3:
                        Intent forumIntent;
                        if (!registered) {
                            forumIntent = new Intent(NewsListActivity.this, LoginActivity.class);
                        } else {
                            forumIntent = new Intent(NewsListActivity.this, ForumActivity.class);
                        }
                        forumIntent.putExtra("for", "forums");
                        startActivity(forumIntent);
                        break;

                    case 4:
                        if (registered) {
                            Intent profileIntent = new Intent(NewsListActivity.this, ProfileActivity.class);
                            startActivity(profileIntent);
                        } else {
                            Intent loginIntent = new Intent(NewsListActivity.this, LoginActivity.class);
                            Bundle loginBundle = new Bundle();
                            loginBundle.putString("for", "home");
                            loginIntent.putExtras(loginBundle);
                            startActivity(loginIntent);
                        }
                        break;

                    default:
                        break;
                }
                // Cleared after every close, so closing the drawer by swipe or back later does not
                // repeat the last navigation.
                positionClicked = -1;
            }
        };
        mDrawer.setDrawerListener(mDrawerToggle);
        // Syncs the toolbar hamburger icon with the drawer's current open or closed state.
        mDrawerToggle.syncState();

        //Get Fragment
        FragmentManager frgManager = getSupportFragmentManager();
        if(savedFlag == 0) {
            // The list URL is the list_URL string with the category key appended; for catPK 7 the
            // fragment loads list_URL + "7".
            NewsListFragment nf = NewsListFragment.newInstance(getResources().getString(R.string.list_URL) + catPK.toString(), catPK.toString());
            frgManager.beginTransaction().replace(R.id.content_frame, nf).commit();
        }else{
            SavedArticleListFragment sf = SavedArticleListFragment.newInstance(catPK, title);
            frgManager.beginTransaction().replace(R.id.content_frame, sf).commit();
        }
    }

    /**
     * Stores the dark theme, then relaunches this activity with the same category, title and
     * savedFlag and finishes the current one, because a theme cannot change on an already inflated
     * layout.
     */
    public void setDarkTheme(){
        mThemeId = R.style.AppTheme_Dark;
        getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();
        Intent intent = new Intent(this, NewsListActivity.class);
        Bundle b = getIntent().getExtras();
        b.putInt("pk", catPK);
        b.putString("title", title);
        b.putInt("savedFlag", savedFlag);
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }

    /**
     * Same restart sequence as setDarkTheme, but stores the base theme.
     */
    public void setLightTheme(){
        mThemeId = R.style.AppTheme_Base;
        getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();
        Intent intent = new Intent(this, NewsListActivity.class);
        Bundle b = getIntent().getExtras();
        b.putInt("pk", catPK);
        b.putString("title", title);
        b.putInt("savedFlag", savedFlag);
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }
    @Override
    public void onListItemClick(String catPK, String pk, ArrayList<String> pkArray, int pos, int flag) {
        Bundle dataBundle = new Bundle();
        dataBundle.putString("catPK", catPK);
        dataBundle.putString("pk", pk);
        dataBundle.putStringArrayList("pkArray", pkArray);
        dataBundle.putInt("position", pos);
        dataBundle.putInt("flag", 0);
        Intent myIntent = new Intent(this, NewsDisplayActivity.class);
        myIntent.putExtras(dataBundle);
        startActivity(myIntent);
    }
    @Override
    public void showView() {
    }
    @Override
    public void hideView() {
    }
    @Override
    public void onSavedListItemClick(String title, int[] ids, int position) {
        Bundle dataBundle = new Bundle();
        dataBundle.putString("title", title);
        dataBundle.putIntArray("ID", ids);
        dataBundle.putInt("position", position);
        Intent myIntent = new Intent(this, SavedArticleDisplayActivity.class);
        myIntent.putExtras(dataBundle);
        startActivity(myIntent);
    }
    /**
     * Closing the drawer is what triggers onDrawerClosed, which consumes positionClicked.
     */
    public void selectItem(int position) {
        positionClicked = position;
        //Close the drawer
        mDrawer.closeDrawer(mRecyclerView);
    }
    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    @Override
    public void onResume() {
        super.onResume();
        mAdapter.SetOnItemClickListener(new CustomDrawerAapter.OnItemClickListener(){
            @Override
            public void onItemClick(View view, int position) {
                selectItem(position);
            }
        });

        // If another screen changed "nightMode" while this one was in the background, the stored
        // value differs from the theme this instance was built with, so it restarts with the other
        // theme.
        int themeId = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getInt("nightMode", mThemeId);
        if(mThemeId != themeId) {
            if(mThemeId == R.style.AppTheme_Base){
                setDarkTheme();
            }else{
                setLightTheme();
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_nightMode:
                // Toggles between the two themes; this case breaks instead of returning, so
                // control then reaches the superclass handler.
                if(mThemeId == R.style.AppTheme_Base){
                    setDarkTheme();
                }else{
                    setLightTheme();
                }
                break;
            case R.id.action_search:
                Intent i = new Intent(this, SearchActivity.class);
                Bundle b = new Bundle();
                b.putInt("searchFlag", savedFlag);
                i.putExtras(b);
                startActivity(i);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // A first back press closes an open drawer instead of leaving the activity.
        if(mDrawerOpen){
            mDrawer.closeDrawer(mRecyclerView);
            mDrawerOpen = false;
        }else{
            super.onBackPressed();
        }
    }
}
