/*
 * Builds a screen of five tabbed invoice lists under a toolbar. newInstance puts a due flag into
 * the arguments. onViewCreated sets up the toolbar with an up arrow, then setupViewPager creates
 * one TabInvoiceFragment per type code, each with that flag, and registers them with the inner
 * ViewPagerAdapter. The TabLayout is then linked to the pager. The adapter keeps pages and titles
 * in two index-aligned lists, and the up press reaches onOptionsItemSelected, which pops this
 * fragment.
 */
package com.finance.ino.invoice.list

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.rtlviewpager.RtlViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

import java.util.ArrayList

class InvoiceFragment : BaseFragment() {
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Turns on options-menu callbacks for this fragment, which onOptionsItemSelected needs in
        // order to receive the toolbar's up (home) press.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_invoice, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).apply{
            // Top padding equal to the status bar height keeps the toolbar content below the
            // status bar; this and the later toolbar steps need baseActivity to be non-null, or
            // the !! throws.
            setPadding(0,baseActivity!!.statusBarHeight,0,0)
        }

        // Both the toolbar's own title and the separate toolbar_title view are cleared, so no
        // heading text shows.
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        // Shows the up arrow, whose press arrives in onOptionsItemSelected as android.R.id.home.
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = ""


        val viewPager = view.findViewById<RtlViewPager>(R.id.viewpager)
        setupViewPager(viewPager)

        val tabLayout = view.findViewById<TabLayout>(R.id.tabs)
        // The tab strip takes its labels from the adapter's getPageTitle, one tab per page added
        // in setupViewPager.
        tabLayout.setupWithViewPager(viewPager)

    }

    companion object {
        /**
         * Stores the due flag in the arguments bundle; setupViewPager reads it back with
         * requireArguments, which throws if the fragment was created without arguments.
         */
        fun newInstance(due: Boolean): InvoiceFragment {
            val myFragment = InvoiceFragment()

            val args = Bundle()
            args.putBoolean("due", due)
            myFragment.arguments = args

            return myFragment
        }
    }

    private fun setupViewPager(viewPager: ViewPager?) {
        // childFragmentManager nests the tab fragments under this fragment's lifecycle.
        val adapter = ViewPagerAdapter(childFragmentManager)

        // Tabs appear in the order added: type codes 4, 2, 5, 3, then 6, each given the same due
        // flag.
        adapter.addFragment(
            com.finance.ino.invoice.list.TabInvoiceFragment.newInstance(
                4,
                requireArguments().getBoolean("due")
            ), "فاکتور فروش"
        )
        adapter.addFragment(
            com.finance.ino.invoice.list.TabInvoiceFragment.newInstance(
                2,
                requireArguments().getBoolean("due")
            ), "فاکتور خرید"
        )
        adapter.addFragment(
            com.finance.ino.invoice.list.TabInvoiceFragment.newInstance(
                5,
                requireArguments().getBoolean("due")
            ), "برگشت از خرید"
        )
        adapter.addFragment(
            com.finance.ino.invoice.list.TabInvoiceFragment.newInstance(
                3,
                requireArguments().getBoolean("due")
            ), "برگشت از فروش"
        )

        adapter.addFragment(
            com.finance.ino.invoice.list.TabInvoiceFragment.newInstance(
                6,
                requireArguments().getBoolean("due")
            ), "ضایعات"
        )

        viewPager!!.adapter = adapter

    }

    /**
     * Parallel lists: index i in each list holds the page and title for position i, and
     * addFragment appends to both so they stay the same length.
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed state.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) :
        FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val mFragmentList: MutableList<Fragment> =
            ArrayList()
        private val mFragmentTitleList: MutableList<String> =
            ArrayList()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up press pops this fragment off the navigation stack; mFragmentNavigation
                // must be set, or the !! throws.
                mFragmentNavigation!!.popFragment()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
