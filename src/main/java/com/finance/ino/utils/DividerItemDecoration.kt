/*
 * Draws a thin divider between RecyclerView items, either vertical or horizontal. The divider
 * comes from the theme's listDivider attribute or from setDrawable. getItemOffsets reserves space
 * after each item that is the size of the divider: below it in VERTICAL mode, or to its right in
 * HORIZONTAL mode. onDraw then paints the divider into that same space. Both steps use mDivider
 * and mOrientation, and neither does anything while mDivider is null.
 */
package com.finance.ino.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

/**
 * جداکننده آیتم‌های RecyclerView در جهت عمودی یا افقی
 *
 * Drawable جداکننده از ویژگی listDivider در قالب گرفته می شود یا با setDrawable تنظیم می شود.
 */
class DividerItemDecoration
/**
 * @param context
 * @param orientation     VERTICAL یا HORIZONTAL
 * @param mIsShowInLastItem نمایش جداکننده بعد از آخرین آیتم
 */
(context: Context?, orientation: Int, private val mIsShowInLastItem: Boolean) : RecyclerView.ItemDecoration() {
    // Stays null if the theme has no listDivider and setDrawable is never called. In that case
    // getItemOffsets reserves no space and onDraw returns at once.
    private var mDivider: Drawable?=null
    private var mOrientation: Int = 0

    init {
        // The !! throws if context is null. Index 0 is used because ATTRS holds just the one
        // attribute.
        val array = context!!.obtainStyledAttributes(ATTRS)
        mDivider = array.getDrawable(0)
        if (mDivider == null) {
            Log.w(TAG, "@android:attr/listDivider was not set in the theme used for this "
                    + "DividerItemDecoration. Please set that attribute all call setDrawable()")
        }
        // The drawable has already been read out, so the TypedArray can go back to the pool before
        // setOrientation runs.
        array.recycle()
        setOrientation(orientation)
    }

    // Any value other than 0 or 1 throws, so the constructor fails instead of falling through to
    // horizontal drawing in onDraw.
    private fun setOrientation(orientation: Int) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw IllegalArgumentException("Invalid orientation. It should be either HORIZONTAL or VERTICAL")
        }
        mOrientation = orientation
    }

    // Replaces the divider for later layout and draw passes. It does not request a new layout, so
    // offsets already measured keep the old size until the next layout.
    fun setDrawable(drawable: Drawable?) {
        if (drawable == null) {
            throw IllegalArgumentException("Drawable cannot be null.")
        }
        mDivider = drawable
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.layoutManager == null || mDivider == null) {
            return
        }
        if (mOrientation == VERTICAL) {
            drawVertical(c, parent)
        } else {
            drawHorizontal(c, parent)
        }
    }

    private fun drawVertical(canvas: Canvas, parent: RecyclerView) {
        canvas.save()
        val left: Int
        val right: Int
        // When the list clips to its padding, the divider is confined to the padded area, so it
        // does not paint over the padding while scrolling.
        if (Build.VERSION.SDK_INT >= 21 && parent.clipToPadding) {
            left = parent.paddingLeft
            right = parent.width - parent.paddingRight
            canvas.clipRect(left, parent.paddingTop, right,
                    parent.height - parent.paddingBottom)
        } else {
            left = 0
            right = parent.width
        }

        // With mIsShowInLastItem false, the last attached child is skipped. That matches
        // getItemOffsets, which gives the last adapter item no space.
        val childCount=if (mIsShowInLastItem) parent.childCount else parent.childCount - 1
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            // The decorated bottom includes the offset added in getItemOffsets. Adding
            // translationY lets the divider follow item animations. Example: decorated bottom 200,
            // translationY 0 and intrinsicHeight 2 give bounds 198 to 200, which is exactly the
            // reserved strip.
            val top = parent.layoutManager!!.getDecoratedBottom(child) +
                    child.translationY.roundToInt()
            val bottom = top - mDivider!!.intrinsicHeight
            mDivider!!.setBounds(left, bottom, right, top)
            mDivider!!.draw(canvas)
        }
        canvas.restore()
    }

    private fun drawHorizontal(canvas: Canvas, parent: RecyclerView) {
        canvas.save()
        val top: Int
        val bottom: Int
        if (Build.VERSION.SDK_INT >= 21 && parent.clipToPadding) {
            top = parent.paddingTop
            bottom = parent.height - parent.paddingBottom
            canvas.clipRect(parent.paddingLeft, top,
                    parent.width - parent.paddingRight, bottom)
        } else {
            top = 0
            bottom = parent.height
        }
        val childCount=if (mIsShowInLastItem) parent.childCount else parent.childCount - 1

        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)

            // This is the same idea on the x axis. A decorated right of 300 with intrinsicWidth 2
            // paints x from 298 to 300.
            val left = parent.layoutManager!!.getDecoratedRight(child) +
                    child.translationX.roundToInt()
            val right = left - mDivider!!.intrinsicWidth
            mDivider!!.setBounds(right, top, left, bottom)
            mDivider!!.draw(canvas)
        }
        canvas.restore()
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (mDivider == null) {
            outRect.setEmpty()
            return
        }
        // The layout position is used rather than the adapter position, so it lines up with
        // state.itemCount during the pass.
        val itemPosition = (view.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
        val itemCount = state.itemCount

        // When the flag is set, every item, including the last, gets the divider space.
        if (mIsShowInLastItem) {
            if (mOrientation == VERTICAL) {
                outRect.set(0, 0, 0, mDivider!!.intrinsicHeight)
            } else {
                outRect.set(0, 0, mDivider!!.intrinsicWidth, 0)
            }
        }else if (itemPosition == itemCount - 1) {
            // The last item gets no trailing space, and drawing skips it as well.
            outRect.setEmpty()
        }else if (mOrientation == VERTICAL) {
            outRect.set(0, 0, 0, mDivider!!.intrinsicHeight)
        } else {
            outRect.set(0, 0, mDivider!!.intrinsicWidth, 0)
        }
    }

    companion object {
        const val VERTICAL = 1
        const val HORIZONTAL = 0

        private val ATTRS = intArrayOf(android.R.attr.listDivider)

        private const val TAG = "DividerItem"
    }
}
