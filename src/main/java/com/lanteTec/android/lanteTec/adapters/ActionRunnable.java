/*
 * Decides what a tap on a test row's action button does, and starts the matching screen. Each
 * lookup reads the row from the shared static SearchTestAdapter.tests at the holder's current
 * adapter position. Results go into the adapter's package-level fields: takenId, launchIntent,
 * webLink, analysisOpened and, for a download, testId, selectedPosition, isMock and language. A
 * locked row, or any tap while SearchTestAdapter.isDownloading is set, only shows a message.
 * Otherwise the row's action and type choose between resuming, opening the analysis, starting a
 * stored test, requesting the test from the server, or opening a web page.
 */
package com.lanteTec.android.lanteTec.adapters;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.lanteTec.android.lanteTec.R;
import com.lanteTec.android.lanteTec.analytics.GeneralAnalysis;
import com.lanteTec.android.lanteTec.classes.WebLinkNew;
import com.lanteTec.android.lanteTec.network.ApiTask;
import com.lanteTec.android.lanteTec.network.NetworkChecker;
import com.lanteTec.android.lanteTec.testplatform.TestInfo;
import com.lanteTec.android.lanteTec.testplatform.TestPlatform;
import com.lanteTec.android.lanteTec.utils.AppUtils;
import com.lanteTec.android.lanteTec.utils.AppUtils.LogLevel;
import com.lanteTec.android.lanteTec.utils.AppUtils.RequestType;
import com.lanteTec.android.lanteTec.utils.UserPrefs;

import http.request.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Runs on the UI thread because RowClickListener posts it with runOnUiThread, so it can show
 * alerts and start activities directly.
 */
class ActionRunnable implements Runnable {

    /**
     * Gives access to two things: the adapter, whose context, database and state fields are used,
     * and the tapped row's holder, whose position is read when the tap runs rather than when the
     * row was bound.
     */
    final RowClickListener listener;

    ActionRunnable(RowClickListener listener) {
        this.listener = listener;
    }

    /**
     * Turns any value into a quoted SQL literal for the hand-built where clauses: String.valueOf,
     * then DatabaseUtils.sqlEscapeString, so 12 becomes '12' and O'Neil becomes 'O''Neil'.
     */
    private static String sqlValue(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    public void run() {
        // An unlock status of exactly "0" marks a locked test; only the unlock alert is shown and
        // nothing is launched.
        if (SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getUnlockStatus().equals("0")) {
            AppUtils.showAlert(listener.adapter.context, "", listener.adapter.context.getResources().getString(R.string.unlock_test));
        } else {
            // The flag is static and shared by every row and adapter, so while any test is
            // downloading no row starts another action.
            if(SearchTestAdapter.isDownloading){
                AppUtils.showToast(listener.adapter.context,"Please wait test is downloading....");
            } else {
                // Copied before branching because both analysis launches below send it as the
                // ttakenId extra.
                listener.adapter.takenId = SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTakenId();
                // Action 0 rows go through the resume, evaluation and stored-test checks below;
                // any other action value goes to the analysis branch at the end.
                if (SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getAction() == 0) {
                    // Type 1 tests run inside the app; every other type opens a web page.
                    if (SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getType() == 1) {
                        // In challenge mode the tap ends here without launching anything.
                        if (listener.adapter.isChallenge) {
                            return;
                        } else {
                            // A resume_test row for this test and user means an unfinished
                            // attempt, so the test platform is reopened in resume mode.
                            int resumeTest = listener.adapter.database.getCount("resume_test", "test_id like " + sqlValue(SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestId()) + " AND user_id = " + sqlValue(UserPrefs.getPref(listener.adapter.context, "user_id")));
                            if (resumeTest > 0) {
                                String storedLanguage = listener.adapter.database.getValue("resume_test", "language", "test_id like " + sqlValue(SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestId()) + " AND user_id = " + sqlValue(UserPrefs.getPref(listener.adapter.context, "user_id")));
                                // In this branch the taken id comes from ttaken_table, not from
                                // the row item as in the two analysis launches.
                                String taken_id = listener.adapter.database.getValue("ttaken_table", "ttakenId", "test_id = " + sqlValue(SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestId()) + " AND user_id = " + sqlValue(UserPrefs.getPref(listener.adapter.context, "user_id")));
                                // btn "Resume", boolFlag true and no_entry_in_database false are
                                // the extras that make TestPlatform resume the stored attempt.
                                listener.adapter.launchIntent = new Intent(listener.adapter.context, TestPlatform.class);
                                listener.adapter.launchIntent.putExtra("ttakenId", taken_id);
                                listener.adapter.launchIntent.putExtra("btn", "Resume");
                                listener.adapter.launchIntent.putExtra("testattempted", "");
                                // A stored language of "english", in any letter case, gives true;
                                // any other stored value gives false.
                                listener.adapter.launchIntent.putExtra("languageFlag", storedLanguage.equalsIgnoreCase("english"));
                                listener.adapter.launchIntent.putExtra("test_id", "" + SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestId());
                                listener.adapter.launchIntent.putExtra("boolFlag", true);
                                listener.adapter.launchIntent.putExtra("no_entry_in_database", false);
                                listener.adapter.launchIntent.putExtra("test_name", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestName());
                                listener.adapter.launchIntent.putExtra("isMock", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getIsMock());
                                listener.adapter.launchIntent.putExtra("lang", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getLanguage());
                                // The date extra is today's date as a short month name, day, comma
                                // and four-digit year, formatted in the device's default locale.
                                SimpleDateFormat sSdfDate = new SimpleDateFormat("MMM-dd,yyyy");
                                String currentDateTime = sSdfDate.format(new Date());
                                listener.adapter.launchIntent.putExtra("date", currentDateTime);
                                listener.adapter.context.startActivity(listener.adapter.launchIntent);
                            } else {
                                // The test id is passed as a string, the same way onBindViewHolder
                                // makes this check to choose the Analysis label.
                                String doesAnalysisExist = listener.adapter.database.getEvaluationStatus("" + SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestId(), UserPrefs.getPref(listener.adapter.context, "user_id"));

                                // "Y": analysis available, "N": not evaluated yet; anything else is ignored
                                if(doesAnalysisExist.equalsIgnoreCase("Y")){
                                    listener.adapter.analysisOpened = true;

                                    listener.adapter.launchIntent = new Intent(listener.adapter.context, GeneralAnalysis.class);
                                    // Sectional analysis is offered only for tests with more than
                                    // one section: 3 sections gives true, 1 gives false.
                                    listener.adapter.launchIntent.putExtra("show_sectional_analysis", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getSectionCount() > 1 ? true : false);
                                    listener.adapter.launchIntent.putExtra("main_cat_name", UserPrefs.getPref(listener.adapter.context, "main_cat_name"));
                                    listener.adapter.launchIntent.putExtra("main_cat_id", UserPrefs.getPref(listener.adapter.context, "main_cat_id"));
                                    listener.adapter.launchIntent.putExtra("boolFlag", false);
                                    listener.adapter.launchIntent.putExtra("testattempted", "");
                                    // True when test_json has no row for this test and user, that
                                    // is, the test JSON is not stored on the device.
                                    listener.adapter.launchIntent.putExtra("no_entry_in_database", listener.adapter.database.getCount("test_json", "test_id = " + sqlValue(SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestId()) + " AND user_id = " + sqlValue(UserPrefs.getPref(listener.adapter.context, "user_id"))) > 0 ? false : true);
                                    listener.adapter.launchIntent.putExtra("test_name", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestName());
                                    listener.adapter.launchIntent.putExtra("date", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getDate());
                                    listener.adapter.launchIntent.putExtra("ttakenId", listener.adapter.takenId);
                                    listener.adapter.launchIntent.putExtra("isMock", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getIsMock());
                                    listener.adapter.launchIntent.putExtra("test_id", "" + SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestId());
                                    listener.adapter.launchIntent.putExtra("lang", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getLanguage());
                                    listener.adapter.context.startActivity(listener.adapter.launchIntent);

                                } else if(doesAnalysisExist.equalsIgnoreCase("N")){
                                    // A stored test_json row means the test was downloaded earlier
                                    // and can be started offline through TestInfo.
                                    int offlineTest = listener.adapter.database.getCount("test_json", "test_id = " + sqlValue(SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestId()) + " AND user_id = " + sqlValue(UserPrefs.getPref(listener.adapter.context, "user_id")));
                                    if (offlineTest > 0) {
                                        listener.adapter.launchIntent = new Intent(listener.adapter.context, TestInfo.class);
                                        listener.adapter.launchIntent.putExtra("btn", "Start");
                                        listener.adapter.launchIntent.putExtra("test_id", "" + SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestId());
                                        AppUtils.log(LogLevel.DEBUG, "SearchTestAdapterNew ", "Constants.TEST_ID " + SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestId());
                                        listener.adapter.launchIntent.putExtra("isMock", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getIsMock());
                                        listener.adapter.launchIntent.putExtra("lang", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getLanguage());
                                        ContentValues cValue = new ContentValues();
                                        cValue.put("isMock",SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getIsMock());
                                        cValue.put("language",SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getLanguage());
                                        listener.adapter.context.startActivity(listener.adapter.launchIntent);
                                    } else {
                                        // The test is requested only when the device is connected;
                                        // otherwise the tap ends here.
                                        if (NetworkChecker.getInstance(listener.adapter.context).isConnected()) {
                                            // Uses the same endpoint and parameters as the
                                            // download icon in SearchTestAdapter. The adapter is
                                            // passed as the task's listener and handles LOAD_TEST
                                            // results in onTaskResult.
                                            String serverUrl = AppUtils.getServerUrl(listener.adapter.context) + "/app/exam_prep_app_upgraded/exam_prep.php/";
                                            listener.adapter.requestParams = new RequestParams();
                                            listener.adapter.requestParams.put("test_id", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestId());
                                            listener.adapter.requestParams.put("isChallenge", "false");
                                            listener.adapter.requestParams.put("sol_required", "0");
                                            listener.adapter.requestParams.put("category_id", UserPrefs.getPref(listener.adapter.context, "main_cat_id"));
                                            listener.adapter.requestParams.put("user_id", UserPrefs.getPref(listener.adapter.context, "user_id"));
                                            ApiTask task = new ApiTask(listener.adapter.context, serverUrl + "test_json", listener.adapter.requestParams, RequestType.LOAD_TEST, listener.adapter);
                                            // The request callback reads the download state, so it is set from this row first.
                                            listener.adapter.testId = SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestId();
                                            // selectedPosition is the row that the later progress,
                                            // cancel and dialog code update.
                                            listener.adapter.selectedPosition = listener.holder.getAdapterPosition();
                                            listener.adapter.isMock = SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getIsMock();
                                            listener.adapter.language = SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getLanguage();
                                            // Set before execute, so any tap while the request
                                            // runs stops at the isDownloading check above. The
                                            // adapter clears it when the request or download ends.
                                            SearchTestAdapter.isDownloading = true;
                                            task.execute();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // An empty link falls back to a built test_platform page URL that carries
                        // the test, category, user, app version, taken and device ids as query
                        // parameters.
                        if (TextUtils.isEmpty(SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getLink())) {
                            listener.adapter.webLink = AppUtils.getWebUrl(listener.adapter.context) + "/app/test_platform/html.php?test_id=" + SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestId() + "&category_id=" + UserPrefs.getPref(listener.adapter.context, "main_cat_id") + "&user_id=" + UserPrefs.getPref(listener.adapter.context, "user_id") + "&platform=android&app_name=exam_prep&version=" + AppUtils.getAppVersion(listener.adapter.context) + "&t_taken_id=" + SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTakenId() + "&device_id=" + AppUtils.getDeviceId(listener.adapter.context) + "&analysis=false&analysis=false";
                        } else {
                            listener.adapter.webLink = SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getLink();
                        }
                        Intent intent = new Intent(listener.adapter.context, WebLinkNew.class);
                        intent.putExtra("link", listener.adapter.webLink);
                        intent.putExtra("is_header", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getIsHeader());
                        intent.putExtra("header_text", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestName());
                        listener.adapter.context.startActivity(intent);
                    }
                } else {
                    // A row with a non-zero action is restyled as a green Analysis button before
                    // its screen opens.
                    listener.holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    listener.holder.actionButton.setBackgroundResource(R.drawable.green_btn_states);
                    listener.holder.actionButton.setText("Analysis");
                    listener.adapter.analysisOpened = true;

                    // Type 1 opens GeneralAnalysis with the same extras as the evaluated branch
                    // above; other types open the web page the same way as for action 0.
                    if (SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getType() == 1) {

                        listener.adapter.launchIntent = new Intent(listener.adapter.context, GeneralAnalysis.class);
                        listener.adapter.launchIntent.putExtra("show_sectional_analysis", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getSectionCount() > 1 ? true : false);
                        listener.adapter.launchIntent.putExtra("main_cat_name", UserPrefs.getPref(listener.adapter.context, "main_cat_name"));
                        listener.adapter.launchIntent.putExtra("main_cat_id", UserPrefs.getPref(listener.adapter.context, "main_cat_id"));
                        listener.adapter.launchIntent.putExtra("boolFlag", false);
                        listener.adapter.launchIntent.putExtra("testattempted", "");
                        listener.adapter.launchIntent.putExtra("no_entry_in_database", listener.adapter.database.getCount("test_json", "test_id = " + sqlValue(SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestId()) + " AND user_id = " + sqlValue(UserPrefs.getPref(listener.adapter.context, "user_id"))) > 0 ? false : true);
                        listener.adapter.launchIntent.putExtra("test_name", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestName());
                        listener.adapter.launchIntent.putExtra("date", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getDate());
                        listener.adapter.launchIntent.putExtra("ttakenId", listener.adapter.takenId);
                        listener.adapter.launchIntent.putExtra("isMock", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getIsMock());
                        listener.adapter.launchIntent.putExtra("test_id", "" + SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestId());
                        listener.adapter.launchIntent.putExtra("lang", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getLanguage());
                        listener.adapter.context.startActivity(listener.adapter.launchIntent);
                    } else {
                        if (TextUtils.isEmpty(SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getLink())) {
                            listener.adapter.webLink = AppUtils.getWebUrl(listener.adapter.context) + "/app/test_platform/html.php?test_id=" + SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestId() + "&category_id=" + UserPrefs.getPref(listener.adapter.context, "main_cat_id") + "&user_id=" + UserPrefs.getPref(listener.adapter.context, "user_id") + "&platform=android&app_name=exam_prep&version=" + AppUtils.getAppVersion(listener.adapter.context) + "&t_taken_id=" + SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTakenId() + "&device_id=" + AppUtils.getDeviceId(listener.adapter.context) + "&analysis=false&analysis=false";
                        } else {
                            listener.adapter.webLink = SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getLink();
                        }
                        Intent intent = new Intent(listener.adapter.context, WebLinkNew.class);
                        intent.putExtra("link", listener.adapter.webLink);
                        intent.putExtra("is_header", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getIsHeader());
                        intent.putExtra("header_text", SearchTestAdapter.tests.get(listener.holder.getAdapterPosition()).getTestName());
                        listener.adapter.context.startActivity(intent);
                    }
                }
            }
        }
    }
}
