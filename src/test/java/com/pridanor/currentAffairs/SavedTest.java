/*
 * Robolectric tests for saving articles to the local database and using the saved copies. They
 * cover the heart action on the online article screen, the saved tab's topic counts, the saved
 * topic list, the saved article pager with its text size, delete and night mode, and local search.
 * Some tests save through the heart against the backend. Others call `offline()` and seed the
 * database directly with `save`, which writes an entry row and one map row per topic through
 * DatabaseHelper. The helpers below are static so other tests can call them. `count` here counts
 * every adapter item, with no footer removed.
 */
package com.pridanor.currentAffairs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import fragments.ArticleFragment;
import objects.ArticleDatabase;
import utilities.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saving articles, and listing, reading and searching the saved ones. */
public class SavedTest extends AppTest {

    @Test
    public void heartSavesTheShownArticleWithItsTopicsAndASecondPressDeletesIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent open = fromLatest(main, 0);
        NewsDisplayActivity display;
        // While the test holds the backend it answers nothing: the user presses the heart early.
        synchronized (backend) {
            // The article screen is built while the backend is held, so its content has not
            // arrived when the heart is pressed.
            display = Robolectric.buildActivity(NewsDisplayActivity.class, open).setup().get();
            shadowOf(display).clickMenuItem(R.id.action_save);
            // Saving before the article loads is refused with a toast, and nothing is stored.
            assertEquals("Please wait till the content loads", ShadowToast.getTextOfLatestToast());
        }
        // Once released, the article loads. `loaded` waits on the fragment's heading.
        assertEquals("Smart city projects reviewed", loaded(display).heading);

        shadowOf(display).clickMenuItem(R.id.action_save);
        assertEquals("Article saved", ShadowToast.getTextOfLatestToast());
        // The menu icon switches to the filled heart once the article is saved.
        assertEquals(R.drawable.filled_heart, icon(display.saveMenu));
        DatabaseHelper db = DatabaseHelper.getInstance(display);
        // getEntry gives one row for pk 30. Each of the article's three topics then lists it
        // through its map row.
        assertEquals(1, db.getEntry(30).getCount());
        for (String topic : new String[]{"Public Administration", "National", "Current Affairs"})
            assertEquals(30, db.getAllArticles(db.getCategory(topic)).get(0).getPk());

        // Opened again, the article shows that it is saved, and the heart deletes it.
        NewsDisplayActivity again = Robolectric.buildActivity(NewsDisplayActivity.class, open).setup().get();
        // A fresh screen checks the database and shows the filled heart from the start.
        assertEquals(R.drawable.filled_heart, icon(again.saveMenu));
        shadowOf(again).clickMenuItem(R.id.action_save);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.heart, icon(again.saveMenu));
        // The second press removes the entry row.
        assertEquals(0, db.getEntry(30).getCount());
        // The topic map rows are also gone, so no topic still lists the deleted article.
        assertTrue(db.getAllArticles(db.getCategory("National")).isEmpty());
    }

    @Test
    public void anArticleWithATopicTheAppDoesNotListSavesUnderItsOtherTopics() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second newest article is also filed under Editor's Picks, the topic the app leaves out.
        NewsDisplayActivity display = Robolectric.buildActivity(NewsDisplayActivity.class, fromLatest(main, 1)).setup().get();
        // Row 1 of the latest list is pk 29.
        assertEquals("Monsoon arrives early in Kerala", loaded(display).heading);
        shadowOf(display).clickMenuItem(R.id.action_save);
        assertEquals("Article saved", ShadowToast.getTextOfLatestToast());
        DatabaseHelper db = DatabaseHelper.getInstance(display);
        // The topic the app leaves out is skipped, and the save still succeeds under each topic
        // the app knows.
        assertEquals(29, db.getAllArticles(db.getCategory("Geography")).get(0).getPk());
        assertEquals(29, db.getAllArticles(db.getCategory("Current Affairs")).get(0).getPk());
    }

    @Test
    public void savedArticlesTabCountsEachTopicAndATopicListsItsSavedArticles() {
        // These tests use `offline()` and read only the local database.
        offline();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // The saved tab is the pager's third page, index 2.
        RecyclerView topics = savedTab(main);
        // All 22 topics are listed even before anything is saved.
        waitFor(() -> count(topics) == 22);

        // Articles saved meanwhile show when the user comes back to the screen.
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        save(db, 12, "Panchayat reforms discussed by state ministers", "Public Administration", "Polity");
        save(db, 30, "Smart city projects reviewed", "Public Administration", "National", "Current Affairs");
        // Pausing and resuming makes the tab recount, which picks up rows written while it was
        // shown.
        controller.pause().resume();
        // The list is looked up again because the refresh may replace the tab's view.
        RecyclerView refreshed = savedTab(main);
        int row = find(refreshed, R.id.categoryTextView, "Public Administration");
        // Two saved articles share Public Administration, so its badge reads "2".
        assertEquals("2", text(row(refreshed, row), R.id.notification_text));
        // A topic with nothing saved hides its badge, so it reads "".
        assertEquals("", text(row(refreshed, find(refreshed, R.id.categoryTextView, "Sports")), R.id.notification_text));

        tap(refreshed, row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // savedFlag 1 makes the topic list read from the database rather than the network.
        assertEquals(1, intent.getIntExtra("savedFlag", 0));
        NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class, intent).setup().get();
        assertEquals("Public Administration", list.getTitle());
        RecyclerView articles = list.findViewById(R.id.newsList);
        // Only the two saved articles are listed, and no paging row follows them.
        assertEquals(2, count(articles));
        assertEquals("Panchayat reforms discussed by state ministers", text(row(articles, 0), R.id.titleTextView));
        assertEquals("Smart city projects reviewed", text(row(articles, 1), R.id.titleTextView));
    }

    @Test
    public void aTopicWithNothingSavedShowsItsArticleOnceOneIsSaved() {
        offline();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calls the main screen's saved-topic handler directly with category 21, Public
        // Administration, without tapping a row.
        main.onSavedFragmentInteraction(21, "Public Administration");
        ActivityController<NewsListActivity> list = Robolectric.buildActivity(NewsListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        TextView nothing = list.get().findViewById(R.id.emptyTextView);
        // With nothing saved, the empty view shows.
        assertEquals(View.VISIBLE, nothing.getVisibility());

        save(DatabaseHelper.getInstance(main), 30, "Smart city projects reviewed", "Public Administration");
        // Resuming reloads the saved list. The new row appears and the empty view is hidden.
        list.pause().resume();
        assertEquals(1, count(list.get().findViewById(R.id.newsList)));
        assertEquals(View.INVISIBLE, nothing.getVisibility());
    }

    @Test
    public void savedArticlesPageTakeTheTextSizeAndDeleteUntilTheScreenCloses() {
        offline();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        save(db, 12, "Panchayat reforms discussed by state ministers", "Public Administration", "Polity");
        save(db, 30, "Smart city projects reviewed", "Public Administration", "National", "Current Affairs");
        // Category 21 is Public Administration, holding pks 12 and 30.
        main.onSavedFragmentInteraction(21, "Public Administration");
        NewsListActivity list = next(main, NewsListActivity.class);
        // Row 1 is pk 30, so the reader opens on its second page.
        tap(list.findViewById(R.id.newsList), 1);
        SavedArticleDisplayActivity reader = next(list, SavedArticleDisplayActivity.class);

        ViewPager pager = reader.findViewById(R.id.viewpager);
        assertTrue(shown(reader).contains("Smart city projects reviewed"));
        // The reader's pager holds every saved article of the topic, so index 0 is pk 12.
        pager.setCurrentItem(0);
        assertTrue(shown(reader).contains("Panchayat reforms discussed by state ministers"));

        shadowOf(reader).clickMenuItem(R.id.action_text_size);
        shadowOf(Looper.getMainLooper()).idle();
        // Here the slider is read through the fragment's view rather than its dialog.
        DialogFragment slider = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("BADACHOTA");
        ((SeekBar) slider.getView().findViewById(R.id.text_size_slider)).setProgress(100);
        // Progress 100 gives zoom 150, just as on the online screen.
        assertEquals(150, page(reader, 0).getSettings().getTextZoom());
        assertEquals(150, reader.getSharedPreferences("BOOT_PREF", 0).getInt("textSize", 0));
        // Dismissing the slider returns the menu for the delete action.
        slider.dismiss();

        // Delete removes the shown article, pk 12, from the database.
        shadowOf(reader).clickMenuItem(R.id.action_delete);
        assertEquals(0, db.getEntry(12).getCount());
        // The pager drops the deleted page. The remaining article is shown and keeps the 150 zoom.
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(shown(reader).contains("Smart city projects reviewed"));
        assertEquals(150, page(reader, 0).getSettings().getTextZoom());
        // Deleting the last article closes the reader.
        shadowOf(reader).clickMenuItem(R.id.action_delete);
        assertTrue(reader.isFinishing());
        // Both articles' map rows for category 21 are gone.
        assertTrue(db.getAllArticles(21).isEmpty());
    }

    @Test
    public void savedSearchFindsSavedArticlesLocallyAndOpensOne() {
        offline();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        save(db, 3, "Monsoon forecast points to normal rainfall", "Geography", "Current Affairs");
        save(db, 30, "Smart city projects reviewed", "Public Administration", "National", "Current Affairs");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchActivity search = next(main, SearchActivity.class);
        // Searching from the saved tab opens the local search, which has its own title.
        assertEquals("Search Saved Articles", search.getTitle());

        // A search that finds nothing, then one that finds an article.
        EditText box = search.findViewById(R.id.searchText);
        RecyclerView results = search.findViewById(R.id.newsList);
        TextView nothing = search.findViewById(R.id.emptyTextView);
        // Local search runs as the text changes, with no wait, so results can be checked right
        // after setText.
        box.setText("budget");
        assertEquals(0, count(results));
        assertEquals(View.VISIBLE, nothing.getVisibility());
        // An empty result hides the list and shows this message.
        assertEquals("Nothing to see here", nothing.getText().toString());
        // A two-word query matches the title "Monsoon forecast points to normal rainfall", not the
        // other saved one.
        box.setText("normal rainfall");
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.INVISIBLE, nothing.getVisibility());
        assertEquals(1, count(results));
        // Results are bound like saved list rows.
        assertEquals("Monsoon forecast points to normal rainfall", text(row(results, 0), R.id.titleTextView));

        tap(results, 0);
        // A local result opens the saved reader, not the online article screen.
        SavedArticleDisplayActivity reader = next(search, SavedArticleDisplayActivity.class);
        assertTrue(shown(reader).contains("Monsoon forecast points to normal rainfall"));
    }

    @Test
    public void aLongSavedListTakesTheTextSizeOnEveryPageAndRestartsWithoutTheDeletedArticle() {
        offline();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        // Twelve articles under Current Affairs, pks 1 to 12, all with the fixed datetime that
        // `save` writes.
        for (int pk = 1; pk <= 12; pk++) save(db, pk, "Saved article " + pk, "Current Affairs");
        main.onSavedFragmentInteraction(2, "Current Affairs");
        NewsListActivity list = next(main, NewsListActivity.class);
        tap(list.findViewById(R.id.newsList), 0);
        SavedArticleDisplayActivity reader = next(list, SavedArticleDisplayActivity.class);

        // The pager keeps ten pages beside the shown one; the twelfth takes the size when reached.
        shadowOf(reader).clickMenuItem(R.id.action_text_size);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment slider = (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("BADACHOTA");
        ((SeekBar) slider.getView().findViewById(R.id.text_size_slider)).setProgress(30);
        // Progress 30 gives zoom 80.
        slider.dismiss();
        ((ViewPager) reader.findViewById(R.id.viewpager)).setCurrentItem(11);
        // Page 11 was never shown before the resize, yet both it and page 10 have zoom 80 when
        // reached.
        assertEquals(80, page(reader, 10).getSettings().getTextZoom());
        assertEquals(80, page(reader, 11).getSettings().getTextZoom());

        // Deletes the shown page, index 11.
        shadowOf(reader).clickMenuItem(R.id.action_delete);
        // Night mode starts a new reader rather than changing this one in place.
        shadowOf(reader).clickMenuItem(R.id.action_nightMode);
        SavedArticleDisplayActivity dark = next(reader, SavedArticleDisplayActivity.class);
        // The new reader is rebuilt from the database, so it has eleven pages and the deleted
        // article is missing.
        assertEquals(11, ((ViewPager) dark.findViewById(R.id.viewpager)).getAdapter().getCount());
        // Its first page is pk 1, whose content is the HTML that `save` writes.
        assertTrue(shown(dark).contains("News: Saved article 1."));
    }

    // ---- helpers ----

    /** Taps a row of LATEST once it is loaded; returns the intent of the article screen. */
    static Intent fromLatest(MainActivity main, int row) {
        // Latest is the main screen's first tab, with list id newsList.
        RecyclerView latest = main.findViewById(R.id.newsList);
        // Waits only until the wanted row exists, not for a full page.
        waitFor(() -> count(latest) > row);
        tap(latest, row);
        return shadowOf(main).getNextStartedActivity();
    }

    static ArticleFragment loaded(NewsDisplayActivity display) {
        ArticleFragment shown = (ArticleFragment) current(display);
        // The fragment's heading is set once the article's content has arrived. Null means still
        // loading.
        waitFor(() -> shown.heading != null);
        return shown;
    }

    /** Stores an article as the heart does: the row, then one map row per topic. */
    static void save(DatabaseHelper db, int pk, String title, String... topics) {
        // Fixed datetime and summary. The content becomes "<p>News: title.</p>", which is what
        // readers show and tests look for.
        db.createEntry(new ArticleDatabase(pk, title, "2016-01-02T03:04:05Z", "About " + title,
                "<p>News: " + title + ".</p>"));
        // One map row per topic name, with the id resolved through getCategory. A topic name the
        // table lacks is passed as whatever getCategory returns for it.
        for (String topic : topics) db.createMap(pk, db.getCategory(topic));
    }

    static RecyclerView savedTab(MainActivity main) {
        // FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager's id plus ":"
        // plus the item id, so ":2" is the third tab.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2")
                .getView().findViewById(R.id.categoryList);
    }

    static Fragment current(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Relies on the adapter's getItem returning the page fragment already shown for the
        // current index.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    static WebView page(Activity activity, int i) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Needs page i to have a created view. Otherwise getView() is null.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i).getView().findViewById(R.id.content);
    }

    /** The page the saved reader shows, as loaded into its web view. */
    static String shown(Activity activity) {
        // Reads the current page's last loadDataWithBaseURL without waiting, so the page must
        // already be loaded.
        return shadowOf((WebView) current(activity).getView().findViewById(R.id.content))
                .getLastLoadDataWithBaseURL().data;
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent, so consecutive calls follow consecutive
        // starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static int count(RecyclerView list) {
        // Counts every item. Saved lists and local search have no loading footer to subtract.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The row the adapter binds for a position, as the user sees it. */
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Binds a fresh holder, so any position can be read without scrolling.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Hidden text reads as "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    static int find(RecyclerView list, int id, String text) {
        // Returns the first match and fails the test if no row matches.
        for (int i = 0; i < count(list); i++) if (text(row(list, i), id).equals(text)) return i;
        throw new AssertionError("no row " + text);
    }

    /** Taps the row on screen at this position. */
    static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Idling lays out the list, so the holder for the scrolled-to position exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static int icon(MenuItem item) {
        // The shadow drawable records the resource id it was inflated from, which identifies which
        // heart icon the menu shows.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }
}
