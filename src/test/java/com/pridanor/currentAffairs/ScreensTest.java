/*
 * Robolectric tests that walk the app's news screens, each built from the intent the screen before
 * it starts, and check two things: toggling night mode restarts a screen with the same extras in
 * the dark theme, and each drawer row starts the screen or login its title names. newsScreens
 * builds the chain from a started MainActivity. next turns a screen's next started intent into a
 * set-up controller, and drawer drives the drawer and returns what it started. The "registered"
 * and "nightMode" flags live in the preferences that prefs returns. title flips "registered" only
 * while it reads a row, then restores it.
 */
package com.pridanor.currentAffairs;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import amqp.RQReceiveService;
import fragments.RoomListFragment;
import utilities.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Night mode and the drawer, on every screen that has them. */
public class ScreensTest extends AppTest {

    @Test
    public void nightModeRestartsEachScreenWithItsExtrasAndOpenScreensFollowOnResume() {
        offline();
        ActivityController<MainActivity> behind = Robolectric.buildActivity(MainActivity.class).setup();
        List<ActivityController<? extends Activity>> screens = newsScreens(behind);
        // The main screen as the drawer's Topics entry opens it, with its page as an extra.
        ActivityController<? extends Activity> display = screens.get(4).pause().resume();
        // Index 0 was the plain MainActivity; it is replaced by one started from row 0 of the
        // display screen's drawer. Its restart is later expected to land on pager page 1.
        screens.set(0, Robolectric.buildActivity(MainActivity.class, drawer(display.get(), 0)).setup());
        // Stopped but not finished, this instance stays behind in day mode for the check at the
        // end.
        behind.pause().stop();

        for (ActivityController<? extends Activity> controller : screens) {
            Activity screen = controller.get();
            String name = screen.getClass().getSimpleName();
            // Reset to the day theme before each click, so every screen is checked going from day
            // to dark.
            prefs().edit().putInt("nightMode", R.style.AppTheme_Base).commit();
            shadowOf(screen).clickMenuItem(R.id.action_nightMode);
            assertEquals(name, R.style.AppTheme_Dark, prefs().getInt("nightMode", 0));
            assertTrue(name, screen.isFinishing());
            Intent restart = shadowOf(screen).getNextStartedActivity();
            assertEquals(name, screen.getClass().getName(), restart.getComponent().getClassName());
            // Bundles are compared through describe because Bundle does not define value equality.
            assertEquals(name, describe(screen.getIntent().getExtras()), describe(restart.getExtras()));
            // A fresh instance is started from the restart intent to read the theme it applies.
            Activity dark = Robolectric.buildActivity(screen.getClass(), restart).setup().get();
            assertEquals(name, R.style.AppTheme_Dark, (int) shadowOf(dark).callGetThemeResId());
            if (dark instanceof MainActivity)
                assertEquals(1, ((ViewPager) dark.findViewById(R.id.pager)).getCurrentItem());
        }

        // The screen left open in day mode follows when the user comes back to it.
        behind.restart().start().resume();
        // The theme changed while it was stopped, so coming back makes it finish itself.
        assertTrue(behind.get().isFinishing());
        MainActivity dark = SavedTest.next(behind.get(), MainActivity.class);
        assertEquals(R.style.AppTheme_Dark, (int) shadowOf(dark).callGetThemeResId());
    }

    @Test
    public void everyDrawerEntryOpensWhatItsTitleSays() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        List<ActivityController<? extends Activity>> screens = newsScreens(main);
        signedIn("Asha Rao", "asha.rao@example.com", 1);
        main.pause().resume();
        // As a signed-in user, row 3 of the main drawer starts ForumActivity.
        screens.add(Robolectric.buildActivity(ForumActivity.class, drawer(main.get(), 3)).setup());
        // The chat screens bind the chat service; the binder of a service that is not started will do.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RQReceiveService.class),
                Robolectric.buildService(RQReceiveService.class).get().onBind(null));
        main.pause().resume();
        // Row 2 of the main drawer starts the room list.
        ActivityController<RoomListActivity> rooms = Robolectric.buildActivity(RoomListActivity.class, drawer(main.get(), 2)).setup();
        screens.add(rooms);
        // The room list adapter is set later, so the test waits for it before tapping the first
        // room.
        waitFor(() -> rooms.get().adapter != null);
        ((RoomListFragment) rooms.get().adapter.getItem(0)).roomsListView.performItemClick(null, 0, 0);
        // The room tap starts MessageActivity, the last screen in the list.
        screens.add(next(rooms.get(), MessageActivity.class));
        // Signed out to begin with; the loop sets the flag itself for each tap, and title restores
        // whatever value it finds.
        prefs().edit().putBoolean("registered", false).commit();

        for (ActivityController<? extends Activity> controller : screens) {
            // Only the screen in front gets the drawer's taps.
            Activity screen = controller.pause().resume().get();
            RecyclerView rows = screen.findViewById(R.id.RecyclerView);
            // Every row of this screen's drawer is tapped, and each row is tapped twice, once per
            // registered state.
            for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
                String title = title(screen, i);
                for (boolean registered : new boolean[]{false, true}) {
                    prefs().edit().putBoolean("registered", registered).commit();
                    String what = screen.getClass().getSimpleName() + " " + title + " " + registered;
                    Intent next = drawer(screen, i);
                    // Topics and Saved map to MainActivity pages 1 and 2. On MainActivity itself
                    // nothing is started and its pager moves instead.
                    if (title.equals("Topics") || title.equals("Saved")) {
                        int page = title.equals("Topics") ? 1 : 2;
                        if (screen instanceof MainActivity) {
                            assertNull(what, next);
                            assertEquals(what, page, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
                        } else {
                            assertEquals(what, MainActivity.class.getName(), next.getComponent().getClassName());
                            assertEquals(what, page, next.getIntExtra("pagerPosition", 0));
                        }
                        continue;
                    }
                    // Any other title is Chat, Forums or the profile row, mapped here to the
                    // screen each should open.
                    Class<?> target = title.equals("Chat") ? RoomListActivity.class
                            : title.equals("Forums") ? ForumActivity.class : ProfileActivity.class;
                    assertNotNull(what, next);
                    if (registered) {
                        assertEquals(what, target.getName(), next.getComponent().getClassName());
                    } else {
                        // Signed out, each of these rows goes to LoginActivity, whose "for" extra
                        // names the wanted area: chat, forums, or home for the profile row.
                        assertEquals(what, LoginActivity.class.getName(), next.getComponent().getClassName());
                        assertEquals(what, title.equals("Chat") ? "chat" : title.equals("Forums") ? "forums" : "home",
                                next.getStringExtra("for"));
                    }
                }
            }
            // Closed with nothing chosen, the drawer opens nothing, not the last choice again.
            assertNull(screen.getClass().getSimpleName(), drawer(screen, -1));
        }
    }

    // ---- helpers ----

    /** The news screens with night mode, each started from the intent the app builds for it. */
    static List<ActivityController<? extends Activity>> newsScreens(ActivityController<MainActivity> controller) {
        MainActivity main = controller.get();
        // Saves article 30 under "Public Administration" so that the saved list opened next has a
        // row to tap.
        SavedTest.save(DatabaseHelper.getInstance(main), 30, "Smart city projects reviewed",
                "Public Administration", "National", "Current Affairs");
        // Order is fixed: MainActivity, NewsListActivity, SavedArticleDisplayActivity,
        // SearchActivity, NewsDisplayActivity, CommentActivity. Index 4 is the display screen used
        // by the night-mode test.
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        screens.add(controller);
        main.onSavedFragmentInteraction(21, "Public Administration");
        ActivityController<NewsListActivity> list = next(main, NewsListActivity.class);
        screens.add(list);
        SavedTest.tap(list.get().findViewById(R.id.newsList), 0);
        screens.add(next(list.get(), SavedArticleDisplayActivity.class));
        shadowOf(main).clickMenuItem(R.id.action_search);
        screens.add(next(main, SearchActivity.class));
        // A list click naming article "30" starts NewsDisplayActivity.
        main.onListItemClick("2", "30", new ArrayList<>(Arrays.asList("30")), 0, 0);
        ActivityController<NewsDisplayActivity> display = next(main, NewsDisplayActivity.class);
        screens.add(display);
        shadowOf(display.get()).clickMenuItem(R.id.action_comment);
        screens.add(next(display.get(), CommentActivity.class));
        return screens;
    }

    /**
     * Asserts that the next intent started by from targets cls, then builds and sets up that
     * activity from it. If nothing was started, the intent is null and the call fails.
     */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Opens the drawer, taps its row (none for -1) and lets the drawer close; returns what the screen
     * started. Robolectric draws no frames, so the close the tap begins is completed at once.
     */
    static Intent drawer(Activity activity, int position) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        RecyclerView rows = activity.findViewById(R.id.RecyclerView);
        // Opening and closing without animation puts the drawer in its final state at once.
        drawer.openDrawer(rows, false);
        if (position >= 0) SavedTest.tap(rows, position);
        drawer.closeDrawer(rows, false);
        // Runs the work the close posted, so that the intent a tap starts is there to read.
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent is taken off the queue, so the next call sees only what later taps
        // start; it is null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The title of a drawer row as a signed-in user sees it. */
    static String title(Activity activity, int position) {
        boolean registered = prefs().getBoolean("registered", false);
        // The signed-in flag is set only while the label is read, so the row shows its signed-in
        // title; the old value comes back at 179.
        prefs().edit().putBoolean("registered", true).commit();
        RecyclerView rows = activity.findViewById(R.id.RecyclerView);
        String title = ((TextView) SavedTest.row(rows, position).findViewById(R.id.drawerItemName)).getText().toString();
        prefs().edit().putBoolean("registered", registered).commit();
        return title;
    }

    static String describe(Bundle extras) {
        if (extras == null) return "{}";
        StringBuilder s = new StringBuilder();
        // Keys are sorted so that order never matters. int arrays are printed by content, since
        // their own toString shows identity. For example, pagerPosition 1 gives "pagerPosition=1
        // ", and null extras give "{}".
        for (String key : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            s.append(key).append('=').append(value instanceof int[] ? Arrays.toString((int[]) value) : value).append(' ');
        }
        return s.toString();
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. StartTest reads the same "BOOT_PREF" file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("BOOT_PREF", 0);
    }
}
