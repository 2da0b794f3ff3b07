/*
 * Shows a print settings screen with a toolbar, whose Up button closes the fragment, and a tabbed
 * pager of three PrintSettingTabFragment pages keyed "invoice", "pre_invoice" and "document".
 * newInstance stores an int under "type" in the arguments, and onViewCreated reads it back into
 * the type field. setupViewPager fills an adapter bound to childFragmentManager, and the TabLayout
 * is then linked to the same pager so it takes its tab titles from that adapter.
 */
package com.finance.ino.setting

import android.annotation.SuppressLint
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

class PrintSettingFragment : BaseFragment() {

    /**
     * Holds the "type" argument; it stays 0 until onViewCreated runs, and 0 is also the value used
     * when the bundle has no "type" entry.
     */
    var type: Int = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Required so that onOptionsItemSelected receives the toolbar's Up (home) press.
        setHasOptionsMenu(true)
    }

    companion object {
        // newInstance constructor for creating fragment with arguments
        fun newInstance(type: Int): PrintSettingFragment {
            val fragmentFirst =
                PrintSettingFragment()
            val args = Bundle()
            args.putInt("type", type)
            fragmentFirst.arguments = args
            return fragmentFirst
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_print_setting, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pushes the app bar down by the status bar height so its content is not drawn under the
        // status bar; baseActivity!! throws if the fragment has no activity.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(
            0, baseActivity!!.statusBarHeight, 0, 0
        )
        view.findViewById<Toolbar>(R.id.toolbar).title = ""


        // The toolbar must be installed as the support action bar before supportActionBar is read
        // on the next line, otherwise that call may return null and the !! would throw.
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        val ab = baseActivity!!.supportActionBar!!
        ab.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = ""

        // requireArguments throws IllegalStateException if the fragment was created without a
        // bundle, for example without newInstance.
        type = requireArguments().getInt(
            "type",
            0
        )

        setupViewPager(
            view.findViewById<RtlViewPager>(R.id.viewpager)
        )
        val tabLayout =
            view.findViewById<TabLayout>(R.id.tabs)

        // Runs after setupViewPager has set the adapter, so the TabLayout builds one tab per
        // adapter page, three here, titled by getPageTitle.
        tabLayout.setupWithViewPager(
            view.findViewById<RtlViewPager>(
                R.id.viewpager
            )
        )


    }

    /**
     * The order of the addFragment calls fixes the tab order: index 0 is "invoice", 1 is
     * "pre_invoice" and 2 is "document". All pages are added before setAdapter, and viewPager!!
     * throws on a null pager.
     */
    private fun setupViewPager(viewPager: ViewPager?) {
        val adapter =
            ViewPagerAdapter(
                childFragmentManager
            )
        adapter.addFragment(
            PrintSettingTabFragment.newInstance(
                "invoice"
            ), "فاکتور فروش"
        )
        adapter.addFragment(
            PrintSettingTabFragment.newInstance(
                "pre_invoice"
            ), "فاکتور موقت"
        )
        adapter.addFragment(
            PrintSettingTabFragment.newInstance(
                "document"
            ), "سند حسابداری"
        )
        viewPager!!.setAdapter(adapter)
    }

    /**
     * Keeps two parallel lists in which index i of each describes the same page. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed, and the other pages
     * stop at STARTED.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) :
        FragmentPagerAdapter(
            manager,
            BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
        private val mFragmentList: MutableList<Fragment> =
            ArrayList()
        private val mFragmentTitleList: MutableList<String> =
            ArrayList()
        override fun getItem(position: Int): Fragment {
            // Returns the stored instance rather than a new one. An index outside the lists throws
            // IndexOutOfBoundsException.
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        @SuppressLint("WrongConstant")
        fun addFragment(fragment: Fragment, title: String) {
            // Appends to both lists together so their sizes stay equal and getPageTitle(i) always
            // matches getItem(i).
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }

    /**
     * The home id pops this fragment through the navigation; every other item falls through to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                mFragmentNavigation!!.popFragment()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

}
