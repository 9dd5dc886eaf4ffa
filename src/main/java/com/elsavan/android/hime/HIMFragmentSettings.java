/*
 * Shows the keyboard's settings screen, built from a preferences resource that LangContainer
 * picks, and keeps each entry's summary text in step with the stored settings. onAttach records
 * the context and resource id. onCreatePreferences then inflates the screen, loads the label
 * arrays and starts a BillingProcessor. onResume registers this fragment as a change listener and
 * refreshes the summaries; onPause removes the listener. Clicks on known keys open web pages,
 * voice-input settings, or the subscription purchase or account page, while changed values are
 * handed to HIMPreference and billing callbacks refresh the license entries or show an error
 * toast.
 */
package com.elsavan.android.hime;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.elsavan.android.composer.ImsInputHangul;
import com.elsavan.android.hangul.HanInput;
import com.elsavan.android.skbs.LangContainer;
import com.elsavan.android.utils.Glog;

import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HIMFragmentSettings extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, BillingProcessor.IBillingHandler {
    /**
     * Store returned by HIMPreference.getPreferenceInstance in onCreatePreferences; updateSummary
     * reads the dictionary choice from it, and onSharedPreferenceChanged forwards nothing while it
     * is null.
     */
    protected SharedPreferences mSharedPreference;
    /**
     * Created only in onCreatePreferences, so every click, purchase and summary path that checks a
     * subscription relies on that method having run past its early return.
     */
    private BillingProcessor mBillingProcessor;
    protected Context mContext = null;
    /**
     * Zero means no resource id was obtained, which makes onCreatePreferences build nothing.
     */
    protected int mPreferenceResId = 0;

    /**
     * Label arrays indexed by stored setting values in updateSummary, where getIntValue keeps each
     * index inside the array.
     */
    private String[] KOREAN_METHOD_LIST;
    private String[] KEYBOARD_THEME_LIST;
    private String[] KEYBOARD_HEIGHT_LIST;

    public HIMFragmentSettings() {
    }

    @Override
    public void onAttach(Context context) {
        Glog.i("HIMFragmentSettings.onAttach");
        super.onAttach(context);

        // Both this id and mContext must be set here for onCreatePreferences to build the screen.
        mPreferenceResId = LangContainer.getInstance(getContext()).getPreferencesId();

        mContext = context;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Glog.i("HIMFragmentSettings.onCreatePreferences: context=" + mContext + ", id=" + mPreferenceResId);
            // Without a context or resource id the fragment stays empty and no billing processor
            // is created.
            if (mContext == null || mPreferenceResId == 0) return;

        try {
            // The screen must be inflated before any findPreference call, otherwise the lookups
            // below return nothing.
            addPreferencesFromResource(mPreferenceResId);
            KOREAN_METHOD_LIST = getResources().getStringArray(R.array.pref_korean_input_method_list);
            KEYBOARD_THEME_LIST = getResources().getStringArray(R.array.pref_keyboard_theme_list);
            KEYBOARD_HEIGHT_LIST = getResources().getStringArray(R.array.pref_keyboard_height_list);

            Preference pv = findPreference("pref_ime_ver");
            // getVersionName returns null when the package lookup fails, which leaves the summary
            // empty.
            pv.setSummary(getVersionName());

            mSharedPreference = HIMPreference.getPreferenceInstance(mContext);

            String base64 = "YOUR_BASE64_LICENSE_KEY";

            mBillingProcessor = new BillingProcessor(mContext, base64, this);
            mBillingProcessor.initialize();

            // Asks the billing library for the purchases the account already owns, so later
            // isSubscribed checks can reflect them.
            mBillingProcessor.loadOwnedPurchasesFromGoogle();

        }
        catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceScreen prefScreen = getPreferenceScreen();
        // Paired with the registration in onResume, so changes are forwarded only while the screen
        // is in the foreground.
        prefScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceScreen prefScreen = getPreferenceScreen();
        // Registered before the refresh so that edits made from here on reach
        // onSharedPreferenceChanged.
        prefScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        updateSummary(); // 표시 값들을 갱신한다.
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        Glog.i("HIMSettings.onPreferenceTreeClick:");

        // Each key is tested in its own if; a key matches at most one string, and
        // super.onPreferenceTreeClick runs in every case so default handling still applies.
        String key = preference.getKey();

        if (key.equals("pref_buy_1year_license")) {
            // An existing subscriber is sent to the subscription account page instead of being
            // offered the purchase again.
            if(mBillingProcessor.isSubscribed("hunmin_android_1year_license")) {
                openPlaystoreAccount();
            }
            else {
                purchaseProduct("hunmin_android_1year_license");
            }
        }
        if (key.equals("pref_help")) {
            // FAQ page address built on the server base returned by HIMEManager.getServerURL.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(HIMEManager.getServerURL() + "user/board.sjf?boardType=faq&keyword=&keywordType=&OsType=mobile&agent=mobile"));
            startActivity(intent);
        }

        if (key.equals("pref_voice_input")) {
            openSpeechRecognitionSettings();
        }

        if (key.equals("pref_info_pc")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HIMEManager.getServerURL() + "user/hunminime.sjf"));
            startActivity(intent);
        }

        if (key.equals("pref_ime_ver")) {
            // Clicking the version entry re-runs updateSummary, which also refreshes the license
            // title and expiry.
            updateSummary();
        }

        return super.onPreferenceTreeClick(preference);
    }

    private void  openPlaystoreAccount(){
        Intent intent = null;
        try {
            // The account page URL carries the product id and this app's package name as query
            // parameters.
            intent = Intent.parseUri("https://play.google.com/store/account/subscriptions?sku=hunmin_android_1year_license&package=" + mContext.getPackageName(),
                    Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        PackageManager mgr = mContext.getPackageManager();
        Intent launchIntent = mgr.getLaunchIntentForPackage(intent.getPackage());
        // The page is opened only when the package manager returns a launch intent for the package
        // named in the parsed intent; otherwise the click does nothing.
        if (launchIntent == null) {
            return;
        }
        else {
            startActivity(intent);
        }
    }

    /**
     * Tries each known voice settings component in array order and stops at the first that starts
     * without throwing; returns true only if one started. The same intent, with
     * FLAG_ACTIVITY_NEW_TASK set once, is reused with a new component on each pass.
     */
    public boolean openSpeechRecognitionSettings() {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // try the known voice search settings activities until one starts
        final ComponentName[] components = {
                new ComponentName("com.google.android.googlequicksearchbox",
                        "com.google.android.apps.gsa.settingsui.VoiceSearchPreferences"),
                new ComponentName("com.google.android.voicesearch",
                        "com.google.android.voicesearch.VoiceSearchPreferences"),
                new ComponentName("com.google.android.googlequicksearchbox",
                        "com.google.android.voicesearch.VoiceSearchPreferences"),
                new ComponentName("com.google.android.googlequicksearchbox",
                        "com.google.android.apps.gsa.velvet.ui.settings.VoiceSearchPreferences")
        };

        boolean success = false;
        for (final ComponentName component : components) {
            // Checked at the top of the loop, so the loop ends right after the first successful
            // start.
            if (success) {
                break;
            }
            intent.setComponent(component);
            try {
                startActivity(intent);
                success = true;
            } catch (final Exception e) {
                // A component that cannot be started throws; the error is logged and the next
                // component is tried.
                Glog.e("HIMSettings.openSpeechRecognitionSettings: " + e);
                // ignore
            }
        }

        return success;
    }

    public void purchaseProduct(String product_id) {
        // A purchase already recorded for this id is consumed before the subscribe flow starts.
        if(mBillingProcessor.isPurchased(product_id)) {
            mBillingProcessor.consumePurchase(product_id);
        }
        mBillingProcessor.subscribe(getActivity(), product_id);
    }

    public void updateSummary() {
        try {
            HIMPreference pref = HIMPreference.getStaticInstance(mContext);
            // The stored dictionary choice is a string: "0" to "4" are indexes turned into a
            // dictionary GUID by HIMEManager.getDictGUID, e.g. "2" becomes getDictGUID(2); any
            // other value is used as it stands. The result sets the pref_select_dict summary at
            // the end.
            String defDictId = mSharedPreference.getString("pref_select_dict", "0");
            if (defDictId.equals("0") || defDictId.equals("1") || defDictId.equals("2") || defDictId.equals("3") || defDictId.equals("4")) {
                int id = Integer.parseInt(defDictId);
                defDictId = HIMEManager.getInstance(mContext).getDictGUID(id);
            }

            Preference buyLicense = findPreference("pref_buy_1year_license");
            if(buyLicense != null) {
                // Subscribers see the license-info title and summary, everyone else the buy title
                // and summary.
                if(mBillingProcessor.isSubscribed("hunmin_android_1year_license")) {
                    buyLicense.setTitle(R.string.info_1year_license);
                    buyLicense.setSummary(R.string.info_1year_license_summery);
                }
                else {
                    buyLicense.setTitle(R.string.buy_1year_license);
                    buyLicense.setSummary(R.string.buy_1year_license_summery);
                }
            }

            Preference licenseStatus = findPreference("pref_license_status");
            if (licenseStatus != null) {
                String availableUntil = mContext.getResources().getString(R.string.available_util);
                if (mBillingProcessor.isSubscribed("hunmin_android_1year_license")) {
                    TransactionDetails details = mBillingProcessor.getSubscriptionTransactionDetails("hunmin_android_1year_license");
                    if (details != null) {
                        licenseStatus.setSummary("");
                        // The shown expiry is derived, not read: the purchase time plus 365 days.
                        // A purchase on day D shows day D + 365, formatted in the default locale's
                        // medium date style and put into the available-until string.
                        Date expiredDate = details.purchaseInfo.purchaseData.purchaseTime;
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(expiredDate);
                        cal.add(Calendar.DAY_OF_MONTH, 365);
                        licenseStatus.setTitle(String.format(availableUntil, DateFormat.getDateInstance(DateFormat.MEDIUM).format(cal.getTime())));
                    }
                } else {
                    // Without a subscription the expiry comes from HIMEManager: trial mode shows
                    // the trial text and enables the buy entry, a past trial shows the expired
                    // text, and a null date just enables the buy entry.
                    Date expiredDate = HIMEManager.getInstance(mContext).getExpireDate();
                    if (expiredDate != null) {
                        licenseStatus.setTitle(String.format(availableUntil, DateFormat.getDateInstance(DateFormat.MEDIUM).format(expiredDate)));
                        if (HIMEManager.getInstance(mContext).isTrialMode()) {
                            licenseStatus.setSummary(R.string.trail_info);
                            Preference p = findPreference("pref_buy_1year_license");
                            p.setEnabled(true);
                        } else {
                            licenseStatus.setSummary(R.string.trail_expired_info);
                        }
                    } else {
                        Preference p = findPreference("pref_buy_1year_license");
                        p.setEnabled(true);
                    }
                }
            }

            Preference vs = findPreference("pref_vib_strength");
            if (vs != null) {
                // The strength entry is usable only while vibration is on.
                if (pref.getVibOn()) {
                    vs.setEnabled(true);
                } else {
                    vs.setEnabled(false);
                }
            }

            Preference hangul = findPreference("pref_korean_input_method");
            if(hangul != null) {
                // Out-of-range values fall back to the first label; e.g. with four labels a stored
                // 7 lies outside 0..3 and shows label 0.
                int method_index = getIntValue(pref.getHanInputMethodForSummary(), 0, KOREAN_METHOD_LIST.length-1, 0);
                hangul.setSummary(KOREAN_METHOD_LIST[method_index]);
            }

            Preference theme = findPreference("pref_keyboard_theme");
            if(theme != null) {
                int theme_index = getIntValue(pref.getKeyboardTheme(), 0, KEYBOARD_THEME_LIST.length-1, 0);
                theme.setSummary(KEYBOARD_THEME_LIST[theme_index]);
            }

            Preference height = findPreference("pref_keyboard_height");
            if(height != null) {
                // Unlike the other lists the fallback here is the last label; with five labels a
                // stored -1 shows label 4.
                int height_index = getIntValue(pref.getKeyboardHeight(), 0, KEYBOARD_HEIGHT_LIST.length-1, KEYBOARD_HEIGHT_LIST.length-1);
                height.setSummary(KEYBOARD_HEIGHT_LIST[height_index]);
            }

            Preference vsp = findPreference("pref_vib_strength");
            if (vsp != null) {
                // Only the first four values of the resource array are compared, so the array
                // needs at least four entries; any other strength, including a fifth value, shows
                // the long label.
                int[] vibMode = getResources().getIntArray(R.array.pref_vib_strength_values);
                if (pref.getVibStrength() == vibMode[0]) {
                    vsp.setSummary(R.string.vib_short);
                } else if (pref.getVibStrength() == vibMode[1]) {
                    vsp.setSummary(R.string.vib_mid_short);
                } else if (pref.getVibStrength() == vibMode[2]) {
                    vsp.setSummary(R.string.vib_normal);
                } else if (pref.getVibStrength() == vibMode[3]) {
                    vsp.setSummary(R.string.vib_mid_long);
                } else {
                    vsp.setSummary(R.string.vib_long);
                }
            }

            Preference hp = findPreference("pref_hanja_conv_format");
            if (hp != null) {
                // Values 0, 1 and 2 map to their own labels; any other value shows the normal
                // format label.
                if (pref.getHanjaConvSummary() == 0) {
                    hp.setSummary(R.string.hanja_conv_summary_normal);
                } else if (pref.getHanjaConvSummary() == 1) {
                    hp.setSummary(R.string.hanja_conv_summary_hanja_hangul);
                } else if (pref.getHanjaConvSummary() == 2) {
                    hp.setSummary(R.string.hanja_conv_summary_hangul_hanja);
                }
                else {
                    hp.setSummary(R.string.hanja_conv_summary_normal);
                }
            }

            Preference csp = findPreference("pref_chinese_simplified_traditional_select");
            if (csp != null) {
                // Only 1 shows traditional; 0 and every other value show simplified.
                if (pref.getChnSimpTradSummary() == 0) {
                    csp.setSummary(R.string.chinese_simplified);
                } else if (pref.getChnSimpTradSummary() == 1) {
                    csp.setSummary(R.string.chinese_traditional);
                } else {
                    csp.setSummary(R.string.chinese_simplified);
                }
            }

            Preference phonetic_latin = findPreference("pref_hangul_spell_of_pinyin");
            if(phonetic_latin != null) {
                String[] pinyin_spell_types = getResources().getStringArray(R.array.pref_hangul_spell_of_pinyin_values);
                int pinyin_spell_type = pref.getHangulSpellOfPinyinSummary();
                String pinyin_spell = "";


                // An out-of-range type falls back to entry 2, so the values array must hold at
                // least three entries; a fixed explanation is then appended on a new line.
                if (pinyin_spell_type >= 0 && pinyin_spell_type < pinyin_spell_types.length) {
                    pinyin_spell = pinyin_spell_types[pinyin_spell_type];
                }
                else {
                    pinyin_spell = pinyin_spell_types[2];
                }

                pinyin_spell += "\n" + getString(R.string.pref_hangul_spell_of_pinyin_summary);
                phonetic_latin.setSummary(pinyin_spell);
            }


            Preference writingLanguage = findPreference("pref_writing_language");
            if (writingLanguage != null) {
                // Comparing from the literal side means a null language shows writing_lang_2
                // instead of throwing, as does any value other than the two listed.
                if ("cn_en_ko".equals(pref.getWritingLang())) {
                    writingLanguage.setSummary(R.string.writing_lang_0);
                } else if ("cn_en".equals(pref.getWritingLang())) {
                    writingLanguage.setSummary(R.string.writing_lang_1);
                } else {
                    writingLanguage.setSummary(R.string.writing_lang_2);
                }
            }

            Preference selectDict = findPreference("pref_select_dict");
            if (selectDict != null) {
                selectDict.setSummary(getDictName(defDictId));
            }

        } catch (Exception e) {
            // Any exception is logged, and entries after the failing step keep their previous
            // summaries.
            Glog.e("HIMSettings.updateSummary:" + e);
        }
    }

    // An interface method of IBillingHandler
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Glog.i("HIMSettings.onProductPurchased:");

        // Clears the notification with id 4321 and then refreshes the summaries, so the buy and
        // status entries switch to the subscribed texts.
        NotificationManager alertNotification =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancel previously shown notification
        alertNotification.cancel(4321);

        updateSummary();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Glog.i("HIMSettings.onPurchaseHistoryRestored:");
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Glog.i("HIMSettings.onBillingError:" + errorCode);
        // Error code 1 returns silently; every other code shows a short toast with the code in
        // parentheses.
        if(errorCode == 1) return;
        String errString = getString(R.string.purchase_error) + " (" + errorCode + ")";
        Toast.makeText(mContext, errString, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBillingInitialized() {
        Glog.i("HIMSettings.onBillingInitialized:");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Glog.i("HIMSettings.onSharedPreferenceChanged:");
        if (mSharedPreference != null) {
            // Forwards the key together with this fragment's own store instead of the
            // sharedPreferences argument.
            HIMPreference.changedPreference(mSharedPreference, key);
        }
    }

    /**
     * The name lookup is delegated to HIMEManager together with the current HanInput from
     * ImsInputHangul.
     */
    public String getDictName(String sdict) {
        HIMEManager manager = HIMEManager.getInstance(mContext);
        HanInput hanInput = ImsInputHangul.getHanInput(mContext);
        return manager.getDictName(mContext, hanInput, sdict);
    }

    /**
     * Builds "Version <name>(<code>)", using getLongVersionCode from API 28 (P) and versionCode
     * before that; returns null when there is no context or the package is not found.
     */
    private String getVersionName() {
        String version = null;
        PackageInfo packageInfo;

        try {
            if (mContext != null) {
                packageInfo = mContext.getPackageManager().getPackageInfo(
                        mContext.getPackageName(), 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    version = "Version " + packageInfo.versionName + "(" + packageInfo.getLongVersionCode() + ")";
                } else {
                    version = "Version " + packageInfo.versionName + "(" + packageInfo.versionCode + ")";
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    private int getIntValue(int value, int min, int max, int defaultValue) {
     // Both bounds are inclusive: getIntValue(3, 0, 3, 0) returns 3, while getIntValue(4, 0, 3, 0)
     // returns the default 0.
     if(value >= min && value <= max) return value;
     else return defaultValue;
    }
}
