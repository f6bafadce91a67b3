/*
 * Shows the searchable test list and drives each row's download, launch and comment actions.
 * Binding picks each button label from local tables, and taps start screens or server requests. A
 * LOAD_TEST response goes through onTaskResult to handleTestJson, which stores the test, then
 * extracts an existing image zip or starts FileDownloader. The downloader's progress and cancel
 * callbacks update the row, extract the zip and show the take-or-save dialog. Only one download
 * runs at a time: the static isDownloading flag, plus testId, selectedPosition, isMock and
 * language, are set before a request and describe that download until it ends.
 */
package com.lanteTec.android.lanteTec.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanteTec.android.lanteTec.R;
import com.lanteTec.android.lanteTec.backgroundservices.DownloadService;
import com.lanteTec.android.lanteTec.classes.SearchTests;
import com.lanteTec.android.lanteTec.classes.WebLinkNew;
import com.lanteTec.android.lanteTec.customViews.CustomTextviews;
import com.lanteTec.android.lanteTec.database.TestDatabase;
import com.lanteTec.android.lanteTec.listeners.TestEventListener;
import com.lanteTec.android.lanteTec.models.Comment;
import com.lanteTec.android.lanteTec.models.TestItem;
import com.lanteTec.android.lanteTec.network.ApiTask;
import com.lanteTec.android.lanteTec.network.NetworkChecker;
import com.lanteTec.android.lanteTec.testplatform.TestInfo;
import com.lanteTec.android.lanteTec.utils.AppUtils;
import com.lanteTec.android.lanteTec.utils.AppUtils.FontType;
import com.lanteTec.android.lanteTec.utils.AppUtils.LogLevel;
import com.lanteTec.android.lanteTec.utils.AppUtils.RequestType;
import com.lanteTec.android.lanteTec.utils.AppUtils.ViewType;
import com.lanteTec.android.lanteTec.utils.CommentsDialog;
import com.lanteTec.android.lanteTec.utils.FileDownloader;
import com.lanteTec.android.lanteTec.utils.UserPrefs;
import com.lanteTec.android.lanteTec.utils.ZipExtractor;

import http.request.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own listener for API results, downloader progress and cancellation, and view-state
 * changes, so every callback works on the row recorded in selectedPosition.
 */
public class SearchTestAdapter extends RecyclerView.Adapter<SearchTestAdapter.ViewHolder> implements TestEventListener, DownloadService.ViewStateListener, FileDownloader.ProgressListener, FileDownloader.CancelListener {
    /**
     * launchIntent, webLink and takenId are also written by ActionRunnable; each tap overwrites
     * them before using them.
     */
    Intent launchIntent;
    String webLink, takenId;
    Context context;
    LayoutInflater inflater;
    /**
     * Static, and replaced by each constructor call, so the list of the most recently built
     * adapter is the one every instance and ActionRunnable read.
     */
    public static ArrayList<TestItem> tests;
    /**
     * True when the hosting activity was started with the "ischallenge" extra set. Rows then show
     * "Challenge", and the action tap does nothing.
     */
    boolean isChallenge;
    TestDatabase database;
    /*
     * This is the download data directory path
     */
    private String downloadDir;
    /**
     * Image zip link from the last test response. deleteZipFile and the 100% step of
     * updateDownloadProgress use its last path segment as the file name.
     */
    private String downloadUrl;
    private String headerText;
    /**
     * isMock and language are copied from the selected row when a download starts; the dialog's
     * Take Test button passes them to TestInfo.
     */
    int isMock;
    int language;
    boolean analysisOpened=false;
    /**
     * Filled in by checkStorageState just before a zip download starts.
     */
    private boolean storageReadable = false;
    private boolean storageWritable = false;
    /**
     * Id of the test being downloaded; handleTestJson stores the response under it, and
     * onDownloadCancelled deletes rows by it.
     */
    String testId = "";
    /**
     * Shared by LOAD_TEST and comment requests; handleTestJson reports whatever value it holds
     * when parsing fails.
     */
    RequestParams requestParams;
    List<Comment> comments = new ArrayList<>();
    /**
     * Row whose comment count was tapped; the GET_COMMENTS result builds its dialog for this row.
     */
    private int commentPosition;
    /**
     * Shared by all adapter instances. It is set when a row starts a LOAD_TEST request. It is
     * cleared on an empty, refused or unreadable response, after extraction at 100% (or at 100%
     * once the screen is gone), when there is no zip, or when the zip download fails. While it is
     * set, neither the download icon nor the action button starts anything.
     */
    public static boolean isDownloading;
    /**
     * Index of the row whose download is running; the progress, cancel, view-state and dialog code
     * all act on this row.
     */
    int selectedPosition;
    /**
     * Main Constructor
     */
    public SearchTestAdapter(Context context, ArrayList<TestItem> tests) {
        this.context = context;
        // The context must be an Activity: it is cast here and again for runOnUiThread and
        // isFinishing.
        isChallenge = ((Activity) context).getIntent().getBooleanExtra("ischallenge", false);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Writes the static list shared by all instances.
        this.tests = tests;
        this.database = AppUtils.getDatabase(context);
        downloadDir = AppUtils.getDownloadDir(context);
    }

    /**
     * Holds the row views from search_test_row and sets the test_download_progress drawable on the
     * row's progress bar.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        CustomTextviews nameText, lockIcon, detailText;
        Button actionButton;
        RelativeLayout rowLayout;
        ImageView downloadIcon;
        TextView statusText, commentCountText;
        ProgressBar downloadProgress;
        RatingBar ratingBar;

        public ViewHolder(View v) {
            super(v);
            downloadProgress = v.findViewById(R.id.download_progress);
            lockIcon = v.findViewById(R.id.lockd_test_icon);
            nameText = v.findViewById(R.id.test_name);
            detailText = v.findViewById(R.id.quecount_time);
            actionButton = v.findViewById(R.id.action_btn2);
            rowLayout = v.findViewById(R.id.mRow);
            downloadIcon = v.findViewById(R.id.download);
            statusText = v.findViewById(R.id.text);
            ratingBar = v.findViewById(R.id.search_test_rating);
            commentCountText = v.findViewById(R.id.search_test_cmnts);
            Drawable drawable=ContextCompat.getDrawable(context,R.drawable.test_download_progress);
            downloadProgress.setProgressDrawable(drawable);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public int getItemCount() {
        return tests.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        TestItem item = tests.get(position);
        if (item.isShowDownload()) {
            holder.downloadIcon.setVisibility(View.VISIBLE);
        } else {
            holder.downloadIcon.setVisibility(View.GONE);
        }
        if (item.isShowAction()) {
            holder.actionButton.setVisibility(View.VISIBLE);
        } else {
            holder.actionButton.setVisibility(View.GONE);
        }
        if (item.isDownloading()) {
            holder.downloadProgress.setVisibility(View.VISIBLE);
            if (tests.get(position).isDownloading()) {
                holder.actionButton.setVisibility(View.GONE);
                // Progress of 0 or below shows an indeterminate bar, as set when the download icon
                // is tapped. A positive value shows a bar out of 100 with text such as "42 %".
                if (tests.get(position).getProgress() <= 0) {
                    holder.downloadProgress.setIndeterminate(true);
                } else {
                    holder.downloadProgress.setIndeterminate(false);
                    holder.downloadProgress.setProgress(0);
                    holder.downloadProgress.setMax(100);
                    holder.actionButton.setVisibility(View.GONE);
                    holder.downloadProgress.setProgress(tests.get(position).getProgress());
                    holder.downloadProgress.setIndeterminate(false);
                    holder.statusText.setVisibility(View.VISIBLE);
                    holder.statusText.setText(tests.get(position).getProgress() + " %");
                    // At 100 the percentage text is hidden and the action button comes back.
                    if (tests.get(position).getProgress() == 100) {
                        holder.statusText.setVisibility(View.GONE);
                        holder.actionButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            holder.statusText.setVisibility(View.GONE);
            holder.downloadProgress.setVisibility(View.GONE);
            holder.actionButton.setVisibility(View.VISIBLE);
        }

        AppUtils.applyFont(context, holder.actionButton, ViewType.BUTTON, FontType.CALIBRI,
                0);

        // The unlock status must be a numeric string, since Integer.parseInt throws on anything
        // else; 0 means locked.
        if (Integer.parseInt(item.getUnlockStatus()) == 0) {

            holder.actionButton.setBackgroundColor(ContextCompat.getColor(context, R.color.category_unlock_col));
            holder.actionButton.setText("Unlock");
            holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_icon, 0, 0, 0);
            holder.actionButton.setCompoundDrawablePadding(5);

            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.col999));
            holder.lockIcon.setVisibility(View.GONE);
            holder.downloadIcon.setVisibility(View.GONE);
        } else if (item.getAction() == 0 && Integer.parseInt(item.getUnlockStatus()) > 0) {
            holder.actionButton.setBackgroundResource(R.drawable.blue_btn_states);
            holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            if (!isChallenge) {
                int resumeTest = database.getCount("resume_test", "test_id like " + sqlValue(tests.get(position).getTestId()) + " AND user_id = " + sqlValue(UserPrefs.getPref(context, "user_id")));
                if (resumeTest > 0) {
                    holder.actionButton.setText("Resume");
                } else {
                    String isPaperEvaluated = database.getEvaluationStatus("" + tests.get(position).getTestId(), UserPrefs.getPref(context, "user_id"));

                    // "Y": the analysis of this test is available
                    if(isPaperEvaluated.equalsIgnoreCase("Y")){
                        holder.actionButton.setText("Analysis");
                        holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                        holder.actionButton.setBackgroundResource(R.drawable.green_btn_states);
                    } else {
                        //----------------------For Downloaded test Details---------------------//
                        int downloadedTest = database.getCount("test_json", "test_id = " + sqlValue(tests.get(position).getTestId()) + " AND user_id = " + sqlValue(UserPrefs.getPref(context, "user_id")));
                        if(downloadedTest > 0){
                            holder.actionButton.setText("Take Test");
                            if (item.isShowAction()) {
                                holder.actionButton.setVisibility(View.VISIBLE);
                            } else {
                                holder.actionButton.setVisibility(View.GONE);
                            }
                            holder.downloadIcon.setVisibility(View.GONE);
                        } else {
                            holder.actionButton.setVisibility(View.GONE);
                            holder.downloadIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                holder.actionButton.setText("Challenge");
            }
            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.lockIcon.setVisibility(View.INVISIBLE);
        } else if (item.getAction() == 1) {

            holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.actionButton.setBackgroundResource(R.drawable.green_btn_states);
            holder.actionButton.setText("Analysis");
            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.lockIcon.setVisibility(View.GONE);
        }
        holder.actionButton.setFocusable(false);

        holder.lockIcon.setText(context.getString(R.string.locked_icon));
        holder.lockIcon.setTextColor(ContextCompat.getColor(context, R.color.col999));
        holder.lockIcon.setFont(FontType.ICON_FONT, 0);
        holder.nameText.setText(tests.get(position).getTestName());

        // For 25 questions and a duration of 30 this reads "  Q 25 | 30  min".
        holder.detailText.setText("  Q "+tests.get(position).getQuestionCount()+" | "+tests.get(position).getDuration()+"  min");

        // A new listener is made on each bind; the tapped position is read from the holder when
        // the tap runs, not captured here.
        holder.actionButton.setOnClickListener(new RowClickListener(this, holder));

        View.OnClickListener commentClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count must parse as an integer, and zero sends no request; otherwise page 1
                // is requested and the row position is remembered for the result.
                if(Integer.parseInt(tests.get(holder.getAdapterPosition()).getCommentCount()) != 0) {
                    commentPosition = holder.getAdapterPosition();
                    loadComments(1, UserPrefs.getPref(context, "user_id"), tests.get(holder.getAdapterPosition()).getTestId());
                }
            }
        };

        // The count is hidden at zero, but its text and click listener are still set.
        if(Integer.parseInt(tests.get(position).getCommentCount()) == 0){
            holder.commentCountText.setVisibility(View.GONE);
        } else {
            holder.commentCountText.setVisibility(View.VISIBLE);
        }
        holder.commentCountText.setText("Comments: "+ tests.get(position).getCommentCount());
        holder.commentCountText.setOnClickListener(commentClick);
        // The rating string must parse as a float, or Float.parseFloat throws.
        holder.ratingBar.setRating(Float.parseFloat(tests.get(position).getRating()));

        holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 1 tests are stored for offline use; other types open a web page, as the
                // action button does.
                if(tests.get(holder.getAdapterPosition()).getType() == 1){
                    // Counts this user's stored tests that were not entered via analysis. At 5 or
                    // more, one is removed before the checks below, even when this row's test is
                    // already stored.
                    int offlineTestCount = database.getCount("test_json", "user_id= " + sqlValue(UserPrefs.getPref(context,"user_id")) + " AND entered_via_analysis = 0");
                    if(isDownloading){
                        AppUtils.showToast(context, "Please wait another test is downloading....");
                    }else {
                        if(offlineTestCount >= 5){
                            deleteFirstTest();
                        }
                        int downloadedTest = database.getCount("test_json", "test_id = " + sqlValue(tests.get(holder.getAdapterPosition()).getTestId()) + " AND user_id = " + sqlValue(UserPrefs.getPref(context, "user_id")));
                        // With no stored test_json row, the test is requested when connected;
                        // offline, the limit message appears on the search screen's root layout.
                        if (downloadedTest <= 0) {
                            if (NetworkChecker.getInstance(context).isConnected()){
                                // The download state is recorded before the request, so that
                                // onTaskResult and the progress callbacks act on this row.
                                testId = tests.get(holder.getAdapterPosition()).getTestId();
                                isDownloading = true;
                                selectedPosition = holder.getAdapterPosition();
                                holder.actionButton.setVisibility(View.GONE);
                                holder.downloadIcon.setVisibility(View.GONE);
                                AppUtils.log(LogLevel.DEBUG, "Load Test", " here section 3");
                                isMock = tests.get(holder.getAdapterPosition()).getIsMock();
                                language = tests.get(holder.getAdapterPosition()).getLanguage();
                                holder.downloadIcon.setVisibility(View.GONE);
                                holder.downloadProgress.setVisibility(View.VISIBLE);
                                // The bar stays indeterminate until the downloader reports a
                                // positive percentage.
                                holder.downloadProgress.setIndeterminate(true);
                                String serverUrl = AppUtils.getServerUrl(context) + "/app/exam_prep_app_upgraded/exam_prep.php/";
                                requestParams = new RequestParams();
                                requestParams.put("test_id", tests.get(holder.getAdapterPosition()).getTestId());
                                requestParams.put("isChallenge", "false");
                                requestParams.put("sol_required", "0");
                                requestParams.put("category_id", UserPrefs.getPref(context, "main_cat_id"));
                                requestParams.put("user_id", UserPrefs.getPref(context, "user_id"));
                                ApiTask task = new ApiTask(context, serverUrl + "test_json", requestParams, RequestType.LOAD_TEST, SearchTestAdapter.this);
                                task.execute();
                            } else {
                                AppUtils.showLimitMessage(SearchTests.rootLayout);
                            }
                        } else {
                            // If the test is already stored, the row's isMock and language are
                            // written to its test_json row with bound arguments, and then TestInfo
                            // starts the test.
                            launchIntent = new Intent(context, TestInfo.class);
                            launchIntent.putExtra("btn", "Start");
                            launchIntent.putExtra("test_id", "" + tests.get(holder.getAdapterPosition()).getTestId());
                            AppUtils.log(LogLevel.DEBUG, "SearchTestAdapterNew ", "Constants.TEST_ID2 " + tests.get(holder.getAdapterPosition()).getTestId());
                            launchIntent.putExtra("isMock", tests.get(holder.getAdapterPosition()).getIsMock());
                            launchIntent.putExtra("lang", tests.get(holder.getAdapterPosition()).getLanguage());
                            ContentValues cValue = new ContentValues();
                            cValue.put("isMock",tests.get(holder.getAdapterPosition()).getIsMock());
                            cValue.put("language",tests.get(holder.getAdapterPosition()).getLanguage());
                            database.update("test_json", cValue, "test_id = ? AND user_id = ?", new String[]{String.valueOf(tests.get(holder.getAdapterPosition()).getTestId()), String.valueOf(UserPrefs.getPref(context, "user_id"))});
                            context.startActivity(launchIntent);
                        }
                    }
                } else {
                    if(TextUtils.isEmpty(tests.get(holder.getAdapterPosition()).getLink())){
                        webLink = AppUtils.getWebUrl(context) + "/app/test_platform/html.php?test_id="+tests.get(holder.getAdapterPosition()).getTestId()+"&category_id=" + UserPrefs.getPref(context,"main_cat_id") + "&user_id="+UserPrefs.getPref(context,"user_id")+"&platform=android&app_name=exam_prep&version="+ AppUtils.getAppVersion(context)+"&t_taken_id="+tests.get(holder.getAdapterPosition()).getTakenId()+"&device_id="+ AppUtils.getDeviceId(context)+"&analysis=false&analysis=false";
                    } else {
                        webLink = tests.get(holder.getAdapterPosition()).getLink();
                    }
                    Intent intent = new Intent(context, WebLinkNew.class);
                    intent.putExtra("link", webLink);
                    intent.putExtra("is_header", tests.get(holder.getAdapterPosition()).getIsHeader());
                    intent.putExtra("header_text", tests.get(holder.getAdapterPosition()).getTestName());
                    context.startActivity(intent);
                }
            }
        });

        holder.nameText.setFont(FontType.CALIBRI, 0);
    }

    private void deleteFirstTest() {
        // Called only after the count of matching rows reached 5, so the query returns at least
        // one id; the first id it returns is deleted for this user.
        String[] testIds = database.query(false, "test_json", "test_id", "user_id = " + sqlValue(UserPrefs.getPref(context,"user_id")) + " AND entered_via_analysis = 0", null);
        AppUtils.log(LogLevel.DEBUG,"DeleteTests","Before delete = "+testIds.toString());
        database.delete("test_json", "user_id = ? AND test_id = ?", new String[]{String.valueOf(UserPrefs.getPref(context,"user_id")), testIds[0]});
        AppUtils.log(LogLevel.DEBUG,"DFT","Deleted First Test = "+testIds[0]);
        AppUtils.log(LogLevel.DEBUG,"DeleteTests","After delete  = "+database.query(false, "test_json", "test_id", "user_id = " + sqlValue(UserPrefs.getPref(context,"user_id")) + " AND entered_via_analysis = 0", null).toString());
    }

    /**
     * Same quoting helper as in ActionRunnable: 12 becomes '12', and inner single quotes are
     * doubled.
     */
    private static String sqlValue(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row view itself; the parent only
        // supplies the layout parameters.
        View v = LayoutInflater.from(context).inflate(R.layout.search_test_row, parent,
                        false);
        return new ViewHolder(v);
    }



    @Override
    public void onViewStateChanged(boolean visible) {
        tests.get(selectedPosition).setButtonText("View");
        notifyDataSetChanged();
    }

    @Override
    public void onDownloadCancelled(int type) {
        deleteZipFile();
        if (type != 0) {
            String userId = UserPrefs.getPref(context,"user_id");
            // The counts use escaped literals while the deletes use bound arguments; both name the
            // same test and user.
            String idWhere = "test_id = " + sqlValue(testId) + " AND user_id = " + sqlValue(userId);
            String[] idArgs = new String[]{String.valueOf(testId), String.valueOf(userId)};
            if (database.getCount("test_json", idWhere) > 0) {
                database.delete("test_json", "test_id = ? AND user_id= ?", idArgs);
                database.delete("ttaken_table", "test_id = ? AND user_id= ?", idArgs);
            }
            if(database.getCount("resume_test", idWhere) > 0) {
                database.delete("resume_test", "test_id = ? AND user_id= ?", idArgs);
            }
            if(database.getCount("resume_question", idWhere) > 0) {
                database.delete("resume_question", "test_id = ? AND user_id= ?", idArgs);
            }
        }
        // The download lock is released and the row shows its download icon again.
        isDownloading = false;
        tests.get(selectedPosition).setDownloading(false);
        notifyDataSetChanged();
    }

    @Override
    public void onDownloadProgress(int percentage) {
        updateDownloadProgress(selectedPosition, percentage);
    }

    public void deleteZipFile() {
        // Downloads are saved under the last segment of the image link.
        String[] urlSegs = downloadUrl.split("/");
        // Built as in handleTestJson, with the directory string followed directly by the file
        // name, so both point at the same file; a missing file is ignored.
        String filePath = AppUtils.getDownloadDir(context) + urlSegs[urlSegs.length - 1];
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public void onTaskResult(String result, RequestType requestType, boolean success) {
        JSONObject jsonObject;
        switch (requestType) {
            // A non-empty response with "success" 0, or one that is not JSON with "success", shows
            // an error; any other value stores the test and fetches its images.
            case LOAD_TEST:
                if (!result.isEmpty()) {
                    try {
                        jsonObject = new JSONObject(result);
                        if (jsonObject.getInt("success") == 0) {
                            isDownloading = false;
                            AppUtils.showToast(context, "Something went wrong. Please try later");
                            notifyDataSetChanged();
                        } else {
                            // handleTestJson parses the string again and takes charge of releasing
                            // the lock from here on.
                            handleTestJson(result);
                        }
                    } catch (Exception e) {
                        AppUtils.log(LogLevel.DEBUG, "STAN", "e=" + e.toString());
                        isDownloading = false;
                        AppUtils.showToast(context, "Something went wrong. Please try later");
                        notifyDataSetChanged();
                    }
                } else {
                    isDownloading = false;
                    AppUtils.showToast(context, "Something went wrong. Please try later");
                    notifyDataSetChanged();
                }
                break;
            case GET_COMMENTS:
                // The progress shown by loadComments is hidden before parsing, so it is hidden
                // even when parsing fails.
                AppUtils.hideProgress();
                try {
                   jsonObject = new JSONObject(result);
                    // A "message" key means the server sent a notice instead of comments, and no
                    // dialog is shown.
                    if(jsonObject.has("message")) {
                        String str = jsonObject.getString("message");
                        String message = AppUtils.parseMessage(str);
                        message.contains("no comments yet");
                    } else {
                        // The list is reused between requests, so it is emptied before this page
                        // is added.
                        comments.clear();
                        int currentPage = jsonObject.getInt("current_page");
                        int totalPages = jsonObject.getInt("total_pages");

                        JSONArray array = jsonObject.getJSONArray("comments");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject childObject = array.getJSONObject(i);
                            Comment comment = new Comment();
                            comment.setUid(childObject.getString("uid"));
                            comment.setImage(childObject.getString("image"));
                            comment.setUname(childObject.getString("uname"));
                            comment.setPostedOn(childObject.getString("postedon"));
                            comment.setComment(childObject.getString("comment"));
                            comments.add(comment);
                        }

                        // The dialog gets the page numbers from the response and the row recorded
                        // in commentPosition. A missing field above throws and is caught below, so
                        // no dialog appears.
                        new CommentsDialog(context, totalPages, currentPage, UserPrefs.getPref(context, "user_id"), tests.get(commentPosition), comments, R.style.TransparentDialog).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    protected void checkStorageState() {
        // MEDIA_MOUNTED gives read and write, MEDIA_MOUNTED_READ_ONLY gives read only, and any
        // other state gives neither.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            storageReadable = storageWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            storageReadable = true;
            storageWritable = false;
        } else {
            storageReadable = storageWritable = false;
        }
    }

    /**
     * pg is sent as a string, and the result arrives in onTaskResult as GET_COMMENTS. Replacing
     * requestParams here also replaces the parameters a later LOAD_TEST error report would use.
     */
    private void loadComments(int pg, String uId, String testId) {
        requestParams = new RequestParams();
        requestParams.put("action", "comment_list");
        requestParams.put("uId", uId);
        requestParams.put("testId", testId);
        requestParams.put("pg", pg+"");
        ApiTask task = new ApiTask(context, AppUtils.getServerUrl(context) + "/app/utils/mobapp_search.php", requestParams, RequestType.GET_COMMENTS, this);
        AppUtils.showProgress(context, null, false);
        task.execute();
    }

    /**
     * Stores the test JSON and its taken id for the current user, then gets the image zip named by
     * "test_images_link". A missing total_time_in_sec, test_name, totalquestions, test_taken_id or
     * test_images_link raises JSONException, which is reported with the request parameters. Any
     * exception releases the download lock.
     */
    private void handleTestJson(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // total_time_in_sec is read as a long and passed to formatDuration as a string; the
            // raw seconds are also stored.
            String timeInMinutes = AppUtils.formatDuration(jsonObject.getLong("total_time_in_sec") + "");
            String testName = jsonObject.getString("test_name");
            // totalquestions arrives as a string and must be numeric; otherwise
            // NumberFormatException reaches the generic catch.
            int totalQuestions = Integer.parseInt(jsonObject.getString("totalquestions"));
            // Stored under the testId field, so that field must still hold the id of the row that
            // started the request.
            database.insertTest(UserPrefs.getPref(context,"user_id"), UserPrefs.getPref(context,"main_cat_id"), testId,result,1,1,testName,totalQuestions,timeInMinutes,jsonObject.getLong("total_time_in_sec"),0,0);
            String t_taken_id = jsonObject.getString("test_taken_id");
            database.insertTakenId(UserPrefs.getPref(context,"user_id"), testId, t_taken_id);

            // The assignment keeps the link in downloadUrl for deleteZipFile and
            // updateDownloadProgress. An empty link means there are no images, so the dialog is
            // shown at once.
            if (!(downloadUrl = jsonObject.getString("test_images_link")).equalsIgnoreCase("")) {
                // the last path segment of the link is the zip file name
                String[] urlSegs = downloadUrl.split("/");
                String serverFileName = urlSegs[urlSegs.length - 1];
                File downloadComplatePath = new File(downloadDir + serverFileName);
                // A zip already on disk from an earlier download is extracted in place instead of
                // being downloaded again.
                if (downloadComplatePath.exists()) {
                    new ZipExtractor(downloadDir + serverFileName, downloadDir).extract();
                    AppUtils.log(LogLevel.DEBUG,"if case","if case get result");
                    if(tests.size() >0){
                        markDownloaded(selectedPosition);
                    }
                } else {
                    AppUtils.log(LogLevel.DEBUG,"downloading",downloadUrl);
                    File downloadFile = new File(downloadDir + serverFileName);
                    // Creates the download directory if needed, so the downloader can write the
                    // file.
                    if (!downloadFile.exists()) {
                        downloadFile.getParentFile().mkdirs();
                    }
                    checkStorageState();
                    if (storageReadable && storageWritable) {
                        FileDownloader fd = new FileDownloader(context);
                        fd.download(downloadUrl, downloadFile);
                        fd.setProgressListener(this);
                        fd.setCancelListener(this);
                        // Returns with isDownloading still true; updateDownloadProgress clears it
                        // once progress reaches 100, onDownloadCancelled when the download fails.
                        return;
                    }
                    AppUtils.showAlert(context, "", "Not enough memory to store files.");
                }
            } else {
                showDownloadDialog();
                AppUtils.log(LogLevel.DEBUG,"if case","else case get result");
                if(tests.size()>0){
                    markDownloaded(selectedPosition);
                }
            }
            // Reached after extracting an existing zip, after an empty link, or when storage is
            // unavailable; each of these releases the lock here.
            isDownloading = false;

        } catch (JSONException e) {
            e.printStackTrace();
            // Reports the request parameters and the raw response together with the exception.
            AppUtils.reportError(context, RequestType.LOAD_TEST, requestParams, result, e);
            isDownloading = false;
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            isDownloading = false;
            notifyDataSetChanged();
        }

    }

    private void showDownloadDialog() {
        // Nothing is shown once the activity is finishing.
        if (!((Activity) context).isFinishing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View myview = inflater.inflate(R.layout.dialog_view, null);
            View titleBar = myview.findViewById(R.id.dialog_view_title);
            CustomTextviews titleText = titleBar.findViewById(R.id.dialog_title_text);
            CustomTextviews crossIcon = titleBar.findViewById(R.id.cross_icon);
            titleText.setFont(FontType.WEBLYSLEEK_BOLD, 0);
            TextView txtMessage = myview.findViewById(R.id.dialog_message);
            Button btnOkay = myview.findViewById(R.id.dialog_pos_btn);
            Button btnCancel = myview.findViewById(R.id.dialog_neg_btn);

            AppUtils.applyFont(context, txtMessage, ViewType.TEXTVIEW, FontType.CALIBRI,
                    0);
            AppUtils.applyFont(context, btnOkay, ViewType.BUTTON, FontType.CALIBRI,
                    0);
            AppUtils.applyFont(context, btnCancel, ViewType.BUTTON, FontType.CALIBRI,
                    0);
            crossIcon.setFont(FontType.ICON_FONT, 0);
            titleText.setFont(FontType.WEBLYSLEEK_BOLD, 0);
            crossIcon.setVisibility(View.GONE);
            txtMessage.setText("Select option for the downloaded test.");
            btnOkay.setText("Take Test");
            btnCancel.setText("Save Test");
            builder.setView(myview);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            /****--Button click---*/
            btnOkay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // On a type-1 row, Take Test opens TestInfo with the testId, isMock and
                    // language fields of the finished download; other types open the selected
                    // row's web page. Exceptions here are only logged.
                    try {
                            //Take Test
                            if(tests.get(selectedPosition).getType() == 1) {
                                launchIntent = new Intent(context, TestInfo.class);
                                launchIntent.putExtra("btn", "Start");
                                launchIntent.putExtra("test_id", "" + testId);
                                AppUtils.log(LogLevel.DEBUG, "SearchTestAdapterNew ", "Constants.TEST_ID3 " + testId);
                                launchIntent.putExtra("isMock", isMock);
                                launchIntent.putExtra("lang", language);
                                context.startActivity(launchIntent);
                            } else {
                                if(TextUtils.isEmpty(tests.get(selectedPosition).getLink())){
                                    webLink = AppUtils.getWebUrl(context) + "/app/test_platform/html.php?test_id="+tests.get(selectedPosition).getTestId()+"&category_id=" + UserPrefs.getPref(context,"main_cat_id") + "&user_id="+UserPrefs.getPref(context,"user_id")+"&platform=android&app_name=exam_prep&version="+ AppUtils.getAppVersion(context)+"&t_taken_id="+tests.get(selectedPosition).getTakenId()+"&device_id="+ AppUtils.getDeviceId(context)+"&analysis=false&analysis=false";
                                } else {
                                    webLink = tests.get(selectedPosition).getLink();
                                }
                                headerText = tests.get(selectedPosition).getTestName();
                                Intent intent = new Intent(context, WebLinkNew.class);
                                intent.putExtra("link", webLink);
                                intent.putExtra("header_text", tests.get(selectedPosition).getTestName());
                                intent.putExtra("is_header", tests.get(selectedPosition).getIsHeader());
                                context.startActivity(intent);
                            }
                    } catch (Exception e) {
                        AppUtils.log(LogLevel.DEBUG,"TestListAdapter1 ","Exception "+e.toString());
                    }
                }
            });
            // Save Test only closes the dialog, because the test is already in test_json and
            // markDownloaded lets the row show Take Test.
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            crossIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // getWindow can return null, so the transparent background is set only when a window
            // exists.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    /**
     * Reached through onDownloadProgress. The work is posted to the UI thread because it changes
     * the list and notifies the views.
     */
    private void updateDownloadProgress(final int position, final int percentage) {
        if (!((Activity) context).isFinishing()) {
            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The size check skips a position that is no longer in the list.
                    if (tests != null && tests.size() > position) {
                        tests.get(position).setDownloading(true);
                        tests.get(position).setProgress(percentage);
                        tests.get(position).setShowAction(false);
                        SearchTestAdapter.this.notifyItemChanged(position);
                        // At 100 the zip is extracted into downloadDir, the take-or-save dialog is
                        // shown, the lock is released and the row is marked downloaded. A value
                        // such as 55 only moves the bar to "55 %".
                        if (percentage == 100) {
                            if (!((Activity) context).isFinishing()) {
                                String unzipLoc = downloadDir; // unzipping location
                                String[] urlSegs = downloadUrl.split("/");
                                String zipName = urlSegs[urlSegs.length - 1];
                                new ZipExtractor(downloadDir + zipName, unzipLoc).extract();
                                showDownloadDialog();
                                isDownloading = false;
                                if(tests.size()>0){
                                    markDownloaded(selectedPosition);
                                }
                            }
                        }
                    }
                }
            });
        } else if (percentage == 100) {
            // The screen is gone, so no dialog is shown, but the download lock is released.
            isDownloading = false;
        }
    }

    /**
     * Hides the download icon and progress bar and shows the action button. The full refresh
     * rebinds every row, and binding then finds the test_json row and labels this one Take Test.
     */
    private void markDownloaded(int position) {
        tests.get(position).setShowDownload(false);
        tests.get(position).setDownloading(false);
        tests.get(position).setShowAction(true);
        notifyDataSetChanged();
    }
}
