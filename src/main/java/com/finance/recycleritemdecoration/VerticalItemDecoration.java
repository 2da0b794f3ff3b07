/*
 * Maps adapter view types to divider drawables, which Builder.type fills and create() hands over.
 * For each child, dividerOf looks up the drawable for the child's view type. getItemOffsets
 * reserves that drawable's intrinsic height below the child, and onDraw paints the drawable into
 * that gap across the list's padded width. Rows whose type has no entry get neither space nor a
 * divider.
 */
package com.finance.recycleritemdecoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider drawable below every item whose view type has one, leaving room for it.
 */
public class VerticalItemDecoration extends RecyclerView.ItemDecoration {

    private final SparseArray<Drawable> dividers;

    private VerticalItemDecoration(SparseArray<Drawable> dividers) {
        this.dividers = dividers;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        Drawable divider = dividerOf(view, parent);
        // Only the bottom edge gets space, equal to the divider's intrinsic height.
        if (divider != null) outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Dividers span the list's width inside its left and right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            Drawable divider = dividerOf(child, parent);
            if (divider == null) continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts below the child's bottom margin and follows its translationY, so
            // it moves with the row during item animations.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }

    private Drawable dividerOf(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        // A child with no adapter position, or a list with no adapter, gets no divider.
        if (position == RecyclerView.NO_POSITION || parent.getAdapter() == null) return null;
        return dividers.get(parent.getAdapter().getItemViewType(position));
    }

    public static class Builder {

        private final Context context;
        private final SparseArray<Drawable> dividers = new SparseArray<>();

        Builder(Context context) {
            this.context = context;
        }

        /** Draws {@code drawable} below the items of {@code viewType}. */
        public Builder type(int viewType, @DrawableRes int drawable) {
            // A later call for the same view type replaces the earlier drawable.
            dividers.put(viewType, ContextCompat.getDrawable(context, drawable));
            return this;
        }

        public VerticalItemDecoration create() {
            return new VerticalItemDecoration(dividers);
        }
    }
}
