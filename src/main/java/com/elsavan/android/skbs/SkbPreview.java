/*
 * Holds key preview and popup keyboard sizes and resource ids. Values start from fixed resource
 * defaults and are overridden from a SkbPreview tag in the given XML resource. Attributes missing
 * from the tag keep their defaults, and the popup background ids stay INVAL_RES_ID unless the tag
 * sets them.
 */
package com.elsavan.android.skbs;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import com.elsavan.android.hime.R;
import com.elsavan.android.utils.Glog;

public class SkbPreview {
    private static final String TAG_SKB_PREVIEW = "SkbPreview";
    /**
     * Marks popup background ids that were never set.
     */
    public static final int INVAL_RES_ID = 0;
    public int mKeyTextSize, mKeyLabelSize, mPreviewOffset, mPreviewHeight;
    public int mPreviewLayoutId, mPopKeyboardLayoutId, mPopBackgroundLeftId, mPopBackgroundRightId;

    /**
     * A parse failure leaves the defaults assigned above. If several SkbPreview tags appear, each
     * later tag overrides only the attributes it contains.
     */
    public SkbPreview(Resources res, int resId) {
        mKeyTextSize = res.getDimensionPixelSize(R.dimen.keyboard_key_text_size_ko);
        mKeyLabelSize = res.getDimensionPixelSize(R.dimen.keyboard_key_label_size);
        mPreviewOffset = res.getDimensionPixelSize(R.dimen.keyboard_preview_offset);
        mPreviewHeight = res.getDimensionPixelSize(R.dimen.keyboard_preview_height);
        mPreviewLayoutId = R.layout.keyboard_key_preview;
        mPopKeyboardLayoutId = R.layout.keyboard_popup_keyboard;
        mPopBackgroundLeftId = INVAL_RES_ID;
        mPopBackgroundRightId = INVAL_RES_ID;

        // Null until getXml succeeds, so the finally block closes only a parser that was opened.
        XmlResourceParser xrp = null;
        try {
            xrp = res.getXml(resId);
            for (int xmlEventType; (xmlEventType = xrp.next()) != XmlResourceParser.END_DOCUMENT; ) {
                if (xmlEventType == XmlResourceParser.START_TAG) {
                    String tag = xrp.getName();
                    if (TAG_SKB_PREVIEW.equals(tag)) {
                        AttributeSet attrs = Xml.asAttributeSet(xrp);
                        TypedArray a = res.obtainAttributes(attrs, R.styleable.skpreview);
                        // A failure while reading one attribute skips the rest of that tag, but
                        // values already assigned are kept, the array is still recycled and
                        // parsing continues.
                        try {
                            mKeyTextSize = a.getDimensionPixelSize(
                                    7, mKeyTextSize);
                            mKeyLabelSize = a.getDimensionPixelSize(
                                    0, mKeyLabelSize);
                            mPreviewOffset = a.getDimensionPixelSize(
                                    6, mPreviewOffset);
                            mPreviewHeight = a.getDimensionPixelSize(
                                    4, mPreviewHeight);
                            mPreviewLayoutId = a.getResourceId(
                                    5, mPreviewLayoutId);
                            mPopKeyboardLayoutId = a.getResourceId(
                                    3, mPopKeyboardLayoutId);
                            mPopBackgroundLeftId = a.getResourceId(
                                    1, mPopBackgroundLeftId);
                            mPopBackgroundRightId = a.getResourceId(
                                    2, mPopBackgroundRightId);
                        } catch (Exception e) {
                            Glog.e("SkbPreview error:" + e);
                        }
                        a.recycle();
                    }
                }
            }
        } catch (Exception e) {
            Glog.e("SkbPreview.Parse error:" + e);
            e.printStackTrace();
        } finally {
            if (xrp != null) xrp.close();
        }
    }
}
