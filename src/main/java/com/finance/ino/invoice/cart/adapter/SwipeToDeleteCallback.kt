/*
 * Lets cart rows be swiped left or right but never dragged; the subclass decides what a swipe
 * deletes.
 */
package com.finance.ino.invoice.cart.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * A cart row swiped either way is deleted by the subclass's onSwiped; a red band shows under it.
 */
abstract class SwipeToDeleteCallback(context: Context?) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    /**
     * Made once, not on every frame.
     */
    private val paint = Paint().apply { color = Color.parseColor("#E53935") }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

    /**
     * The red rectangle covers the row's full bounds and is drawn before super moves the row by
     * dX, so it shows in the space the row uncovers.
     */
    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val item = viewHolder.itemView
        c.drawRect(item.left.toFloat(), item.top.toFloat(), item.right.toFloat(), item.bottom.toFloat(), paint)
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
