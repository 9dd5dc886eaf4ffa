/*
 * Runs the server features against a ServerStandIn process started for each test: login, user
 * dictionary sync, dictionary updates, scheduled sync, trial registration and update
 * notifications. The app does its network work on worker threads and answers on the main looper.
 * Tests therefore call await, which idles the main looper until a condition holds or fifteen
 * seconds pass. @Before calls ImeHost.newProcess and then builds the server, whose constructor
 * writes its URL into the preferences. @After drains late main-thread posts before stopping the
 * IME and destroying the server process.
 */
package com.elsavan.android.hime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Message;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.elsavan.android.common.SectionListAdapter;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the server, each from its start in the app, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private Application app;
    private ServerStandIn server;

    @Before
    public void startServer() throws Exception {
        // newProcess runs before ServerStandIn, so the pref_server_url that the constructor writes
        // comes after it.
        ImeHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        server = new ServerStandIn(app);
    }

    @After
    public void stopServer() throws InterruptedException {
        // what the app's worker threads still post runs in this test, not in the next one
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ImeHost.stop();
        server.close();
    }

    /** Runs the main thread until the condition holds: the app's worker threads answer through it. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is fifteen seconds. On timeout the assertion message carries the latest
        // toast text, so a failure shows what the app last told the user.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            // The worker threads' results run only when the main looper is idled; without this
            // step a condition on main-thread state would never change.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private SharedPreferences loginPrefs() {
        // Holds the LoginID, Password and SaveLogin keys that the login tests check.
        return app.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
    }

    private Login login(String id, String password) {
        return login(id, password, true);
    }

    private Login login(String id, String password, boolean stayLoggedIn) {
        // setup brings the Login screen to resumed, and both fields are filled before any click.
        Login screen = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) screen.findViewById(R.id.login_id)).setText(id);
        ((EditText) screen.findViewById(R.id.login_password)).setText(password);
        // The save control is clicked only for stayLoggedIn, and before the login button, so the
        // choice is in place when the login runs.
        if (stayLoggedIn) {
            screen.findViewById(R.id.login_save).performClick();
        }
        screen.findViewById(R.id.login_button).performClick();
        return screen;
    }

    @Test
    public void loginRefusesOtherAccountsAndKeepsTheOneItAccepts() throws Exception {
        // An empty id is refused without a server call, so the toast is checked at once with no
        // await.
        login("", "x");
        assertEquals(app.getString(R.string.login_need_id), ShadowToast.getTextOfLatestToast());

        // A wrong password fails only after the server answers, hence the await; gLogin stays
        // false.
        login(ServerStandIn.ACCOUNT, "wrong");
        await(() -> app.getString(R.string.login_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(HIMEManager.getInstance(app).gLogin);

        Login accepted = login(ServerStandIn.ACCOUNT, ServerStandIn.PASSWORD);
        await(accepted::isFinishing);
        assertTrue(HIMEManager.getInstance(app).gLogin);
        assertEquals(ServerStandIn.ACCOUNT, loginPrefs().getString("LoginID", ""));
        // The stored password is getEncryptedString of the plain password, not the password
        // itself.
        assertEquals(HIMEManager.getInstance(app).getEncryptedString(ServerStandIn.PASSWORD), loginPrefs().getString("Password", ""));
        assertTrue(loginPrefs().getBoolean("SaveLogin", false));
        // Waits for the first sync after login to clear its flag before the screen is opened
        // again.
        await(() -> !HIMEManager.getInstance(app).gFirstSyncAfterLogin);

        // opened again, the screen logs out
        Robolectric.buildActivity(Login.class).setup();
        // Opening Login while logged in logs out: gLogin turns false and SaveLogin is written
        // false.
        assertFalse(HIMEManager.getInstance(app).gLogin);
        assertFalse(loginPrefs().getBoolean("SaveLogin", true));

        // a login that succeeds after the user dictionary screen was closed is kept
        ActivityController<HIMSettingsDbManager> closed = Robolectric.buildActivity(HIMSettingsDbManager.class).setup();
        // The fragment is taken before its activity is destroyed, so its handler can still be
        // reached afterwards.
        HIMFragmentSettingsDbManager manager = (HIMFragmentSettingsDbManager) closed.get()
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        closed.pause().stop().destroy();
        // A message with RESULT "success", sent to the destroyed screen's handler, must still set
        // gLogin.
        Message result = manager.mHandler.obtainMessage();
        result.getData().putString("RESULT", "success");
        manager.mHandler.sendMessage(result);
        ShadowLooper.idleMainLooper();
        assertTrue(HIMEManager.getInstance(app).gLogin);
        // Opening Login again logs out before the session-only login.
        Robolectric.buildActivity(Login.class).setup();

        // without "stay logged in" the login holds for the session and no password is kept
        Login session = login(ServerStandIn.ACCOUNT, ServerStandIn.PASSWORD, false);
        await(session::isFinishing);
        assertTrue(HIMEManager.getInstance(app).gLogin);
        // Without stay logged in, the Password key is not stored at all, not even empty.
        assertFalse(loginPrefs().contains("Password"));
    }

    /** The user dictionary of the selected (default) dictionary, zh_cn_jg_hangul-m.dic, on the device. */
    private String localUserDictionary() throws Exception {
        // The user dictionary path is the storage path plus the selected dictionary's name with
        // .udic in place of .dic. A missing file reads as "".
        java.io.File file = new java.io.File(HIMEManager.getInstance(app).getStoragePath(app) + "zh_cn_jg_hangul-m.udic");
        return file.exists() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    private static PreferenceFragmentCompat dbManager() {
        // Idles once so the fragment's posted work has run before the fragment is looked up.
        HIMSettingsDbManager screen = Robolectric.buildActivity(HIMSettingsDbManager.class).setup().get();
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void syncRoundTripsALearnedChinesePickThroughTheServer() throws Exception {
        // Writing language 0 with ㅁ ㅏ and the suggestion at index 2 yields the entry that later
        // shows up as 마:马:. onFinishInput and stop end the session before any screen opens.
        ImeHost host = ImeHost.startSubscribed(android.text.InputType.TYPE_CLASS_TEXT, HIMPreference.WRITING_LANGUAGE, 0);
        host.type("ㅁ", "ㅏ");
        host.ime.mAlphaWordListView.pickSuggestion(2);
        host.ime.onFinishInput();
        ImeHost.stop();
        // The selected dictionary's GUID names the user dictionary file the server keeps for the
        // account.
        String guid = HIMPreference.getStaticInstance(app).getSelectDictGUID(app);

        // logged out, the screen asks for a login and offers the sign-up page
        PreferenceFragmentCompat loggedOut = dbManager();
        // While logged out, sync only toasts li_need_login and makes no call.
        loggedOut.findPreference("pref_user_db_sync").performClick();
        assertEquals(app.getString(R.string.li_need_login), ShadowToast.getTextOfLatestToast());
        loggedOut.findPreference("pref_join").performClick();
        // The join row opens the sign-up page under the server URL that was set from
        // pref_server_url.
        assertEquals(server.url + "user/signupForm.sjf",
                shadowOf(app).getNextStartedActivity().getDataString());

        // logging in runs the first sync
        Login screen = login(ServerStandIn.ACCOUNT, ServerStandIn.PASSWORD);
        // Polls the server's stored file until the login's first sync has put 马 there.
        // BooleanSupplier cannot throw a checked exception, so the IOException is rethrown as
        // AssertionError.
        await(() -> {
            try {
                return server.storedUserDictionary(guid).contains("마:马:");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        PreferenceFragmentCompat manager = dbManager();
        // Confirming the reset dialog empties the local user dictionary, so 马 is gone before the
        // sync.
        manager.findPreference("pref_user_db_reset").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(localUserDictionary().contains("马"));

        // Clearing toasts keeps an earlier sync_success from satisfying the await.
        ShadowToast.reset();
        manager.findPreference("pref_user_db_sync").performClick();
        await(() -> app.getString(R.string.sync_success).equals(ShadowToast.getTextOfLatestToast()));
        // After this sync the entry is back locally, so it could only have come from the server.
        // The row's summary now shows the latest sync time.
        assertTrue(localUserDictionary().contains("마:马:"));
        assertTrue(manager.findPreference("pref_user_db_sync").getSummary().toString()
                .contains(app.getString(R.string.latest_sync_time)));
    }

    /** Taps the row with this title on the update screen and confirms the download. */
    private static void update(HIMSettingsUpdateDict screen, String title) {
        // Looks for a row whose getItem equals the title and clicks it with its position as id. It
        // then confirms the dialog and idles; if no row matches it fails.
        ListView list = screen.getListView();
        SectionListAdapter rows = (SectionListAdapter) list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (title.equals(rows.getItem(i))) {
                list.performItemClick(list, i, i);
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void dictionaryUpdateReplacesANewerOneAddsANewOneAndDeletesAnUnsupportedOne() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is given the Wi-Fi transport before the update screen opens.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // The server offers version 6 of the hangul dictionary under its GUID and a new extra
        // dictionary. The merged dictionary is deleted there, so the one the app ships is unknown
        // to the server.
        server.putDictionary("zh_cn_jg_hangul-m.dic", "6FDBE3F6E7554AE5B8224574C1BA5765", "Chinese (Hangul spelling)", 6);
        server.putDictionary("zh_cn_extra.dic", "0123456789ABCDEF0123456789ABCDEF", "Extra Chinese", 1);
        java.nio.file.Files.delete(server.dictDir.resolve("zh_cn_jg_merged-m.dic"));
        Robolectric.buildActivity(HIMSettings.class).setup(); // installs the shipped dictionaries
        HIMEManager manager = HIMEManager.getInstance(app);

        HIMSettingsUpdateDict screen = Robolectric.buildActivity(HIMSettingsUpdateDict.class).setup().get();
        await(() -> screen.getListView().getAdapter() != null && screen.getListView().getAdapter().getCount() > 0);
        // Once the list has loaded, the dictionary under this GUID has no main file name: it is
        // the one the server no longer offers.
        assertEquals("", manager.getMainDictFileName("CEC14E00EE9D46029D215E5EE887E449"));

        ShadowToast.reset();
        // Updating that row installs the server's version, so getDictVer reads "6".
        update(screen, "Chinese (Hangul spelling)");
        await(() -> app.getString(R.string.update_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("6", manager.getDictVer("6FDBE3F6E7554AE5B8224574C1BA5765"));

        // the list is built anew: the updated dictionary has nothing newer now
        await(() -> app.getString(R.string.updatec_already_updated).equals(
                ((SectionListAdapter) screen.getListView().getAdapter()).getComment(1)));
        // Cleared again so the first update's success toast cannot count for the second.
        ShadowToast.reset();
        update(screen, "Extra Chinese");
        await(() -> app.getString(R.string.update_success).equals(ShadowToast.getTextOfLatestToast()));
        // The extra dictionary appears at row 2 of the rebuilt list and is registered under its
        // GUID with its server file name.
        await(() -> "Extra Chinese".equals(((SectionListAdapter) screen.getListView().getAdapter()).getItem(2)));
        assertEquals("zh_cn_extra.dic", manager.getMainDictFileName("0123456789ABCDEF0123456789ABCDEF"));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void savedLoginAndTheSyncScheduleReachTheSyncInTheRunningIme() throws Exception {
        HIMEManager manager = HIMEManager.getInstance(app);
        // A saved login is written directly as the Login screen would write it. An IME started
        // afterwards logs in without any screen, which the await on gLogin shows.
        loginPrefs().edit().putString("LoginID", ServerStandIn.ACCOUNT)
                .putString("Password", manager.getEncryptedString(ServerStandIn.PASSWORD))
                .putBoolean("SaveLogin", true).commit();
        ImeHost host = ImeHost.startSubscribed(android.text.InputType.TYPE_CLASS_TEXT, HIMPreference.WRITING_LANGUAGE, 0);
        await(() -> HIMEManager.getInstance(app).gLogin);
        // A learned pick, as in the sync test, gives the scheduled sync something to upload.
        host.type("ㅁ", "ㅏ");
        host.ime.mAlphaWordListView.pickSuggestion(2);

        ActivityController<HIMSettingsSyncTime> controller = Robolectric.buildActivity(HIMSettingsSyncTime.class).setup();
        ListView choices = controller.get().findViewById(R.id.listview1);
        // Row 1 of the sync time list is chosen. The alarm is read after pause, by which point the
        // choice has been scheduled.
        choices.performItemClick(choices, 1, 1);
        controller.pause();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, a daily repeat.
        assertEquals(24L * 60 * 60 * 1000, alarm.interval);
        assertEquals("com.elsavan.android.db.sync", shadowOf(alarm.operation).getSavedIntent().getAction());

        // Fires the alarm's PendingIntent by hand instead of waiting a day. The IME's sync then
        // uploads 马 and records a latest sync time above zero for the GUID.
        alarm.operation.send();
        String guid = HIMPreference.getStaticInstance(app).getSelectDictGUID(app);
        await(() -> {
            try {
                return server.storedUserDictionary(guid).contains("마:马:");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        await(() -> HIMPreference.getStaticInstance(app).getLatestSyncTime(guid) > 0);
    }

    @Test
    public void refusedRegistrationGrantsNoTrialAndAnExpiredTrialIsNotified() throws Exception {
        // With method "1" and no stored trial, forty rounds of 50 ms (about two seconds) let the
        // registration answer arrive. The server refuses it: no expiry is stored, nothing is
        // notified and the app is neither subscribed nor in trial.
        ImeHost fresh = ImeHost.start(android.text.InputType.TYPE_CLASS_TEXT, HIMPreference.KOREAN_INPUT_METHOD, "1");
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        SharedPreferences trial = app.getSharedPreferences("trialPrefs", Context.MODE_PRIVATE);
        assertEquals("", trial.getString("expiryDateEx", ""));
        assertEquals(0, shadowOf(notifications()).size());
        assertFalse(HIMEManager.getInstance(app).isSubscribed());
        assertFalse(HIMEManager.getInstance(app).isTrialMode());
        // unpaid and unregistered: old Hangul types modern Hangul, a long space converts nothing
        fresh.type("ㅅ", "shift", "ㅇ\nㆁ", "ㅏ\nㆍ");
        assertEquals("ㅅ아", fresh.text());
        fresh.type("space", "ㅎ\nㆆ", "ㅏ\nㆍ", "ㄴ", "ㅈ", "ㅏ\nㆍ").longPress("space");
        assertFalse(fresh.strip().contains("漢字"));

        // The stored device id matches ANDROID_ID, both id and expiry are encrypted as the app
        // stores them, and the expiry is one the app treats as passed.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        HIMEManager manager = HIMEManager.getInstance(app);
        trial.edit().putString("deviceIdEx", manager.getEncryptedString("0123456789abcdef"))
                .putString("expiryDateEx", manager.getEncryptedString("2020-01-01")).commit();
        // Starting the IME reads that trial, stays out of trial mode and posts notification 4321
        // with the expired title.
        ImeHost.start(android.text.InputType.TYPE_CLASS_TEXT);
        assertFalse(HIMEManager.getInstance(app).isTrialMode());
        assertEquals(app.getString(R.string.tiral_expired_title),
                shadowOf(shadowOf(notifications()).getNotification(4321)).getContentTitle().toString());
    }

    @Test
    public void newerDictionaryOnTheServerIsNotifiedOnceADayAndTheUpdateScreenClearsIt() throws Exception {
        // A newer server version makes the IME post notification 1234 once it starts.
        server.putDictionary("zh_cn_jg_hangul-m.dic", "6FDBE3F6E7554AE5B8224574C1BA5765", "Chinese (Hangul spelling)", 6);
        ImeHost host = ImeHost.start(android.text.InputType.TYPE_CLASS_TEXT);
        await(() -> shadowOf(notifications()).getNotification(1234) != null);

        // After a cancel, starting the input view again the same day posts nothing, even after
        // about two seconds of idling.
        notifications().cancel(1234);
        android.view.inputmethod.EditorInfo field = new android.view.inputmethod.EditorInfo();
        field.packageName = RuntimeEnvironment.getApplication().getPackageName();
        host.ime.onStartInputView(field, false);
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(null, shadowOf(notifications()).getNotification(1234));

        // With the notification posted again, opening the update screen removes it.
        host.ime.showUpdateNotification();
        host.ime.onStartInputView(field, false);
        Robolectric.buildActivity(HIMSettingsUpdateDict.class).setup();
        assertEquals(null, shadowOf(notifications()).getNotification(1234));
    }
}
