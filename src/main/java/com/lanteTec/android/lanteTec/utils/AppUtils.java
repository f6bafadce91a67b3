/*
 * Static helpers shared by the screens. Settings fall back from UserPrefs to string resources,
 * fonts are loaded once per FontType into a static map, and a single static progress dialog is
 * shown and hidden across screens. The string helpers keep no state.
 */
package com.lanteTec.android.lanteTec.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanteTec.android.lanteTec.R;
import com.lanteTec.android.lanteTec.database.TestDatabase;

import http.request.RequestParams;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shared helpers of the app's screens: settings, fonts, dialogs, logging and the local store.
 */
public class AppUtils {
    public enum LogLevel {DEBUG, INFO, ERROR}

    public enum RequestType {LOAD_TEST, GET_COMMENTS}

    public enum FontType {CALIBRI, WEBLYSLEEK_BOLD, ICON_FONT}

    public enum ViewType {TEXTVIEW, BUTTON}

    /**
     * Lazy cache filled by getFont; each typeface stays loaded for the life of the process.
     */
    private static final Map<FontType, Typeface> fonts = new EnumMap<>(FontType.class);
    /**
     * Only one progress dialog is tracked at a time: showProgress replaces it and hideProgress
     * clears it.
     */
    private static ProgressDialog progressDialog;

    /**
     * Each call builds a new TestDatabase helper over the same tests.db file.
     */
    public static TestDatabase getDatabase(Context context) {
        return new TestDatabase(context);
    }

    public static String getDownloadDir(Context context) {
        // The trailing slash lets callers append a bare file name, e.g. getDownloadDir(c) +
        // "101_images.zip"; getExternalFilesDir returns null when external storage is unavailable,
        // and this call then throws.
        return context.getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    /**
     * The font of assets/fonts named after the font type, e.g. fonts/calibri.ttf.
     */
    public static Typeface getFont(Context context, FontType fontType) {
        if (!fonts.containsKey(fontType)) {
            // The asset path comes from the enum name in lower case, so WEBLYSLEEK_BOLD loads
            // fonts/weblysleek_bold.ttf, and Locale.ROOT keeps the lowering the same on every
            // device locale; a missing asset makes createFromAsset throw, and nothing is cached.
            fonts.put(fontType, Typeface.createFromAsset(context.getAssets(), "fonts/" + fontType.name().toLowerCase(Locale.ROOT) + ".ttf"));
        }
        return fonts.get(fontType);
    }

    /**
     * Sets the font on a TextView or a Button (a Button is a TextView).
     */
    public static void applyFont(Context context, View view, ViewType viewType, FontType fontType, int style) {
        ((TextView) view).setTypeface(getFont(context, fontType), style);
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void log(LogLevel level, String tag, String message) {
        // DEBUG and INFO map to their Log priorities; every other level logs as ERROR.
        Log.println(level == LogLevel.DEBUG ? Log.DEBUG : level == LogLevel.INFO ? Log.INFO : Log.ERROR, tag, message);
    }

    public static String getServerUrl(Context context) {
        return setting(context, "server_url", R.string.server_url);
    }

    public static String getWebUrl(Context context) {
        return setting(context, "web_url", R.string.web_url);
    }

    private static String setting(Context context, String key, int defaultRes) {
        String value = UserPrefs.getPref(context, key);
        // UserPrefs returns "" for a missing key, so a missing setting and an empty one both fall
        // back to the string resource.
        return TextUtils.isEmpty(value) ? context.getString(defaultRes) : value;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Shows the no-connection message at the bottom of the given layout, once.
     */
    public static void showLimitMessage(View layout) {
        ViewGroup group = (ViewGroup) layout;
        // The id check means repeated calls add the message view only once; the layout has to be a
        // ViewGroup or the cast throws.
        if (group.findViewById(R.id.limit_message) == null) {
            TextView message = new TextView(group.getContext());
            message.setId(R.id.limit_message);
            message.setText(R.string.no_connection);
            group.addView(message);
        }
    }

    public static void showProgress(Context context, String message, boolean cancelable) {
        // Hiding first stops a second call from leaving the earlier dialog on screen with nothing
        // holding a reference to it.
        hideProgress();
        progressDialog = ProgressDialog.show(context, null, message, true, cancelable);
    }

    public static void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * The plain text of a server message, which may carry HTML.
     */
    public static String parseMessage(String message) {
        return Html.fromHtml(message).toString().trim();
    }

    public static String formatDuration(String seconds) {
        // Integer division drops the remainder, so "1800" gives "30" and "90" gives "1"; an empty
        // or non-numeric string throws NumberFormatException.
        return String.valueOf(Long.parseLong(seconds) / 60);
    }

    public static void reportError(Context context, RequestType requestType, RequestParams params, String response, Exception exception) {
        // It only logs, at ERROR level; the context is not used.
        log(LogLevel.ERROR, "ReportError", requestType + " params=" + params + " response=" + response + " error=" + exception);
    }
}
