/*
 * The host's part of the README's start command (mvn test -Dtest=StartApp): Robolectric
 * stands in for the device. It starts the stub exam server, points the app's server setting at
 * it, launches SearchTests with the stub's tests and prints what each row shows, before and after a tap on the first test's download icon.
 */
package com.lanteTec.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanteTec.android.lanteTec.R;
import com.lanteTec.android.lanteTec.adapters.SearchTestAdapter;
import com.lanteTec.android.lanteTec.classes.SearchTests;
import com.lanteTec.android.lanteTec.models.TestItem;
import com.lanteTec.android.lanteTec.utils.AppUtils;
import com.lanteTec.android.lanteTec.utils.UserPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class StartApp {

    /**
     * The app's settings for a signed-in user, pointed at the given server.
     */
    public static void signIn(Context context, String serverUrl) {
        context.getSharedPreferences(UserPrefs.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("server_url", serverUrl).putString("web_url", serverUrl)
                .putString("user_id", "42").putString("main_cat_id", "7").putString("main_cat_name", "Banking").commit();
    }

    /**
     * The search results for the stub's tests, as the search screen hands them to SearchTests.
     */
    public static ArrayList<TestItem> searchResults(JSONArray tests) throws JSONException {
        ArrayList<TestItem> items = new ArrayList<>();
        for (int i = 0; i < tests.length(); i++) {
            JSONObject test = tests.getJSONObject(i);
            TestItem item = new TestItem();
            item.setTestId(test.getString("test_id"));
            item.setTestName(test.getJSONObject("test").getString("test_name"));
            item.setType(test.getInt("type"));
            item.setUnlockStatus(test.getString("unlock_status"));
            item.setLink(test.getString("link"));
            item.setRating(test.getString("rating"));
            item.setDate(test.getString("date"));
            item.setIsMock(test.getInt("is_mock"));
            item.setLanguage(test.getInt("language"));
            item.setCommentCount(String.valueOf(test.getJSONArray("comments").length()));
            item.setQuestionCount(test.getJSONObject("test").getInt("totalquestions"));
            item.setDuration(String.valueOf(test.getJSONObject("test").getInt("total_time_in_sec") / 60));
            item.setShowAction(true);
            item.setShowDownload(true);
            items.add(item);
        }
        return items;
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private static void printRows(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView button = row.findViewById(R.id.action_btn2);
            TextView comments = row.findViewById(R.id.search_test_cmnts);
            System.out.println("  " + ((TextView) row.findViewById(R.id.test_name)).getText()
                    + " |" + ((TextView) row.findViewById(R.id.quecount_time)).getText()
                    + " | button \"" + button.getText() + "\" " + shown(button)
                    + " | download icon " + shown(row.findViewById(R.id.download))
                    + " | " + comments.getText() + " " + shown(comments)
                    + " | rating " + ((RatingBar) row.findViewById(R.id.search_test_rating)).getRating());
        }
    }

    @Test
    public void start() throws Exception {
        ExamServer server = new ExamServer(0);
        try {
            Context context = RuntimeEnvironment.getApplication();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            signIn(context, server.url());
            Intent intent = new Intent(context, SearchTests.class).putExtra("tests", searchResults(server.tests()));
            SearchTests activity = Robolectric.buildActivity(SearchTests.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = activity.findViewById(R.id.search_tests_list);
            System.out.println("SearchTests, stub exam server at " + server.url());
            printRows(list);
            System.out.println("Tapping the download icon of \"" + ((TextView) list.getChildAt(0).findViewById(R.id.test_name)).getText() + "\"");
            list.getChildAt(0).findViewById(R.id.download).performClick();
            for (long deadline = System.currentTimeMillis() + 10000; SearchTestAdapter.isDownloading && System.currentTimeMillis() < deadline; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Images in the download folder: " + Arrays.toString(new File(AppUtils.getDownloadDir(activity)).list()));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.dialog_message)).getText() + " ["
                        + ((TextView) dialog.findViewById(R.id.dialog_pos_btn)).getText() + "] [" + ((TextView) dialog.findViewById(R.id.dialog_neg_btn)).getText() + "]");
                dialog.findViewById(R.id.dialog_neg_btn).performClick();
            }
            printRows(list);
        } finally {
            server.stop();
        }
    }
}
