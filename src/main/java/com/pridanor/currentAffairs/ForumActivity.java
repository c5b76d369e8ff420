/*
 * Runs the forum screen: a toolbar, a navigation drawer built from TITLES and ICONS, and a content
 * frame that starts with the category list fragment and stacks subcategory fragments above it.
 * Tapping a drawer item only records its position and closes the drawer. The navigation itself
 * runs in onDrawerClosed, which reads the "registered" flag from BOOT_PREF to choose between the
 * login screen and the target screen. A category click from the list fragment adds a subcategory
 * fragment on the back stack and sets subCategoryFlag, which Back and showingFCFragment clear
 * again.
 */
package com.pridanor.currentAffairs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import fragments.ForumCategoryListFragment;
import fragments.SubCategoryListFragment;

import objects.CustomDrawerAapter;

import utilities.ForumFragmentInterface;

public class ForumActivity extends AppCompatActivity implements ForumCategoryListFragment.OnForumCategoryFragmentInteractionListener, SubCategoryListFragment.OnSubCategoryFragmentInteractionListener, FragmentManager.OnBackStackChangedListener {

    public Toolbar toolbar;

    //Recycler View
    private RecyclerView mRecyclerView;
    private CustomDrawerAapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private DrawerLayout mDrawer;
    /**
     * Set and cleared by the toggle's open and close callbacks and read by onBackPressed, so that
     * Back closes an open drawer before it touches any fragment.
     */
    private boolean mDrawerOpen = false;

    private ActionBarDrawerToggle mDrawerToggle;

    //Custom Adapter Icon and Title Arrays
    String[] TITLES = {"Topics","Saved","Chat","Profile"};
    /**
     * Each icon pairs with the title at the same index, and the switch in onDrawerClosed acts on
     * those same indexes.
     */
    int[] ICONS = {R.drawable.internet_new,R.drawable.floppy,R.drawable.chat_new,R.drawable.person_new};

    public Context context;

    public FragmentManager frgManager;

    /**
     * True while a subcategory fragment sits on top of the category list. Each change is followed
     * by invalidateOptionsMenu so the action bar menu is rebuilt.
     */
    public boolean subCategoryFlag = false;
    public boolean addingFlag = false;

    public ForumFragmentInterface forumListener;

    /**
     * -1 means no drawer choice is waiting to be handled.
     */
    public int positionClicked = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum);
        context = getApplicationContext();
        SharedPreferences prefs = getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE);
        //Marking the forum's first boot as done
        prefs.edit().putBoolean("firstForumBoot", false).commit();

        ((CivilServiceGuide) getApplication()).getTracker(CivilServiceGuide.TrackerName.APP_TRACKER);

        //setting up our OWN toolbar...
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        setTitle("Forums");
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        mRecyclerView.setHasFixedSize(true); // Letting the system know that the list objects are of fixed size

        mAdapter = new CustomDrawerAapter(context,TITLES,ICONS);

        mRecyclerView.setAdapter(mAdapter);

        mAdapter.SetOnItemClickListener(new CustomDrawerAapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectItem(position);
            }
        });

        mLayoutManager = new LinearLayoutManager(this); // Creating a layout Manager

        mRecyclerView.setLayoutManager(mLayoutManager); // Setting the layout Manager

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Passing the toolbar lets the toggle drive its drawer icon. The overrides track
        // mDrawerOpen and run the navigation that selectItem deferred.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer,toolbar, R.string.drawer_open, R.string.drawer_close){


            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mDrawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                mDrawerOpen = false;

                // Code here will execute once drawer is closed

                SharedPreferences prefs = getSharedPreferences("BOOT_PREF", Context.MODE_PRIVATE);
                // The flag is read each time the drawer closes, so a login finished since the last
                // close is picked up.
                boolean registered = prefs.getBoolean("registered",false);

                // positionClicked is -1, which matches no case, until an item is picked and again
                // after it is acted on, so closing the drawer without a choice does nothing. Cases
                // follow the TITLES order.
                switch (positionClicked){
                    case 0:
                        Intent i = new Intent(ForumActivity.this, MainActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("pagerPosition", 1);
                        i.putExtras(b);
                        // Cases 0 and 1 differ only in pagerPosition: tapping "Saved" (index 1)
                        // opens MainActivity with pagerPosition 2. CLEAR_TOP clears activities
                        // above an existing MainActivity, and finish() also closes this screen.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                        break;

                    case 1:
                        Intent j = new Intent(ForumActivity.this, MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("pagerPosition",2);
                        j.putExtras(bundle);
                        j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(j);
                        finish();
                        break;

                    case 2:
                        Intent chatIntent;
                        // Unregistered users have to log in before reaching the chat rooms
                        if (!registered){
                            chatIntent = new Intent(ForumActivity.this,LoginActivity.class);
                        }else {
                            chatIntent = new Intent(ForumActivity.this,RoomListActivity.class);
                        }
                        // Both targets get "for" = "chat". This activity is not finished, so Back
                        // from chat or login returns here.
                        chatIntent.putExtra("for","chat");
                        startActivity(chatIntent);
                        break;

                    case 3:

                        // Unregistered users go to login with "for" = "home" in place of the
                        // profile.
                        if (registered){
                            Intent k = new Intent(ForumActivity.this,ProfileActivity.class);
                            startActivity(k);
                        } else {

                            Intent k = new Intent(ForumActivity.this,LoginActivity.class);
                            Bundle loginBundle = new Bundle();
                            loginBundle.putString("for","home");
                            k.putExtras(loginBundle);
                            startActivity(k);
                        }
                        break;
                }
                // Reset after each close so a later close without a tap matches no case.
                positionClicked = -1;

            }
        };


        mDrawer.setDrawerListener(mDrawerToggle);
        // Makes the toolbar icon match the drawer's current open or closed state.
        mDrawerToggle.syncState();

        //The fragments in the Forum...both categories and subcategories
        frgManager = getSupportFragmentManager();

        ForumCategoryListFragment ff = ForumCategoryListFragment.newInstance();

        // The category fragment is added without a back stack entry, so it stays as the bottom
        // layer. A back stack count of 0 therefore means it is the one showing.
        frgManager.beginTransaction().add(R.id.content_frame, ff).commit();

        frgManager.addOnBackStackChangedListener(this);

    }

    @Override
    public void onForumCategoryClicked(String pk, String title) {
        setTitle(title);
        SubCategoryListFragment sf = SubCategoryListFragment.newInstance(pk, title);
        // add rather than replace keeps the category fragment underneath. addToBackStack lets Back
        // pop the subcategory. Example: a category titled "Economy" sets that title and raises the
        // back stack count from 0 to 1.
        frgManager.beginTransaction().add(R.id.content_frame, sf).addToBackStack(null).commit();

        subCategoryFlag = true;
        invalidateOptionsMenu();
    }

    @Override
    public void showingFCFragment() {
        // Called back by the category fragment when it is showing again, so the flag and menu
        // follow what is on screen.
        subCategoryFlag = false;
        invalidateOptionsMenu();
    }

    @Override
    public void onPostNumberChanged(String title) {
        setTitle(title);
    }

    public void selectItem(int position){
        positionClicked = position;
        mDrawer.closeDrawer(mRecyclerView); // The clicked item is handled once the drawer has closed
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_forum, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Only the settings item is handled here. Any other id is passed to the superclass.
        switch(id){
            case R.id.action_settings:
                startActivity(new Intent(ForumActivity.this, SettingsActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackStackChanged() {
        FragmentManager manager = getSupportFragmentManager();
        if(manager != null)
        {
            int backStackEntryCount = manager.getBackStackEntryCount();
            // When the count drops to 0, the fragment in content_frame is taken to be the category
            // list, and the cast relies on that. Adding the subcategory over it did not pause it,
            // so popping does not run its lifecycle, and onResume is called directly.
            if(backStackEntryCount == 0)
            {
                ForumCategoryListFragment currFrag = (ForumCategoryListFragment) manager.findFragmentById(R.id.content_frame);
                currFrag.onResume();
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Start and stop reports are paired with the activity's visible lifetime for analytics.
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
        // Registers the same item click listener as onCreate again each time the activity resumes.
        mAdapter.SetOnItemClickListener(new CustomDrawerAapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectItem(position);
            }
        });

    }



    @Override
    public void onBackPressed() {
        // With the drawer open, Back only closes it.
        if (mDrawerOpen){
            mDrawer.closeDrawer(mRecyclerView);
            mDrawerOpen = false;
        } else {
            // With a subcategory on top, the title and flags are reset before the superclass pops
            // its back stack entry. Otherwise the superclass handles Back, which with an empty
            // back stack closes the activity.
            if (subCategoryFlag) {
                setTitle("Forums");
                subCategoryFlag = false;
                addingFlag = false;
                invalidateOptionsMenu();
                super.onBackPressed();
            } else {
                super.onBackPressed();
            }
        }
    }
}
