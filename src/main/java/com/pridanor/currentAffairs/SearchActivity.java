/*
 * Hosts a SearchFragment created from the "searchFlag" extra, which also picks the toolbar title
 * for a general or a saved-article search. The theme comes from the "nightMode" preference when
 * the screen is created and is checked again on resume; switching it stores the new style and
 * relaunches this screen with the original extras plus searchFlag. A navigation drawer stores the
 * tapped row in positionClicked and acts only after the drawer has finished closing, opening the
 * main screen, chat, forums, profile or login depending on the "registered" preference. Analytics
 * start and stop reports bracket the screen's visible period.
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

import fragments.SearchFragment;

import objects.CustomDrawerAapter;

public class SearchActivity extends AppCompatActivity{

    public Context context;
    public Toolbar toolbar;
    /**
     * Zero selects the general search title; any other value selects the saved-article title. The
     * value is also passed to SearchFragment.
     */
    public int searchFlag =0;
    public int mThemeId = 0;
    private DrawerLayout mDrawer;
    private android.support.v7.app.ActionBarDrawerToggle mDrawerToggle;
    private boolean mDrawerOpen = false;
    private RecyclerView mRecyclerView;
    private CustomDrawerAapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * TITLES and ICONS are parallel, and the index of a row is the drawer position switched on in
     * onDrawerClosed.
     */
    String TITLES[] = {"Topics", "Saved","Chat","Forums","Profile"};
    int ICONS[] = {R.drawable.internet_new, R.drawable.floppy, R.drawable.chat_new,R.drawable.forum_new,R.drawable.person_new};
    /**
     * -1 means no drawer row chosen; selectItem sets it and onDrawerClosed clears it after acting.
     */
    public int positionClicked = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get stored theme
        mThemeId = getSharedPreferences("BOOT_PREF",MODE_PRIVATE).getInt("nightMode",mThemeId);
        // A stored zero means no theme saved yet, so the base style is applied and persisted for
        // onResume to compare against later.
        if (mThemeId != 0) {
            this.setTheme(mThemeId);
        }
        else{
            mThemeId = R.style.AppTheme_Base;
            getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();
            this.setTheme(mThemeId);
        }
        setContentView(R.layout.search);

        CivilServiceGuide application = (CivilServiceGuide) getApplication();
        application.getTracker(
                CivilServiceGuide.TrackerName.APP_TRACKER);

        //Set activity context
        context = getApplicationContext();

        //Receive bundle from activity which started it
        Bundle b = getIntent().getExtras();
        // A launching intent without extras fails here; a missing key gives getInt's default of 0,
        // the general search.
        searchFlag = b.getInt("searchFlag");

        //Setup the toolbar
        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);//Setting Support Action Bar
        if (searchFlag == 0) {
            setTitle(R.string.title_activity_search);
        }
        else
        {
            setTitle(R.string.title_activity_search_saved);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Set toolbar background theme
        if(mThemeId==R.style.AppTheme_Dark){
            toolbar.setBackgroundColor(Color.parseColor("#000000"));
        }


        mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new CustomDrawerAapter(context, TITLES, ICONS);
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.SetOnItemClickListener(new CustomDrawerAapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position){
                selectItem(position);
            }
        });

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mDrawer =(DrawerLayout) findViewById(R.id.drawer_layout);
        // Tracks the open state for onBackPressed and performs drawer navigation in
        // onDrawerClosed, once the close animation has ended.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mDrawerOpen = true;

            }

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                mDrawerOpen = false;

                // Read at every close, so a login made while this screen was open is respected.
                boolean registered = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getBoolean("registered", false);


                Intent i;
                Bundle b;
                // Rows 0 and 1 open MainActivity at pagerPosition 1 or 2 with CLEAR_TOP and finish
                // this screen; rows 2 to 4 open above it. Unregistered users reach LoginActivity,
                // with "for" naming the destination.
                switch(positionClicked){
                    case 0:i = new Intent(SearchActivity.this,MainActivity.class);
                        b = new Bundle();
                        b.putInt("pagerPosition",1);
                        i.putExtras(b);
                        i.setFlags(i.FLAG_ACTIVITY_NEW_TASK | i.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                        break;//Topics
                    case 1:i = new Intent(SearchActivity.this,MainActivity.class);
                        b = new Bundle();
                        b.putInt("pagerPosition", 2);
                        i.putExtras(b);
                        i.setFlags(i.FLAG_ACTIVITY_NEW_TASK | i.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                        break;//Saved
                    case 2:if(!registered){
                        i = new Intent(SearchActivity.this, LoginActivity.class);
                    }else{
                        i = new Intent(SearchActivity.this, RoomListActivity.class);
                    }
                        i.putExtra("for","chat");
                        startActivity(i);
                        break;//Chat
                    case 3:if(!registered){
                        i = new Intent(SearchActivity.this, LoginActivity.class);
                    }else{
                        i = new Intent(SearchActivity.this, ForumActivity.class);
                    }
                        i.putExtra("for","forums");
                        startActivity(i);
                        break;//Forums
                    case 4:if(registered){
                        i = new Intent(SearchActivity.this, ProfileActivity.class);
                        startActivity(i);
                    }
                    else{
                        i = new Intent(SearchActivity.this, LoginActivity.class);
                        b = new Bundle();
                        b.putString("for","home");
                        i.putExtras(b);
                        startActivity(i);
                    }
                    break;
                }
                // Cleared so a later close without a tap navigates nowhere.
                positionClicked = -1;
            }
        };
        mDrawer.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();


        //Finally load the search fragment
        FragmentManager frgManager = getSupportFragmentManager();
        SearchFragment sf = SearchFragment.newInstance(searchFlag);
        // Done after the drawer setup; the fragment fills content_frame, replacing whatever was
        // there.
        frgManager.beginTransaction().replace(R.id.content_frame, sf)
                .commit();
    }

    /**
     * Persists the dark style and relaunches this screen, then finishes the copy in the old theme.
     */
    public void setDarkTheme(){
        mThemeId = R.style.AppTheme_Dark;
        getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();

        Intent intent = new Intent(SearchActivity.this,SearchActivity.class);
        // Carries forward the launching intent's extras, with searchFlag written in explicitly.
        Bundle b =getIntent().getExtras();
        b.putInt("searchFlag",searchFlag);
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }
    /**
     * Same relaunch as setDarkTheme, storing the base style instead.
     */
    public void setLightTheme(){
        mThemeId = R.style.AppTheme_Base;
        getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();

        Intent intent = new Intent(SearchActivity.this,SearchActivity.class);
        Bundle b =getIntent().getExtras();
        b.putInt("searchFlag",searchFlag);
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }

    /**
     * Only records the row and starts closing; navigation waits for onDrawerClosed.
     */
    public void selectItem(int position){
        positionClicked = position;
        mDrawer.closeDrawer(mRecyclerView);
    }

    /**
     * Paired with reportActivityStop in onStop to bracket the screen's visible time in analytics.
     */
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

        mAdapter.SetOnItemClickListener(new CustomDrawerAapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position){
                selectItem(position);
            }
        });

        // Defaulting to mThemeId makes a missing preference count as no change; a style switched
        // on another screen triggers a flip between base and dark here.
        int themeId = getSharedPreferences("BOOT_PREF",MODE_PRIVATE).getInt("nightMode",mThemeId);
        if(mThemeId!=themeId){
            if(mThemeId==R.style.AppTheme_Base){
                setDarkTheme();
            }
            else{
                setLightTheme();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Both handled actions break to the superclass call, whose result is returned, instead of
        // returning true directly.
        int id = item.getItemId();
        switch(id){
            case R.id.action_settings:
                Intent i = new Intent(SearchActivity.this,SettingsActivity.class);
                startActivity(i);
                break;
            case R.id.action_nightMode:
                if(mThemeId==R.style.AppTheme_Base){
                    setDarkTheme();
                }
                else{
                    setLightTheme();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when it is already closed.
        if(mDrawerOpen){
            mDrawer.closeDrawer(mRecyclerView);
            mDrawerOpen = false;
        }

        else {
            super.onBackPressed();
        }
    }

}
