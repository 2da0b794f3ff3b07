/*
 * Hides the fab_add floating action menu while the list scrolls down and shows it again when it
 * scrolls up, animating both changes.
 */
package com.finance.ino.invoice.cart

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.finance.ino.R

class ScrollFabListener(private val rootView: View) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (dy > 0) {//dy > 0 scroll down, dy < 0 scroll up
            // Acts only when the state would change, so repeated scroll events in the same
            // direction do nothing.
            if (!rootView.findViewById<com.github.clans.fab.FloatingActionMenu>(R.id.fab_add).isMenuHidden)
                rootView.findViewById<com.github.clans.fab.FloatingActionMenu>(R.id.fab_add).hideMenu(true)
        } else if (dy < 0) {
            if (rootView.findViewById<com.github.clans.fab.FloatingActionMenu>(R.id.fab_add).isMenuHidden)
                rootView.findViewById<com.github.clans.fab.FloatingActionMenu>(R.id.fab_add).showMenu(true)
        }
    }
}
