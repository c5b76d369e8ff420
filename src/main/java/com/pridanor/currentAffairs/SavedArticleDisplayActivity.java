/*
 * Shows saved articles one per ViewPager page, each a SavedArticleFragment built from an ID in the
 * launching intent's "ID" array, opening at the "position" extra. A navigation drawer stores the
 * tapped row in positionClicked and acts on it only once the drawer has finished closing, opening
 * the main screen, chat, forums, profile or login depending on the "registered" preference. The
 * theme comes from the "nightMode" preference on create and is checked again on resume. Switching
 * it stores the new style and relaunches this screen with position, ids and title. The delete
 * action removes the current article from the database and from IDs, then rebuilds every page or
 * finishes when none remain.
 */
package com.pridanor.currentAffairs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.analytics.GoogleAnalytics;

import fragments.BadaChotaFragment;
import fragments.SavedArticleFragment;

import java.util.ArrayList;
import java.util.List;

import objects.CustomDrawerAapter;

import utilities.BadaChotaInterface;
import utilities.DatabaseHelper;

/**
 * Receives callbacks from the article pages (showView and hideView, both empty here) and from the
 * text-size dialog (onSliderSarkya).
 */
public class SavedArticleDisplayActivity extends AppCompatActivity implements SavedArticleFragment.OnSavedFragmentInteractionListener,BadaChotaFragment.OnSarkayaListener {

    public String heading;
    public String content;
    public String summary;
    public ArrayList<Integer> IDs;
    public DatabaseHelper mDbHelper;
    public Context context;
    private ViewPager pager;
    private MyPageAdapter pageAdapter;
    public ImageButton settings;
    public ImageButton home;
    public Toolbar toolbar;
    /**
     * Zero means no style stored yet; after onCreate it holds the style resource actually applied,
     * which onResume and the night-mode action compare against the preference.
     */
    public int mThemeId = 0;
    public MenuItem deleteMenu;
    public List<Fragment> fragments;
    private DrawerLayout mDrawer;
    private android.support.v7.app.ActionBarDrawerToggle mDrawerToggle;
    private boolean mDrawerOpen = false;
    private RecyclerView mRecyclerView;
    private CustomDrawerAapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    public BadaChotaInterface badaChotaListener;

    /**
     * TITLES and ICONS are parallel, and the index of a row is the drawer position handled in
     * onDrawerClosed: 0 Topics, 1 Saved, 2 Chat, 3 Forums, 4 Profile.
     */
    String TITLES[] = {"Topics", "Saved","Chat","Forums","Profile"};
    int ICONS[] = {R.drawable.internet_new, R.drawable.floppy, R.drawable.chat_new,R.drawable.forum_new,R.drawable.person_new};

    /**
     * Starting page from the extras; paging never updates it, so relaunches and the rebuild after
     * a delete return to the launch index, not to the page being read.
     */
    private int position;
    public int[] ids;
    public String title;

    /**
     * -1 means no drawer row chosen; selectItem sets it and onDrawerClosed resets it, so closing
     * the drawer without a tap navigates nowhere.
     */
    public int positionClicked = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Get stored theme
        mThemeId = getSharedPreferences("BOOT_PREF",MODE_PRIVATE).getInt("nightMode",mThemeId);
        // A stored zero means no theme has been saved yet, so the base style is applied and
        // persisted, leaving a nonzero value for onResume to compare against.
        if (mThemeId != 0) {
            this.setTheme(mThemeId);
        }
        else{
            mThemeId = R.style.AppTheme_Base;
            getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();
            this.setTheme(mThemeId);
        }
        // The theme must be set before this inflation for the layout to pick it up.
        setContentView(R.layout.saved_article_display);

        // The returned tracker is not kept.
        CivilServiceGuide application = (CivilServiceGuide) getApplication();
        application.getTracker(
                CivilServiceGuide.TrackerName.APP_TRACKER);

        context = getApplicationContext();
        //find the reference of the articleDatabase
        mDbHelper = DatabaseHelper.getInstance(context);

        // Launchers must supply "position", "ID" and "title"; the loop below iterates ids, so a
        // missing "ID" array fails there.
        Bundle extras = getIntent().getExtras();
        position = extras.getInt("position");
        ids = extras.getIntArray("ID");
        title = extras.getString("title");

        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);//Setting Support Action Bar
        setTitle(title);
        if(mThemeId==R.style.AppTheme_Dark){
            toolbar.setBackgroundColor(Color.parseColor("#000000"));
        }

        // IDs is a mutable copy that delete edits; ids, which relaunches pass on, is rebuilt from it.
        IDs = new ArrayList<Integer>();
        for(int id:ids){
            IDs.add(id);
        }

        fragments = new ArrayList<Fragment>();
        // The empty list made on the line above is replaced at once.
        fragments = getFragments();
        pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);
        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(pageAdapter);
        // Up to ten pages on each side stay attached; pages beyond that are not added and are
        // skipped by onSliderSarkya until built.
        pager.setOffscreenPageLimit(10);
        pager.setCurrentItem(position);
        // Replaces the title set from the extras above, so the toolbar ends up showing the app
        // name.
        getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setDisplayShowHomeEnabled(true);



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
        // The toggle subclass tracks the open state for onBackPressed and runs drawer navigation
        // after the close animation rather than on the tap itself.
        mDrawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mDrawerOpen = true;
            }

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                mDrawerOpen = false;

                // Read at every close, so a login made after this screen opened is taken into
                // account.
                boolean registered = getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getBoolean("registered", false);

                Intent i;
                Bundle b;
                // Rows 0 and 1 open MainActivity at pagerPosition 1 or 2 with CLEAR_TOP and finish
                // this screen; rows 2 to 4 open above it and keep it. Unregistered users are sent
                // to LoginActivity, with "for" naming the requested destination.
                switch(positionClicked){
                    case 0:i = new Intent(SavedArticleDisplayActivity.this,MainActivity.class);
                        b = new Bundle();
                        b.putInt("pagerPosition", 1);
                        i.putExtras(b);
                        i.setFlags(i.FLAG_ACTIVITY_NEW_TASK | i.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                        break;//Topics

                    case 1:i = new Intent(SavedArticleDisplayActivity.this,MainActivity.class);
                        b = new Bundle();
                        b.putInt("pagerPosition", 2);
                        i.putExtras(b);
                        i.setFlags(i.FLAG_ACTIVITY_NEW_TASK | i.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                        break;//Saved

                    case 2:if(!registered) {
                        i = new Intent(SavedArticleDisplayActivity.this, LoginActivity.class);
                    }else{
                        i = new Intent(SavedArticleDisplayActivity.this, RoomListActivity.class);
                    }
                        i.putExtra("for","chat");
                        startActivity(i);
                        break;//Chat

                    case 3:if(!registered){
                        i = new Intent(SavedArticleDisplayActivity.this, LoginActivity.class);
                    }else {
                        i = new Intent(SavedArticleDisplayActivity.this, ForumActivity.class);
                    }
                        i.putExtra("for","forums");
                        startActivity(i);
                        break;//Forums

                    case 4:if(registered){
                        i = new Intent(SavedArticleDisplayActivity.this, ProfileActivity.class);
                        startActivity(i);
                    }
                    else{
                        i = new Intent(SavedArticleDisplayActivity.this, LoginActivity.class);
                        b = new Bundle();
                        b.putString("for","home");
                        i.putExtras(b);
                        startActivity(i);
                    }
                    break;
                }
                // Cleared so the next close without a tap repeats no navigation.
                positionClicked = -1;

            }
        };
        mDrawer.setDrawerListener(mDrawerToggle);
        // Sets the toolbar indicator to match the drawer's current state.
        mDrawerToggle.syncState();

    }

    /**
     * Persists the dark style, then relaunches this screen with the launch position, the current
     * ids (which already exclude deleted articles) and title; finish removes the copy in the old
     * theme.
     */
    public void setDarkTheme(){
        mThemeId = R.style.AppTheme_Dark;
        getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();

        Intent intent = new Intent(SavedArticleDisplayActivity.this,SavedArticleDisplayActivity.class);
        Bundle b = new Bundle();
        b.putInt("position",position);
        b.putIntArray("ID", ids);
        b.putString("title",title);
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

        Intent intent = new Intent(SavedArticleDisplayActivity.this,SavedArticleDisplayActivity.class);
        Bundle b = new Bundle();
        b.putInt("position",position);
        b.putIntArray("ID", ids);
        b.putString("title",title);
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }

    @Override
    public void showView() {
    }

    @Override
    public void hideView() {
    }

    /**
     * Only records the row and starts closing; the navigation itself happens in onDrawerClosed.
     */
    public void selectItem(int position){

        positionClicked = position;
        mDrawer.closeDrawer(mRecyclerView);
    }

    /**
     * Called by the text-size dialog with the slider value. The cast holds because getFragments
     * fills the list only with SavedArticleFragment instances.
     */
    @Override
    public void onSliderSarkya(int value) {
        for(int i=0;i<pageAdapter.getCount();i++) {
            SavedArticleFragment sf = (SavedArticleFragment) pageAdapter.getItem(i);
            // Pages the pager has not built yet have no view; they read the stored size when built.
            if (sf.isAdded())
                sf.badaChotaKaro(value);
        }
    }

    /**
     * Returns the prebuilt instances in the list, so getItem also serves to reach existing pages.
     * The list is shared with the activity's fragments field, not copied.
     */
    private class MyPageAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> mFragments;
        public MyPageAdapter(FragmentManager fm,List<Fragment> fragments) {
            super(fm);
            this.mFragments = fragments;
        }
        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

    /**
     * Builds one page per entry of IDs in order, so page i shows IDs.get(i); an empty IDs gives an
     * empty list and no pages.
     */
    private List<Fragment> getFragments(){
        List<Fragment> fList = new ArrayList<Fragment>();
        for(int i=0;i<IDs.size();i++){
            SavedArticleFragment articleFragment = SavedArticleFragment.newInstance(IDs.get(i));
            fList.add(articleFragment);
        }
        return fList;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so the analytics session spans this screen's
        // visible time.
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
        // Reinstalls the same drawer listener as onCreate.
        mAdapter.SetOnItemClickListener(new CustomDrawerAapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position){
                selectItem(position);
            }
        });

        // Defaulting to mThemeId makes a missing preference count as no change. If another screen
        // switched nightMode meanwhile, this one flips between the base and dark styles by
        // relaunching.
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
    public boolean onPrepareOptionsMenu(Menu menu){
        // Kept in a field of this screen, so it refers to the menu from its last prepare.
        deleteMenu = menu.findItem(R.id.action_delete);
        // Returning true keeps the menu shown.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_saved_article_display,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        // Settings, search, text size and delete return true; night mode breaks out to the
        // superclass call after the relaunch has started.
        switch(id){
            case R.id.action_settings:
                Intent i = new Intent(SavedArticleDisplayActivity.this,SettingsActivity.class);
                startActivity(i);
                return true;

            case R.id.action_nightMode:
                if(mThemeId==R.style.AppTheme_Base){
                    setDarkTheme();
                }
                else{
                    setLightTheme();
                }
                break;

            case R.id.action_search:
                Intent j = new Intent(SavedArticleDisplayActivity.this, SearchActivity.class);
                Bundle b = new Bundle();
                // SearchActivity reads a nonzero searchFlag as a search of saved articles and
                // titles itself accordingly.
                b.putInt("searchFlag",1);
                j.putExtras(b);
                startActivity(j);
                return true;
            case R.id.action_text_size:
                // The dialog reports slider changes back through onSliderSarkya.
                BadaChotaFragment badaChotaFragment=new BadaChotaFragment();
                badaChotaFragment.show(getSupportFragmentManager(),"BADACHOTA");
                return true;
            case R.id.action_delete:

                // getItem returns the existing page instance, so pk_value is the key of the
                // article on screen.
                SavedArticleFragment af = (SavedArticleFragment)pageAdapter.getItem(pager.getCurrentItem());
                mDbHelper.deleteEntry(af.pk_value);

                int pos = pager.getCurrentItem();
                // remove(int) removes by index, not by value: with IDs [7, 3, 9] and page 1
                // showing, 3 is removed and [7, 9] remains.
                IDs.remove(pos);
                IDs.trimToSize();
                // ids follows, so a relaunch (night mode) does not bring the deleted article back.
                ids = new int[IDs.size()];
                for(int k=0;k<ids.length;k++)
                    ids[k] = IDs.get(k);
                if(IDs.size()>0){
                    // The shared list is cleared and the adapter detached before new fragments are
                    // built, then a fresh adapter is set over the rebuilt list.
                    pager.removeAllViews();
                    fragments.clear();
                    pager.setAdapter(null);
                    fragments = getFragments();
                    pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);
                    pager = (ViewPager) findViewById(R.id.viewpager);
                    pager.setAdapter(pageAdapter);
                    // Returns to the launch index, not the deleted page's neighbour: launched at
                    // 0, deleting page 2 shows page 0.
                    pager.setCurrentItem(position);
                }
                else{
                    // The last article was deleted, so there is nothing left to show.
                    finish();
                }
                return true;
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
        else{
            super.onBackPressed();
        }
    }
}
