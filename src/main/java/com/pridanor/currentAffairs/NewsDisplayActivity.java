/*
 * Shows a swipeable list of articles, one ArticleFragment for each key in the "pkArray" extra,
 * opening at the "position" extra, under a toolbar with an options menu and a navigation drawer.
 * The theme is read from the "nightMode" preference in BOOT_PREF before the layout is inflated.
 * Switching theme writes that preference and restarts this screen with the same extras, and
 * onResume restarts it when the stored value no longer matches. Fragments call back through two
 * listener interfaces: HaiKiNahiDatabaseMein looks the article up in the database and sets
 * savedFlag, which onPrepareOptionsMenu turns into the heart icon; showView and hideView slide the
 * toolbar; the text size dialog pushes a value to every article. Drawer taps are only recorded,
 * and they are acted on once the drawer has closed.
 */
package com.pridanor.currentAffairs;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import fragments.ArticleFragment;
import fragments.BadaChotaFragment;

import java.util.ArrayList;
import java.util.List;

import objects.ArticleDatabase;
import objects.CustomDrawerAapter;

import utilities.BadaChotaInterface;
import utilities.DatabaseHelper;

public class NewsDisplayActivity extends AppCompatActivity implements ArticleFragment.OnFragmentInteractionListener,
        BadaChotaFragment.OnSarkayaListener{

    private ViewPager pager;
    public String catPK;
    public Integer pk;
    public String pk_value;
    public String heading;
    public String dateTime;
    public String summary;
    public String content;
    public Context context;
    public DatabaseHelper mDbHelper;
    public Toolbar toolbar;
    private MyPageAdapter pageAdapter;
    public BadaChotaInterface badaChotaListener;
    /**
     * Always equals pkArray.size() at creation, the number of pages.
     */
    public int NUM_PAGES;
    public MenuItem saveMenu;
    /**
     * Index of the page to open first, taken from the extras; the theme restart passes this same
     * value back, not the page currently on screen.
     */
    public int position;
    public ArrayList<String> pkArray = new ArrayList<>();
    /**
     * 1 when the current article has a row in the saved table, 0 otherwise; it decides both the
     * icon and whether the save action inserts or deletes.
     */
    public int savedFlag = 0;
    public List<String> tags = new ArrayList<>();
    /**
     * Holds a style resource id; 0 only until onCreate reads the preference.
     */
    public int mThemeId = 0;

    //Navigation Drawer Variables
    private CustomDrawerAapter mAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private DrawerLayout Drawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private boolean mDrawerOpen = false;

    /**
     * Index i of TITLES pairs with index i of ICONS, and the switch in onDrawerClosed handles
     * positions 0 to 4 in this same order.
     */
    String TITLES[] = {"Topics", "Saved", "Chat", "Forums", "Profile"};
    int ICONS[] = { R.drawable.internet_new, R.drawable.floppy, R.drawable.chat_new, R.drawable.forum_new,
            R.drawable.person_new};

    //Positions clicked for navigation drawer
    public int positionClicked = -1;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to the field's initial 0 when no theme has been stored yet.
        mThemeId = this.getSharedPreferences("BOOT_PREF",MODE_PRIVATE).getInt("nightMode", mThemeId);

        /** Set the theme to night mode if it is selected **/
        if(mThemeId!=0){
            setTheme(mThemeId);
        }else{
            // First run: store the base theme so that onResume later has a stored value to compare
            // against.
            mThemeId = R.style.AppTheme_Base;
            this.getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();
            setTheme(mThemeId);
        }

        // Inflated only after setTheme so that the views pick up the chosen theme's attributes.
        setContentView(R.layout.news_display);

        // Obtain the shared Tracker instance
        CivilServiceGuide application = (CivilServiceGuide) getApplication();
        application.getTracker(CivilServiceGuide.TrackerName.APP_TRACKER);

        context = getApplicationContext();
        mDbHelper = DatabaseHelper.getInstance(context);

        //Get the arguments passed from the activity here
        Bundle b = getIntent().getExtras();
        // Precondition: the starting intent carries extras, including a non-null "pkArray";
        // without them the reads below throw a NullPointerException.
        catPK = b.getString("catPK");
        position = b.getInt("position");
        pk_value = b.getString("pk");
        pkArray = b.getStringArrayList("pkArray");
        NUM_PAGES = pkArray.size();

        List<Fragment> fragments = getFragments();
        pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);
        pager = (ViewPager)findViewById(R.id.viewpager);
        pager.setAdapter(pageAdapter);
        // Keeps up to ten pages on each side of the current one alive instead of the default one.
        pager.setOffscreenPageLimit(10);
        // ViewPager clamps an out-of-range index, so a position past the end opens the last
        // article.
        pager.setCurrentItem(position);

        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setTitle(R.string.app_name);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        // The dark theme additionally forces a black toolbar background.
        if (mThemeId == R.style.AppTheme_Dark)
            toolbar.setBackgroundColor(Color.parseColor("#000000"));

        //Navigation Drawer
        mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView); // Assigning the RecyclerView Object to the xml View

        //Recycler View Code
        mRecyclerView.setHasFixedSize(true); // Letting the RecyclerView know its size does not depend on its content
        mAdapter = new CustomDrawerAapter(context, TITLES, ICONS);
        mRecyclerView.setAdapter(mAdapter);

        //Click listener
        mAdapter.SetOnItemClickListener(new CustomDrawerAapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectItem(position);
            }
        });

        mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLayoutManager);
        Drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Binds the drawer to the toolbar's home button; the overrides track the open state for
        // onBackPressed and run the deferred navigation.
        mDrawerToggle = new ActionBarDrawerToggle(this, Drawer, toolbar, R.string.drawer_open,R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mDrawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                mDrawerOpen = false;
                // Read on every close, so logging in elsewhere takes effect without restarting
                // this screen.
                boolean registered = getSharedPreferences("BOOT_PREF", MODE_PRIVATE)
                        .getBoolean("registered", false);
                // Navigation is deferred until the drawer has finished closing. selectItem only
                // records positionClicked and starts the close, so this switch acts on the
                // recorded item, which is then reset.
                switch (positionClicked) {
                    // Topics and Saved both reopen MainActivity at a given pager page; CLEAR_TOP
                    // removes activities stacked above an existing MainActivity.
                    case 0:
                        //Open topics page here
                        Intent i = new Intent(NewsDisplayActivity.this, MainActivity.class);

                        Bundle b = new Bundle();
                        b.putInt("pagerPosition", 1);
                        i.putExtras(b);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(i);
                        break;
                    case 1:
                        //Finish NewsDisplayActivity and go to SavedPage

                        Intent intent = new Intent(NewsDisplayActivity.this, MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("pagerPosition", 2);
                        intent.putExtras(bundle);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);
                        // Saved also finishes this screen explicitly.
                        finish();
                        break;

                    case 2:
                        // Chat and Forums open the login screen for an unregistered user, and
                        // either way the target receives the same "for" extra.
                        Intent intentChat = null;
                        if(!registered){
                            intentChat = new Intent(NewsDisplayActivity.this,LoginActivity.class);
                        }else{
                            intentChat = new Intent(NewsDisplayActivity.this, RoomListActivity.class);
                        }
                        intentChat.putExtra("for","chat");
                        startActivity(intentChat);
                        break;

                    case 3:

                        Intent intentForum = null;

                        if(!registered){
                            intentForum = new Intent(NewsDisplayActivity.this,LoginActivity.class);
                        }else{
                            intentForum = new Intent(NewsDisplayActivity.this, ForumActivity.class);
                        }
                        intentForum.putExtra("for","forums");
                        startActivity(intentForum);
                        break;

                    // Profile shows the profile for a registered user, otherwise login with "for"
                    // set to "home".
                    case 4:
                        if(registered){
                            Intent intentProfile = new Intent(NewsDisplayActivity.this, ProfileActivity.class);
                            startActivity(intentProfile);
                        }else{
                            Intent intentLogin = new Intent(NewsDisplayActivity.this,LoginActivity.class);
                            Bundle bundleLogin = new Bundle();
                            bundleLogin.putString("for","home");
                            intentLogin.putExtras(bundleLogin);
                            startActivity(intentLogin);
                        }
                        break;

                    default:
                        break;
                }
                // Cleared so that a later close by swipe or back press does not repeat the last
                // navigation.
                positionClicked = -1;
            }
        };

        Drawer.setDrawerListener(mDrawerToggle);

        // Brings the toggle's icon in line with the drawer's current state.
        mDrawerToggle.syncState();
    }

    /** Method to set night theme **/
    public void setDarkTheme(){
        // Stores the dark style, then starts a fresh copy of this screen from the original extras
        // and finishes this one, so onCreate applies the theme before inflating; for example,
        // position 3 reopens at page 3 whatever page was showing.
        mThemeId = R.style.AppTheme_Dark;
        this.getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();
        Intent starterIntent = new Intent(this, NewsDisplayActivity.class);
        Bundle b = getIntent().getExtras();
        b.putString("catPK",catPK);
        b.putInt("position",position);
        b.putString("pk", pk_value);
        b.putStringArrayList("pkArray",pkArray);
        starterIntent.putExtras(b);
        startActivity(starterIntent);
        // Finishing leaves only the restarted copy on the back stack.
        finish();
    }

    /** Method to set normal day theme **/
    public void setLightTheme(){
        // Mirror of setDarkTheme with the base style.
        mThemeId = R.style.AppTheme_Base;
        this.getSharedPreferences("BOOT_PREF", MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();
        Intent starterIntent = new Intent(this, NewsDisplayActivity.class);
        Bundle b = getIntent().getExtras();
        b.putString("catPK",catPK);
        b.putInt("position",position);
        b.putString("pk", pk_value);
        b.putStringArrayList("pkArray",pkArray);
        starterIntent.putExtras(b);
        startActivity(starterIntent);
        finish();
    }

    public void selectItem(int position){
        // Pending choice; onDrawerClosed reads it and resets it to -1.
        positionClicked = position;
        Drawer.closeDrawer(mRecyclerView);
    }

    /**
     * Changing size of text by receiving a value from Slider
     * @param value : The value received from the slider, passed on to every article
     */
    @Override
    public void onSliderSarkya(int value) {
        // Covers every page, not only the one on screen, so all articles share one text size; the
        // cast holds because getFragments only builds ArticleFragments.
        for(int i=0;i<pageAdapter.getCount();++i){
            // getItem returns the stored instance rather than creating a new one, and
            // instantiateItem stores the one the pager shows, so this reaches that fragment.
            ArticleFragment af = (ArticleFragment)pageAdapter.getItem(i);
            af.badaChotaKaro(value);
        }
    }

    /**
     *
     * @return fList : The list of fragments returned to adapter
     * which are displayed in ViewPager
     */
    private List<Fragment> getFragments(){
        // One fragment per key in list order, so page i shows pkArray.get(i); an empty list gives
        // a pager with no pages.
        List<Fragment> fList = new ArrayList<Fragment>();
        for(int i=0;i<pkArray.size();++i){
            fList.add(ArticleFragment.newInstance(pkArray.get(i), catPK));
        }
        return fList;
    }

    /**
     * Checks whether the article has been saved or not and updates the save icon
     * @param pk : The primary key of article which may or may not have been saved
     */
    @Override
    public void HaiKiNahiDatabaseMein(int pk){
        // Called by the article fragments with the key of their article.
        changeStateOfSaveIcon(pk);
    }

    /**
     * Slides the toolbar back into view.
     */
    @Override
    public void showView() {
        // Moves the toolbar back to translationY 0 over 300 ms, slowing down as it arrives.
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new DecelerateInterpolator(2f));
        ObjectAnimator upAnim = ObjectAnimator.ofFloat(toolbar, "translationY", 0);

        set.playTogether(upAnim);

        set.setDuration(300).start();
    }

    /**
     * Slides the toolbar up out of view.
     */
    @Override
    public void hideView() {
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new AccelerateInterpolator(2f));
        // Shifts the toolbar up by its own height so that it sits just above the screen; before
        // layout the height is 0 and nothing moves.
        ObjectAnimator upAnim = ObjectAnimator.ofFloat(toolbar, "translationY", -toolbar.getHeight());
        set.playTogether(upAnim);

        set.setDuration(300).start();
    }

    /**
     * Changes the state of the save menu item according to whether the current article has been saved or not
     * @param pk : The primary key of the article in concern
     */
    public void changeStateOfSaveIcon(int pk){
        // Exactly one matching row counts as saved; zero rows, or more than one, count as not
        // saved.
        Cursor cursor = mDbHelper.getEntry(pk);
        if (cursor.getCount() == 1) {
            savedFlag = 1;
            // invalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, which
            // redraws the icon from savedFlag.
            invalidateOptionsMenu();
        }else {
            savedFlag = 0;
            invalidateOptionsMenu();
        }
        // The cursor is only needed for its count and is closed here.
        cursor.close();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so the analytics library sees this screen's
        // visible period.
        GoogleAnalytics.getInstance(this).reportActivityStart(NewsDisplayActivity.this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(NewsDisplayActivity.this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the same drawer listener again on each resume.
        mAdapter.SetOnItemClickListener(new CustomDrawerAapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectItem(position);
            }
        });

        // Catches a theme change made on another screen while this one was in the background.
        int themeId = this.getSharedPreferences("BOOT_PREF", MODE_PRIVATE).getInt("nightMode",mThemeId);

        // Example: this screen runs the base style while the stored value is the dark style, so
        // setDarkTheme restarts it; only these two styles are told apart.
        if (mThemeId != themeId) {
            if (mThemeId == R.style.AppTheme_Base) {
                setDarkTheme();
            } else {
                setLightTheme();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_news_display, menu);
        // Returning true makes the menu show.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The save item is kept in a field of this screen so the save and delete handlers can
        // change its icon directly.
        saveMenu = menu.findItem(R.id.action_save);
        // savedFlag alone decides the icon, so it must be set before the menu is invalidated.
        if(savedFlag == 1)
            saveMenu.setIcon(R.drawable.filled_heart);
        else
            saveMenu.setIcon(R.drawable.heart);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this,SettingsActivity.class);
                startActivity(settingsIntent);
                return true;
            // Toggles between the two styles; the restart finishes this screen before falling
            // through to super.
            case R.id.action_nightMode:
                if(mThemeId == R.style.AppTheme_Base)
                    setDarkTheme();
                else
                    setLightTheme();
                break;
            case R.id.action_search:
                Intent i = new Intent(this, SearchActivity.class);
                Bundle b = new Bundle();
                b.putInt("searchFlag", 0);
                i.putExtras(b);
                startActivity(i);
                return true;
            case R.id.action_text_size:
                BadaChotaFragment badaChotaFragment = new BadaChotaFragment();
                badaChotaFragment.show(getSupportFragmentManager(), "BADACHOTA");
                return true;
            case R.id.action_save:
                // Not saved yet: copy the current article's loaded fields from its fragment into
                // this screen's fields and insert them.
                if(savedFlag == 0) {

                    ArticleFragment af = (ArticleFragment) pageAdapter.getItem(pager.getCurrentItem());

                    // Throws NumberFormatException if the fragment's key is not numeric.
                    pk = Integer.parseInt(af.pk_value);
                    heading = af.heading;
                    dateTime = af.dateTime;
                    summary = af.summary;
                    content = af.content;
                    tags = af.tags;

                    Log.v("Content",heading+" "+dateTime+" "+summary+" "+tags);

                    // Any field still null means the fragment has not finished loading, so nothing
                    // is written.
                    if (heading != null && dateTime != null && content != null && summary != null && tags != null) {
                        // -1 from createEntry is shown to the user as an existing copy.
                        if (mDbHelper.createEntry(new ArticleDatabase(pk, heading, dateTime, summary, content)) == -1)
                            Toast.makeText(context, "Already Present", Toast.LENGTH_SHORT).show();
                        else {
                            Toast.makeText(context, "Article saved", Toast.LENGTH_SHORT).show();
                            saveMenu.setIcon(R.drawable.filled_heart);
                            savedFlag = 1;
                            // Each tag name is resolved to a category key and linked to the
                            // article key; a tag with no stored category (-1) is left out.
                            for(int k = 0;k < tags.size(); ++k){
                                int cat_pk = mDbHelper.getCategory(tags.get(k));
                                if (cat_pk != -1)
                                    mDbHelper.createMap(pk,cat_pk);
                            }
                        }
                    } else {
                        Toast.makeText(context, "Please wait till the content loads", Toast.LENGTH_SHORT).show();
                        // Returning false leaves the event unhandled.
                        return false;
                    }
                }else if(savedFlag == 1){

                    // Already saved: the same action deletes the row for the current article's
                    // key.
                    ArticleFragment af = (ArticleFragment) pageAdapter.getItem(pager.getCurrentItem());

                    pk = Integer.parseInt(af.pk_value);
                    heading = af.heading;
                    dateTime = af.dateTime;
                    summary = af.summary;
                    content = af.content;
                    tags = af.tags;

                    // -1 from deleteEntry is reported as a failed delete and leaves the icon
                    // unchanged.
                    if (mDbHelper.deleteEntry(pk) == -1)
                        Toast.makeText(context, "Sorry could not delete", Toast.LENGTH_SHORT).show();
                    else {
                        Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show();
                        saveMenu.setIcon(R.drawable.heart);
                        savedFlag = 0;
                    }
                }
                return true;

            case R.id.action_comment:
                // Opens comments for the article currently on screen, passing its key as "pk".
                ArticleFragment frag = (ArticleFragment)pageAdapter.getItem(pager.getCurrentItem());

                Intent intent = new Intent(this, CommentActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("pk", frag.pk_value);

                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }

        // Any item not returned above, including night mode and comments, also goes through the
        // default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen once the drawer is closed.
        if(mDrawerOpen){
            Drawer.closeDrawer(mRecyclerView);
            mDrawerOpen = false;
        }else {
            super.onBackPressed();
        }
    }

    /** Class for the page adapter */
    private class MyPageAdapter extends FragmentStatePagerAdapter{

        /**
         * All fragments are created up front and kept here. The pager may drop their views, but
         * getItem always hands back these same instances. After a recreation the pager shows the
         * fragments it restored, which instantiateItem puts in their place.
         */
        private List<Fragment> mFragments;

        /**
         * Takes the list from getFragments; its order defines the page order.
         */
        public MyPageAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance instead of creating one, so other code can reach a
            // page's fragment by index.
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment f = (Fragment) super.instantiateItem(container, position);
            // Puts the fragment the pager actually uses, which may be a restored one, in place of
            // the stored instance.
            mFragments.set(position, f);
            return f;
        }
    }
}
