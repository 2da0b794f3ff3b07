/*
 * Shows cheques as a two-page pager inside a tab stack. onViewCreated makes the toolbar the action
 * bar and builds the received and issued pages, both given the due flag from the arguments. The
 * toolbar's up arrow pops this screen off the host's stack.
 */
package com.finance.ino.cheque.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.rtlviewpager.RtlViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

/**
 * Received and issued cheques in two tabs; with due set both lists open on their due filter.
 */
class ChequeFragment : BaseFragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Needed so onOptionsItemSelected receives the up arrow's android.R.id.home.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_movement, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pads the app bar's top by the status bar height taken from the host activity.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.statusBarHeight, 0, 0)
        view.findViewById<Toolbar>(R.id.toolbar).title = "چک ها"
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Without the key, due is false. requireArguments throws if the fragment has no arguments
        // at all, which newInstance prevents.
        val due = requireArguments().getBoolean("due", false)
        val pages = listOf(RecChequeFragment.newInstance(due), PayChequeFragment.newInstance(due))
        val titles = listOf("چک های دریافتی", "چک های پرداختی")
        val viewPager = view.findViewById<RtlViewPager>(R.id.viewpager)
        // With the child FragmentManager, getItem is only called for pages the manager doesn't
        // already hold, and only the page on screen is resumed. titles is read by the same
        // position as pages.
        viewPager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment = pages[position]
            override fun getCount(): Int = pages.size
            override fun getPageTitle(position: Int): CharSequence = titles[position]
        }
        view.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(viewPager)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Pops through the host's navigation, which is null, and so throws here, when the host
            // doesn't implement FragmentNavigation.
            mFragmentNavigation!!.popFragment()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun newInstance(due: Boolean): ChequeFragment {
            val fragment = ChequeFragment()
            fragment.arguments = Bundle().apply { putBoolean("due", due) }
            return fragment
        }
    }
}
