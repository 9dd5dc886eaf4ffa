/*
 * Shows and drives the user dictionary settings screen: it loads the preferences_db layout, keeps
 * summaries in step with login and sync state, and routes clicks to sign-up, login, dictionary
 * update, sync, sync-time and reset actions. When the "SaveLogin" flag in the separate
 * "loginPrefs" file is set and no login is active, it decrypts the saved password and starts an
 * automatic login through LoginHandler. Login and sync results both come back through mHandler as
 * messages carrying a "RESULT" or "SYNC_RESULT" bundle key. updateSummary rebuilds the summaries
 * from HIMPreference and HIMEManager state; it runs on every resume, on each preference change
 * while the screen is resumed, and after a successful login.
 */
package com.elsavan.android.hime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.elsavan.android.composer.ImsInputHangul;
import com.elsavan.android.utils.Glog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HIMFragmentSettingsDbManager extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * App-wide preferences from HIMPreference, assigned only in onCreatePreferences when a context
     * is present; onSharedPreferenceChanged skips all work while it is null.
     */
    private SharedPreferences mSharedPreference;
    /**
     * Private "loginPrefs" file holding the SaveLogin flag, the saved LoginID and the saved,
     * encrypted Password.
     */
    private SharedPreferences mLoginPreference;
    protected Context mContext;
    private LoginHandler mLoginHandler;

    @Override
    public void onAttach(Context context) {
        Glog.i("HIMFragmentSettingsDbManager.onAttach");
        super.onAttach(context);
        // Kept because onCreatePreferences runs after attach and builds nothing without it.
        mContext = context;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Glog.i("HIMFragmentSettingsDbManager.onCreatePreferences");
        // With no attached context the screen stays empty and no automatic login is tried.
        if (mContext != null) {
            addPreferencesFromResource(R.xml.preferences_db);
            mSharedPreference = HIMPreference.getPreferenceInstance(mContext);

            mLoginPreference = mContext.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            boolean checkBoxSaveLogin = mLoginPreference.getBoolean("SaveLogin", false);
            if (checkBoxSaveLogin == true) {
                // 자동로그인이면, 로그인 시도
                if (HIMEManager.getInstance(mContext).isLoginState() != true) { // 이미 로그인이 되어 있지 않으면, 일단 자동로그인
                    // 사용자 정보를 가져옴
                    String userId = mLoginPreference.getString("LoginID", "");
                    // The ID is handed to the manager before the login attempt, even if decryption
                    // below fails.
                    HIMEManager.getInstance(mContext).setLoginID(userId);
                    String userPassword = mLoginPreference.getString("Password", "");
                    try {
                        // Any failure while decrypting or starting the login lands in the catch,
                        // so no login is attempted and the screen still shows.
                        userPassword = HIMEManager.getInstance(mContext).getDecryptedString(userPassword);
                        mLoginHandler = new LoginHandler(userId, userPassword);
                        // The outcome arrives later, on mHandler, under the "RESULT" key.
                        mLoginHandler.doLogin(mHandler, mContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so preference writes made while this screen is
        // paused do not call updateSummary.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        HIMEManager manager = HIMEManager.getInstance(mContext);
        // The if has no braces; the nested support check is its only statement. The sync runs only
        // when logged in and gFirstSyncAfterLogin is false, and it passes true where a click on
        // the sync preference passes false.
        if (manager != null && manager.gLogin && manager.gFirstSyncAfterLogin == false) // 로그인 되어 있고, 로그인 이후 최초 동기화가 아니라면 동기화
            if (manager.isSupportUserDict(mContext, ImsInputHangul.getHanInput())) {
                Glog.d("HIMSettingsDbManager.onResume: doUserDictSync()");
                manager.doUserDictSync(mContext, ImsInputHangul.getHanInput(), mHandler, true);
            }

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Refreshing on resume picks up changes made in the Login, update or sync-time screens
        // launched from here.
        updateSummary();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // 회원 가입 클릭
        if (preference.getKey().equals("pref_join") && HIMEManager.getInstance(getContext()).gLogin == false) { // 회원 가입
            // Only when logged out; once logged in, this preference keeps the same key but a click
            // only reaches the default handling.
            String webPage = HIMEManager.getServerURL() + "user/signupForm.sjf";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webPage)));
        }

        // This chain is separate from the pref_join check above, so pref_join is handled only
        // there.
        if (preference.getKey().equals("pref_user_db_reset")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.user_db_reset_alert)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            HIMEManager.getInstance(mContext).resetUserDictAndFreq(mContext, ImsInputHangul.getHanInput());
                            // Storing 0 as the last sync time for the selected dictionary makes
                            // updateSummary drop the last-sync line, since it prints a time only
                            // when it is above 0.
                            HIMEManager.getInstance(mContext).writeLatestSyncTime(HIMPreference.getStaticInstance(mContext).getSelectDictGUID(mContext), 0L);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setTitle(R.string.user_db_reset);
            alert.show();
        } else if (preference.getKey().equals("pref_login")) { // 로그인 (로그아웃 포함)
            Intent intent = new Intent();
            intent.setClass(getContext(), Login.class); // 로그인 혹은 로그아웃 화면으로 전환
            // NEW_TASK with MULTIPLE_TASK starts the screen in its own task. The same flags are
            // used for the update and sync-time screens below.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        } else if (preference.getKey().equals("pref_update_dict")) { // 사전 업데이트 시작
            Intent intent = new Intent();
            intent.setClass(getContext(), HIMSettingsUpdateDict.class); // 업데이트 화면 전환
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        } else if (preference.getKey().equals("pref_user_db_sync")) { // 동기화 시작
            // Support is checked before login, so an unsupported input shows only the
            // not-supported toast; a started sync reports back through mHandler as a toast.
            if (HIMEManager.getInstance(getContext()).isSupportUserDict(getContext(), ImsInputHangul.getHanInput()) == false) {
                Toast.makeText(getContext(), R.string.user_dic_settings_not_support, Toast.LENGTH_SHORT).show();
            } else if (HIMEManager.getInstance(getContext()).gLogin == false) {
                Toast.makeText(getContext(), R.string.li_need_login, Toast.LENGTH_SHORT).show();
            } else {
                Glog.sdm("call doUserDictSync()");
                HIMEManager.getInstance(getContext()).doUserDictSync(getContext(), ImsInputHangul.getHanInput(), mHandler, false);
            }
        } else if (preference.getKey().equals("pref_user_db_sync_time")) {
            Intent intent = new Intent();
            intent.setClass(getContext(), HIMSettingsSyncTime.class); // 동기화 설정 창으로 전환
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        }
        // Every click also reaches the default handling, whichever branch ran.
        return super.onPreferenceTreeClick(preference);
    }

    //핸들러
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // One message may carry either key; each key is checked on its own.
            String strResult = msg.getData().getString("RESULT");
            if (strResult != null) {
                if (strResult.equals("success")) {
                    HIMEManager.getInstance(mContext).gLogin = true;
                    // A screen closed meanwhile shows the login when it resumes.
                    if (isAdded()) updateSummary();
                }
            }
            // Any value other than "success" shows the failure toast.
            String resultStatus = msg.getData().getString("SYNC_RESULT");
            if (resultStatus != null) {
                if (resultStatus.equals("success")) {
                    Toast.makeText(mContext, R.string.sync_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.sync_failure, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        Glog.i("HIMSettingsDbManager.onSharedPreferenceChanged:");

        if (mSharedPreference != null) {
            updateSummary();
            // The changed key is forwarded to HIMPreference only after the summaries are redrawn.
            HIMPreference.changedPreference(mSharedPreference, key);
        }
    }

    /**
     * Every preference lookup is null-checked, so the method works with any subset of these keys
     * in the layout.
     */
    private void updateSummary() {
        HIMEManager manager = HIMEManager.getInstance(mContext);
        String strSelectedDicPref = mSharedPreference.getString("pref_select_dict", "0");
        // The selection holds either an index "0" to "4" or a dictionary GUID; an index is mapped
        // through getDictGUID, e.g. "2" becomes getDictGUID(2), and any other string is passed on
        // unchanged as the GUID.
        if (strSelectedDicPref.equals("0") || strSelectedDicPref.equals("1") || strSelectedDicPref.equals("2") ||
                strSelectedDicPref.equals("3") || strSelectedDicPref.equals("4")) {
            strSelectedDicPref = manager.getDictGUID(Integer.parseInt(strSelectedDicPref));
        }

        Preference loginPref = findPreference("pref_login");
        if (loginPref != null) {
            if (manager.gLogin)
                loginPref.setTitle(R.string.logout);
            else
                loginPref.setTitle(R.string.login);
        }

        Preference joinPref = findPreference("pref_join");
        if (joinPref != null) {
            if (manager.gLogin) {
                joinPref.setTitle(R.string.account_info);
                String LoginID = HIMPreference.getStaticInstance(mContext).getLoginID(mContext);
                joinPref.setSummary(LoginID);
            } else {
                joinPref.setTitle(R.string.join);
                joinPref.setSummary(R.string.join_comment);
            }
        }

        Preference dbSyncPref = findPreference("pref_user_db_sync");
        if (dbSyncPref != null) {
            // The last sync time is stored per dictionary GUID; a value of 0 or less means the
            // time line is left out.
            long timeStamp = HIMPreference.getStaticInstance(mContext).getLatestSyncTime(strSelectedDicPref);
            String pref_latest_sync_time = getResources().getString(R.string.latest_sync_time);
            String pref_sync_target = getResources().getString(R.string.sync_target);

            if (timeStamp > 0) {
                Date date = new Date(timeStamp);
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                String time = sdfNow.format(date);
                // Two lines joined by \r\n, such as "target : name" then "latest : 2020.01.31
                // 13:05:09" in the pattern above.
                dbSyncPref.setSummary(pref_sync_target + " : " + getDictName(strSelectedDicPref) + "\r\n" + pref_latest_sync_time + " : " + time);
            } else {
                dbSyncPref.setSummary(pref_sync_target + " : " + getDictName(strSelectedDicPref));
            }
        }

        Preference autoSyncPref = findPreference("pref_user_db_sync_time");
        if (autoSyncPref != null) {
            int iSyncValue = getSyncTimeSettingValue();
            String strSync_time_not_use = getResources().getString(R.string.sync_time_not_use);
            String strAt_fixed_times = getResources().getString(R.string.at_fixed_times);
            String strPeriodically = getResources().getString(R.string.periodically);
            String strHour = getResources().getString(R.string.hour);
            String strMinutes = getResources().getString(R.string.minutes);

            // Three cases: NONE, SET for a fixed time of day, and any other value treated as a
            // period.
            if (iSyncValue == HIMPreference.SYNC_TIME_VALUE_NONE) {
                autoSyncPref.setSummary(strSync_time_not_use);
            } else if (iSyncValue == HIMPreference.SYNC_TIME_VALUE_SET) {
                long time_value = getSyncTimeValueAtTime();
                // "aa hh:mm" gives an AM/PM marker with a 12-hour clock.
                autoSyncPref.setSummary(strAt_fixed_times + " : " + DateFormat.format("aa hh:mm", new Date(time_value)).toString());
            } else {
                long time_value = getSyncTimeValuePeriod();
                // Period in milliseconds split into hours and minutes, e.g. 5,400,000 gives
                // 5,400,000/60,000 = 90, 90 % 60 = 30 minutes, and 5,400,000/3,600,000 = 1, 1 % 24
                // = 1 hour.
                int minutes = (int) (time_value / (1000 * 60) % 60);
                int hours = ((int) ((time_value / (1000 * 60 * 60)) % 24));
                autoSyncPref.setSummary(strPeriodically + " : " + hours + strHour + " " + minutes + strMinutes);
            }
        }

        Preference dbResetPref = findPreference("pref_user_db_reset");
        if (dbResetPref != null) {
            String strPref_select_dic = getResources().getString(R.string.reset_target);
            dbResetPref.setSummary(strPref_select_dic + " : " + getDictName(strSelectedDicPref));
        }
    }

    /**
     * These three getters read the sync mode, fixed time and period from the HIMPreference static
     * instance on each call.
     */
    int getSyncTimeSettingValue() {
        return HIMPreference.getStaticInstance(mContext).getSyncTime();
    }

    long getSyncTimeValueAtTime() {
        return HIMPreference.getStaticInstance(mContext).getSyncTimeAtTime();
    }

    long getSyncTimeValuePeriod() {
        return HIMPreference.getStaticInstance(mContext).getSyncTimePeriod();
    }

    public String getDictName(String dictGUID) {
        HIMEManager manager = HIMEManager.getInstance(mContext);
        // Resolves the display name of a dictionary GUID for the current Hangul input, using the
        // getHanInput overload that takes a context.
        return manager.getDictName(mContext, ImsInputHangul.getHanInput(mContext), dictGUID);
    }
}
