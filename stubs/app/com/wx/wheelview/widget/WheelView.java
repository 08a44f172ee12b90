/*
 * Small stand-in for the com.wx.wheelview library (not served by any registry), written from the
 * app's calls (RateRemindSettingActivity). Not a wheel: a scrolling single-choice ListView.
 * Tapping a row selects it; getCurrentPosition returns the selected index.
 */
package com.wx.wheelview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.wx.wheelview.adapter.ArrayWheelAdapter;

import java.util.List;

public class WheelView<T> extends ListView {

    /**
     * The one skin the caller names.
     */
    public enum Skin {
        Holo
    }

    /**
     * Style values set by the caller; the stand-in does not draw them.
     */
    public static class WheelViewStyle {
        public int selectedTextSize;
        public int holoBorderColor;
        public float selectedTextZoom;
        public int textSize;
    }

    private ArrayWheelAdapter<T> mAdapter;
    /** Selection asked for before the data arrived, applied by setWheelData. */
    private int mSelection = 0;

    public WheelView(Context context) {
        super(context);
        init();
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setChoiceMode(CHOICE_MODE_SINGLE);
    }

    public void setWheelAdapter(ArrayWheelAdapter<T> adapter) {
        mAdapter = adapter;
        setAdapter(adapter);
    }

    /**
     * No effect: the stand-in has one look.
     */
    public void setSkin(Skin skin) {
    }

    /**
     * No effect: the list does not wrap around.
     */
    public void setLoop(boolean loop) {
    }

    /**
     * No effect: rows use the platform's single-choice row.
     */
    public void setStyle(WheelViewStyle style) {
    }

    public void setWheelData(List<T> list) {
        mAdapter.setData(list);
        applySelection();
    }

    /**
     * May come before setWheelData: the index is kept and applied once there is data.
     */
    @Override
    public void setSelection(int position) {
        mSelection = position;
        applySelection();
    }

    private void applySelection() {
        if (mAdapter != null && mSelection >= 0 && mSelection < mAdapter.getCount()) {
            setItemChecked(mSelection, true);
            super.setSelection(mSelection);
        }
    }

    /**
     * The checked row, or the last index passed to setSelection if none is checked.
     */
    public int getCurrentPosition() {
        int checked = getCheckedItemPosition();
        return checked == INVALID_POSITION ? mSelection : checked;
    }
}
