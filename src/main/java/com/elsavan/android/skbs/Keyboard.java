package com.elsavan.android.skbs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform keyboard model (keyboard XML with the public android:keyWidth, android:codes, ...
 * attributes), with a key that always carries a code and a proximity grid that follows keys
 * rescaled in place.
 */
public class Keyboard extends android.inputmethodservice.Keyboard {

    private static final int GRID_WIDTH = 10;
    private static final int GRID_HEIGHT = 5;

    private int[][] mGridNeighbors;
    private int mCellWidth;
    private int mCellHeight;

    public Keyboard(Context context, int xmlLayoutResId, int modeId) {
        super(context, xmlLayoutResId, modeId);
    }

    /** A mini keyboard of the given characters, as for a key's popupCharacters. */
    public Keyboard(Context context, int layoutTemplateResId, CharSequence characters, int columns,
            int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
    }

    /** Left edge of the keyboard in its window: keyboards are laid out from x 0. */
    public static int getStartX() {
        return 0;
    }

    @Override
    protected void setKeyHeight(int height) {
        super.setKeyHeight(height);
        mGridNeighbors = null;
    }

    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        return new Key(res, parent, x, y, parser);
    }

    /** Indices of the keys near a point; the grid is rebuilt after the keys moved. */
    @Override
    public int[] getNearestKeys(int x, int y) {
        if (mGridNeighbors == null) {
            computeNearestNeighbors();
        }
        if (x >= 0 && x < getMinWidth() && y >= 0 && y < getHeight()) {
            int index = (y / mCellHeight) * GRID_WIDTH + (x / mCellWidth);
            if (index < GRID_WIDTH * GRID_HEIGHT) {
                return mGridNeighbors[index];
            }
        }
        return new int[0];
    }

    private void computeNearestNeighbors() {
        List<android.inputmethodservice.Keyboard.Key> keys = getKeys();
        int height = Math.max(1, getHeight());
        mCellWidth = Math.max(1, (getMinWidth() + GRID_WIDTH - 1) / GRID_WIDTH);
        mCellHeight = Math.max(1, (height + GRID_HEIGHT - 1) / GRID_HEIGHT);
        int threshold = (int) (Math.max(1, getKeyWidth()) * 1.8f);
        threshold *= threshold;
        mGridNeighbors = new int[GRID_WIDTH * GRID_HEIGHT][];
        for (int cy = 0; cy < GRID_HEIGHT; cy++) {
            for (int cx = 0; cx < GRID_WIDTH; cx++) {
                int x = cx * mCellWidth, y = cy * mCellHeight;
                List<Integer> near = new ArrayList<>();
                for (int i = 0; i < keys.size(); i++) {
                    android.inputmethodservice.Keyboard.Key key = keys.get(i);
                    if (key.squaredDistanceFrom(x, y) < threshold
                            || key.squaredDistanceFrom(x + mCellWidth - 1, y) < threshold
                            || key.squaredDistanceFrom(x + mCellWidth - 1, y + mCellHeight - 1) < threshold
                            || key.squaredDistanceFrom(x, y + mCellHeight - 1) < threshold) {
                        near.add(i);
                    }
                }
                int[] cell = new int[near.size()];
                for (int i = 0; i < cell.length; i++) {
                    cell[i] = near.get(i);
                }
                mGridNeighbors[cy * GRID_WIDTH + cx] = cell;
            }
        }
    }

    /**
     * A key whose codes are never missing: without android:codes and a label they are the first
     * char of its output text, else 0.
     */
    public static class Key extends android.inputmethodservice.Keyboard.Key {

        public Key(Row parent) {
            super(parent);
            codes = new int[] { 0 };
        }

        public Key(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);
            if (codes == null || codes.length == 0) {
                codes = new int[] { text != null && text.length() > 0 ? text.charAt(0) : 0 };
            }
        }
    }
}
