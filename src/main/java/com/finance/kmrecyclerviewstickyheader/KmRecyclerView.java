/*
 * Draws a header view over the list for the first child on screen, using one cached view that is
 * re-inflated only when the header's layout id changes. setAdapter adds the decoration only for an
 * adapter that implements KmStickyListener. On each frame, onDrawOver asks the listener for the
 * header position, its layout and its data. It then measures the view to the list's width and
 * draws it at the top, shifted up by as much as needed to stay above an incoming header row.
 */
package com.finance.kmrecyclerviewstickyheader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that keeps the header of the topmost visible row drawn at its top when its
 * adapter implements {@link KmStickyListener}; the next header pushes it up as it arrives.
 */
public class KmRecyclerView extends RecyclerView {

    /**
     * Null while the adapter does not implement KmStickyListener.
     */
    private StickyHeaderDecoration stickyHeader;

    public KmRecyclerView(@NonNull Context context) {
        super(context);
    }

    public KmRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        super.setAdapter(adapter);
        // Removing the previous decoration first keeps a later adapter change from leaving two
        // headers drawn, or one that still reads from the old adapter.
        if (stickyHeader != null) {
            removeItemDecoration(stickyHeader);
            stickyHeader = null;
        }
        if (adapter instanceof KmStickyListener) {
            stickyHeader = new StickyHeaderDecoration((KmStickyListener) adapter);
            addItemDecoration(stickyHeader);
        }
    }

    private static class StickyHeaderDecoration extends ItemDecoration {

        private final KmStickyListener listener;
        private View header;
        private int headerLayout;

        StickyHeaderDecoration(KmStickyListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull State state) {
            // Index 0 is the topmost laid-out child. An empty list, or a child that has no adapter
            // position yet, draws nothing.
            View top = parent.getChildAt(0);
            if (top == null) return;
            int topPosition = parent.getChildAdapterPosition(top);
            if (topPosition == NO_POSITION) return;

            int headerPosition = listener.getHeaderPositionForItem(topPosition);
            View sticky = headerView(parent, headerPosition);
            // The header is bound on every frame because the one cached view serves every header
            // that shares its layout.
            listener.bindHeaderData(sticky, headerPosition);
            layout(parent, sticky);

            // The next header row below pushes the sticky one up when it reaches it.
            float offset = 0;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                // Only the child that straddles the sticky header's bottom edge matters. For a 100
                // px header and a header row with top 60 and bottom 160, the offset is -40, so the
                // sticky header is drawn from -40 to 60 and meets that row exactly. If that child
                // is not a header, the offset stays 0.
                if (child.getBottom() > sticky.getHeight() && child.getTop() <= sticky.getHeight()) {
                    if (position != NO_POSITION && position != headerPosition && listener.isHeader(position)) {
                        offset = child.getTop() - sticky.getHeight();
                    }
                    break;
                }
            }
            canvas.save();
            canvas.translate(0, offset);
            sticky.draw(canvas);
            canvas.restore();
        }

        /**
         * Keeps one inflated view together with its layout id, and inflates a new one only when
         * the requested layout differs.
         */
        private View headerView(RecyclerView parent, int position) {
            int layout = listener.getHeaderLayout(position);
            if (header == null || headerLayout != layout) {
                header = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                headerLayout = layout;
            }
            return header;
        }

        /**
         * Measures with the list's width less its horizontal padding as the bound and an unbounded
         * height, then lays the view out at the origin. This is needed because the view is drawn
         * straight onto the canvas and is never added to the list.
         */
        private void layout(ViewGroup parent, View view) {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
            int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);
            view.measure(childWidth, childHeight);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
    }
}
