/*
 * Ties the visibility of the fab_add floating action menu inside rootView to the direction of
 * nested scrolling, looking the menu up by id on each scroll event.
 */
package com.finance.ino.movement.payment.operation

import android.view.View

import androidx.core.widget.NestedScrollView

import com.finance.ino.R
import com.github.clans.fab.FloatingActionMenu

internal class FabScrollListener(private val rootView: View) : NestedScrollView.OnScrollChangeListener{
    override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // Hide the menu while scrolling down, show it again when scrolling up
        if (scrollY > oldScrollY) {
            // Checking isMenuHidden first means the animated hide runs only once per downward run,
            // not on every scroll step.
            if (!rootView.findViewById<FloatingActionMenu>(R.id.fab_add).isMenuHidden) {
                rootView.findViewById<FloatingActionMenu>(R.id.fab_add).hideMenu(true)
            }
        }

        // An unchanged scrollY, such as a purely horizontal scroll, matches neither branch and
        // leaves the menu as it is.
        if (scrollY < oldScrollY) {
            if (rootView.findViewById<FloatingActionMenu>(R.id.fab_add).isMenuHidden) {
                rootView.findViewById<FloatingActionMenu>(R.id.fab_add).showMenu(true)
            }
        }
    }

}
