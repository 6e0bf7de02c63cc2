/*
 * Shared constants for the whole app: SQLite table and column names used by HistoryDbHelper, risk
 * levels, paging and scanner tuning values, preference keys, permission request codes, server
 * endpoints and storage paths. Nearly everything is static final. The exceptions are currentMode,
 * selectedCameraId and currentCameraId, which are mutable statics that act as process-wide state
 * and are not persisted.
 */
package com.galsazo.anxinsao.base;

import android.os.Environment;

/**
 * Constants used in the app
 */
public class AppConstants {
    /**
     * These four columns are added by HistoryDbHelper.onUpgrade. Existing databases already store
     * them under these exact strings, so changing a value would break both reads and upgrades on
     * those databases.
     */
    public static final String COLUMN_CHILDRATE = "childrate";
    public static final String COLUMN_RATE = "rate";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_URLSTATE = "urlstate";

    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    public static final int STATE_4 = 4;
    public static final int STATE_5 = 5;
    public static final int STATE_6 = 6;
    public static final int STATE_7 = 7;

    /**
     * The risk levels run from 0 to 3. CodeSettings and HistoryRecord default urlState to
     * RISK_HIGH, so a record whose state was never set reads as the highest level.
     */
    public static final int RISK_SAFE = 0;
    public static final int RISK_LOW = 1;
    public static final int RISK_MEDIUM = 2;
    public static final int RISK_HIGH = 3;

    public static final int PAGE_SIZE = 20;

    public static final String CHARSET_UTF8 = "utf-8";
    public static final int BUFFER_SIZE = 2048;

    public static final int NO_VALUE = -1;

    /**
     * Works out to 153,600 pixels.
     */
    public static final int MAX_PREVIEW_PIXELS = 480 * 320;

    public static final double ASPECT_TOLERANCE = 0.15;

    public static final float DEFAULT_ZOOM_LEVEL = 1.5f;
    public static final float MIN_ZOOM_LEVEL = 0.0f;

    public static final int SCAN_FRAME_SIZE = 400;

    /**
     * Passed to FeedbackAPI.init in BaseApplication.onCreate.
     */
    public static final String FEEDBACK_APP_ID = "FEEDBACK_APP_ID_PLACEHOLDER";

    /**
     * Saved settings are looked up by these exact strings, so renaming a key loses any value
     * already stored under the old name.
     */
    public static final String PREF_FRONT_LIGHT_MODE = "preferences_front_light_mode";
    public static final String PREF_AUTO_FOCUS = "preferences_auto_focus";
    public static final String PREF_INVERT_SCAN = "preferences_invert_scan";
    public static final String PREF_DISABLE_CONTINUOUS_FOCUS = "preferences_disable_continuous_focus";
    public static final String PREF_DISABLE_EXPOSURE = "preferences_disable_exposure";
    public static final String PREF_DISABLE_METERING = "preferences_disable_metering";
    public static final String PREF_DISABLE_BARCODE_SCENE_MODE = "preferences_disable_barcode_scene_mode";

    /**
     * The three codes differ from each other, so each permission result callback can be matched to
     * the request that produced it.
     */
    public static final int REQUEST_CODE_CAMERA = 17;
    public static final int REQUEST_CODE_READ_STORAGE = 18;
    public static final int REQUEST_CODE_3 = 19;

    public static final int MAX_HISTORY_ITEMS = 32;
    public static final int MAX_LIST_ITEMS = 32;

    public static final int MODE_SINGLE = 1;
    public static final int MODE_BATCH = 2;

    public static final String KEY_NEW_VERSION_CODE = "new_version_code";
    public static final String KEY_NEW_VERSION_HINT = "new_version_hint";
    public static final String KEY_NEW_VERSION_URL = "new_version_url";

    public static final String URL_HELP = "http://www.safescan.example/AppHelp.html";
    /**
     * This address and URL_CHECK_UPDATE end with an empty query value, so the value concatenated
     * onto the end completes the query.
     */
    public static final String URL_PHISH_RESULT = "http://phish.safescan.example/Result.aspx?url=";
    public static final String URL_CHECK_UPDATE = "http://api.safescan.example/checkupdate.aspx?p=a&v=";
    public static final String URL_VERIFY = "http://open.safescan.example/api/App/VerifyURL";
    public static final String URL_SEARCH = "http://api.safescan.example/Search.aspx";
    public static final String URL_SAFE_MESSAGES = "http://api.safescan.example/GetMsgsOfSafeWeb.aspx";

    public static final int DEFAULT_PAGE_INDEX = 1;

    /**
     * Process-wide mode flag, starting at MODE_SINGLE. Because it is not stored anywhere, it
     * returns to MODE_SINGLE whenever the process restarts.
     */
    public static int currentMode = MODE_SINGLE;

    /**
     * Evaluated once, when the class loads. The trailing slash lets FileUtil append relative paths
     * directly.
     */
    public static final String STORAGE_DIR = Environment.getExternalStorageDirectory() + "/safescan/";

    public static final String DATABASE_NAME_HISTORY = "sitewatcher_history.db";
    public static final String DATABASE_NAME_WHITELIST = "whiteLists.db";
    /**
     * HistoryDbHelper opens the database at this version. Raising it makes SQLiteOpenHelper run
     * onUpgrade, so each new version needs a matching case there.
     */
    public static final int DATABASE_VERSION = 5;

    public static final String EMPTY_STRING_1 = "";
    public static final String ORDER_DESC = "desc";
    public static final String TABLE_HISTORY = "history";
    public static final String EMPTY_STRING_2 = "";

    /**
     * Columns of the history table. HistoryDbHelper.onCreate declares them in this order, followed
     * by the four columns above.
     */
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_FORMAT = "format";
    public static final String COLUMN_DISPLAY = "display";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_DETAILS = "details";
    public static final String COLUMN_PHISH = "phish";
    public static final String COLUMN_SIMILAR_URLS = "similar_urls";
    public static final String COLUMN_COMPANY = "company";
    public static final String COLUMN_TRUSTWORTHINESS = "trustworthiness";

    public static int selectedCameraId = 0;
    public static String currentCameraId = null;
}
