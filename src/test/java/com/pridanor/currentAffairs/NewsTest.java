/*
 * Robolectric tests that drive the app's online news screens against the seeded `backend` and
 * check what the user would see. These screens are the latest list, topics, a topic's article
 * list, the article pager, comments and online search. Each test builds activities with
 * Robolectric, taps rows through `tap` and follows the intent each screen started through `next`.
 * Most waits for network answers go through `waitFor`, `settle` or idling the main looper. Helpers
 * read rows by binding a fresh view holder, so a list's contents can be checked without scrolling.
 * Shared preferences under "BOOT_PREF" carry state between screens: the topics time stamp and the
 * text size.
 */
package com.pridanor.currentAffairs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import fragments.AddCommentFragment;
import fragments.CommentFragment;
import objects.CommentObject;
import objects.NewsListAdapter;
import utilities.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading the news online, through the backend stand-in's seed. */
public class NewsTest extends AppTest {

    /**
     * Mode 0 is MODE_PRIVATE. The tests read and seed the app's own keys here: firstboot,
     * timeStamp and textSize.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BOOT_PREF", 0);
    }

    /** The rows of a list, not counting the news list's loading footer. */
    private static int count(RecyclerView list) {
        // A list whose adapter is not yet set counts as empty, so `waitFor(() -> count(list) ==
        // 10)` can be polled before the first answer arrives.
        RecyclerView.Adapter adapter = list.getAdapter();
        int n = adapter == null ? 0 : adapter.getItemCount();
        // A news list whose last item has view type 0 is one row shorter. For example, 11 items
        // whose last is type 0 count as 10, and 11 items ending in an article count as 11.
        return adapter instanceof NewsListAdapter && n > 0 && adapter.getItemViewType(n - 1) == 0 ? n - 1 : n;
    }

    /** The row the adapter binds for a position, read as the user sees it. */
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The holder is created and bound off-screen. This reads any position, laid out or not,
        // but it also means the view is never attached to the list.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden view reads as "", so a badge that is hidden and one that is absent compare the
        // same way.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // `count` is re-evaluated on every pass and every row is bound. This is only cheap for the
        // short lists these tests use.
        for (int i = 0; i < count(list); i++) titles.add(text(row(list, i), R.id.titleTextView));
        return titles;
    }

    /** A fling to the end of the list that comes to rest there. */
    private static void scrollToEnd(RecyclerView list) {
        // The target is the last real row, not the loading footer. The 5 seconds of looper time
        // let the smooth scroll finish, so the list's end-of-list handling can run and ask for the
        // next page.
        list.smoothScrollToPosition(count(list) - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Waits until the tasks started so far have answered: AsyncTask runs them one at a time. */
    private static void settle() {
        // A one-element array, because the anonymous task and the lambda can only capture
        // effectively final locals.
        boolean[] done = {false};
        // AsyncTask.execute uses the default serial executor. This empty task therefore only runs
        // after every task queued before it, and its onPostExecute is posted after theirs.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                done[0] = true;
            }
        }.execute();
        // Once this flag is set, the earlier tasks' results have also been delivered to the main
        // thread.
        waitFor(() -> done[0]);
        // The extra 100 ms lets the UI work those results posted, such as adapter updates, run
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the row on screen at this position. */
    private static void tap(RecyclerView list, int position) {
        // Unlike `row`, this needs a real on-screen holder, because performClick must reach the
        // listener the list attached.
        list.scrollToPosition(position);
        // Idling gives the list a layout pass, without which findViewHolderForAdapterPosition
        // returns null for a row that was off-screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Builds the activity the given one started last, from the intent it built. */
    private static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns. A second call sees the next
        // started activity, or null if there is none.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails early with the class names if the tap started some other screen.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so the screen is fully shown before the
        // caller inspects it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static RecyclerView latestOf(MainActivity main) {
        RecyclerView latest = main.findViewById(R.id.newsList);
        // The latest list's first page holds ten articles. Waiting for exactly ten also confirms
        // the loading footer is not counted.
        waitFor(() -> count(latest) == 10);
        return latest;
    }

    /** The web page of the article the pager shows, once it is loaded. */
    private static String shownArticle(NewsDisplayActivity display) {
        // The page fragment is fetched for the pager's current item, so this follows swipes made
        // with setCurrentItem.
        WebView page = pageView(display, ((ViewPager) display.findViewById(R.id.viewpager)).getCurrentItem());
        // Article pages load their HTML with loadDataWithBaseURL. Null means the article's answer
        // has not yet come back.
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    private static WebView pageView(NewsDisplayActivity display, int i) {
        ViewPager pager = display.findViewById(R.id.viewpager);
        // Relies on the adapter's getItem returning a fragment whose view already exists.
        // getView() would be null for a page the pager has not created.
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i);
        return page.getView().findViewById(R.id.content);
    }

    @Test
    public void latestListsPageZeroAndAppendsTheNextPageAtTheEnd() {
        // Page zero is the first fetch the main screen makes on its own, with no tap needed.
        RecyclerView latest = latestOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("Smart city projects reviewed", text(row(latest, 0), R.id.titleTextView));
        // The date row shows only the day part of the article's datetime.
        assertEquals("2016-06-09", text(row(latest, 0), R.id.dateTextView));

        scrollToEnd(latest);
        // Reaching the end appends a second page of ten below the first rather than replacing it,
        // so row 10 is the first article of page one.
        waitFor(() -> count(latest) == 20);
        assertEquals("Coastal cleanup drive draws volunteers", text(row(latest, 10), R.id.titleTextView));
        assertEquals("Literature festival announces shortlist", text(row(latest, 19), R.id.titleTextView));
    }

    /** Rule: a tap opens a window of up to ten articles around the tapped one, on the tapped one. */
    @Test
    public void aTapOpensTheTappedArticleInAWindowOfTen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView latest = latestOf(main);
        scrollToEnd(latest);
        waitFor(() -> count(latest) == 20);

        // Rows carry pks that fall by one from 30 at row 0, so row 12 is pk 18.
        tap(latest, 12);
        Intent middle = shadowOf(main).getNextStartedActivity();
        // The window covers rows 8 to 17, that is pks 22 down to 13, four rows before the tapped
        // one and five after. The tapped pk therefore sits at index 4, which is the position extra
        // the pager opens on.
        assertEquals(Arrays.asList("22", "21", "20", "19", "18", "17", "16", "15", "14", "13"),
                middle.getStringArrayListExtra("pkArray"));
        assertEquals(4, middle.getIntExtra("position", -1));

        // Row 18 is pk 12, near the end of the twenty loaded rows, and the window still holds ten
        // articles.
        tap(latest, 18);
        NewsDisplayActivity display = next(main, NewsDisplayActivity.class);
        assertEquals(10, ((ViewPager) display.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertTrue(shownArticle(display).contains("Panchayat reforms discussed by state ministers"));
    }

    @Test
    public void topicsShowsTheCountsSinceTheStoredStampAndOpensATopic() {
        // Clearing firstboot and storing a stamp makes the topics tab count only articles newer
        // than that stamp. The stamp uses the day/month/year form plus "/00" that the app writes
        // back.
        prefs().edit().putBoolean("firstboot", false).putString("timeStamp", "01/03/2016/00").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView topics = main.findViewById(R.id.categoryList);

        // Articles after 1 March 2016: eight in Current Affairs, none in Indian Economy, one in Days and Dates.
        waitFor(() -> count(topics) == 22 && text(row(topics, 0), R.id.notification_text).equals("8"));
        // Row 0 is the topic with the largest count here, so its badge is the one waited on.
        assertEquals("Current Affairs", text(row(topics, 0), R.id.categoryTextView));
        // A topic with no new articles hides its badge, so `text` reads "".
        assertEquals("", text(row(topics, 2), R.id.notification_text));
        assertEquals("Days and Dates", text(row(topics, 21), R.id.categoryTextView));
        assertEquals("1", text(row(topics, 21), R.id.notification_text));

        DatabaseHelper db = DatabaseHelper.getInstance(main);
        // The topics fetch also fills the local category table with all 22 topics, and ids are
        // looked up from it later.
        assertEquals(22, db.getAllCategories().size());
        assertEquals("Geography", db.getCategory(8));
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + "/00";
        // After showing the counts, the app moves the stamp to today, so the next launch counts
        // from now.
        assertEquals(today, prefs().getString("timeStamp", null));

        tap(topics, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsListActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the topic's category id, here 2. savedFlag 0 means the online list
        // rather than the saved one.
        assertEquals(2, intent.getIntExtra("pk", 0));
        assertEquals("Current Affairs", intent.getStringExtra("title"));
        assertEquals(0, intent.getIntExtra("savedFlag", -1));
    }

    /** Rule: a topics fetch that answers after the screen was rotated is shown by the new screen. */
    @Test
    public void topicsFetchedAcrossARotationShowOnTheNewScreen() {
        ActivityController<MainActivity> main;
        // While the test holds the backend it answers nothing. The topics fetch the first screen
        // starts is therefore still pending when the activity is recreated.
        synchronized (backend) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            main.recreate();
        }
        RecyclerView topics = main.get().findViewById(R.id.categoryList);
        // Leaving the block lets the backend answer. The rows must then appear on the recreated
        // screen's list, not the destroyed one's.
        waitFor(() -> count(topics) == 22);
        assertEquals("Current Affairs", text(row(topics, 0), R.id.categoryTextView));
    }

    @Test
    public void aTopicListsItsArticlesAndRefetchesByMonthAndYear() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView topics = main.findViewById(R.id.categoryList);
        // The topics must be loaded before row 0 can be tapped.
        waitFor(() -> count(topics) == 22);
        tap(topics, 0);
        NewsListActivity topic = next(main, NewsListActivity.class);
        // The topic list takes its title from the intent's title extra.
        assertEquals("Current Affairs", topic.getTitle().toString());

        RecyclerView list = topic.findViewById(R.id.newsList);
        // A topic list pages like the latest list, ten at a time.
        waitFor(() -> count(list) == 10);
        scrollToEnd(list);
        waitFor(() -> count(list) == 20);
        assertEquals("Trade talks with neighbours resume", text(row(list, 10), R.id.titleTextView));

        // The month and year spinners filter the topic by date. Index 0 of each is January 2015,
        // as the later comment states.
        Spinner month = topic.findViewById(R.id.month_spinner), year = topic.findViewById(R.id.year_spinner);
        month.setSelection(2);
        year.setSelection(1);
        // The filter is applied only when the date button is pressed, not when a spinner changes.
        topic.findViewById(R.id.date_button).performClick();
        // The dated fetch replaces the twenty rows already loaded instead of appending to them.
        waitFor(() -> count(list) == 3);
        assertEquals(Arrays.asList("Defence corridor plan approved", "Main examination results declared",
                "Coastal cleanup drive draws volunteers"), titles(list));

        // January 2015 holds eleven: the second page comes by date as well.
        month.setSelection(0);
        year.setSelection(0);
        topic.findViewById(R.id.date_button).performClick();
        // With eleven matches, the first dated page is full at ten.
        waitFor(() -> count(list) == 10);
        assertEquals("Budget session dates announced", text(row(list, 0), R.id.titleTextView));
        scrollToEnd(list);
        // Scrolling on fetches the next page with the same month and year, which adds only the
        // eleventh article.
        waitFor(() -> count(list) == 11);
        assertEquals("January digest 1", text(row(list, 10), R.id.titleTextView));
    }

    @Test
    public void anArticleShowsSwipesAndKeepsItsTextSize() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView latest = latestOf(main);
        // Row 2 is the museum article. The pager opens on it inside its window of ten.
        tap(latest, 2);
        NewsDisplayActivity display = next(main, NewsDisplayActivity.class);
        assertTrue(shownArticle(display).contains("Museum digitises ancient manuscripts"));

        ViewPager pager = display.findViewById(R.id.viewpager);
        // Page index 3 of this window is the heatwave article. `shownArticle` waits for that
        // page's own load.
        pager.setCurrentItem(3);
        assertTrue(shownArticle(display).contains("Heatwave advisory for northern plains"));

        // The text size item shows the slider as a dialog fragment tagged "BADACHOTA".
        shadowOf(display).clickMenuItem(R.id.action_text_size);
        // Idling runs the fragment transaction, so findFragmentByTag can see the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) display.getSupportFragmentManager().findFragmentByTag("BADACHOTA");
        ((SeekBar) dialog.getDialog().findViewById(R.id.text_size_slider)).setProgress(100);
        // Zoom is slider progress plus 50: progress 100 gives 150, and progress 30 gives 80 in
        // SavedTest. Every page the pager holds is resized, not only the shown one.
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            assertEquals(150, pageView(display, i).getSettings().getTextZoom());
        // The size is also stored, which is how a later article screen can start at it.
        assertEquals(150, prefs().getInt("textSize", 0));

        // The next article opened keeps the size.
        tap(latest, 0);
        // A new display activity is built from the tap's intent. It reads the stored size rather
        // than any state from the first one.
        NewsDisplayActivity again = next(main, NewsDisplayActivity.class);
        assertTrue(shownArticle(again).contains("Smart city projects reviewed"));
        // Page 0 here is the tapped article's page, since row 0 opens at the window's start.
        assertEquals(150, pageView(again, 0).getSettings().getTextZoom());
    }

    /** Rule: after a rotation the text size reaches the articles the pager shows. */
    @Test
    public void aRotatedArticleScreenSizesTheArticlesItShows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(latestOf(main), 2);
        ActivityController<NewsDisplayActivity> display =
                Robolectric.buildActivity(NewsDisplayActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Waits for the first page to load before rotating, so the rotation happens on a shown
        // article.
        shownArticle(display.get());

        // recreate() replaces the activity. The menu and the pages must come from the new
        // instance, hence every later `display.get()`.
        display.recreate();
        shadowOf(display.get()).clickMenuItem(R.id.action_text_size);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) display.get().getSupportFragmentManager().findFragmentByTag("BADACHOTA");
        ((SeekBar) dialog.getDialog().findViewById(R.id.text_size_slider)).setProgress(100);
        ViewPager pager = display.get().findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            assertEquals(150, pageView(display.get(), i).getSettings().getTextZoom());
        // The rotated screen still shows the article it showed before.
        assertTrue(shownArticle(display.get()).contains("Museum digitises ancient manuscripts"));
    }

    /** Rule: an article whose datetime has fractional seconds is shown, with the date as sent. */
    @Test
    public void anArticleDatedWithFractionalSecondsShows() {
        // Overrides the seeded answer for article 41 with a datetime that carries milliseconds,
        // ".250".
        backend.answer("GET", "/api/posts/41/", "{\"id\":41,\"title\":\"Late edition\","
                + "\"content\":\"<p>Filed late.</p>\",\"summary\":\"Filed late.\",\"datetime\":\"2016-06-10T09:15:00.250Z\","
                + "\"slug\":\"late-edition\",\"topic\":[{\"title\":\"Current Affairs\"}]}");
        // The extras mirror what a list tap sends: the category and article pk as strings, the
        // window of pks and the index to open on.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NewsDisplayActivity.class).putExtra("catPK", "2")
                .putExtra("pk", "41").putExtra("position", 0).putStringArrayListExtra("pkArray", new ArrayList<>(Arrays.asList("41")));
        NewsDisplayActivity display = Robolectric.buildActivity(NewsDisplayActivity.class, open).setup().get();
        String page = shownArticle(display);
        // The page must contain the datetime exactly as the backend sent it, fractional seconds
        // included.
        assertTrue(page.contains("Late edition") && page.contains("2016-06-10T09:15:00.250Z"));
    }

    @Test
    public void theCommentActionListsCommentsAndTheFormPostsOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 2 opens article 28.
        tap(latestOf(main), 2);
        NewsDisplayActivity display = next(main, NewsDisplayActivity.class);
        shownArticle(display);

        // Article 28 has no comments yet.
        shadowOf(display).clickMenuItem(R.id.action_comment);
        // The comment action starts a separate comment screen for the article shown.
        CommentActivity comments = next(display, CommentActivity.class);
        TextView prompt = comments.findViewById(R.id.emptyTextView);
        // The empty prompt appears only after the comment fetch answers with no comments.
        waitFor(() -> prompt.getVisibility() == View.VISIBLE);
        assertEquals("Be the first one to comment", prompt.getText().toString());

        ((FloatingActionButton) comments.findViewById(R.id.commentkaButton)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = comments.findViewById(R.id.uname), email = comments.findViewById(R.id.uemail),
                comment = comments.findViewById(R.id.ucomment);
        View submit = comments.findViewById(R.id.submitdialog);
        // With all fields empty, the missing comment is reported first.
        submit.performClick();
        assertEquals("Please enter comment", ShadowToast.getTextOfLatestToast());
        name.setText("Meera");
        email.setText("meera@example.com");
        submit.performClick();
        // Name and email alone still fail on the comment. The comment is checked before the name.
        assertEquals("Please enter comment", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // A failed check leaves the form fragment in front.
        assertTrue(comments.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AddCommentFragment);
        name.setText("");
        comment.setText("A fine archive.");
        submit.performClick();
        // Once a comment is present, a missing name is the next thing reported.
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());

        name.setText("Meera");
        submit.performClick();
        // A successful post returns to the list fragment, which refetches. The list view is looked
        // up again on each poll because the fragment's view is replaced.
        waitFor(() -> {
            ListView shown = comments.findViewById(R.id.newsList);
            return shown != null && shown.getAdapter() != null && shown.getAdapter().getCount() == 1;
        });
        // The list's items are CommentObject, with the commenter's name as title and the comment
        // as content.
        CommentObject posted = (CommentObject) ((ListView) comments.findViewById(R.id.newsList)).getAdapter().getItem(0);
        assertEquals("Meera", posted.getTitle());
        assertEquals("A fine archive.", posted.getContent());

        // Swiping back to article 29 shows its two comments.
        ((ViewPager) display.findViewById(R.id.viewpager)).setCurrentItem(1);
        shownArticle(display);
        shadowOf(display).clickMenuItem(R.id.action_comment);
        // Each comment action starts its own comment screen, so the second one is read from the
        // second started intent.
        CommentActivity others = next(display, CommentActivity.class);
        waitFor(() -> {
            ListView shown = others.findViewById(R.id.newsList);
            return shown.getAdapter() != null && shown.getAdapter().getCount() == 2;
        });
        // Comments keep the order the backend sends them in, so Anil's is first.
        assertEquals("Anil", ((CommentObject) ((ListView) others.findViewById(R.id.newsList)).getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void theCommentFormOutlivesARotationAndAFailedPostAndBackWhilePosting() throws Exception {
        // Opened directly with the article pk as a string extra, which is how the article screen
        // passes it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("pk", "17");
        ActivityController<CommentActivity> controller =
                Robolectric.buildActivity(CommentActivity.class, intent).setup();
        // The form button is only pressed after the first comment fetch has filled the list.
        waitFor(() -> ((ListView) controller.get().findViewById(R.id.newsList)).getAdapter() != null);
        ((FloatingActionButton) controller.get().findViewById(R.id.commentkaButton)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Rotated, the screen keeps the form alone in front, and Back still returns to the list.
        CommentActivity comments = controller.recreate().get();
        // After recreate the form fragment is restored in front on its own, not stacked over a new
        // list.
        assertTrue(comments.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AddCommentFragment);
        ((EditText) comments.findViewById(R.id.uname)).setText("Meera");
        ((EditText) comments.findViewById(R.id.uemail)).setText("meera@example.com");
        ((EditText) comments.findViewById(R.id.ucomment)).setText("Rates will fall next year.");

        // A post the network fails is not reported as posted, and the form stays for another try.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        // Closing the socket frees the port, so connections to it are refused. Pointing
        // http.proxyPort there makes the post fail at the network.
        closed.close();
        System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        try {
            comments.findViewById(R.id.submitdialog).performClick();
            waitFor(() -> "There is some network problem. Please try again in some time".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restores the backend as the proxy even if the wait times out, so later tests still
            // reach it.
            backend.useAsProxy();
        }
        // A failed post keeps the form and the typed fields for a retry.
        assertTrue(comments.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AddCommentFragment);

        // Back while the comment is on its way leaves the form; the answer comes to the list.
        synchronized (backend) {
            // Holding the backend keeps this post unanswered while Back is pressed.
            comments.findViewById(R.id.submitdialog).performClick();
            // Back during the post pops the form back to the list instead of finishing the screen.
            comments.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(comments.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CommentFragment);
            assertFalse(comments.isFinishing());
        }
        // The answer arrives after the backend is released and is still reported, even though the
        // form is already gone.
        waitFor(() -> "Comment Posted".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void onlineSearchByButtonKeyboardAndTypingPagesOnAndOpensAResult() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("searchFlag", 0);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        EditText box = search.findViewById(R.id.searchText);
        ImageButton button = search.findViewById(R.id.search_button1);
        RecyclerView results = search.findViewById(R.id.newsList);

        button.performClick();
        // An empty box is rejected before any request is sent.
        assertEquals("please enter some string to search", ShadowToast.getTextOfLatestToast());

        // "the" is in 24 articles: two pages, then a third as the user scrolls on.
        box.setText("the");
        button.performClick();
        // The first search fills one page of ten of the 24 matches.
        waitFor(() -> count(results) == 10);
        // Searched twice, a scroll to the end still asks for one page.
        button.performClick();
        // `settle` lets both search requests finish, so the scroll below can only trigger the
        // paging request.
        settle();
        // The list is scrolled part way first, so the later scroll to the end is a real move that
        // reaches the end-of-list handling.
        results.smoothScrollToPosition(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        scrollToEnd(results);
        settle();
        // Exactly one more page is appended, twenty rows, even though two searches ran.
        assertEquals(20, count(results));
        assertEquals("Election commission issues new guidelines", text(row(results, 10), R.id.titleTextView));

        // A search that finds nothing hides the old rows; the next one that finds some shows them.
        View none = search.findViewById(R.id.emptyTextView);
        box.setText("zebra");
        // Typing alone triggers a search. The empty view appears once the answer finds nothing.
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        // The results list is hidden rather than emptied.
        assertEquals(View.INVISIBLE, results.getVisibility());

        box.setText("yoga");
        // The keyboard's search action also runs a search.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> titles(results).equals(Arrays.asList("Yoga day observed in many cities")));
        // A later search with results shows the list again.
        assertEquals(View.VISIBLE, results.getVisibility());

        // An answer that is not a list of articles leaves no old rows on screen.
        backend.answer("GET", "/search_posts/page/0/broken/", "{\"detail\":\"Not found.\"}");
        box.setText("broken");
        // `settle` waits for the request started by typing, because nothing visible changes to
        // wait on.
        settle();
        assertEquals(View.VISIBLE, none.getVisibility());
        // No child views remain, so the rows from the yoga search are gone, not just hidden.
        assertEquals(0, results.getChildCount());

        box.setText("monsoon");
        // The monsoon search has five matches, fewer than a page.
        waitFor(() -> count(results) == 5);
        assertEquals("Monsoon arrives early in Kerala", text(row(results, 0), R.id.titleTextView));

        // Tapping a search result opens the same article screen as the latest list does.
        tap(results, 0);
        NewsDisplayActivity display = next(search, NewsDisplayActivity.class);
        assertTrue(shownArticle(display).contains("Monsoon arrives early in Kerala"));
    }
}
