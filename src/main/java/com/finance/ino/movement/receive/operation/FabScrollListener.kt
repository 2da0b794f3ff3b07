/*
 * Hides the fab_add floating menu while the scroll view moves down, and shows it again when the
 * view moves up.
 */
package com.finance.ino.movement.receive.operation

import android.view.View

import androidx.core.widget.NestedScrollView

import com.finance.ino.R
import com.github.clans.fab.FloatingActionMenu

class FabScrollListener(private val view: View) : NestedScrollView.OnScrollChangeListener {
    override fun onScrollChange(
        v: NestedScrollView?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        // A larger scrollY means downward scrolling: going from 100 to 140 hides the menu, and
        // equal values change nothing.
        if (scrollY > oldScrollY) {
            if (!view.findViewById<FloatingActionMenu>(R.id.fab_add).isMenuHidden)
                view.findViewById<FloatingActionMenu>(R.id.fab_add).hideMenu(true)
        }
        if (scrollY < oldScrollY) {
            if (view.findViewById<FloatingActionMenu>(R.id.fab_add).isMenuHidden)
                view.findViewById<FloatingActionMenu>(R.id.fab_add).showMenu(true)
        }
    }
}
