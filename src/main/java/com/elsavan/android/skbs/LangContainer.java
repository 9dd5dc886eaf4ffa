/*
 * Loads a list of language entries and container-wide settings from one XML resource into a single
 * shared instance, then answers index-based queries about those entries. getInstance builds the
 * instance on its first call, and the constructor parses the XML. Each Language start tag becomes
 * one entry, and a LangContainer start tag sets the IME name, preference key, flags, preferences
 * resource and default index. An entry is either a selectable title, with locale and keyboard
 * container resource set, or a separator carrying only a title. Most accessors catch exceptions,
 * log them and return a fallback such as null, 0, false or INVALID_LANGUAGE_INDEX instead of
 * throwing.
 */
package com.elsavan.android.skbs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import com.elsavan.android.hime.HIME;
import com.elsavan.android.hime.R;
import com.elsavan.android.utils.Glog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LangContainer {
    /**
     * Returned by getImeName when no name resource was configured or the string lookup fails.
     */
    private static final String DEFAULT_IME_NAME = "Jungle Keyboard";
    /**
     * Fallback preference key; getPreferenceKey also returns it when the configured key is empty.
     */
    private static final String DEFAULT_PREF_KEY = "himDefaule";

    public static final int INVALID_RESOURCE_ID = 0;
    public static final int INVALID_LANGUAGE_INDEX = -1;
    private static final String TAG_CONTAINER = "LangContainer";
    private static final String TAG_LANGUAGE = "Language";
    /**
     * Created lazily by getInstance and then kept in a static field, so every later caller gets
     * the same parsed data.
     */
    private static LangContainer mInstance = null;
    /**
     * Entries in XML document order; a list position is the language index used by every
     * index-based method here.
     */
    private List<Language> mLanguages;
    private int mImeNameId;
    private String mPrefKey = DEFAULT_PREF_KEY;
    private boolean mMultifulContainer = false;
    private boolean mChineseContainer = false;
    private boolean mHardKeyboardSupport = false;
    private boolean mHandWriteSupport = false;
    private int mPreference = R.xml.preferences;
    /**
     * Stays -1 unless the container tag sets it; getDefaultModeInd honors it only when it points
     * at a title entry.
     */
    private int mDefaultIndex = INVALID_LANGUAGE_INDEX;

    /**
     * Only the context of the first call is used for parsing; contexts passed later are ignored
     * once the instance exists.
     */
    public static LangContainer getInstance(Context context) {
        if (mInstance == null) {
            String himCompanyId = HIME.class.getPackage().getName();
            int resId = R.xml.abc_hunmin_c_e_k;

            mInstance = new LangContainer(context, resId);
        }
        return mInstance;
    }

    private LangContainer(Context context, int id) {
        // The parser is closed in the finally block even if parsing throws; loadLanguages catches
        // its own exceptions, so entries read before a failure are kept.
        XmlResourceParser parser = context.getResources().getXml(id);
        try {
            loadLanguages(context, parser);
        } finally {
            parser.close();
        }
    }

    /**
     * Returns null instead of throwing when adapter construction fails.
     */
    public LangListAdapter getListAdapter(Context context) {
        try {
            return new LangListAdapter(context, this);
        } catch (Exception e) {
            Glog.e("LangContainer.getListAdapter error:" + e);
            return null;
        }
    }

    /**
     * Resolves the name resource with the caller's context; an unset id or a failed lookup both
     * yield DEFAULT_IME_NAME.
     */
    public String getImeName(Context context) {
        try {
            if (mImeNameId != INVALID_RESOURCE_ID) {
                return context.getResources().getString(mImeNameId);
            }
        } catch (Exception e) {
            Glog.e("LangContainer.getImeName error:" + e);
        }
        return DEFAULT_IME_NAME;
    }

    public String getPreferenceKey() {
        if (mPrefKey != null && mPrefKey.length() > 0) {
            return mPrefKey;
        } else {
            return DEFAULT_PREF_KEY;
        }
    }

    public boolean isMultifulContainer() {
        return mMultifulContainer;
    }

    public boolean isForChineseContainer() {
        return mChineseContainer;
    }

    public boolean isHardKeyboardSupport() {
        return mHardKeyboardSupport;
    }

    public boolean isHandWriteSupport() {
        return mHandWriteSupport;
    }

    public int getPreferencesId() {
        return mPreference;
    }

    /**
     * mDefaultIndex is used only when it names a selectable entry. A separator or an out-of-range
     * value makes isLanguageTitle return false, and 0 is returned then, even when entry 0 is a
     * separator.
     */
    public int getDefaultModeInd() {
        try {
            if (mLanguages.size() > 0 && mDefaultIndex != INVALID_LANGUAGE_INDEX && isLanguageTitle(mDefaultIndex)) {
                return mDefaultIndex;
            }
        } catch (Exception e) {
            Glog.e("LangContainer.getDefaultModeInd error:" + e);
        }
        return 0;
    }

    public int countLanguages() {
        try {
            return mLanguages.size();
        } catch (Exception e) {
            Glog.e("LangContainer.countLanguages error:" + e);
            return 0;
        }
    }

    /**
     * An entry is a separator only with no locale, no keyboard container and a non-empty title; an
     * out-of-range index is logged and gives false. An entry can be neither separator nor title,
     * for example with a locale but no container resource.
     */
    final public boolean isLanguageSeparator(int index) {
        try {
            Language language = mLanguages.get(index);
            if (language.mLocale == null
                    && language.mSkbContainer == 0
                    && language.mTitle != null && language.mTitle.length() > 0) {
                return true;
            }
        } catch (Exception e) {
            Glog.e("LangContainer.isLanguageSeparator error:" + e);
        }
        return false;
    }

    /**
     * Requires locale, container resource and non-empty title together, so this and
     * isLanguageSeparator are never both true for one entry.
     */
    final public boolean isLanguageTitle(int index) {
        try {
            Language language = mLanguages.get(index);
            if (language.mLocale != null
                    && language.mSkbContainer != 0
                    && language.mTitle != null && language.mTitle.length() > 0) {
                return true;
            }
        } catch (Exception e) {
            Glog.e("LangContainer.isLanguageTitle error:" + e);
        }
        return false;
    }

    /**
     * For separators the landscape title equals the title, so layout makes no difference; an
     * invalid index gives null.
     */
    final public String getLanguageTitle(int index, int layout) {
        try {
            // layouts 1 and 5 use the landscape title when one is set
            if (layout == 1
                    || layout == 5) {
                if (mLanguages.get(index).mTitleLand != null
                        && mLanguages.get(index).mTitleLand.length() > 0) {
                    return mLanguages.get(index).mTitleLand;
                }
            }
            return mLanguages.get(index).mTitle;
        } catch (Exception e) {
            Glog.e("LangContainer.getLanguageTitle error:" + e);
            return null;
        }
    }

    /**
     * Null for separators and for an invalid index.
     */
    final public String getLanguageLocale(int index) {
        try {
            return mLanguages.get(index).mLocale;
        } catch (Exception e) {
            Glog.e("LangContainer.getLanguagCode error:" + e);
            return null;
        }
    }

    /**
     * The array has one slot more than there are entries, and separators contribute null; with 3
     * entries the length is 4 and slot 3 holds "en".
     */
    final public String[] getLanguageLocales() {
        String[] languageLocales = new String[countLanguages() + 1];
        int i = 0;
        for (i = 0; i < countLanguages(); i++) {
            languageLocales[i] = mLanguages.get(i).mLocale;
        }
        //add English layout at the tail of languages
        languageLocales[i] = "en";
        return languageLocales;
    }

    /**
     * Builds a keyboard container for an entry. When the container flag is set, layout is 2 or
     * more and the entry has a handwriting resource, the handwriting resource is used; otherwise
     * the normal one is. Returns null if construction throws.
     */
    public SkbContainer getLanguageSkbCon(Context context, int index, int layout) {
        try {
            // An out-of-range index falls back to the default entry; for example, -1 with no valid
            // default becomes index 0.
            if (index < 0 || index >= mLanguages.size()) {
                index = getDefaultModeInd();
            }
            if (mMultifulContainer) {
                if (layout >= 2) {
                    if (isHwrSupportSkbCon(index))
                        return new SkbContainer(context, mLanguages.get(index).mSkbContainerHwr);
                }
                return new SkbContainer(context, mLanguages.get(index).mSkbContainer);
            }
            return new SkbContainer(context, mLanguages.get(index).mSkbContainer);
        } catch (Exception exception) {
            Glog.e("LangContainer.getLanguageSkbCon error(" + index + "):" + exception);
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same out-of-range fallback as getLanguageSkbCon; true only when the entry's
     * handwriting resource id is non-zero.
     */
    public boolean isHwrSupportSkbCon(int index) {
        try {
            if (index < 0 || index >= mLanguages.size()) {
                index = getDefaultModeInd();
            }
            return (mLanguages.get(index).mSkbContainerHwr != 0) ? true : false;
        } catch (Exception e) {
            Glog.e("LangContainer.isHwrSupportSkbCon failed(" + index + "):" + e);
        }
        return false;
    }

    /**
     * Returns the first entry whose locale is a prefix of locale.toString(), so list order
     * matters. For example, Locale "ko_KR" matches an entry with locale "ko", and an earlier "en"
     * entry wins over a later "en_US". A null locale throws inside the try and gives
     * INVALID_LANGUAGE_INDEX.
     */
    public int localeToLanguageInd(Locale locale) {
        try {
            final int N = mLanguages.size();
            for (int i = 0; i < N; i++) {
                Language language = mLanguages.get(i);
                if (language.mLocale != null
                        && language.mLocale.length() > 0
                        && locale.toString().startsWith(language.mLocale)) {
                    return i;
                }
            }
        } catch (Exception e) {
            Glog.e("LangContainer.LocaleToLanguageInd error:" + e);
        }
        return INVALID_LANGUAGE_INDEX;
    }

    /**
     * Reads one entry from the parser's current start tag, so it must be constructed while the
     * parser is positioned on that tag.
     */
    private class Language {
        int mSkbContainer, mSkbContainerHwr;
        String mLocale;
        String mTitle, mTitleLand;

        private Language(Resources res, XmlResourceParser xrp) {
            AttributeSet attrs = Xml.asAttributeSet(xrp);
            // Attributes are read by index through the langc styleable; the array is recycled once
            // all values are taken.
            TypedArray a = res.obtainAttributes(attrs, R.styleable.langc);

            mTitle = a.getString(12);
            if (mTitle != null) {
                mTitleLand = a.getString(13);
                // The landscape title defaults to the portrait title when none is given.
                if (mTitleLand == null)
                    mTitleLand = mTitle;
                mLocale = a.getString(10);
                mSkbContainer = a.getResourceId(17,
                        INVALID_RESOURCE_ID);
                mSkbContainerHwr = a.getResourceId(18,
                        INVALID_RESOURCE_ID);
            } else {
                // without a title this entry is a separator showing the camouflage string
                mTitleLand = mTitle = a.getString(11);
            }

            a.recycle();
        }
    }

    /**
     * Walks every parser event up to END_DOCUMENT and acts only on start tags with the two known
     * names; other tags are ignored. If the container tag appears more than once, later values
     * overwrite earlier ones. The entry list is created first, so it is non-null even when parsing
     * fails at once.
     */
    private void loadLanguages(Context context, XmlResourceParser xrp) {
        Resources resources = context.getResources();
        mLanguages = new ArrayList<Language>();
        try {
            for (int xmlEventType; (xmlEventType = xrp.next()) != XmlResourceParser.END_DOCUMENT; ) {
                if (xmlEventType == XmlResourceParser.START_TAG) {
                    String tag = xrp.getName();
                    if (TAG_LANGUAGE.equals(tag)) {
                        mLanguages.add(new Language(resources, xrp));
                    } else if (TAG_CONTAINER.equals(tag)) {
                        AttributeSet attrs = Xml.asAttributeSet(xrp);
                        TypedArray a = resources.obtainAttributes(attrs, R.styleable.langc);
                        mImeNameId = a.getResourceId(7, INVALID_RESOURCE_ID);
                        String str = a.getString(15);
                        // A missing key attribute leaves the default preference key in place.
                        if (str != null) {
                            mPrefKey = str;
                        }
                        mChineseContainer = a.getBoolean(4, false);
                        mMultifulContainer = a.getBoolean(14, false);
                        mHardKeyboardSupport = a.getBoolean(6, false);
                        mHandWriteSupport = a.getBoolean(5, false);
                        mPreference = a.getResourceId(16, R.xml.preferences);
                        // Missing attribute leaves the index at INVALID_LANGUAGE_INDEX.
                        mDefaultIndex = a.getInt(9,
                                INVALID_LANGUAGE_INDEX);
                        a.recycle();
                    }
                }
            }
        } catch (Exception e) {
            Glog.e("LangContainer.Parse error:" + e);
            e.printStackTrace();
        }
    }
}
