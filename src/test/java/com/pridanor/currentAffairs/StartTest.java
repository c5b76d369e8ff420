/*
 * Starts MainActivity once while offline and checks what the first boot seeds: the day theme in
 * the preferences, 22 categories, one chat room, the changelog dialog with version 1, three tabs
 * and five drawer rows. A second start then must add no rows and show no dialog.
 */
package com.pridanor.currentAffairs;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import objects.Category;
import objects.RoomObject;
import utilities.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The launcher screen and what the first boot sets up. */
public class StartTest extends AppTest {

    @Test
    public void firstBootSeedsAndShowsTheMainScreen() {
        // Offline, so that only the first boot fills the database, not the TOPICS page.
        offline();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        SharedPreferences prefs = activity.getSharedPreferences("BOOT_PREF", 0);
        // Day theme by default; ScreensTest toggles from this value to AppTheme_Dark.
        assertEquals(R.style.AppTheme_Base, prefs.getInt("nightMode", 0));

        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        ArrayList<Category> topics = db.getAllCategories();
        assertEquals(22, topics.size());
        // The 22 category ids do not run from 1 to 22, since id 23 names one of them.
        assertEquals("Days and Dates", db.getCategory(23));
        ArrayList<RoomObject> rooms = db.getAllRooms();
        assertEquals(1, rooms.size());
        assertEquals("csg.chat.other.global", rooms.get(0).get_routing_key());

        Dialog changelog = ShadowDialog.getLatestDialog();
        assertNotNull(changelog);
        assertTrue(changelog.isShowing());
        // Version 1 is stored once the changelog shows, and the second start below shows none for
        // it.
        assertEquals(1, prefs.getInt("version", 0));

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("LATEST", tabs.getTabAt(0).getText());
        assertEquals("TOPICS", tabs.getTabAt(1).getText());
        assertEquals("SAVED ARTICLES", tabs.getTabAt(2).getText());
        RecyclerView drawer = activity.findViewById(R.id.RecyclerView);
        assertEquals(5, drawer.getAdapter().getItemCount());

        // A second start of the same version seeds nothing twice and shows no changelog.
        changelog.dismiss();
        // Cleared so that getLatestDialog can only see a dialog created by the second start.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        // Counts stay at 22 and 1, so seeding is not repeated.
        assertEquals(22, db.getAllCategories().size());
        assertEquals(1, db.getAllRooms().size());
    }
}
