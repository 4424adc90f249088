/*
 * Adds spacing between RecyclerView items laid out in spans while keeping the outer edges flush.
 * Each item gets half the divider on every side that faces a neighbour, so two neighbours together
 * leave a full gap. The decoration listens to the adapter to learn which span group holds the last
 * item. That group gets no bottom inset, or no top inset when the layout is reversed.
 */
package com.nordatra.baiducam.widget;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PaddingItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Fallback lookup for a grid where every item takes one span: position 7 with 3 spans lands in
     * span index 1 of span group 2.
     */
    private static final GridLayoutManager.SpanSizeLookup sDefaultSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }

        @Override
        public int getSpanIndex(int position, int spanCount) {
            return position % spanCount;
        }

        @Override
        public int getSpanGroupIndex(int adapterPosition, int spanCount) {
            return adapterPosition / spanCount;
        }
    };
    private RecyclerView.Adapter<?> mAdapter;
    private RecyclerView.AdapterDataObserver mDataObserver;
    /**
     * Half of the requested divider, rounded up: a divider of 5 gives 3, so two neighbours end up
     * 6 apart.
     */
    private int mHalfDividerHeight;
    /**
     * Span group of the adapter's final item; it keeps its previous value when the adapter becomes
     * empty.
     */
    private int mLastSpanGroupIndex;
    private boolean mReverseLayout;
    private int mSpanCount;
    private GridLayoutManager.SpanSizeLookup mSpanSizeLookup;

    public PaddingItemDecoration(int dividerHeight, RecyclerView.Adapter<?> adapter) {
        // With one span, every item is both first and last in its row, so only top and bottom
        // insets are ever applied.
        this(null, 1, dividerHeight, adapter);
    }

    public PaddingItemDecoration(GridLayoutManager.SpanSizeLookup lookup, int spanCount, int dividerHeight, RecyclerView.Adapter<?> adapter) {
        this.mSpanSizeLookup = sDefaultSpanSizeLookup;
        this.mReverseLayout = false;
        this.mDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                PaddingItemDecoration.this.updateLastSpanGroupIndex();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                PaddingItemDecoration.this.updateLastSpanGroupIndex();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                PaddingItemDecoration.this.updateLastSpanGroupIndex();
            }
        };
        this.mSpanSizeLookup = lookup == null ? sDefaultSpanSizeLookup : lookup;
        this.mSpanCount = spanCount;
        this.mHalfDividerHeight = (dividerHeight + 1) / 2;
        this.mAdapter = adapter;
        // From here the adapter keeps this decoration's observer, which recomputes the last span
        // group on change, insert and remove notifications.
        adapter.registerAdapterDataObserver(this.mDataObserver);
        updateLastSpanGroupIndex();
    }

    public PaddingItemDecoration(int dividerHeight, RecyclerView.Adapter<?> adapter, boolean reverseLayout) {
        this(null, 1, dividerHeight, adapter);
        // Set after delegating because the flag is read only when offsets are computed, not during
        // construction.
        this.mReverseLayout = reverseLayout;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildPosition(view);
        int spanGroup = this.mSpanSizeLookup.getSpanGroupIndex(position, this.mSpanCount);
        int spanIndex = this.mSpanSizeLookup.getSpanIndex(position, this.mSpanCount);
        int spanSize = this.mSpanSizeLookup.getSpanSize(position);
        // Items in the first span get no left inset, and items whose span reaches the last column
        // get no right inset, so rows sit flush with the list's sides.
        outRect.left = spanIndex == 0 ? 0 : this.mHalfDividerHeight;
        // In normal order the first group is the visual top; when reversed, the last group is, so
        // the group that gets no top inset swaps, and the bottom check below mirrors it.
        outRect.top = spanGroup == (this.mReverseLayout ? this.mLastSpanGroupIndex : 0) ? 0 : this.mHalfDividerHeight;
        outRect.right = spanIndex + spanSize == this.mSpanCount ? 0 : this.mHalfDividerHeight;
        outRect.bottom = spanGroup != (this.mReverseLayout ? 0 : this.mLastSpanGroupIndex) ? this.mHalfDividerHeight : 0;
    }

    private void updateLastSpanGroupIndex() {
        int count = this.mAdapter.getItemCount();
        // An empty adapter has no last item, so the lookup is never asked about position -1.
        if (count != 0) {
            this.mLastSpanGroupIndex = this.mSpanSizeLookup.getSpanGroupIndex(count - 1, this.mSpanCount);
        }
    }
}
