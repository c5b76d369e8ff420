/*
 * Shows the comments for the item whose key arrives as the "pk" extra, and swaps between
 * CommentFragment (the list) and AddCommentFragment (the form) in content_frame through the
 * fragment callbacks, with the commenting flag tracking which one is shown. A side drawer records
 * the tapped row in positionClicked and navigates only once the drawer has closed. The theme id is
 * kept in BOOT_PREF under "nightMode"; changing it restarts this activity with the same pk, and
 * onResume restarts it when another screen has changed the stored value.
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

import fragments.AddCommentFragment;
import fragments.CommentFragment;

import objects.CustomDrawerAapter;

public class CommentActivity extends AppCompatActivity implements
		CommentFragment.OnCommentFragmentInteractionListener,
		AddCommentFragment.OnAddCommentFragmentInteractionListener {

	/**
	 * Key read from the launching intent, handed to every fragment created here and carried into
	 * the restarted activity on a theme change.
	 */
	private String pk;
	private Context context;
	/**
	 * True while AddCommentFragment fills the content frame, so Back returns to the comment list.
	 */
	private boolean commenting = false;

	private FragmentManager fragmentManager;

	private Toolbar toolbar;
	private DrawerLayout mDrawer;
	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Mirrors the drawer state from the toggle callbacks so onBackPressed can close the drawer
	 * before doing anything else.
	 */
	private boolean mDrawerOpen = false;
	
	/**
	 * TITLES and ICONS are parallel: index i is drawer row i, and onDrawerClosed switches on that
	 * same index (0 to 4).
	 */
	private String[] TITLES = { "Topics", "Saved", "Chat", "Forums",
			"Profile" };
	private int[] ICONS = { R.drawable.internet_new, R.drawable.floppy,
			R.drawable.chat_new, R.drawable.forum_new, R.drawable.person_new };
	/**
	 * Theme style applied at creation; 0 means nothing was stored yet.
	 */
	private int mThemeId = 0;
	/**
	 * -1 means no pending drawer choice; selectItem sets it and onDrawerClosed acts on it and
	 * resets it.
	 */
	public int positionClicked = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// The theme has to be set before setContentView so the views inflate with it; on first run
		// Base is stored so onResume has a value to compare against.
		mThemeId = getSharedPreferences("BOOT_PREF",
				MODE_PRIVATE).getInt("nightMode", mThemeId);
		if(mThemeId!=0){
			setTheme(mThemeId);		
		}else{
			mThemeId=R.style.AppTheme_Base;
			getSharedPreferences("BOOT_PREF",
					MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();
			setTheme(mThemeId);		
		}
		
		setContentView(R.layout.comment);
		context = getApplicationContext();
		((CivilServiceGuide) getApplication()).getTracker(
				CivilServiceGuide.TrackerName.APP_TRACKER);
		Bundle b = getIntent().getExtras();
		pk = b.getString("pk");
		
		
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		
		setTitle(R.string.title_activity_comment);
		
		if(mThemeId == R.style.AppTheme_Dark)
			toolbar.setBackgroundColor(Color.parseColor("#000000"));


		getSupportActionBar().setDisplayShowHomeEnabled(true);

		mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
		mRecyclerView.setHasFixedSize(true);
		mAdapter = new CustomDrawerAapter(context, TITLES, ICONS);
		mRecyclerView.setAdapter(mAdapter);
		((CustomDrawerAapter) mAdapter)
				.SetOnItemClickListener(new CustomDrawerAapter.OnItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						selectItem(position);
					}
				});
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Navigation is done on close rather than on tap, so the drawer finishes its animation
		// before another screen starts.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, toolbar,
				R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				mDrawerOpen = true;
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				mDrawerOpen = false;
				// Read on each close, so a login completed in another screen takes effect without
				// recreating this one.
				boolean registered = getSharedPreferences("BOOT_PREF",
						MODE_PRIVATE).getBoolean("registered", false);
				// Example: tapping "Forums" (row 3) while registered starts ForumActivity with
				// "for"="forums"; unregistered goes to LoginActivity. Rows 0 and 1 reopen
				// MainActivity at pagerPosition 1 or 2 with CLEAR_TOP and finish this screen; rows
				// 2 to 4 leave it on the stack.
				switch (positionClicked) {

				case 0:
					Intent i = new Intent(context, MainActivity.class);
					Bundle b = new Bundle();
					b.putInt("pagerPosition", 1);
					i.putExtras(b);
					i.setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					finish();
					break;
				case 1:
					i = new Intent(context, MainActivity.class);
					b = new Bundle();
					b.putInt("pagerPosition", 2);
					i.putExtras(b);
					i.setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					finish();
					break;
				case 2:
					if (!registered) {
						i = new Intent(context, LoginActivity.class);
					} else {
						i = new Intent(context, RoomListActivity.class);
					}
					i.putExtra("for", "chat");
					startActivity(i);
					break;
				case 3:
					if (!registered) {
						i = new Intent(context, LoginActivity.class);
					} else {
						i = new Intent(context, ForumActivity.class);
					}
					i.putExtra("for", "forums");
					startActivity(i);
					break;
				case 4:
					if (registered) {
						i = new Intent(context, ProfileActivity.class);
						startActivity(i);

					} else {
						i = new Intent(context, LoginActivity.class);
						b = new Bundle();
						b.putString("for", "home");
						i.putExtras(b);
						startActivity(i);
					}
					break;
				default:
					break;

				}
				// Reset so a later close without a tap, such as a swipe or Back, navigates
				// nowhere.
				positionClicked = -1;

			}
		};

		mDrawer.setDrawerListener(mDrawerToggle);
		// Draws the toolbar toggle icon in step with the drawer's current state.
		mDrawerToggle.syncState();
		
		fragmentManager = getSupportFragmentManager();

		// A screen recreated with saved state already has its fragment back.
		if (savedInstanceState == null) {
			CommentFragment cf = CommentFragment.newInstance(pk);
			fragmentManager.beginTransaction().add(R.id.content_frame, cf).commit();
		} else {
			// The commenting field is not saved, so it is rebuilt from whichever fragment the
			// system restored into content_frame.
			commenting = fragmentManager.findFragmentById(R.id.content_frame) instanceof AddCommentFragment;
		}

	}
	
	/**
	 * A theme takes effect only at creation, so the choice is stored and this screen restarts with
	 * the same pk, then finishes.
	 */
	private void setDarkTheme(){
		mThemeId = R.style.AppTheme_Dark;
		getSharedPreferences("BOOT_PREF",
				MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();
		
		Intent i = new Intent(this, CommentActivity.class);
		Bundle b = new Bundle();
		b.putString("pk", pk);
		i.putExtras(b);
        startActivity(i);
		this.finish();		

	}
	
	/**
	 * Mirror of setDarkTheme, storing AppTheme_Base instead.
	 */
	private void setLightTheme(){
		mThemeId = R.style.AppTheme_Base;
		getSharedPreferences("BOOT_PREF",
			MODE_PRIVATE).edit().putInt("nightMode", mThemeId).commit();
		
		Intent i = new Intent(this, CommentActivity.class);
		Bundle b = new Bundle();
		b.putString("pk", pk);
		i.putExtras(b);
        startActivity(i);
		finish();		
		
	}
	
	@Override
	public void onCommentButtonClicked(String pk) {
		// Replaced without a back-stack entry, so Back returning to the list depends on the
		// commenting flag handled in onBackPressed.
		AddCommentFragment af = AddCommentFragment.newInstance(pk);
		fragmentManager.beginTransaction().replace(R.id.content_frame, af)
				.commit();
		commenting = true;

	}

	@Override
	public void onCommentPosted(String pk) {
		// A new CommentFragment for the same pk replaces the form.
		CommentFragment cf = CommentFragment.newInstance(pk);
		fragmentManager.beginTransaction().replace(R.id.content_frame, cf)
				.commit();
		commenting = false;
	}

	/**
	 * Only records the row; the actual navigation happens in onDrawerClosed.
	 */
	private void selectItem(int position) {
		positionClicked = position;
		mDrawer.closeDrawer(mRecyclerView);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Get an Analytics tracker to report app starts & uncaught exceptions
		// etc.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onResume() {
		// The listener is set again here as well as in onCreate.
		super.onResume();
		((CustomDrawerAapter) mAdapter)
				.SetOnItemClickListener(new CustomDrawerAapter.OnItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						selectItem(position);
					}
				});
		
		int currentTheme = getSharedPreferences("BOOT_PREF",
				MODE_PRIVATE).getInt("nightMode", mThemeId);

		// Example: created with AppTheme_Base while another screen stored AppTheme_Dark; the
		// values differ and mThemeId is Base, so setDarkTheme restarts this screen dark. Any other
		// mismatch goes to setLightTheme.
		if(mThemeId!=currentTheme){
			if(mThemeId ==R.style.AppTheme_Base){
				setDarkTheme();
			}else{
				setLightTheme();
			}
		}	
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_comment, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		switch (id) {
		case R.id.action_nightMode:
			// Base switches to Dark; any other current theme switches to Light. The break then
			// falls through to the superclass call.
			if(mThemeId==R.style.AppTheme_Base){
				setDarkTheme();				
			}else{
				setLightTheme();				
			}

			break;
		case R.id.action_settings:
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i); 
			return true;
		case R.id.action_search:
			Intent searchIntent = new Intent (this, SearchActivity.class);
			Bundle searchBundle= new Bundle();
			// searchFlag 0 is the value this screen passes to SearchActivity.
			searchBundle.putInt("searchFlag", 0);
			searchIntent.putExtras(searchBundle);
			
			
			startActivity(searchIntent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open drawer, then leaves the comment form for the list, and only
		// after that leaves the activity.
		if (mDrawerOpen) {
			mDrawer.closeDrawer(mRecyclerView);
			mDrawerOpen = false;
		} else if (commenting) {
			CommentFragment cf = CommentFragment.newInstance(pk);
			fragmentManager.beginTransaction().replace(R.id.content_frame, cf)
					.commit();
			commenting = false;
		} else {
			super.onBackPressed();
		}
	}

}
