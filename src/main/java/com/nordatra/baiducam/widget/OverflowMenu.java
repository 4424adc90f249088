/*
 * Shows a list of strings as a drop-down menu next to an anchor view and reports the chosen
 * position when the dialog closes. create records the anchor's screen rectangle, the limit
 * rectangle and the texts. onCreate then sizes the list from density-scaled item dimensions and
 * places it below the anchor if it fits there, else on the side with more room. A click stores the
 * position and dismisses the dialog; onDismiss passes that position, or SELECTION_CANCEL if
 * nothing was clicked, to the listener.
 */
package com.nordatra.baiducam.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatra.baiducam.R;

public class OverflowMenu extends Dialog implements DialogInterface.OnDismissListener,
        AdapterView.OnItemClickListener {

    public static final int SELECTION_CANCEL = -1;

    private static final int ITEM_WIDTH = 180; // 180dp
    private static final int ITEM_HEIGHT = 44; // 44dp
    private static final int TEXT_SIZE = 16; // 16dp

    private Rect mLimitRect;
    private Rect mViewRect;
    private int mItemWidth;
    private int mItemHeight;
    private View mLeadView;
    private String[] mTexts;
    private int mSelectedItem = SELECTION_CANCEL;

    private OnMenuItemSelectListener mOnResultListener;

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given one; new rows take the item size computed in
            // onCreate, so rows must not be built before onCreate runs.
            TextView text = (TextView) convertView;
            if (text == null) {
                text = new TextView(getContext());
                // setTextSize with one argument takes scaled pixels, while setPadding takes raw
                // pixels.
                text.setTextSize(TEXT_SIZE);
                text.setGravity(Gravity.CENTER_VERTICAL);
                text.setPadding(22, 0, 14, 0);
                text.setTextColor(getContext().getResources().getColor(R.color.grey_lim));
                text.setLayoutParams(new AbsListView.LayoutParams(
                        mItemWidth, mItemHeight));
            }
            text.setText(mTexts[position]);
            return text;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return mTexts[position];
        }

        @Override
        public int getCount() {
            return mTexts.length;
        }
    };

    /**
     * The anchor rectangle is captured here in screen coordinates, so it reflects where the anchor
     * was when create ran.
     */
    public static OverflowMenu create(View v, Rect limitrect, String[] texts,
                                      OnMenuItemSelectListener l) {
        OverflowMenu dialog = new OverflowMenu(v.getContext());
        dialog.mLimitRect = limitrect;
        dialog.mLeadView = v;
        dialog.mTexts = texts;

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        dialog.mViewRect = new Rect(location[0], location[1], location[0] + v.getWidth(),
                location[1] + v.getHeight());

        dialog.mOnResultListener = l;

        return dialog;
    }

    public View getLeadView() {
        return mLeadView;
    }

    public OverflowMenu(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setOnDismissListener(this);

        // A dialog built with the constructor alone has no texts and fails here; create sets them.
        if (mTexts == null) {
            throw new IllegalArgumentException("No Texts Set.");
        }
        FrameLayout fl = new FrameLayout(getContext());
        setContentView(fl);

        float density = getContext().getResources().getDisplayMetrics().density;
        // Converts density-independent sizes with rounding: at density 2 an item is 360 by 88
        // pixels.
        mItemWidth = (int) (ITEM_WIDTH * density + 0.5f);
        mItemHeight = (int) (ITEM_HEIGHT * density + 0.5f);

        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.dropDownListViewStyle, value, true);

        ListView listView = new ListView(getContext(), null, value.resourceId);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        Rect frame = new Rect();
        Drawable bgDrawable = listView.getBackground();
        // Reads the list background's padding so that both the list height and the limit include
        // it.
        bgDrawable.getPadding(frame);
        int yPadding = frame.top + frame.bottom;
        // Three items of 88 pixels, 10 pixels of padding top and bottom and 2-pixel dividers give
        // 264 + 20 + 6 = 290.
        int listHeight = mItemHeight * mTexts.length + yPadding
                + mAdapter.getCount() * listView.getDividerHeight();
        int listWidth = mItemWidth;

        // leave space for drawable padding
        Rect limitRect = new Rect(
                mLimitRect.left - frame.left,
                mLimitRect.top - frame.top,
                mLimitRect.right + frame.right,
                mLimitRect.bottom + frame.bottom
        );

        int top;
        int height;
        int spaceForBottom = limitRect.bottom - mViewRect.bottom;
        // Below the anchor when the whole list fits; otherwise on the side with more room, with
        // the height cut to that room. With a limit top of 0, an anchor from 550 to 600, a limit
        // bottom of 800 and a list height of 290, there are 200 pixels below and 550 above, so the
        // list spans 260 to 550.
        if (spaceForBottom >= listHeight) {
            top = mViewRect.bottom;
            height = listHeight;
        } else {
            int spaceForTop = mViewRect.top - limitRect.top;
            int maxSpace = Math.max(spaceForTop, spaceForBottom);
            height = Math.min(maxSpace, listHeight);
            top = spaceForTop > spaceForBottom ? mViewRect.top - height : mViewRect.bottom;
        }

        int left;
        int spaceForRight = limitRect.right - mViewRect.left;
        // If the list would pass the limit's right edge when started at the anchor's left edge, it
        // is right-aligned to that edge instead.
        if (spaceForRight < listWidth) {
            left = limitRect.right - listWidth;
        } else {
            left = mViewRect.left;
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(listWidth, height);
        lp.leftMargin = left;

        // Pins the list to the bottom with a margin equal to the gap below its bottom edge on a
        // screen of heightPixels, so its top lands at y = top when the window spans that height.
        int rootHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        lp.bottomMargin = rootHeight - top - height;
        lp.gravity = Gravity.BOTTOM;
        listView.setLayoutParams(lp);
        fl.addView(listView);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mOnResultListener != null) {
            mOnResultListener.onMenuItemSelected(this, mSelectedItem);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mSelectedItem = position;
        dismiss();
    }

    /**
     * Touches that no view consumes reach here; releasing one, such as a tap outside the list,
     * closes the menu without changing the selection.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_UP) {
            dismiss();
        }
        return false;
    }

    public static interface OnMenuItemSelectListener {
        public void onMenuItemSelected(OverflowMenu menu, int selectedItem);
    }
}
