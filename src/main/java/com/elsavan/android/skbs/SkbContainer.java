/*
 * Parses an XML resource into a three-level tree of keyboard settings: layouts, each holding
 * categories, each holding modes. A mode holds lists of soft and hardware keyboard resource ids.
 * The XML is read in document order, and each SkbCategory, SkbMode or keyboard tag is attached to
 * the most recently opened parent of the level above. Callers then look things up with a layout,
 * category and mode triple. Missing categories and modes fall back to defaults, and keyboards are
 * built on first request and cached per mode. Failures are logged and returned as null, -1 or
 * false rather than thrown.
 */
package com.elsavan.android.skbs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import com.elsavan.android.composer.ImsSoftKeyboard;
import com.elsavan.android.hime.HIME;
import com.elsavan.android.hime.R;
import com.elsavan.android.utils.Glog;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkbContainer {

    // define some const
    public static final int SKB_INVAL_CPMODE = -1;
    /**
     * Zero marks an absent database or resource id, and the TypedArray reads below use these as
     * defaults, so an attribute left out of the XML reads back as 0.
     */
    public static final int SKB_INVAL_LDB_ID = 0;
    public static final int SKB_INVAL_KDB_ID = 0;
    public static final int SKB_INVAL_RES_ID = 0;
    // define SkbContainer's dictionary type for user
    public static final int SKBC_USERDIC_TYPE_NONE = 0;
    public static final int SKBC_USERDIC_TYPE_NUANCE = 1;
    public static final int SKBC_USERDIC_TYPE_ANDROID = 2;
    // define skb layout id
    public static final int SKB_MAX_CATEGORY = 2;
    /**
     * SKB_MAX_CATEGORY bounds the category reset loop, so it visits only category ids 0 and 1.
     */
    public static final int SKB_CATEGORY_NORMAL = 0;
    public static final int SKB_CATEGORY_EMOTICON = 1;
    public static final int SKB_LAYOUT_INVALID = -1;
    public static final int SKB_LAYOUT_PHONEPAD = 0;
    public static final int SKB_LAYOUT_QWERTY = 1;
    public static final int SKB_LAYOUT_HWR_DBOX = 2;
    public static final int SKB_LAYOUT_HWR_SCREEN = 3;
    public static final int SKB_LAYOUT_HWR_BOX = 4;
    public static final int SKB_LAYOUT_HW_QWERTY = 5;
    public static final int SKB_LAYOUT_HW_PHONEPAD = 6;
    /**
     * SKB_MAX_LAYOUT bounds the container's reset loop to layout ids 0 through 4, so the loop does
     * not visit the hardware layouts 5 and 6.
     */
    public static final int SKB_MAX_LAYOUT = 5;
    /**
     * The user dictionary layout (200) is not looked up under its own id by getMode,
     * getModeInputClass or getModeLangR2L; those three serve it from the qwerty layout.
     */
    public static final int SKB_LAYOUT_USERDIC = 0xC8;
    // define skb input mode
    public static final int SKB_MODE_INVALID = -1;
    public static final int SKB_MODE_ABC = 0;
    public static final int SKB_MODE_HAN_CHN = 1;
    public static final int SKB_MODE_KOREAN = 2;
    public static final int SKB_MODE_PINYIN = 3;
    public static final int SKB_MODE_KOREAN_MODERN = 4;
    public static final int SKB_MODE_KOREAN_DAN = 5;
    public static final int SKB_MODE_KOREAN_NARATGUL = 6;
    public static final int SKB_MODE_EMOTICON = 7;
    public static final int SKB_MODE_NUMBER = 8;
    public static final int SKB_MODE_SYMBOL = 9;
    public static final int SKB_MODE_PHONE = 0xa;
    public static final int SKB_MODE_PHONE_SYM = 0xb;
    public static final int SKB_MODE_NUMBER_ONLY = 0xc;
    public static final int SKB_MODE_IP_ONLY = 0xd;
    public static final int SKB_MODE_NUMBER_CHN = 0xe;
    public static final int SKB_MODE_SYMBOL_CHN = 0xf;
    public static final int SKB_MODE_KOREAN_CHEONJIIN = 0x10;
    public static final int SKB_MODE_KOREAN_SKY = 0x11;
    /**
     * One past the highest mode id (0x11 = 17), so the mode reset loop in SkbCategory walks ids 0
     * through 17.
     */
    public static final int SKB_MODE_MAX = 18;
    /**
     * DEFAULT (100) and USERDIC (200) are not stored mode keys; each category lookup resolves them
     * to its configured default mode, then to SKB_MODE_ABC.
     */
    public static final int SKB_MODE_DEFAULT = 100;
    public static final int SKB_MODE_USERDIC = 200;
    // define invalid keyboard index and id
    public static final int SKB_INVALID_KEYBOARD_INDEX = -1;
    /**
     * The index -1 is what the prev/next keyboard searches return when there is no neighbour. The
     * id 0 is stored when a keyboard tag lacks its xml attribute, and such an entry is never
     * returned as a neighbour.
     */
    public static final int SKB_INVALID_KEYBOARD_ID = 0;
    // define skb.xml items
    private static final String TAG_CONTAINER = "SkbContainer";
    private static final String TAG_LAYOUT = "SkbLayout";
    private static final String TAG_CATEGORY = "SkbCategory";
    private static final String TAG_MODE = "SkbMode";
    private static final String TAG_SKB_KEYBOARD = "SkbKeyboard";
    private static final String TAG_HKB_KEYBOARD = "HkbKeyboard";
    // for save skb layouts
    private Map<Integer, SkbLayout> mSkbLayouts;
    // for user dictionary type
    private int mDictionaryType;
    // is hand write container
    private boolean mContainerTypeHandWrite;
    private boolean mVoiceEnable;

    /**
     * The parser is closed in finally. Parse errors are logged inside loadSkbLayout, so the
     * constructor still returns, holding whatever layouts were read before the error.
     */
    public SkbContainer(Context context, int resId) {
        Resources res = context.getResources();
        XmlResourceParser xmlParser = res.getXml(resId);
        try {
            loadSkbLayout(context, xmlParser);
        } finally {
            xmlParser.close();
        }
    }

    /**
     * HashMap.get returns null for an unknown layout id rather than throwing, so an unknown id
     * yields null without a log line.
     */
    public SkbLayout getLayout(int layout) {
        try {
            return mSkbLayouts.get(layout);
        } catch (Exception e) {
            Glog.e("SkbContainer.getLayout error:" + e);
        }
        return null;
    }

    /**
     * An unknown layout makes get return null, and the following dereference throws; it is caught
     * and -1 returned, the same value as SKB_MODE_INVALID.
     */
    public int getNextMode(int layout, int category, int mode) {
        try {
            return mSkbLayouts.get(layout).getNextMode(category, mode);
        } catch (Exception e) {
            Glog.e("SkbContainer.getModeComposer error:" + e);
            return -1;
        }
    }

    /**
     * Delegates to SkbLayout.getMode, which may also fall back to the normal category and to the
     * default mode; null means no match at some level.
     */
    public SkbMode getMode(int layout, int category, int mode) {
        try {
            // the user dictionary layout is served by the qwerty layout
            if (layout == SKB_LAYOUT_USERDIC) {
                return mSkbLayouts.get(SKB_LAYOUT_QWERTY).getMode(category, mode);
            }
            return mSkbLayouts.get(layout).getMode(category, mode);
        } catch (Exception e) {
            Glog.e("SkbContainer.getMode error:" + e);
        }
        return null;
    }

    /**
     * Returns the mode's skbc_input_class string, or null when the attribute is absent or the
     * lookup fails anywhere along the chain.
     */
    public String getModeInputClass(int layout, int category, int mode) {
        try {
            if (layout == SKB_LAYOUT_USERDIC) {
                return mSkbLayouts.get(SKB_LAYOUT_QWERTY).getModeInputClass(category, mode);
            }
            return mSkbLayouts.get(layout).getModeInputClass(category, mode);
        } catch (Exception e) {
            Glog.e("SkbContainer.getModeComposer error:" + e);
        }
        return null;
    }

    /**
     * Reports whether the resolved mode is flagged right-to-left; any failed lookup reads as
     * false.
     */
    public final boolean getModeLangR2L(int layout, int category, int mode)
    {
        try
        {
        	if(layout==SKB_LAYOUT_USERDIC){
                return mSkbLayouts.get(SKB_LAYOUT_QWERTY).getModeLangR2L(category, mode);
        	}
            return mSkbLayouts.get(layout).getModeLangR2L(category, mode);
        }
        catch(Exception e)
        {
            Glog.e((new StringBuilder()).append("SkbContainer.getModeComposer error:").append(e).toString());
        }
        
        return false;
    }
    
    /**
     * Each layout id from 0 to SKB_MAX_LAYOUT - 1 is tried in turn, with its own try block, so one
     * failing layout does not stop the reset of the others.
     */
    public void resetKeyboardCache() {
        for (int i = 0; i < SKB_MAX_LAYOUT; ++i) {
            try {
                SkbLayout layout = mSkbLayouts.get(i);
                if (null != layout) {
                    layout.resetKeyboardCache();
                }
            } catch (Exception e) {
                Glog.e("SkbContainer.resetKeyboardCache error:" + e);
            }
        }
    }

    /**
     * Unlike getMode, the layout id is used as given, so a layout must be stored under exactly
     * that id; otherwise the null dereference is caught and null returned.
     */
    public HkbKeyboards getHardKeyboards(Context context, int layout, int category, int mode,
            int kbdMode) {
        try {
            return mSkbLayouts.get(layout)
                    .getHardKeyboards(context, layout, category, mode, kbdMode);
        } catch (Exception e) {
            Glog.e("SkbContainer.getHardKeyboards failed:" + e);
        }
        return null;
    }

    /**
     * The argument order changes between levels: here kbdMode comes before keyboard, while
     * SkbLayout.getSoftKeyboard takes keyboard before kbdMode. Keep the names aligned when editing
     * either signature.
     */
    public ImsSoftKeyboard getSoftKeyboard(Context context, int layout, int category, int mode,
            int kbdMode, int keyboard, boolean sbcsMode, boolean candUs) {
        try {
            final SkbLayout skbLayout = mSkbLayouts.get(layout);
            return skbLayout.getSoftKeyboard(context, layout, category, mode, keyboard, kbdMode,
                    sbcsMode, candUs);
        } catch (Exception e) {
            Glog.e("SkbContainer.getSoftKeyboard failed:" + e);
        }
        return null;
    }

    /**
     * Built fresh on every call and never cached, from the skb_null resource with the qwerty
     * layout, no mode, not caps aware, kbdMode 0 and both flags false.
     */
    public ImsSoftKeyboard getNullSoftKeyboard(Context context) {
        try {
			return new ImsSoftKeyboard(context,
					R.xml.skb_null, SKB_LAYOUT_QWERTY, null, false, 0, false, false);
        } catch (Exception e) {
            Glog.e("SkbContainer.getNullKeyboard error:" + e);
        }
        return null;
    }

    /**
     * Only dictionary type 1 counts as supported, so a container declaring type 2 returns false
     * here while getUserDictType still returns 2.
     */
    public boolean isUserDictSupport() {
        return (mDictionaryType == SKBC_USERDIC_TYPE_NUANCE);
    }

    public int getUserDictType() {
        return mDictionaryType;
    }

    public boolean isHandWriteContainer() {
        return mContainerTypeHandWrite;
    }

    public boolean isVoiceSupport() {
        return mVoiceEnable;
    }

    /**
     * Resets all container state before parsing, so the defaults apply whenever the XML has no
     * SkbContainer tag. A single try block wraps the whole loop. The first exception, such as a
     * SkbCategory tag with no preceding SkbLayout (skbLayout still null), ends parsing, and every
     * tag read earlier stays in place.
     */
    private void loadSkbLayout(Context context, XmlResourceParser parser) {
        Resources res = context.getResources();
        // The map is created before parsing starts, so the later lookups never see a null map even
        // if the XML fails on its first tag.
        mSkbLayouts = new HashMap<Integer, SkbLayout>();
        mDictionaryType = SKBC_USERDIC_TYPE_NONE;
        mContainerTypeHandWrite = false;
        mVoiceEnable = false;
        SkbLayout skbLayout = null;
        SkbCategory skbCategory = null;
        SkbMode skbMode = null;
        try {
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (TAG_LAYOUT.equals(tag)) {
                        // Each new layout tag becomes the current parent; categories read after it
                        // are added to it until the next layout tag appears.
                        skbLayout = createLayoutFromXml(res, parser);
                    } else if (TAG_CATEGORY.equals(tag)) {
                        skbCategory = skbLayout.createCategoryFromXml(res, parser);
                    } else if (TAG_MODE.equals(tag)) {
                        // A mode attaches to the current category even if that category belongs to
                        // an earlier layout, because only the last seen object at each level is
                        // kept.
                        skbMode = skbCategory.createModeFromXml(res, parser);
                    } else if (TAG_SKB_KEYBOARD.equals(tag)) {
                        skbMode.createKeyboardFromXml(res, parser, true);
                    } else if (TAG_HKB_KEYBOARD.equals(tag)) {
                        skbMode.createKeyboardFromXml(res, parser, false);
                    } else if (TAG_CONTAINER.equals(tag)) {
                        // The container tag's attributes are read wherever that tag appears, and
                        // each field falls back to its default when the attribute is missing.
                        TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser),
                                R.styleable.skbc);
                        mDictionaryType = a
                                .getInt(R.styleable.skbc_skbc_dictionary, SKBC_USERDIC_TYPE_NONE);
                        mContainerTypeHandWrite = a.getBoolean(
                                R.styleable.skbc_skbc_container_hw_type, false);
                        mVoiceEnable = a.getBoolean(R.styleable.skbc_skbc_voice, false);
                        // The TypedArray is recycled after its values are copied into fields, so
                        // it must not be used after this point.
                        a.recycle();
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            Glog.e("SkbContainer.Parse error:" + e);
            e.printStackTrace();
        }
    }

    /**
     * HashMap.put replaces any earlier layout with the same skbc_layout value. The new object is
     * still returned, so the tags that follow attach to the replacement.
     */
    private SkbLayout createLayoutFromXml(Resources res, XmlResourceParser parser) {
        SkbLayout skbLayout = new SkbLayout(res, parser);
        // A layout tag without skbc_layout is stored under SKB_LAYOUT_INVALID (-1).
        mSkbLayouts.put(skbLayout.mLayout, skbLayout);
        return skbLayout;
    }

    public static class SkbLayout {

        public int mLayout;
        public SkbPreview mSkbPreview;
        private Map<Integer, SkbCategory> mSkbCategory;

        /**
         * Hardware layouts (5 and 6) get no preview, so their preview getters all return 0. If
         * building the preview throws, the error is logged and mSkbPreview stays null, with the
         * same 0 results.
         */
        private SkbLayout(Resources res, XmlResourceParser parser) {
            TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.skbc);
            mLayout = a.getInt(R.styleable.skbc_skbc_layout, SKB_LAYOUT_INVALID);
            mSkbCategory = new HashMap<Integer, SkbCategory>();
            if (SKB_LAYOUT_HW_QWERTY != mLayout && SKB_LAYOUT_HW_PHONEPAD != mLayout) {
                try {
                    mSkbPreview = new SkbPreview(res, a.getResourceId(
                            R.styleable.skbc_skbc_popup, SKB_INVAL_RES_ID));

                } catch (Exception e) {
                    Glog.e("SkbLayout.SkbPreview error:" + e);
                }
            }
            a.recycle();
        }

        /**
         * Categories are keyed by skbc_category, which defaults to SKB_CATEGORY_NORMAL, so a
         * category tag without it replaces any normal category already stored.
         */
        private SkbCategory createCategoryFromXml(Resources res, XmlResourceParser parser) {
            SkbCategory skbCategory = new SkbCategory(res, parser);
            mSkbCategory.put(skbCategory.mCategory, skbCategory);
            return skbCategory;
        }

        /**
         * An unknown category falls back to the normal one. For example, a request for category 1
         * on a layout with only category 0 resolves to category 0. If neither exists, null is
         * returned and the callers' dereference is caught.
         */
        private SkbCategory getSuitableCategory(int category) {
            final SkbCategory skbSuitableCategory = mSkbCategory.get(category);
            if (skbSuitableCategory != null) {
                return skbSuitableCategory;
            }
            return mSkbCategory.get(SKB_CATEGORY_NORMAL);
        }

        /**
         * -1 comes back both for a failed lookup and for a mode whose skbc_next_mode attribute was
         * absent.
         */
        private int getNextMode(int category, int mode) {
            try {
                return getSuitableCategory(category).getNextMode(mode);
            } catch (Exception e) {
                Glog.e("SkbLayout.getNextMode error:" + e);
            }
            return -1;
        }

        private SkbMode getMode(int category, int mode) {
            try {
                return getSuitableCategory(category).getMode(mode);
            } catch (Exception e) {
                Glog.e("SkbLayout.getMode error:" + e);
            }
            return null;
        }

        String getModeInputClass(int category, int mode) {
            try {
                return getSuitableCategory(category).getModeInputClass(mode);
            } catch (Exception e) {
                Glog.e("SkbLayout.getModeInputClass error:" + e);
            }
            return null;
        }

        public final boolean getModeLangR2L(int category, int mode)
        {
            try
            {
                return getSuitableCategory(category).getModeLangR2L(mode);
            }
            catch(Exception e)
            {
                Glog.e((new StringBuilder()).append("SkbLayout.getModeLangR2L error:").append(e).toString());
            }
            
            return false;
        }
        
        /**
         * Each category id from 0 to SKB_MAX_CATEGORY - 1 is reset in its own try block.
         */
        private void resetKeyboardCache() {
            for (int i = 0; i < SKB_MAX_CATEGORY; ++i) {
                try {
                    SkbCategory category = mSkbCategory.get(i);
                    if (null != category) {
                        category.resetKeyboardCache();
                    }
                } catch (Exception e) {
                    Glog.e("SkbLayout.resetKeyboardCache error:" + e);
                }
            }
        }

        /**
         * The layout id is passed down only so the HkbKeyboards built later know their layout;
         * selection here depends on the category and mode alone.
         */
        private HkbKeyboards getHardKeyboards(Context context, int layout, int category, int mode,
                int kbdMode) {
            try {
                return getSuitableCategory(category).getHardKeyboards(context, layout, mode,
                        kbdMode);
            } catch (Exception e) {
                Glog.e("SkbLayout.getHardKeyboards error:" + e);
            }
            return null;
        }

        private ImsSoftKeyboard getSoftKeyboard(Context context, int layout, int category, int mode,
                int keyboard, int kbdMode, boolean sbcsMode, boolean candUs) {
            try {
                return getSuitableCategory(category).getSoftKeyboard(context, layout, mode,
                        keyboard, kbdMode, sbcsMode, candUs);
            } catch (Exception e) {
                Glog.e("SkbLayout.getKeyboard error:" + e);
            }
            return null;
        }

        /**
         * Both the left and the right pop background resource ids must be set; one of them alone
         * still yields false.
         */
        public boolean hasPopBackgroundDrawable() {
            if ((null != mSkbPreview)
                    && ((mSkbPreview.mPopBackgroundLeftId != SKB_INVAL_RES_ID) && (mSkbPreview.mPopBackgroundRightId != SKB_INVAL_RES_ID))) {
                return true;
            }
            return false;
        }

        /**
         * Each preview getter from here on reads one SkbPreview field and returns 0 when the
         * layout has no preview, so 0 cannot be told apart from a configured zero.
         */
        public int getPreviewKeyTextSize() {
            if (null != mSkbPreview) {
                return mSkbPreview.mKeyTextSize;
            }
            return 0;
        }

        public int getPreviewKeyLabelSize() {
            if (null != mSkbPreview) {
                return mSkbPreview.mKeyLabelSize;
            }
            return 0;
        }
        
        public int getPreviewOffset() {
            if (null != mSkbPreview) {
                return mSkbPreview.mPreviewOffset;
            }
            return 0;
        }
        
        public int getPreviewHeight() {
            if (null != mSkbPreview) {
                return mSkbPreview.mPreviewHeight;
            }
            return 0;
        }
        
        public int getPreviewLayoutId() {
            if (null != mSkbPreview) {
                return mSkbPreview.mPreviewLayoutId;
            }
            return 0;
        }
        
        public int getPopKeyboardLayoutId() {
            if (null != mSkbPreview) {
                return mSkbPreview.mPopKeyboardLayoutId;
            }
            return 0;
        }
        
        public int getPopBackgroundLeftId() {
            if (null != mSkbPreview) {
                return mSkbPreview.mPopBackgroundLeftId;
            }
            return 0;
        }
        
        public int getPopBackgroundRightId() {
            if (null != mSkbPreview) {
                return mSkbPreview.mPopBackgroundRightId;
            }
            return 0;
        }
    }

    public static class SkbCategory {

        private int mCategory;
        private int mDefaultMode;
        private Map<Integer, SkbMode> mSkbModes;

        /**
         * Without skbc_default_mode the category defaults to SKB_MODE_HAN_CHN (1).
         */
        private SkbCategory(Resources res, XmlResourceParser parser) {
            TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.skbc);
            mCategory = a.getInt(R.styleable.skbc_skbc_category, SKB_CATEGORY_NORMAL);
            mDefaultMode = a.getInt(R.styleable.skbc_skbc_default_mode, SKB_MODE_HAN_CHN);
            mSkbModes = new HashMap<Integer, SkbMode>();
            a.recycle();
        }

        /**
         * Modes are keyed by skbc_mode (default -1). A second tag with the same mode id replaces
         * the first, and keyboard tags that follow attach to the replacement.
         */
        private SkbMode createModeFromXml(Resources res, XmlResourceParser parser) {
            SkbMode skbMode = new SkbMode(res, parser);
            mSkbModes.put(skbMode.mMode, skbMode);
            return skbMode;
        }

        /**
         * An unknown mode makes getMode return null, so the dereference throws and -1 is returned.
         */
        private int getNextMode(int mode) {
            try {
                SkbMode skbMode = getMode(mode);
                return skbMode.mNextMode;
            } catch (Exception e) {
                Glog.e("SkbCategory.getNextMode error:" + e);
            }
            return -1;
        }

        /**
         * DEFAULT or USERDIC resolves to the default mode, then ABC. Any other id is looked up
         * exactly, with no fallback. For example, with default mode 2 and modes {0, 2}, request
         * 100 gives mode 2 and request 7 gives null.
         */
        private SkbMode getMode(int mode) {
            try {
                SkbMode skbMode;
                if (mode == SKB_MODE_DEFAULT || mode == SKB_MODE_USERDIC) {
                    skbMode = mSkbModes.get(mDefaultMode);
                    if (null == skbMode) {
                        skbMode = mSkbModes.get(SKB_MODE_ABC);
                    }
                } else {

                    skbMode = mSkbModes.get(mode);
                }
                return skbMode;
            } catch (Exception e) {
                Glog.e("SkbCategory.getMode error:" + e);
            }
            return null;
        }

        /**
         * An explicit mode is dereferenced directly, so a missing one throws and is reported as
         * null. For DEFAULT or USERDIC, null comes back only when neither the default mode nor ABC
         * exists.
         */
        String getModeInputClass(int mode) {
            try {
                SkbMode skbMode;
                if (mode == SKB_MODE_DEFAULT || mode == SKB_MODE_USERDIC) {
                    skbMode = mSkbModes.get(mDefaultMode);
                    if (null == skbMode) {
                        skbMode = mSkbModes.get(SKB_MODE_ABC);
                    }
                } else {
                    return mSkbModes.get(mode).getInputClass();
                }
                if (null != skbMode) {
                    return skbMode.getInputClass();
                }
            } catch (Exception e) {
                Glog.e("SkbCategory.getModeComposer error:" + e);
            }
            return null;
        }

        public final boolean getModeLangR2L(int mode)
        {
            try{
                SkbMode skbMode;
                if(mode == SKB_MODE_DEFAULT || mode == SKB_MODE_USERDIC)
                {
                    // Integer.valueOf(0) here is the same key as SKB_MODE_ABC, so the fallback
                    // matches the one used by the other lookups.
                    skbMode = mSkbModes.get(Integer.valueOf(mDefaultMode));
                    if(null == skbMode)
                        skbMode = mSkbModes.get(Integer.valueOf(0));
                } else
                {
                    return mSkbModes.get(Integer.valueOf(mode)).getLangR2L();
                }
                if(null != skbMode)
                    return skbMode.getLangR2L();
            }
            catch(Exception e)
            {
                Glog.e((new StringBuilder()).append("SkbCategory.getModeLangR2L error:").append(e).toString());
            }
            return false;
        }

        
        /**
         * getMode is called with real mode ids only, never DEFAULT or USERDIC, so each stored mode
         * from 0 to 17 is cleared once and no fallback is used. Only soft keyboard caches are
         * cleared; hardware keyboards stay cached.
         */
        private void resetKeyboardCache() {
            for (int i = 0; i < SKB_MODE_MAX; ++i) {
                try {
                    SkbMode skbMode = getMode(i);
                    if (null != skbMode) {
                        skbMode.resetKeyboardCache();
                    }
                } catch (Exception e) {
                    Glog.e("SkbCategory.resetKeyboardCache error:" + e);
                }
            }
        }

        /**
         * An unknown explicit mode falls back straight to ABC, skipping the default mode. With
         * default mode 2 and modes {0, 2}, request 7 resolves to mode 0.
         */
        private HkbKeyboards getHardKeyboards(Context context, int layout, int mode, int kbdMode) {
            try {
                SkbMode skbMode;
                if (SKB_MODE_DEFAULT == mode || SKB_MODE_USERDIC == mode) {
                    skbMode = mSkbModes.get(mDefaultMode);
                    if (null == skbMode) {
                        skbMode = mSkbModes.get(SKB_MODE_ABC);
                    }
                } else {
                    skbMode = mSkbModes.get(mode);
                    if (null == skbMode) {
                        skbMode = mSkbModes.get(SKB_MODE_ABC);
                    }
                }
                return skbMode.getHardKeyboards(context, layout, kbdMode);
            } catch (Exception e) {
                Glog.e("SkbCategory.getHardKeyboards error:" + e);
            }
            return null;
        }

        /**
         * An unknown explicit mode tries the default mode before ABC, unlike getHardKeyboards.
         * With default mode 2 and modes {0, 2}, request 7 resolves to mode 2. If all three lookups
         * miss, the dereference is caught and null returned.
         */
        private ImsSoftKeyboard getSoftKeyboard(Context context, int layout, int mode,
                int keyboard, int kbdMode, boolean sbcsMode, boolean candUs) {
            try {
                SkbMode skbMode;
                if (SKB_MODE_DEFAULT == mode || SKB_MODE_USERDIC == mode) {
                    skbMode = mSkbModes.get(mDefaultMode);
                    if (null == skbMode) {
                        skbMode = mSkbModes.get(SKB_MODE_ABC);
                    }
                } else {
                    skbMode = mSkbModes.get(mode);
                    if (null == skbMode) {
                        skbMode = mSkbModes.get(mDefaultMode);
                        if (null == skbMode) {
                            skbMode = mSkbModes.get(SKB_MODE_ABC);
                        }
                    }
                }
                return skbMode.getSoftKeyboard(context, keyboard, layout, kbdMode, sbcsMode, candUs);
            } catch (Exception e) {
                Glog.e("SkbCategory.getSoftKeyboard error:" + e);
            }
            return null;
        }
    }

    /**
     * A mode's settings come from one SkbMode tag. Its keyboard lists grow as each SkbKeyboard or
     * HkbKeyboard tag beneath it is parsed.
     */
    public static class SkbMode {

        private int mMode;
        private int mNextMode;
        private String mInputClass;
        private boolean mLangR2L;
        private boolean mMultiTapSupport;
        private boolean mHandWriteKeyboard;
        private int mLdbId;
        private int mKdbId;
        private int mCpMode;
        private int mNextIconId;
        private int mEnterIconId;
        private int mModeIconId;
        private int mLangIconId;
        private int mHwrPosterIconId;
        /**
         * mSoftKeyboardIds and mSoftCapitalAwares are appended together, one entry per SkbKeyboard
         * tag, so the same index refers to the same keyboard in both lists.
         */
        private List<Integer> mSoftKeyboardIds;
        /**
         * The three hardware lists are likewise parallel, one entry each per HkbKeyboard tag.
         */
        private List<Integer> mHardKeyboardIds;
        private List<Integer> mHardKeyTitleIds;
        private List<Boolean> mSoftCapitalAwares;
        private List<Boolean> mHardCapitalAwares;
        /**
         * The soft keyboard cache is keyed by keyboard resource id, not by list index, so two list
         * entries with the same id share one cached keyboard.
         */
        private Map<Integer, ImsSoftKeyboard> mSoftKeyboards;
        private Map<Integer, HkbKeyboards> mHardKeyboards;

        private SkbMode(Resources res, XmlResourceParser parser) {
            TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.skbc);
            mMode = a.getInt(R.styleable.skbc_skbc_mode, SKB_MODE_INVALID);
            mNextMode = a.getInt(R.styleable.skbc_skbc_next_mode, SKB_MODE_INVALID);
            mLangR2L = a.getBoolean(R.styleable.skbc_skbc_lang_R2L, false);
            mInputClass = a.getString(R.styleable.skbc_skbc_input_class);
            // Multi-tap defaults to enabled, unlike the other boolean flags, which default to
            // false.
            mMultiTapSupport = a.getBoolean(R.styleable.skbc_skbc_multi_tap_enable, true);
            mHandWriteKeyboard = a.getBoolean(R.styleable.skbc_skbc_hw_enable, false);
            mLdbId = a.getInteger(R.styleable.skbc_skbc_ldb_id, SKB_INVAL_LDB_ID);
            mKdbId = a.getInteger(R.styleable.skbc_skbc_kdb_id, SKB_INVAL_KDB_ID);
            mCpMode = a.getInteger(R.styleable.skbc_skbc_cp_mode, SKB_INVAL_CPMODE);
            mNextIconId = a.getResourceId(R.styleable.skbc_skbc_icon_next, SKB_INVAL_RES_ID);
            mEnterIconId = a.getResourceId(R.styleable.skbc_skbc_icon_enter, SKB_INVAL_RES_ID);
            mModeIconId = a.getResourceId(R.styleable.skbc_skbc_icon_mode, SKB_INVAL_RES_ID);
            mLangIconId = a.getResourceId(R.styleable.skbc_skbc_icon_lang, SKB_INVAL_RES_ID);
            mHwrPosterIconId = a.getResourceId(R.styleable.skbc_skbc_icon_hwr_poster, SKB_INVAL_RES_ID);
            mSoftKeyboardIds = new ArrayList<Integer>();
            mSoftCapitalAwares = new ArrayList<Boolean>();
            mSoftKeyboards = new HashMap<Integer, ImsSoftKeyboard>();
            mHardKeyboardIds = new ArrayList<Integer>();
            mHardKeyTitleIds = new ArrayList<Integer>();
            mHardCapitalAwares = new ArrayList<Boolean>();
            mHardKeyboards = new HashMap<Integer, HkbKeyboards>();
            a.recycle();
        }

        /**
         * A missing skbc_xml, skbc_hkb_key_xml or skbc_hkb_title_xml attribute is still appended,
         * as 0, so the list positions stay aligned with the tag order.
         */
        private void createKeyboardFromXml(Resources res, XmlResourceParser parser,
                boolean softKeyboard) {
            TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.skbc);
            if (softKeyboard) {
                mSoftKeyboardIds.add(a.getResourceId(R.styleable.skbc_skbc_xml,
                        SKB_INVALID_KEYBOARD_ID));
                mSoftCapitalAwares.add(a.getBoolean(R.styleable.skbc_skbc_kdb_caps_awared, false));
            } else {
                mHardKeyboardIds.add(a.getResourceId(R.styleable.skbc_skbc_hkb_key_xml,
                        SKB_INVALID_KEYBOARD_ID));
                mHardKeyTitleIds.add(a.getResourceId(R.styleable.skbc_skbc_hkb_title_xml,
                        SKB_INVALID_KEYBOARD_ID));
                mHardCapitalAwares.add(a.getBoolean(R.styleable.skbc_skbc_kdb_caps_awared, false));
            }
            a.recycle();
        }

        public int getInputMode() {
            return mMode;
        }

        public final String getInputClass()
        {
            return mInputClass;
        }
        
        public final boolean getLangR2L()
        {
            return mLangR2L;
        }

        public boolean getMultiTapSupport() {
            return mMultiTapSupport;
        }

        public boolean isHandWriteKeyboard() {
            return mHandWriteKeyboard;
        }

        public int getXT9LDB() {
            return mLdbId;
        }

        public int getXT9KDB() {
            return mKdbId;
        }

        public int getXT9CpMode() {
            return mCpMode;
        }

        public Drawable getNextIcon(Context context) {
            try {
                if (SKB_INVAL_RES_ID != mNextIconId) {
                    return HIME.getDrawable(context, mNextIconId);
                }
            } catch (Exception e) {
                Glog.e("SkbMode.getNextIcon failed:" + e);
            }
            return null;
        }

        /**
         * If no enter icon is configured, the built-in sqr_sym_enter drawable is returned. The
         * other icon getters return null in that case.
         */
        public Drawable getEnterIcon(Context context, int enterType) {
            try {
                if (SKB_INVAL_RES_ID != mEnterIconId) {
                    return HIME.getDrawable(context, mEnterIconId);
                }

				return HIME.getDrawable(context, R.drawable.sqr_sym_enter);
            } catch (Exception e) {
                Glog.e("SkbMode.getEnterIcon failed:" + e);
            }
            return null;
        }

        public Drawable getLangIcon(Context context) {
            try {
                if (SKB_INVAL_RES_ID != mLangIconId) {
                    return HIME.getDrawable(context, mLangIconId);
                }
            } catch (Exception e) {
                Glog.e("SkbMode.getLangIcon failed:" + e);
            }
            return null;
        }

        public Drawable getModeIcon(Context context) {
            try {
                if (SKB_INVAL_RES_ID != mModeIconId) {
                    return HIME.getDrawable(context, mModeIconId);
                }
            } catch (Exception e) {
                Glog.e("SkbMode.getModeIcon failed:" + e);
            }
            return null;
        }
        
        public Drawable getPosterIcon(Context context) {
            try {
                if (SKB_INVAL_RES_ID != mHwrPosterIconId) {
                    return HIME.getDrawable(context, mHwrPosterIconId);
                }
            } catch (Exception e) {
                Glog.e("SkbMode.getPosterIcon failed:" + e);
            }
            return null;
        }

        public int countKeyboard() {
            try {
                return mSoftKeyboardIds.size();
            } catch (Exception e) {
                Glog.e("SkbMode.countKeyboard error:" + e);
            }
            return 0;
        }

        /**
         * Takes a keyboard resource id and returns a list index. With ids [A, B, C], B gives 0 and
         * A gives -1 because the first entry has no predecessor. A predecessor whose id is 0 also
         * gives -1. If the id appears more than once, the first match with a usable predecessor
         * wins.
         */
        public int getPrevKeyboardIndex(int keyboard) {
            try {
                int count = mSoftKeyboardIds.size();
                for (int index = 0; index < count; ++index) {
                    if ((keyboard == mSoftKeyboardIds.get(index)) && (index > 0)) {
                        if (mSoftKeyboardIds.get(index - 1) != SKB_INVALID_KEYBOARD_ID) {
                            return index - 1;
                        }
                    }
                }
            } catch (Exception e) {
                Glog.e("SkbMode.getNextKeyboard error:" + e);
            }
            return SKB_INVALID_KEYBOARD_INDEX;
        }

        /**
         * Takes a keyboard resource id and returns a list index. With ids [A, B, C], B gives 2,
         * and C gives -1 because nothing follows it. A following entry whose id is 0 also gives
         * -1.
         */
        public int getNextKeyboardIndex(int keyboard) {
            try {
                int index;
                int count = mSoftKeyboardIds.size();
                for (index = 0; index < count; ++index) {
                    if (keyboard == mSoftKeyboardIds.get(index)) {
                        if (((index + 1) < count)
                                && (mSoftKeyboardIds.get(index + 1) != SKB_INVALID_KEYBOARD_ID)) {
                            return index + 1;
                        }
                    }
                }
            } catch (Exception e) {
                Glog.e("SkbMode.getNextKeyboard error:" + e);
            }
            return SKB_INVALID_KEYBOARD_INDEX;
        }

        /**
         * Only soft keyboards are dropped, so the next getSoftKeyboard call rebuilds them; the
         * hardware keyboard cache is left as it is.
         */
        private void resetKeyboardCache() {
            if (null != mSoftKeyboards) {
                mSoftKeyboards.clear();
            }
        }

        /**
         * Both branches return 0, so the hardware keyboard built is always the first HkbKeyboard
         * entry of the mode.
         */
        private int getSuitableHardWareKeypadIndex() {
            final int keyboardCount = mHardKeyboardIds.size();
            final int keyTitleCount = mHardKeyTitleIds.size();
            if ((keyboardCount > 0) && (keyTitleCount > 0)) {
                return 0;
            }
            return 0;
        }

        /**
         * The cache is checked by key xml id before anything is built. The first call constructs
         * the HkbKeyboards and stores it, and later calls return that same object. An empty
         * hardware list makes get(0) throw, which is caught and reported as null.
         */
        private HkbKeyboards getHardKeyboards(Context context, int layout, int kbdMode) {
            try {
                final int hardwareIndex = getSuitableHardWareKeypadIndex();
                final int kbdKeyId = mHardKeyboardIds.get(hardwareIndex);
                final int kbdTitleId = mHardKeyTitleIds.get(hardwareIndex);
                HkbKeyboards hkbKeyboards = mHardKeyboards.get(kbdKeyId);
                if (null != hkbKeyboards) {
                    return hkbKeyboards;
                }
                final boolean capsAwared = mHardCapitalAwares.get(hardwareIndex);
                hkbKeyboards = new HkbKeyboards(context, kbdTitleId, kbdKeyId, layout, this,
                        capsAwared);
                mHardKeyboards.put(kbdKeyId, hkbKeyboards);
                return hkbKeyboards;
            } catch (Exception e) {
                Glog.e("SkbMode.getHardKeyboards error:" + e);
            }
            return null;
        }

        /**
         * keyboard is a list index, not a resource id; an index outside the list throws and is
         * reported as null.
         */
        private ImsSoftKeyboard getSoftKeyboard(Context context, int keyboard, int layout, int kbdMode,
                boolean sbcsMode, boolean candUs) {
            try {
                final int kbdId = mSoftKeyboardIds.get(keyboard);
                ImsSoftKeyboard skbKeyboardItem = mSoftKeyboards.get(kbdId);
                // a cached keyboard built for another keyboard mode is rebuilt
                if (null != skbKeyboardItem && kbdMode != skbKeyboardItem.getKbdModeId())
                {
                	skbKeyboardItem = null;
                }
                // Only kbdMode is compared against the cached entry, so a cached keyboard is
                // reused whatever sbcsMode and candUs are passed. A rebuilt keyboard replaces the
                // old cache entry for that resource id.
                if (null == skbKeyboardItem) {
                    final boolean capsAwared = mSoftCapitalAwares.get(keyboard);
                    skbKeyboardItem = new ImsSoftKeyboard(context, kbdId, layout, this, capsAwared,
                            kbdMode, sbcsMode, candUs);
                    mSoftKeyboards.put(kbdId, skbKeyboardItem);
                }
                return skbKeyboardItem;
            } catch (Exception e) {
                Glog.e("SkbMode.getSoftKeyboard error:" + e);
            }
            return null;
        }
    }
}
