/*
 * Robolectric tests that drive the forum screens (category list, sub-category list, post list,
 * new-post form and a post's comment page) against a backend that is restarted before each test,
 * then check the rows shown, badge counts, titles, toasts and started intents. Each test signs a
 * user in, starts an activity through setup, and waits with waitFor on an AsyncTask field or a
 * list count before reading rows. rows() idles the main looper and lays the list out on a 480 by
 * 800 area, because a ListView builds row views only for what fits after layout. Several tests
 * also override single backend answers to check what the screens do with error objects or empty
 * answers, and what happens when a screen closes before its answer arrives.
 */
package com.pridanor.currentAffairs;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.BackendStub;
import fragments.ForumCategoryListFragment;
import fragments.SubCategoryListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The forums. */
public class ForumTest extends AppTest {

    /** Each test starts from the seed: a fresh stand-in, since tests here add posts and votes. */
    @Before
    public void freshBackend() throws Exception {
        backend.stop();
        backend = BackendStub.start();
        backend.useAsProxy();
        // commit() writes synchronously, so the stored timestamp is in place before any activity
        // is started; the badge counts asserted later are measured against this exact value.
        RuntimeEnvironment.getApplication().getSharedPreferences("BOOT_PREF", 0).edit()
                .putString("timeStamp", "01/03/2016/00").commit();
    }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so
     * fragments added during creation can already be found in content_frame.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Robolectric hands out each started intent once: a second call returns the next one queued,
     * or null if there is none.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The row views a list shows, laid out as on screen. */
    private static List<View> rows(ListView list) {
        // Idling runs posted work such as adapter updates and fragment transactions, so the layout
        // below reflects the latest data.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Without measure and layout the list has no children and getChildCount is 0; after it,
        // child 0 is the first visible row, not adapter position 0.
        list.layout(0, 0, 480, 800);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String text(View row, int id) {
        // Throws if the row has no view with that id or it is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int count(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // No adapter counts as zero rows, so waitFor conditions can poll before the screen has set
        // one.
        return adapter == null ? 0 : adapter.getCount();
    }

    private static void click(ListView list, int position) {
        // Converts an adapter position into a child index: with the first visible position at 5,
        // position 7 is child 2; a position outside the laid-out rows throws.
        View row = rows(list).get(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Types into a box as a user does: the box takes the focus (which Robolectric's activity keeps). */
    private static void type(Activity activity, EditText box, String text) {
        box.requestFocus();
        shadowOf(activity).setCurrentFocus(box);
        box.setText(text);
    }

    private static boolean finished(Object task) {
        // A null task counts as not finished, so waiting can begin before the screen has created
        // its task.
        return task != null && ((AsyncTask<?, ?, ?>) task).getStatus() == AsyncTask.Status.FINISHED;
    }

    private static String toast() {
        // Returns the text of the most recent toast, so an assertion after an action reads
        // whatever that action showed last.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The message the screens put in their empty view or toast when a request fails or its answer
     * is not usable.
     */
    private static final String PROBLEM = "There is some network problem. Please try again in some time";

    @Test
    public void forumCategoriesListWithTheirNewPosts() {
        signedIn("Meera Iyer", "meera.iyer@example.com", 3);
        // The "for" extra picks the entry point under test; the category fragment is then expected
        // in content_frame.
        Intent fromDrawer = new Intent(RuntimeEnvironment.getApplication(), ForumActivity.class).putExtra("for", "forums");
        ForumActivity forum = start(ForumActivity.class, fromDrawer);
        final ForumCategoryListFragment list = (ForumCategoryListFragment)
                forum.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Badge numbers are filled by the notification task, so rows are read only after it
        // finishes.
        waitFor(() -> finished(list.categoryNotificationTask));

        List<View> rows = rows(list.categoryListView);
        // Four rows are shown but only three are checked; the fourth is the category with no
        // sub-categories used at position 3 in aCategoryListsItsSubCategoriesAndAddsOne.
        assertEquals(4, rows.size());
        assertEquals("General Studies", text(rows.get(0), R.id.category));
        assertEquals("Optional Subjects", text(rows.get(1), R.id.category));
        assertEquals("Interview Preparation", text(rows.get(2), R.id.category));
        // Posts after 1 March 2016: three in General Studies, one in each of the others.
        assertEquals("3", text(rows.get(0), R.id.notification_text));
        assertEquals("1", text(rows.get(1), R.id.notification_text));
        assertEquals("1", text(rows.get(2), R.id.notification_text));
    }

    @Test
    public void forumCategoriesSurviveAClosedScreenAndBadAnswers() {
        signedIn("Meera Iyer", "meera.iyer@example.com", 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumActivity.class);
        // Closed before the categories arrive: the late answer finds no screen to fill.
        final ForumCategoryListFragment closed;
        // The screen is built and destroyed inside one block synchronized on the backend, so no
        // backend code that locks the same object can run until the screen is gone.
        synchronized (backend) {
            ActivityController<ForumActivity> screen = Robolectric.buildActivity(ForumActivity.class, intent).setup();
            closed = (ForumCategoryListFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
            screen.pause().stop().destroy();
        }
        // The destroyed fragment's fetch is waited on to its end; the test fails if finishing it
        // on a gone screen throws.
        waitFor(() -> finished(closed.fetchForums));

        // An error object instead of the list is told as a problem.
        backend.answer("GET", "/fapi/fcategory/", "{\"detail\":\"Not found.\"}");
        final ForumCategoryListFragment failed = (ForumCategoryListFragment) start(ForumActivity.class, intent)
                .getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitFor(() -> finished(failed.fetchForums));
        assertEquals(PROBLEM, failed.emptyTextView.getText().toString());

        // A list cut short by a bad entry gets the count of what it shows.
        backend.answer("GET", "/fapi/fcategory/", "[{\"id\":1,\"name\":\"General Studies\"},{\"id\":2}]");
        final ForumCategoryListFragment shortList = (ForumCategoryListFragment) start(ForumActivity.class, intent)
                .getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitFor(() -> finished(shortList.categoryNotificationTask));
        List<View> rows = rows(shortList.categoryListView);
        assertEquals(1, rows.size());
        // The badge still reads 3, the same General Studies count as in the first test.
        assertEquals("3", text(rows.get(0), R.id.notification_text));
    }

    /** ForumActivity, opened on a category, with the sub-categories listed. */
    private static SubCategoryListFragment openCategory(ForumActivity forum, int position) {
        final ListView categories = forum.findViewById(R.id.categoryList);
        // Waiting for all four rows makes sure the adapter is filled before a row is clicked.
        waitFor(() -> count(categories) == 4);
        click(categories, position);
        // The click commits a fragment transaction, which runs only when the main looper is idled;
        // before that content_frame still holds the category list.
        shadowOf(Looper.getMainLooper()).idle();
        final SubCategoryListFragment sub = (SubCategoryListFragment)
                forum.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitFor(() -> finished(sub.notificationTask));
        return sub;
    }

    private static ListView subList(SubCategoryListFragment sub) {
        // Looking up through the fragment's own view ties the result to this fragment, although
        // the category list uses the same id.
        return sub.getView().findViewById(R.id.categoryList);
    }

    @Test
    public void aCategoryListsItsSubCategoriesAndAddsOne() {
        signedIn("Meera Iyer", "meera.iyer@example.com", 3);
        ForumActivity forum = start(ForumActivity.class, new Intent(RuntimeEnvironment.getApplication(), ForumActivity.class));
        SubCategoryListFragment sub = openCategory(forum, 0);
        ListView list = subList(sub);

        // The title joins the category name with its badge count.
        assertEquals("General Studies (3)", forum.getTitle().toString());
        List<View> rows = rows(list);
        assertEquals("Economy", text(rows.get(0), R.id.category));
        assertEquals("Environment", text(rows.get(1), R.id.category));
        assertEquals("History", text(rows.get(2), R.id.category));
        assertEquals("2", text(rows.get(0), R.id.notification_text));
        // A sub-category with no new posts hides its badge as INVISIBLE, not GONE, so the row
        // keeps its layout.
        assertEquals(View.INVISIBLE, rows.get(1).findViewById(R.id.notification_text).getVisibility());
        assertEquals("1", text(rows.get(2), R.id.notification_text));

        View nameBox = sub.getView().findViewById(R.id.linear_forum_dialog);
        sub.getView().findViewById(R.id.buttonFloatAdd).performClick();
        assertEquals(View.VISIBLE, nameBox.getVisibility());
        View save = sub.getView().findViewById(R.id.buttonFloatSave);
        // A name of spaces only is rejected with a toast and nothing is added, so the count stays
        // at the three seed rows.
        type(forum, (EditText) sub.getView().findViewById(R.id.forumname), "   ");
        save.performClick();
        assertEquals("Please Enter a Name", toast());
        assertEquals(3, count(list));

        type(forum, (EditText) sub.getView().findViewById(R.id.forumname), "Art and Culture");
        save.performClick();
        waitFor(() -> count(subList(sub)) == 4);
        assertEquals("Sub-Category created", toast());
        // The new sub-category is shown first, ahead of the three existing ones.
        assertEquals("Art and Culture", text(rows(list).get(0), R.id.category));

        // The stand-in keeps it: the category opened afresh lists four.
        ForumActivity again = start(ForumActivity.class, new Intent(RuntimeEnvironment.getApplication(), ForumActivity.class));
        // Four rows: the three existing ones plus the one just added, now returned by the backend.
        assertEquals(4, count(subList(openCategory(again, 0))));

        // The first one in an empty category replaces the empty message and opens.
        click((ListView) again.findViewById(R.id.categoryList), 3);
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is looked up again after idling, since the click replaced the content of
        // content_frame.
        View page = again.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView(),
                nothing = page.findViewById(R.id.emptyTextView);
        waitFor(() -> nothing.getVisibility() == View.VISIBLE);
        page.findViewById(R.id.buttonFloatAdd).performClick();
        type(again, (EditText) page.findViewById(R.id.forumname), "Variable stars");
        page.findViewById(R.id.buttonFloatSave).performClick();
        ListView first = page.findViewById(R.id.categoryList);
        waitFor(() -> count(first) == 1);
        // Once a row exists, the empty message is hidden as INVISIBLE.
        assertEquals(View.INVISIBLE, nothing.getVisibility());
        click(first, 0);
        // Tapping the new row starts the post list with the sub-category's name as its title.
        assertEquals("Variable stars", next(again).getStringExtra("title"));
    }

    @Test
    public void subCategoriesSurviveBackAndFailedAnswers() {
        signedIn("Meera Iyer", "meera.iyer@example.com", 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumActivity.class);
        ForumActivity forum = start(ForumActivity.class, intent);
        ListView categories = forum.findViewById(R.id.categoryList);
        waitFor(() -> count(categories) == 4);
        // Back before the sub-categories arrive, then before a new one is answered.
        final SubCategoryListFragment left;
        // Click, transaction and back press all happen while the backend's monitor is held, so the
        // sub-category fragment is popped before anything locked on the backend runs.
        synchronized (backend) {
            click(categories, 0);
            shadowOf(Looper.getMainLooper()).idle();
            left = (SubCategoryListFragment) forum.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            forum.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(() -> finished(left.fetchForums));
        final SubCategoryListFragment backed = openCategory(forum, 0);
        // Here the add request is sent and the screen is left within one synchronized block, the
        // same way as above.
        synchronized (backend) {
            backed.getView().findViewById(R.id.buttonFloatAdd).performClick();
            type(forum, (EditText) backed.getView().findViewById(R.id.forumname), "Polity");
            backed.getView().findViewById(R.id.buttonFloatSave).performClick();
            forum.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The new sub-category request of the popped fragment is waited on to its end; the next
        // part shows that the backend kept it.
        waitFor(() -> finished(backed.postForum));

        // A sub-category the backend does not take is not told as created.
        backend.answer("POST", "/fapi/fsubcategory/", null);
        final SubCategoryListFragment sub = openCategory(start(ForumActivity.class, intent), 0);
        sub.getView().findViewById(R.id.buttonFloatAdd).performClick();
        type(sub.getActivity(), (EditText) sub.getView().findViewById(R.id.forumname), "Art and Culture");
        sub.getView().findViewById(R.id.buttonFloatSave).performClick();
        waitFor(() -> finished(sub.postForum));
        assertEquals(PROBLEM, toast());
        // Art and Culture is not added after the empty answer.
        assertEquals(4, count(subList(sub)));  // the three and Polity

        // An error object instead of the list is told as a problem; a new one still shows.
        backend.answer("GET", "/fapi/fsubcategory/category/2", "{\"detail\":\"Not found.\"}");
        // The POST answer is an object with an id and a name, which the screen adds even though
        // its list failed to load.
        backend.answer("POST", "/fapi/fsubcategory/", "{\"id\":9,\"name\":\"Anthropology\"}");
        ForumActivity again = start(ForumActivity.class, intent);
        ListView others = again.findViewById(R.id.categoryList);
        waitFor(() -> count(others) == 4);
        click(others, 1);
        shadowOf(Looper.getMainLooper()).idle();
        final SubCategoryListFragment failed = (SubCategoryListFragment)
                again.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitFor(() -> finished(failed.fetchForums));
        assertEquals(PROBLEM, failed.emptyTextView.getText().toString());
        failed.getView().findViewById(R.id.buttonFloatAdd).performClick();
        type(again, (EditText) failed.getView().findViewById(R.id.forumname), "Anthropology");
        failed.getView().findViewById(R.id.buttonFloatSave).performClick();
        // The failed fetch left the list empty, so the new sub-category is its only row.
        waitFor(() -> count(subList(failed)) == 1);
        assertEquals("Sub-Category created", toast());
        click(subList(failed), 0);
        assertEquals("Anthropology", next(again).getStringExtra("title"));
    }

    @Test
    public void aSubCategoryListsItsPostsAndAddsOne() {
        signedIn("Meera Iyer", "meera.iyer@example.com", 3);
        ForumActivity forum = start(ForumActivity.class, new Intent(RuntimeEnvironment.getApplication(), ForumActivity.class));
        // Row 2 of the first category's sub-categories is History; its click starts the post list,
        // whose intent is taken with next().
        click(subList(openCategory(forum, 0)), 2);
        PostListActivity posts = start(PostListActivity.class, next(forum));
        assertEquals("History", posts.getTitle().toString());
        final ListView list = posts.findViewById(R.id.postList);
        waitFor(() -> count(list) == 2);
        List<View> rows = rows(list);
        assertEquals("How to revise modern history in a month", text(rows.get(0), R.id.heading));
        assertEquals("author: Asha Rao", text(rows.get(0), R.id.username));
        assertEquals("3", text(rows.get(0), R.id.vote_number));
        assertEquals("Best sources for ancient history", text(rows.get(1), R.id.heading));

        posts.findViewById(R.id.buttonFloatAdd).performClick();
        // The add screen is started for a result; its intent is kept so that receiveResult below
        // matches the same request code.
        Intent addIntent = shadowOf(posts).getNextStartedActivityForResult().intent;
        final AddPostActivity add = start(AddPostActivity.class, addIntent);
        View save = add.findViewById(R.id.buttonFloatSave);
        // The title is checked before the content, so the first empty save reports the title.
        save.performClick();
        assertEquals("Please Enter a Title", toast());
        type(add, (EditText) add.findViewById(R.id.PostTitle), "Timeline of the 1857 revolt");
        save.performClick();
        assertEquals("Please Enter some content", toast());
        type(add, (EditText) add.findViewById(R.id.postContent), "Start with the causes, then the main centres.");
        save.performClick();
        // A successful save finishes the add screen with RESULT_OK.
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Delivering the result makes the post list load again, now with three posts.
        shadowOf(posts).receiveResult(addIntent, Activity.RESULT_OK, null);
        waitFor(() -> count(list) == 3);
        // The new post is shown first.
        View mine = rows(list).get(0);
        assertEquals("Timeline of the 1857 revolt", text(mine, R.id.heading));
        assertEquals("author: Meera Iyer", text(mine, R.id.username));
        // Trimmed because the shown content may carry whitespace around the text.
        assertEquals("Start with the causes, then the main centres.", text(mine, R.id.content).trim());
    }

    @Test
    public void aPostTheBackendDoesNotTakeStaysOnItsScreen() {
        signedIn("Meera Iyer", "meera.iyer@example.com", 3);
        // The post POST is answered with nothing for this test.
        backend.answer("POST", "/fapi/fposts/", null);
        AddPostActivity add = start(AddPostActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AddPostActivity.class).putExtra("pk", "1"));
        type(add, (EditText) add.findViewById(R.id.PostTitle), "Timeline of the 1857 revolt");
        type(add, (EditText) add.findViewById(R.id.postContent), "Start with the causes.");
        add.findViewById(R.id.buttonFloatSave).performClick();
        // The test waits on the toast text, since no task field of this screen is read here.
        waitFor(() -> PROBLEM.equals(toast()));
        assertFalse(add.isFinishing());
        // No RESULT_OK is set, so the post list would not reload.
        assertNotEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }

    /** PostCommentActivity as a tap on the first post of History (sub-category 1) opens it. */
    private static PostCommentActivity openFirstPost() {
        // The extras match what a tap on History in the sub-category list sends: its key and name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostListActivity.class)
                .putExtra("pk", "1").putExtra("title", "History");
        PostListActivity posts = start(PostListActivity.class, intent);
        final ListView list = posts.findViewById(R.id.postList);
        waitFor(() -> count(list) == 2);
        click(list, 0);
        final PostCommentActivity page = start(PostCommentActivity.class, next(posts));
        // Row 0 is the post itself, so more than one row means comments have arrived.
        waitFor(() -> count(page.commentListView) > 1);
        return page;
    }

    /** Drags the list upwards until its last row shows, as a user's thumb does. */
    private static void scrollToEnd(ListView list) {
        // At most 50 drags; each pass lays the list out again so the last visible position is
        // current.
        for (int tries = 0; tries < 50 && list.getLastVisiblePosition() < count(list) - 1; tries++) {
            rows(list);
            long t = SystemClock.uptimeMillis();
            // Each drag presses at y 700, moves up in 50-pixel steps from 650 to 100 (twelve
            // moves, 50 to 600 ms after the press) and lifts at y 100 at 2000 ms.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 700, 0));
            for (int y = 650; y >= 100; y -= 50)
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700 - y, MotionEvent.ACTION_MOVE, 240, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 240, 100, 0));
        }
    }

    @Test
    public void aPostShowsItsCommentsPagedWithOwnVotesAndTakesAComment() {
        signedIn("Vikram Singh", "vikram.singh@example.com", 2);
        final PostCommentActivity page = openFirstPost();
        final ListView list = page.commentListView;
        // Vikram liked the post and the first comment.
        waitFor(() -> !rows(list).get(1).findViewById(R.id.like_button).isClickable()
                && !rows(list).get(0).findViewById(R.id.like_button).isClickable());
        // 21 rows: the post plus 20 comments from the first page.
        assertEquals(21, count(list));
        List<View> rows = rows(list);
        assertEquals("How to revise modern history in a month", text(rows.get(0), R.id.heading));
        assertEquals("Author: Asha Rao", text(rows.get(0), R.id.username));
        assertEquals("3", text(rows.get(0), R.id.vote_number));
        // Only the button the user chose is disabled; dislike on the liked post still takes
        // clicks.
        assertTrue(rows.get(0).findViewById(R.id.dislike_button).isClickable());
        assertEquals("Vikram Singh says", text(rows.get(1), R.id.username));
        assertEquals("Thanks, this plan helps.", text(rows.get(1), R.id.content));
        assertTrue(rows.get(2).findViewById(R.id.like_button).isClickable());

        // Scrolling to the end loads the second page of comments.
        scrollToEnd(list);
        // The second page adds 5 comments: 21 + 5 = 26.
        waitFor(() -> count(list) == 26);
        scrollToEnd(list);
        // After the second drag the last child is the last comment of all.
        assertEquals("All the best to everyone.", text(rows(list).get(list.getChildCount() - 1), R.id.content));

        page.findViewById(R.id.buttonFloatAdd).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.linear_comment_dialog).getVisibility());
        View submit = page.findViewById(R.id.submitdialog);
        // An empty comment is rejected with a toast before any request is made.
        submit.performClick();
        assertEquals("Please Enter the comment", toast());
        type(page, (EditText) page.findViewById(R.id.ucomment), "Thanks, I will try this plan.");
        submit.performClick();
        // 27 rows: one comment more than the 26 already shown.
        waitFor(() -> count(list) == 27);
        assertEquals("Comment Posted", toast());
        // Scrolling back to the top makes child 1 the first comment again, since rows() indexes
        // visible children.
        list.setSelection(0);
        rows = rows(list);
        // The new comment is shown first below the post.
        assertEquals("Vikram Singh says", text(rows.get(1), R.id.username));
        assertEquals("Thanks, I will try this plan.", text(rows.get(1), R.id.content));
    }

    /** Taps a vote button on a row of the post page and waits for the total it then shows. */
    private static void vote(final ListView list, final int position, int button, final String total) {
        // position is a child index, so this holds only while the first visible row is row 0.
        rows(list).get(position).findViewById(button).performClick();
        // The test waits on the shown total instead of a task, since the vote's task is not a
        // field read here.
        waitFor(() -> text(rows(list).get(position), R.id.vote_number).equals(total));
    }

    @Test
    public void likesAndDislikesShowTheNewTotals() {
        signedIn("Rohan Das", "rohan.das@example.com", 4);
        ListView list = openFirstPost().commentListView;
        vote(list, 0, R.id.like_button, "4");      // the post had 3
        vote(list, 3, R.id.like_button, "1");      // comment 1003 had 0
        vote(list, 4, R.id.dislike_button, "-1");  // comment 1004 had 0
        // Read again after the two comment votes: the post's total is still the 4 from its own
        // like.
        assertEquals("4", text(rows(list).get(0), R.id.vote_number));
    }

    @Test
    public void aCommentOrVoteTheBackendDoesNotTakeIsNotShown() {
        signedIn("Vikram Singh", "vikram.singh@example.com", 2);
        // Both the comment POST and the vote PUT on post 1 are answered with nothing for this
        // test.
        backend.answer("POST", "/fapi/fcomments/", null);
        backend.answer("PUT", "/fapi/fposts/1/", null);
        final PostCommentActivity page = openFirstPost();
        final ListView list = page.commentListView;
        // Vikram's own votes are in (he liked the post), so only the vote below hides the bar.
        waitFor(() -> !rows(list).get(0).findViewById(R.id.like_button).isClickable());
        page.findViewById(R.id.buttonFloatAdd).performClick();
        type(page, (EditText) page.findViewById(R.id.ucomment), "Thanks, I will try this plan.");
        page.findViewById(R.id.submitdialog).performClick();
        // postComment finishing means the empty answer has been handled.
        waitFor(() -> finished(page.postComment));
        assertEquals(PROBLEM, toast());
        // Still 21 rows: the post and the first page, with no new comment.
        assertEquals(21, count(list));

        // A dislike on the post goes to the backend as the PUT answered with nothing above.
        rows(list).get(0).findViewById(R.id.dislike_button).performClick();
        // The progress bar going away marks the end of the vote request.
        waitFor(() -> page.pb.getVisibility() != View.VISIBLE);
        // The total stays at 3, the post's count before the vote.
        assertEquals("3", text(rows(list).get(0), R.id.vote_number));
    }
}
