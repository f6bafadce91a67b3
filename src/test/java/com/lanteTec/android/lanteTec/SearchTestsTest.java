/*
 * Robolectric tests that launch SearchTests with the search results from StartApp and drive its
 * rows against a stub ExamServer. They check the screens started, the dialogs and toasts shown and
 * the rows left in the local database. ApiTask and FileDownloader run on real threads, so the
 * tests poll the static SearchTestAdapter.isDownloading flag while idling the paused main looper
 * to deliver what those threads post. Every database check uses user id 42 and the test ids that
 * the stub server offers.
 */
package com.lanteTec.android.lanteTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanteTec.android.lanteTec.adapters.SearchTestAdapter;
import com.lanteTec.android.lanteTec.analytics.GeneralAnalysis;
import com.lanteTec.android.lanteTec.classes.SearchTests;
import com.lanteTec.android.lanteTec.classes.WebLinkNew;
import com.lanteTec.android.lanteTec.database.TestDatabase;
import com.lanteTec.android.lanteTec.models.TestItem;
import com.lanteTec.android.lanteTec.testplatform.TestInfo;
import com.lanteTec.android.lanteTec.testplatform.TestPlatform;
import com.lanteTec.android.lanteTec.utils.AppUtils;
import com.lanteTec.android.lanteTec.utils.CommentsDialog;
import com.lanteTec.stubs.ExamServer;
import com.lanteTec.stubs.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The jobs of the search list, from SearchTests on the stub exam server, and the paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class SearchTestsTest {
    /**
     * Created fresh for each test and stopped in tearDown; some tests stop it early to make
     * requests fail.
     */
    private ExamServer server;
    private Context context;
    private TestDatabase db;
    private ArrayList<TestItem> items;
    private SearchTests activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // signIn receives the stub's url so the app's requests go to it; isDownloading is reset
        // because a static outlives a test in the same process, and a leftover true would block
        // every tap.
        server = new ExamServer(0);
        context = RuntimeEnvironment.getApplication();
        StartApp.signIn(context, server.url());
        // External storage is marked mounted because downloads and extracted images are written
        // under getDownloadDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SearchTestAdapter.isDownloading = false;
        db = AppUtils.getDatabase(context);
        // 101 and 102 are type 1 tests, 101 with images; 103 and 104 web tests, 103 with a link;
        // 105 is locked.
        items = StartApp.searchResults(server.tests());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The challenge flag travels in the "ischallenge" extra; setup takes the activity through
     * create, start and resume, and idle then runs whatever was posted while the list was bound.
     */
    private void launch(boolean challenge) {
        Intent intent = new Intent(context, SearchTests.class).putExtra("tests", items).putExtra("ischallenge", challenge);
        activity = Robolectric.buildActivity(SearchTests.class, intent).setup().get();
        list = activity.findViewById(R.id.search_tests_list);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 10 ms for up to 10 seconds, idling the main looper on each round so that results
     * posted by background threads are delivered; the last idle flushes work posted just as the
     * condition became true, and a timeout fails the test through the assertion.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
        idle();
    }

    private View view(int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private String text(int position, int id) {
        return ((TextView) view(position, id)).getText().toString();
    }

    private boolean shown(int position, int id) {
        return view(position, id).getVisibility() == View.VISIBLE;
    }

    /**
     * The click runs synchronously; the idle then runs anything it posted, such as dialogs or
     * adapter updates.
     */
    private void tap(int position, int id) {
        view(position, id).performClick();
        idle();
    }

    /**
     * Waits until the adapter's lock clears, whether the download succeeded or failed.
     */
    private void download(int position) throws InterruptedException {
        tap(position, R.id.download);
        waitUntil(() -> !SearchTestAdapter.isDownloading);
    }

    /**
     * Taps "Take Test" in the dialog shown after a download and checks the TestInfo it opens.
     */
    private void takeTestOpensTestInfo(String testId, int language) {
        // The latest alert is the post-download dialog only if no other alert was shown after it.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_pos_btn).performClick();
        Intent intent = started();
        assertEquals(TestInfo.class.getName(), intent.getComponent().getClassName());
        assertEquals(testId, intent.getStringExtra("test_id"));
        // The default of -1 makes a missing "lang" extra fail the comparison.
        assertEquals(language, intent.getIntExtra("lang", -1));
    }

    /**
     * Counts through a raw where clause, so testId must not contain a quote.
     */
    private int stored(String table, String testId) {
        return db.getCount(table, "test_id = '" + testId + "' AND user_id = '42'");
    }

    /**
     * getNextStartedActivity consumes the intent, so each call returns the next start, or null
     * when none is left.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private File downloaded(String name) {
        return new File(AppUtils.getDownloadDir(context) + name);
    }

    /**
     * A bare row holding only user_id, test_id and one column is enough for the count and lookup
     * checks.
     */
    private void insert(String table, String testId, String column, String value) {
        ContentValues values = new ContentValues();
        values.put("user_id", "42");
        values.put("test_id", testId);
        values.put(column, value);
        db.getWritableDatabase().insert(table, null, values);
    }

    /**
     * Row 0 stored, row 1 resumable, row 2 a web test, row 3 a type 1 test evaluated, row 4 locked.
     */
    private void storeStates() {
        db.insertTest("42", "7", "101", "{}", 1, 1, "General Knowledge Mock Test 1", 3, "30", 1800, 0, 0);
        insert("resume_test", "102", "language", "English");
        insert("ttaken_table", "102", "ttakenId", "777");
        // Making item 3 a type 1 test lets stored row 104, inserted with is_evaluated 1, count as
        // an evaluated test.
        items.get(3).setType(1);
        db.insertTest("42", "7", "104", "{}", 1, 1, "Reasoning Online Test", 20, "40", 2400, 1, 0);
    }

    @Test
    public void rowsShowEachTestAndItsState() {
        storeStates();
        launch(false);
        assertEquals("General Knowledge Mock Test 1", text(0, R.id.test_name));
        assertEquals("  Q 3 | 30  min", text(0, R.id.quecount_time));
        assertEquals(4.5f, ((RatingBar) view(0, R.id.search_test_rating)).getRating(), 0.01);
        assertEquals("Comments: 7", text(0, R.id.search_test_cmnts));
        assertTrue(shown(0, R.id.search_test_cmnts));
        assertFalse(shown(1, R.id.search_test_cmnts));
        assertEquals("Take Test", text(0, R.id.action_btn2));
        assertFalse(shown(0, R.id.download));
        assertEquals("Resume", text(1, R.id.action_btn2));
        assertTrue(shown(2, R.id.download));
        assertFalse(shown(2, R.id.action_btn2));
        assertEquals("Analysis", text(3, R.id.action_btn2));
        // The evaluated row's button uses the green_btn_states background; locked row 4 greys its
        // name with col999 and shows no download button.
        assertEquals(R.drawable.green_btn_states, shadowOf(view(3, R.id.action_btn2).getBackground()).getCreatedFromResId());
        assertEquals("Unlock", text(4, R.id.action_btn2));
        assertEquals(context.getColor(R.color.col999), ((TextView) view(4, R.id.test_name)).getCurrentTextColor());
        assertFalse(shown(4, R.id.download));
    }

    @Test
    public void challengeModeLabelsAndIgnoresTaps() {
        // In challenge mode the action button only changes its label: a tap starts no screen and
        // does not take the download lock.
        launch(true);
        assertEquals("Challenge", text(0, R.id.action_btn2));
        tap(0, R.id.action_btn2);
        assertNull(started());
        assertFalse(SearchTestAdapter.isDownloading);
    }

    @Test
    public void downloadStoresTestExtractsImagesAndOffersTakeOrSave() throws Exception {
        launch(false);
        tap(0, R.id.download);
        // The lock is taken and the bar is indeterminate as soon as the tap returns, before any
        // percentage arrives.
        assertTrue(SearchTestAdapter.isDownloading);
        assertTrue(((ProgressBar) view(0, R.id.download_progress)).isIndeterminate());
        waitUntil(() -> !SearchTestAdapter.isDownloading);
        assertEquals(1, stored("test_json", "101"));
        assertEquals(1, stored("ttaken_table", "101"));
        // Both images come from the test's image zip, extracted into the download folder.
        assertTrue(downloaded("q1.png").exists() && downloaded("q2.png").exists());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Take Test", ((TextView) dialog.findViewById(R.id.dialog_pos_btn)).getText().toString());
        assertEquals("Save Test", ((TextView) dialog.findViewById(R.id.dialog_neg_btn)).getText().toString());
        assertEquals("Take Test", text(0, R.id.action_btn2));
        assertTrue(shown(0, R.id.action_btn2));
        assertFalse(shown(0, R.id.download));
    }

    @Test
    public void progressShowsPercent() {
        // The adapter's progress callback is then called directly, as FileDownloader would call it
        // on the main thread, so the row is checked without a real download.
        launch(false);
        ((SearchTestAdapter) list.getAdapter()).onDownloadProgress(42);
        idle();
        assertEquals("42 %", text(0, R.id.text));
        assertFalse(((ProgressBar) view(0, R.id.download_progress)).isIndeterminate());
        assertEquals(42, ((ProgressBar) view(0, R.id.download_progress)).getProgress());
        assertFalse(shown(0, R.id.action_btn2));
    }

    @Test
    public void takeTestOpensTestInfoAndSaveTestOnlyCloses() throws Exception {
        launch(false);
        download(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Save Test only dismisses: nothing is started, and the downloaded test stays stored.
        dialog.findViewById(R.id.dialog_neg_btn).performClick();
        assertFalse(dialog.isShowing());
        assertNull(started());
        assertEquals(1, stored("test_json", "102"));

        SearchTestAdapter.isDownloading = false;
        download(0);
        takeTestOpensTestInfo("101", 1);
    }

    @Test
    public void webTestsOpenTheirLinkOrTheBuiltPage() {
        launch(false);
        // For web test 103 the download button opens WebLinkNew with the row's own link instead of
        // downloading.
        tap(2, R.id.download);
        Intent intent = started();
        assertEquals(WebLinkNew.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://www.example.com/quiz/103", intent.getStringExtra("link"));
        assertEquals("English Grammar Quiz", intent.getStringExtra("header_text"));

        tap(3, R.id.action_btn2);
        intent = started();
        String link = intent.getStringExtra("link");
        // Web test 104 has no link, so one is built from the server url with the test id, category
        // 7 and user 42; only this prefix is checked, and anything after it is not.
        assertTrue(link, link.startsWith(server.url() + "/app/test_platform/html.php?test_id=104&category_id=7&user_id=42&platform=android"));
        // Building WebLinkNew from the same intent checks the URL its WebView loads and the title
        // it sets.
        WebLinkNew web = Robolectric.buildActivity(WebLinkNew.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
        assertEquals("Reasoning Online Test", web.getTitle().toString());
    }

    @Test
    public void actionButtonOpensTheScreenOfTheRowState() {
        storeStates();
        launch(false);
        // Row 1 has a resume_test row, so its action resumes in TestPlatform with taken id 777
        // from ttaken_table; the test expects lang 2 for the stored language "English".
        tap(1, R.id.action_btn2);
        Intent intent = started();
        assertEquals(TestPlatform.class.getName(), intent.getComponent().getClassName());
        assertEquals("777", intent.getStringExtra("ttakenId"));
        assertTrue(intent.getBooleanExtra("languageFlag", false));
        assertEquals(2, intent.getIntExtra("lang", -1));

        // Row 3 is stored and evaluated, so it opens GeneralAnalysis with no_entry_in_database
        // false.
        tap(3, R.id.action_btn2);
        intent = started();
        assertEquals(GeneralAnalysis.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("no_entry_in_database", true));
        assertEquals("Banking", intent.getStringExtra("main_cat_name"));

        // Row 0 is stored but neither resumable nor evaluated, so it opens TestInfo.
        tap(0, R.id.action_btn2);
        intent = started();
        assertEquals(TestInfo.class.getName(), intent.getComponent().getClassName());
        assertEquals("101", intent.getStringExtra("test_id"));
    }

    @Test
    public void actionButtonFetchesATestNotStored() throws Exception {
        launch(false);
        // Row 1 is not stored, so its action button downloads it first and then offers Take Test,
        // as the download button does.
        tap(1, R.id.action_btn2);
        waitUntil(() -> !SearchTestAdapter.isDownloading);
        assertEquals(1, stored("test_json", "102"));
        assertTrue(shown(1, R.id.action_btn2));
        takeTestOpensTestInfo("102", 2);
    }

    @Test
    public void analysisActionSendsTheTestLanguage() {
        // Item 0 is not stored but has action 1, so the intent carries the item's own language,
        // mock flag and taken id, show_sectional_analysis for a sectionCount of 2, and
        // no_entry_in_database true.
        TestItem item = items.get(0);
        item.setAction(1);
        item.setIsMock(1);
        item.setLanguage(2);
        item.setTakenId("5001");
        item.setSectionCount(2);
        launch(false);
        assertEquals("Analysis", text(0, R.id.action_btn2));
        tap(0, R.id.action_btn2);
        Intent intent = started();
        assertEquals(GeneralAnalysis.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("lang", -1));
        assertEquals(1, intent.getIntExtra("isMock", -1));
        assertEquals("5001", intent.getStringExtra("ttakenId"));
        assertTrue(intent.getBooleanExtra("show_sectional_analysis", false));
        assertTrue(intent.getBooleanExtra("no_entry_in_database", false));
    }

    @Test
    public void lockedTestShowsTheUnlockAlert() {
        launch(false);
        // Tapping locked row 4 shows the unlock_test message and starts nothing.
        tap(4, R.id.action_btn2);
        assertEquals(context.getString(R.string.unlock_test), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(started());
    }

    @Test
    public void commentsShowTheFirstPageOrNothingForAMessage() throws Exception {
        launch(false);
        // Row 0's comment count opens the first of two pages, holding five comments.
        tap(0, R.id.search_test_cmnts);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CommentsDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout comments = dialog.findViewById(R.id.comments_list);
        assertEquals(5, comments.getChildCount());
        assertEquals("General Knowledge Mock Test 1  (1/2)", ((TextView) dialog.findViewById(R.id.comments_title)).getText().toString());
        assertEquals("Asha", ((TextView) comments.getChildAt(0).findViewById(R.id.comment_name)).getText().toString());
        assertEquals("Good mix of questions.", ((TextView) comments.getChildAt(0).findViewById(R.id.comment_text)).getText().toString());
        dialog.dismiss();

        // Giving row 3 a count of 3 makes its comment link shown; the answer for test 104 carries
        // a message instead of comments, so the progress dialog closes and no CommentsDialog
        // follows.
        items.get(3).setCommentCount("3");
        launch(false);
        tap(3, R.id.search_test_cmnts);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        // The identity check proves that no dialog was shown after the progress dialog.
        assertTrue(progress == ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedDownloadRemovesWhatItStoredAndReleasesTheRow() throws Exception {
        // Resume rows stored before the download have to be removed as well when it fails.
        insert("resume_test", "101", "language", "English");
        insert("resume_question", "101", "answer", "2");
        launch(false);
        tap(0, R.id.download);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time, sleeping while the queue is empty, until the
        // test_json row appears or 10 seconds pass; stepping instead of idling lets the server be
        // stopped after the JSON is stored but before the zip request finishes.
        for (long end = System.currentTimeMillis() + 10000; stored("test_json", "101") == 0 && System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        // The test is stored; its image zip is yet to come.
        server.stop();
        // The image download then fails, and its cleanup removes every row stored for 101 and
        // brings the download button back.
        waitUntil(() -> !SearchTestAdapter.isDownloading);
        assertEquals(0, stored("test_json", "101"));
        assertEquals(0, stored("ttaken_table", "101"));
        assertEquals(0, stored("resume_test", "101"));
        assertEquals(0, stored("resume_question", "101"));
        assertTrue(shown(0, R.id.download));
        assertFalse(shown(0, R.id.download_progress));
    }

    @Test
    public void cancelRemovesTheZipThatTheDownloadWrote() throws Exception {
        launch(false);
        // After a complete download the zip stays in the download folder; a cancel of type 1, the
        // value of FileDownloader.CANCEL_FAILED, deletes it together with the stored test.
        download(0);
        assertTrue(downloaded("101_images.zip").exists());
        ((SearchTestAdapter) list.getAdapter()).onDownloadCancelled(1);
        assertFalse(downloaded("101_images.zip").exists());
        assertEquals(0, stored("test_json", "101"));
    }

    @Test
    public void viewStateChangeLabelsTheCurrentDownload() throws Exception {
        launch(false);
        download(1);
        ((SearchTestAdapter) list.getAdapter()).onViewStateChanged(true);
        // With row 1 as the current download, a visible view state changes its label to View in
        // the static test list.
        assertEquals("View", SearchTestAdapter.tests.get(1).getButtonText());
    }

    @Test
    public void noConnectionShowsTheMessageAndStartsNothing() {
        launch(false);
        // With no active network, NetworkChecker reports no connection, so the tap adds the limit
        // message to SearchTests.rootLayout and leaves the lock free.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(0, R.id.download);
        TextView message = SearchTests.rootLayout.findViewById(R.id.limit_message);
        assertEquals(context.getString(R.string.no_connection), message.getText().toString());
        assertFalse(SearchTestAdapter.isDownloading);
    }

    @Test
    public void aRunningDownloadBlocksTaps() {
        launch(false);
        // Setting the lock by hand stands for a download in progress; each button then answers
        // with its own toast.
        SearchTestAdapter.isDownloading = true;
        tap(1, R.id.download);
        assertEquals("Please wait another test is downloading....", ShadowToast.getTextOfLatestToast());
        tap(1, R.id.action_btn2);
        assertEquals("Please wait test is downloading....", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void storedTestOpensTestInfoWithItsLanguage() {
        storeStates();
        // Row 0 is stored with language 1; tapping download on it opens TestInfo and rewrites the
        // stored language to the item's 2.
        items.get(0).setLanguage(2);
        launch(false);
        tap(0, R.id.download);
        Intent intent = started();
        assertEquals(TestInfo.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", db.getValue("test_json", "language", "test_id = '101' AND user_id = '42'"));
    }

    @Test
    public void sixthDownloadRemovesTheFirstStoredTest() throws Exception {
        // Five tests are already stored for user 42, none of them entered via analysis; one more
        // download removes the oldest, 201, so five remain.
        for (int id = 201; id <= 205; id++) {
            db.insertTest("42", "7", "" + id, "{}", 1, 1, "Stored " + id, 1, "1", 60, 0, 0);
        }
        launch(false);
        download(1);
        assertEquals(0, stored("test_json", "201"));
        assertEquals(1, stored("test_json", "102"));
        assertEquals(5, db.getCount("test_json", "user_id = '42' AND entered_via_analysis = 0"));
    }

    @Test
    public void refusedEmptyOrBrokenAnswersReleaseTheRow() throws Exception {
        // Test id 999 is refused by the stub server, which ends in the error toast and a released
        // row.
        items.get(1).setTestId("999");
        launch(false);
        download(1);
        assertEquals("Something went wrong. Please try later", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(1, R.id.download));

        // With the server down, ApiTask reports failure, and nothing is stored for 101.
        server.stop();
        ShadowToast.reset();
        download(0);
        assertEquals("Something went wrong. Please try later", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(0, R.id.download));
        assertEquals(0, stored("test_json", "101"));

        SearchTestAdapter adapter = (SearchTestAdapter) list.getAdapter();
        ShadowToast.reset();
        SearchTestAdapter.isDownloading = true;
        // Direct results cover a body that is not JSON, JSON without the test fields, and a
        // question count that is not a number; each one clears the lock.
        adapter.onTaskResult("<html>", AppUtils.RequestType.LOAD_TEST, true);
        assertEquals("Something went wrong. Please try later", ShadowToast.getTextOfLatestToast());
        assertFalse(SearchTestAdapter.isDownloading);
        SearchTestAdapter.isDownloading = true;
        adapter.onTaskResult("{\"success\":1}", AppUtils.RequestType.LOAD_TEST, true);
        assertFalse(SearchTestAdapter.isDownloading);
        SearchTestAdapter.isDownloading = true;
        adapter.onTaskResult("{\"success\":1,\"total_time_in_sec\":60,\"test_name\":\"T\",\"totalquestions\":\"ten\"}", AppUtils.RequestType.LOAD_TEST, true);
        assertFalse(SearchTestAdapter.isDownloading);
    }

    @Test
    public void downloadsEndingAfterTheScreenIsLeftShowNoDialogAndReleaseTheLock() throws Exception {
        launch(false);
        // Both downloads finish after finish(), so no dialog may be shown, and download(0) can
        // only start because the first download released the lock.
        activity.finish();
        download(1);
        download(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
