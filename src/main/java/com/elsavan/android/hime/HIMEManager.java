/*
 * Holds the keyboard's process-wide state and talks to the server over HTTP. The installed
 * dictionaries are found by scanning the storage folder's .dic files and reading their headers
 * through HanInput. That list is loaded on first use and read again after a delete. The server's
 * list must be fetched by buildSupportDBInfoList before buildAndCheckServerDBInfoList,
 * isNeedUpdate or isUnsupportedDictGUID can give anything but empty or false answers.
 * User-dictionary sync works on files beside the selected main dictionary and stores each GUID's
 * last sync time in the default preferences.
 */
package com.elsavan.android.hime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.elsavan.android.composer.ImsInputHangul;
import com.elsavan.android.hangul.HanInput;
import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.JungleSecretCapsule;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The IME's shared state and server access: the installed dictionaries, the server's dictionary
 * list, login, licence state, user-dictionary sync and the theme resources. One instance per
 * process, reached through getInstance; the first context given is kept as the application context.
 */
public class HIMEManager {

    /**
     * Preference key whose value, when present, replaces the server_url string resource.
     */
    private static final String SERVER_URL_PREF = "pref_server_url";
    /**
     * Action of the sync alarm's broadcast; setSyncTimer limits the broadcast to this package.
     */
    private static final String SYNC_ACTION = "com.elsavan.android.db.sync";
    /**
     * One day in milliseconds (86,400,000). It is the repeat interval of the timed sync and the
     * fallback period.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Created once by getInstance. The static helpers read it, and getServerURL answers "" while
     * it is null.
     */
    private static HIMEManager sInstance;

    private final Context mContext;

    /**
     * Set by Login after a successful sign-in and cleared by its logout; PrivateCommandBR syncs
     * only while it is true.
     */
    public boolean gLogin;
    /**
     * Raised by Login just before the first sync and lowered by doUserDictSync's worker when that
     * sync ends, whatever its outcome.
     */
    public boolean gFirstSyncAfterLogin;

    /**
     * A null or empty value stops syncUserDict before any work; otherwise it is sent as uniqueId
     * when the server's copy is downloaded.
     */
    private String mLoginID;
    private Date mExpireDate;
    private boolean mTrialMode;
    private boolean mSubscribed;

    /** Installed main dictionaries, in file-name order. */
    private List<DictFile> mDicts;
    /** The server's list; null until it was fetched. */
    private List<DBInfo> mServerDBs;
    /**
     * Server entries whose GUID is not installed, rebuilt from scratch by
     * buildAndCheckServerDBInfoList.
     */
    private final List<DBInfo> mDownloadable = new ArrayList<>();
    /**
     * Pairs of {Korean, English} brand names, kept in first-seen order without duplicates.
     */
    private final List<String[]> mBrands = new ArrayList<>();

    /**
     * Read from the front: toneCount stops at the first null or empty code, so any later entries
     * are never reached.
     */
    private String[] mToneKeyCodes = new String[0];
    private String[] mToneKeyChars = new String[0];

    /**
     * One dictionary from the server's list, with its brand's names copied onto it.
     */
    public static class DBInfo {
        public String GUID;
        public String fileName;
        public String korName;
        public String engName;
        public String korBrandName;
        public String engBrandName;
        public int version;
    }

    /**
     * An installed dictionary as read from its file's header; the name and version come from
     * HanInput.
     */
    private static class DictFile {
        String guid;
        String fileName;
        String name;
        int version;
    }

    private HIMEManager(Context context) {
        // Keeps the application context so the singleton holds no activity; it falls back to the
        // given context only when there is no application context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized HIMEManager getInstance(Context context) {
        if (sInstance == null) {
            // With a null context the running HIME instance is used. If that is null too, nothing
            // is created and null is returned, so callers must check for null. Once the instance
            // exists, the argument is ignored.
            if (context == null) {
                context = HIME.getInstance();
            }
            if (context == null) {
                return null;
            }
            sInstance = new HIMEManager(context);
        }
        return sInstance;
    }

    /** The server's address, ending with "/": the server_url setting, which a preference may override. */
    public static String getServerURL() {
        if (sInstance == null) {
            return "";
        }
        Context c = sInstance.mContext;
        String url = PreferenceManager.getDefaultSharedPreferences(c)
                .getString(SERVER_URL_PREF, c.getString(R.string.server_url));
        // A stored value such as "x/api" becomes "x/api/", so callers can append paths like
        // "user/login" directly.
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getUserAgentStr() {
        // The platform release string follows the prefix. Both open() and getHttpClient send this
        // agent.
        return "HangulIME/" + Build.VERSION.RELEASE;
    }

    public String getEncryptedString(String plain) {
        // Null passes through unchanged; every call uses a new JungleSecretCapsule.
        return plain == null ? null : new JungleSecretCapsule().encrypt(plain);
    }

    public String getDecryptedString(String encrypted) {
        return encrypted == null ? null : new JungleSecretCapsule().decrypt(encrypted);
    }

    public String getDeviceId(Context context) {
        // Reads ANDROID_ID through the manager's context; an absent value becomes "", never null.
        String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public void setLoginID(String id) {
        mLoginID = id;
    }

    public String getLoginID() {
        return mLoginID;
    }

    public boolean isLoginState() {
        return gLogin;
    }

    public void setExpireDate(Date date) {
        mExpireDate = date;
    }

    public Date getExpireDate() {
        return mExpireDate;
    }

    public void setTrialMode(boolean trial) {
        mTrialMode = trial;
    }

    public boolean isTrialMode() {
        return mTrialMode;
    }

    public void setSubscribedState(boolean subscribed) {
        mSubscribed = subscribed;
    }

    public boolean isSubscribed() {
        return mSubscribed;
    }

    /** True when the selected main dictionary names the given author (its header's, "" for none). */
    public boolean isSupportDict(Context context, HanInput hanInput, String author) {
        String guid = getSelectedGUID();
        String file = getMainDictFileName(guid);
        // An unknown or unselected GUID gives an empty file name, which answers false without
        // asking the engine.
        return file.length() > 0 && hanInput(hanInput).isSupportDict(getMainDictFilePath(context) + file, author);
    }

    private HanInput hanInput(HanInput hanInput) {
        // Uses the composer's shared engine for the manager's context when the caller passes none.
        return hanInput != null ? hanInput : ImsInputHangul.getHanInput(mContext);
    }

    private String getSelectedGUID() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String guid = pref.getString(HIMPreference.SELECT_DICT, HIME.Factory.mFsSelectDict);
        // The setting holds either a GUID or a single digit that indexes the installed list. For
        // example, "1" gives the second installed dictionary's GUID, or "" when fewer than two are
        // installed.
        if (guid.length() == 1 && Character.isDigit(guid.charAt(0))) {
            guid = getDictGUID(guid.charAt(0) - '0');
        }
        return guid;
    }

    /** Reads the GUID, name and version of every .dic file in the storage folder. */
    public synchronized void refreshGUIDList(Context context, HanInput hanInput) {
        // A fresh list is built and swapped in only at the end, so mDicts is never seen half
        // filled.
        List<DictFile> dicts = new ArrayList<>();
        // listFiles gives null when the folder is missing or can't be read; the list then stays
        // empty.
        File[] files = new File(getStoragePath(context)).listFiles();
        if (files != null) {
            // Sorting fixes the order by path. getDictGUID(index), the digit form of the
            // selected-dictionary setting and getValidAnyGUID all depend on this order.
            java.util.Arrays.sort(files);
            // A new HanInput serves when none is given, as on the first lazy load from dicts().
            HanInput input = hanInput != null ? hanInput : new HanInput();
            for (File f : files) {
                if (!f.getName().endsWith(".dic")) {
                    continue;
                }
                String guid = input.getDictGUID(f.getPath());
                // Files whose header yields no GUID are left out of the list entirely.
                if (guid == null || guid.length() == 0) {
                    continue;
                }
                DictFile d = new DictFile();
                d.guid = guid;
                d.fileName = f.getName();
                d.name = input.getDictName(f.getPath(), true);
                d.version = input.getDictVer(f.getPath());
                dicts.add(d);
            }
        }
        mDicts = dicts;
    }

    private synchronized List<DictFile> dicts() {
        // Loads the list on first use; after that, only refreshGUIDList replaces it.
        if (mDicts == null) {
            refreshGUIDList(mContext, null);
        }
        return mDicts;
    }

    private DictFile findDict(String guid) {
        // GUIDs are compared ignoring case. When two files share a GUID, the first in file order
        // wins.
        for (DictFile d : dicts()) {
            if (d.guid.equalsIgnoreCase(guid)) {
                return d;
            }
        }
        return null;
    }

    public int getDictCount() {
        return dicts().size();
    }

    public String getDictGUID(int index) {
        List<DictFile> dicts = dicts();
        // Any index out of range, including every index on an empty list, gives "" instead of
        // throwing.
        return index >= 0 && index < dicts.size() ? dicts.get(index).guid : "";
    }

    public String getDictName(Context context, HanInput hanInput, String guid) {
        DictFile d = findDict(guid);
        return d != null && d.name != null ? d.name : "";
    }

    public String getDictVer(String guid) {
        DictFile d = findDict(guid);
        // An unknown GUID reports "0"; dictUpdateCheck parses this string back to an int.
        return String.valueOf(d != null ? d.version : 0);
    }

    public int getDictLocale(Context context, HanInput hanInput, String guid) {
        String file = getMainDictFileName(guid);
        // Gives locale 0 when the GUID is not installed, without asking the engine.
        return file.length() == 0 ? 0 : hanInput(hanInput).getDictLocale(getMainDictFilePath(context) + file);
    }

    public String getValidAnyGUID() {
        // The first installed GUID in file order, or "" when no dictionary is installed.
        return getDictGUID(0);
    }

    public String getStoragePath(Context context) {
        // Built from the manager's context as <files dir>/dict/ with a trailing separator, so file
        // names are appended directly.
        return mContext.getFilesDir().getPath() + File.separator + "dict" + File.separator;
    }

    public String getMainDictFileName(String guid) {
        DictFile d = findDict(guid);
        return d != null ? d.fileName : "";
    }

    public String getUserDictFileName(String guid) {
        String main = getMainDictFileName(guid);
        // The companion files share the main file's name; for example, a.dic gives a.udic here and
        // a.freq in getFreqDBFileName.
        return main.length() == 0 ? "" : main.replace(".dic", ".udic");
    }

    public String getFreqDBFileName(String guid) {
        String main = getMainDictFileName(guid);
        return main.length() == 0 ? "" : main.replace(".dic", ".freq");
    }

    public String getMainDictFilePath(Context context) {
        // The main, user and frequency files all live in the same storage folder.
        return getStoragePath(context);
    }

    public String getUserDictFilePath(Context context) {
        return getStoragePath(context);
    }

    public String getFreqDBFilePath(Context context) {
        return getStoragePath(context);
    }

    public HttpClient getHttpClient() {
        // An Apache client that honours the JVM's system properties and carries the same
        // User-Agent. The requests made in this class use HttpURLConnection instead.
        return HttpClientBuilder.create().useSystemProperties().setUserAgent(getUserAgentStr()).build();
    }

    private static String httpGet(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            // Any status other than 200 throws an IOException naming the status and URL. The
            // finally block releases the connection on every path.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            return readBody(conn);
        } finally {
            conn.disconnect();
        }
    }

    /** POSTs a form to the server; the reply's body on HTTP 200, else null. */
    static String httpPost(String url, String form) throws IOException {
        HttpURLConnection conn = open(url);
        // setDoOutput must come before getOutputStream. The form is written as UTF-8 bytes, and
        // the stream is closed before the status is read.
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try {
            OutputStream out = conn.getOutputStream();
            try {
                out.write(form.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // getResponseCode completes the request and waits for the reply. A non-200 status
            // gives null rather than an exception, and LoginHandler treats that as a failed
            // sign-in.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK ? readBody(conn) : null;
        } finally {
            conn.disconnect();
        }
    }

    static HttpURLConnection open(String url) throws IOException {
        // Only configures the connection: 10 s to connect, 20 s per read, and the agent header.
        // The network work happens on first use.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("User-Agent", getUserAgentStr());
        return conn;
    }

    private static String readBody(HttpURLConnection conn) throws IOException {
        // The whole body is buffered in memory, then decoded as UTF-8.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(conn.getInputStream(), out);
        return out.toString("UTF-8");
    }

    /** Copies the stream into out and closes the stream; the number of bytes copied. */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads up to 4096 bytes at a time and leaves out open for the caller. For example, a
            // 10,000-byte stream read in full chunks takes 4096, 4096 and 1808 and returns 10000.
            byte[] buf = new byte[4096];
            long total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                total += n;
            }
            return total;
        } finally {
            in.close();
        }
    }

    /** The server's answer (JSON with success and MainDictionaryPath) for the version of a dictionary. */
    public String doQueryServerDBVersion(String dbVer, String guid) throws IOException {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair(HIMSettingsDbManager.KEY_DB_VER, dbVer));
        params.add(new BasicNameValuePair(HIMSettingsDbManager.KEY_DB_GUID, guid));
        // Every query sends type "1". URLEncodedUtils percent-encodes the values as UTF-8.
        params.add(new BasicNameValuePair(HIMSettingsDbManager.KEY_DB_TYPE, "1"));
        return httpGet(getServerURL() + "user/dbsync/mainDb_ver?" + URLEncodedUtils.format(params, "UTF-8"));
    }

    /**
     * Fetches the list of supported dictionaries by brand (the JSON keys HIMSettingsDbManager
     * declares); false when the server can't be read.
     */
    public boolean buildSupportDBInfoList() {
        try {
            // Network, status and JSON errors all fall into the catch below, which leaves the
            // previously fetched list in place.
            JSONObject root = new JSONObject(httpGet(getServerURL() + "user/dbsync/db_list"));
            JSONArray brands = root.getJSONArray(HIMSettingsDbManager.KEY_DB_LIST);
            // Built locally and published in one assignment, so a failure part-way through keeps
            // the old list.
            List<DBInfo> list = new ArrayList<>();
            for (int i = 0; i < brands.length(); i++) {
                JSONObject brand = brands.getJSONObject(i);
                JSONArray dbs = brand.getJSONArray(HIMSettingsDbManager.KEY_DB_ARRAY);
                for (int j = 0; j < dbs.length(); j++) {
                    JSONObject db = dbs.getJSONObject(j);
                    DBInfo info = new DBInfo();
                    // Each dictionary entry carries copies of its brand's Korean and English
                    // names.
                    info.korBrandName = brand.getString(HIMSettingsDbManager.KEY_DB_NAME_KOREAN);
                    info.engBrandName = brand.getString(HIMSettingsDbManager.KEY_DB_NAME_ENGLISH);
                    info.korName = db.getString(HIMSettingsDbManager.KEY_DB_NAME_KOREAN);
                    info.engName = db.getString(HIMSettingsDbManager.KEY_DB_NAME_ENGLISH);
                    info.version = db.getInt(HIMSettingsDbManager.KEY_DB_VERSION);
                    info.fileName = db.getString(HIMSettingsDbManager.KEY_DB_FILENAME);
                    info.GUID = db.getString(HIMSettingsDbManager.KEY_DB_GUID);
                    list.add(info);
                }
            }
            // Published under the same lock that the synchronized readers hold.
            synchronized (this) {
                mServerDBs = list;
            }
            return true;
        } catch (Exception e) {
            Glog.e("HIMEManager.buildSupportDBInfoList: " + e);
            return false;
        }
    }

    private DBInfo findServerDB(String guid) {
        // Gives null when the list was never fetched or has no match; every caller holds the
        // manager's lock.
        if (mServerDBs != null) {
            for (DBInfo info : mServerDBs) {
                if (info.GUID.equalsIgnoreCase(guid)) {
                    return info;
                }
            }
        }
        return null;
    }

    /** Sorts the fetched list against the installed dictionaries: brands and downloadable ones. */
    public synchronized void buildAndCheckServerDBInfoList() {
        // Both lists start over on each call, so repeated calls don't pile up entries.
        mDownloadable.clear();
        mBrands.clear();
        if (mServerDBs != null) {
            for (DBInfo info : mServerDBs) {
                // Every server brand is listed, even one whose dictionaries are all installed
                // already.
                addBrand(info.korBrandName, info.engBrandName);
                if (findDict(info.GUID) == null) {
                    mDownloadable.add(info);
                }
            }
        }
        // Installed dictionaries the server doesn't list go under one extra brand, named by
        // dict_brand_installed in both languages. addBrand keeps it to a single entry however many
        // dictionaries qualify.
        for (DictFile d : dicts()) {
            if (findServerDB(d.guid) == null) {
                addBrand(mContext.getString(R.string.dict_brand_installed), mContext.getString(R.string.dict_brand_installed));
            }
        }
    }

    private void addBrand(String kor, String eng) {
        // Linear scan; a pair counts as a duplicate only when both its names match.
        for (String[] brand : mBrands) {
            if (brand[0].equals(kor) && brand[1].equals(eng)) {
                return;
            }
        }
        mBrands.add(new String[] { kor, eng });
    }

    public synchronized int getDownloadableDBInfoCnt() {
        return mDownloadable.size();
    }

    public synchronized DBInfo getDownloadableDBInfo(int index) {
        // Throws IndexOutOfBoundsException outside 0 to getDownloadableDBInfoCnt() - 1.
        return mDownloadable.get(index);
    }

    public synchronized boolean isNeedUpdate(String guid, int localVer) {
        DBInfo info = findServerDB(guid);
        // Only a strictly greater server version counts: server 3 against local 2 is true, 3
        // against 3 is false. A GUID the server doesn't list, or a list never fetched, gives
        // false.
        return info != null && info.version > localVer;
    }

    /** Installed but no longer on the server's list; never while the list is unknown. */
    public synchronized boolean isUnsupportedDictGUID(String guid) {
        return mServerDBs != null && findDict(guid) != null && findServerDB(guid) == null;
    }

    public void deleteMainDB(Context context, String guid) {
        // Only the main and frequency files are deleted; the user dictionary file stays. The list
        // is read again even when the GUID was unknown.
        String file = getMainDictFileName(guid);
        if (file.length() > 0) {
            new File(getMainDictFilePath(context) + file).delete();
            new File(getFreqDBFilePath(context) + getFreqDBFileName(guid)).delete();
        }
        refreshGUIDList(context, null);
    }

    public boolean isLocaleNative(Context context) {
        // Compares only the language of the context's configured locale, so Korean with any region
        // counts as native.
        return Locale.KOREAN.getLanguage().equals(context.getResources().getConfiguration().locale.getLanguage());
    }

    public synchronized int getBrandCount() {
        return mBrands.size();
    }

    public synchronized String getBrandName(Context context, int index) {
        String[] brand = mBrands.get(index);
        // Index 0 of a pair holds the Korean name and index 1 the English name.
        return isLocaleNative(context) ? brand[0] : brand[1];
    }

    public synchronized String getDictBrand(Context context, String guid) {
        DBInfo info = findServerDB(guid);
        // A dictionary the server doesn't list gets the installed-brand label. So does every
        // dictionary before the list was fetched.
        if (info == null) {
            return context.getString(R.string.dict_brand_installed);
        }
        return isLocaleNative(context) ? info.korBrandName : info.engBrandName;
    }

    /** Schedules the sync broadcast: off, daily at the set time, or every period. */
    public void setSyncTimer(Context context) {
        HIMPreference pref = HIMPreference.getStaticInstance(context);
        AlarmManager alarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(SYNC_ACTION).setPackage(mContext.getPackageName());
        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The PendingIntent matches any earlier one: same action, same package and request code 0.
        // Cancelling it first means each call replaces the schedule rather than adding a second
        // alarm.
        alarm.cancel(pending);
        // With no preferences, or sync set to none, the alarm simply stays cancelled.
        if (pref == null || pref.getSyncTime() == HIMPreference.SYNC_TIME_VALUE_NONE) {
            return;
        }
        long now = System.currentTimeMillis();
        if (pref.getSyncTime() == HIMPreference.SYNC_TIME_VALUE_SET) {
            // Only the hour and minute of the stored time are used, applied to today. A time
            // already past moves to tomorrow; for example, a setting of 07:30 at 09:00 first fires
            // at 07:30 tomorrow, then every DAY.
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(pref.getSyncTimeAtTime());
            Calendar next = Calendar.getInstance();
            next.set(Calendar.HOUR_OF_DAY, at.get(Calendar.HOUR_OF_DAY));
            next.set(Calendar.MINUTE, at.get(Calendar.MINUTE));
            next.set(Calendar.SECOND, 0);
            if (next.getTimeInMillis() <= now) {
                next.add(Calendar.DAY_OF_MONTH, 1);
            }
            // An inexact alarm, so the system may shift or batch its firings.
            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), DAY, pending);
        } else {
            // The stored period defaults to a timestamp: anything not between a minute and a week
            // is taken as a day.
            long period = pref.getSyncTimePeriod();
            // For example, a stored 30,000 (half a minute) is replaced by DAY. A stored 3,600,000
            // stays an hour, and the first alarm is then an hour from now.
            if (period < 60 * 1000 || period > 7 * DAY) {
                period = DAY;
            }
            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, now + period, period, pending);
        }
    }

    /**
     * On a worker thread: exports the user dictionary, uploads it, fetches the server's copy and
     * imports it, then posts SYNC_RESULT ("success" or "failure") to the handler, which may be null.
     */
    public void doUserDictSync(final Context context, final HanInput hanInput, final Handler handler, final boolean auto) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception counts as a failure, so a handler always receives a result.
                boolean ok = false;
                try {
                    ok = syncUserDict(hanInput(hanInput));
                } catch (Exception e) {
                    Glog.e("HIMEManager.doUserDictSync: " + e);
                }
                // Cleared whatever the outcome of the sync.
                gFirstSyncAfterLogin = false;
                if (handler != null) {
                    Bundle data = new Bundle();
                    data.putString("SYNC_RESULT", ok ? "success" : "failure");
                    Message msg = handler.obtainMessage();
                    msg.setData(data);
                    // Delivered on the handler's own looper thread, not on this worker.
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    private boolean syncUserDict(HanInput hanInput) throws IOException {
        String guid = getSelectedGUID();
        String main = getMainDictFileName(guid);
        // A selected, installed dictionary and a login ID are both required; without either, false
        // is returned before any file or network work.
        if (main.length() == 0 || mLoginID == null || mLoginID.length() == 0) {
            return false;
        }
        String dir = getStoragePath(mContext);
        String user = getUserDictFilePath(mContext) + getUserDictFileName(guid);
        String freq = getFreqDBFilePath(mContext) + getFreqDBFileName(guid);
        File export = new File(mContext.getCacheDir(), "user_dict_export.txt");
        File fetched = new File(mContext.getCacheDir(), "user_dict_server.txt");
        // One timestamp serves the export window, the upload and the stored sync time.
        long now = System.currentTimeMillis();

        // The last argument is the time elapsed since this GUID's previous sync; for example, a
        // sync an hour ago passes 3,600,000. With no sync stored it is the whole of now.
        hanInput.exportUserDict(dir + main, user, freq, export.getPath(), now - getLatestSyncTime(guid));
        // A failed upload stops the sync here, so the stored sync time is not advanced.
        if (!new FileUploader().fileUpload(mContext, export.getPath(), main, guid, mLoginID, now)) {
            return false;
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("uniqueId", mLoginID));
        params.add(new BasicNameValuePair(HIMSettingsDbManager.KEY_DB_GUID, guid));
        // The server's copy for this login and GUID is saved to a cache file first, and merged
        // only if the download succeeded.
        if (!new FileDownloader().doDownload(getServerURL() + "user/dbsync/db_download?"
                + URLEncodedUtils.format(params, "UTF-8"), fetched.getPath())) {
            return false;
        }
        // The import and the new sync time happen only after both transfers have succeeded.
        hanInput.importUserDict(dir + main, user, freq, fetched.getPath());
        hanInput.setLastSyncTime(now);
        writeLatestSyncTime(guid, now);
        return true;
    }

    private long getLatestSyncTime(String guid) {
        // Stored per dictionary under LATEST_SYNC_TIME with the GUID appended; 0 when the
        // dictionary has never synced.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getLong(HIMPreference.LATEST_SYNC_TIME + guid, 0);
    }

    public boolean isSupportUserDict(Context context, HanInput hanInput) {
        String main = getMainDictFileName(getSelectedGUID());
        // Answers false without asking the engine when no selected dictionary is installed.
        return main.length() > 0 && hanInput(hanInput).isSupportUserDict(getMainDictFilePath(context) + main);
    }

    /** Empties the user dictionary: an empty import replaces the engine's learned pairs. */
    public void resetUserDictAndFreq(Context context, HanInput hanInput) {
        String guid = getSelectedGUID();
        // The frequency file is removed first; the import below then works with the same freq
        // path.
        new File(getFreqDBFilePath(context) + getFreqDBFileName(guid)).delete();
        try {
            File empty = new File(mContext.getCacheDir(), "user_dict_empty.txt");
            // Deleting first makes createNewFile produce a zero-length file even when an earlier
            // copy was left behind.
            empty.delete();
            empty.createNewFile();
            hanInput(hanInput).importUserDict(getMainDictFilePath(context) + getMainDictFileName(guid),
                    getUserDictFilePath(context) + getUserDictFileName(guid),
                    getFreqDBFilePath(context) + getFreqDBFileName(guid), empty.getPath());
        } catch (IOException e) {
            Glog.e("HIMEManager.resetUserDictAndFreq: " + e);
        }
    }

    public void writeLatestSyncTime(String guid, long time) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // commit writes synchronously, so the value is stored before
        // HIMPreference.changedPreference is called with the same key.
        pref.edit().putLong(HIMPreference.LATEST_SYNC_TIME + guid, time).commit();
        HIMPreference.changedPreference(pref, HIMPreference.LATEST_SYNC_TIME + guid);
    }

    private boolean isDarkTheme() {
        // Dark resources are chosen only when the stored theme is "0"; when nothing is stored, the
        // factory default applies.
        return "0".equals(PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(HIMPreference.KEYBOARD_THEME, HIME.Factory.mFsKeyboardTheme));
    }

    public int getColorLetterKeyFg() {
        // Resolves the colour value here, whereas the getResId methods below return resource IDs
        // for the caller to resolve.
        return mContext.getResources().getColor(isDarkTheme() ? R.color.key_text_dark : R.color.key_text_light);
    }

    public int getResIdCandidateBg() {
        return isDarkTheme() ? R.color.candidate_bg_dark : R.color.candidate_bg_light;
    }

    public int getResIdToneKeyFg() {
        return isDarkTheme() ? R.color.tone_key_fg_dark : R.color.tone_key_fg_light;
    }

    public int getResIDSuggestExpandFg() {
        return isDarkTheme() ? R.drawable.suggest_expand_dark : R.drawable.suggest_expand_light;
    }

    public int getResIdComposingBg() {
        return isDarkTheme() ? R.color.composing_bg_dark : R.color.composing_bg_light;
    }

    public int getResIdCandidateVerticalBg() {
        return isDarkTheme() ? R.color.candidate_vertical_bg_dark : R.color.candidate_vertical_bg_light;
    }

    public int getResIdKeyboardBg() {
        return isDarkTheme() ? R.color.keyboard_bg_dark : R.color.keyboard_bg_light;
    }

    public void setToneKeyCodes(String[] codes) {
        // Keeps the caller's array itself, so later changes to that array show through here.
        mToneKeyCodes = codes;
    }

    public void setToneKeyChars(String[] chars) {
        mToneKeyChars = chars;
    }

    private int toneCount() {
        int n = 0;
        // Counts only the leading non-empty codes; for example, {"a", "b", null, "c"} counts 2.
        while (n < mToneKeyCodes.length && mToneKeyCodes[n] != null && mToneKeyCodes[n].length() > 0) {
            n++;
        }
        return n;
    }

    /** The code of tone key idx; the index wraps round the tones there are. */
    public String getToneKeyCode(int idx) {
        int n = toneCount();
        // With no tones, a single space is returned. With 3 tones, idx 4 gives code 1, and idx -4
        // also gives code 1, since |-4| % 3 = 1.
        return n == 0 ? " " : mToneKeyCodes[Math.abs(idx) % n];
    }

    public String getToneKeyChar(int idx) {
        // Unlike the codes, chars don't wrap: an index out of range or a null entry gives "".
        return idx >= 0 && idx < mToneKeyChars.length && mToneKeyChars[idx] != null ? mToneKeyChars[idx] : "";
    }

    public int getNeedToneKeyCount() {
        // At most four, and fewer when fewer leading codes are set.
        return Math.min(4, toneCount());
    }
}
