/*
 * Hosts the page for a single source: a toolbar with an Up arrow, and a tab strip over a ViewPager
 * with a details tab and a transactions tab. onViewCreated reads source_id from the arguments,
 * then getData looks up that row's source_Type in tbl_Sources. Both values are public fields that
 * the child tabs read through their parent fragment. Because the pager is set up only after both
 * fields are filled, the tabs see them when they load. The Up arrow pops this fragment through
 * mFragmentNavigation.
 */
package com.finance.ino.source.fragment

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
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import java.util.ArrayList

class SourceViewFragment : BaseFragment() {
    /**
     * Stays 0 until onViewCreated copies it from the arguments.
     */
    var sourceId: Long = 0
    /**
     * Stays 0 when no matching row exists; the details tab then shows a balance of 0 and keeps the
     * bank block visible.
     */
    var sourceType: Int = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
    }

    companion object {
        /**
         * The id travels only in the arguments Bundle under "source_id", which onViewCreated reads
         * back.
         */
        fun newInstance(id: Long): SourceViewFragment {
            val fragment = SourceViewFragment()
            val args = Bundle()
            args.putLong("source_id", id)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_source_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //set header toolbar
        val mAppBarLayout: AppBarLayout = view.findViewById(R.id.appbar_toolbar)
        // Top padding equal to the status bar height moves the toolbar content below the status
        // bar.
        mAppBarLayout.setPadding(0, baseActivity!!.statusBarHeight, 0, 0)
        val toolBar: Toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        // Clearing the built-in title leaves the custom toolbar_title TextView as the only
        // heading.
        toolBar.title = ""
        baseActivity!!.setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))
        // The Up arrow this enables sends android.R.id.home, which onOptionsItemSelected handles.
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val title: TextView = view.findViewById(R.id.toolbar_title)
        title.text = "مشخصات منبع"

        //get data
        sourceId = this.requireArguments().getLong("source_id", 0)

        // Must run after sourceId is set and before the pager is built, because the child tabs
        // read sourceType.
        getData()

        //setup view pager
        setupViewPager(view.findViewById(R.id.viewpager))
        // The tab labels come from the adapter's getPageTitle.
        view.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(view.findViewById(R.id.viewpager))
    }

    fun getData() {
        val c = BaseActivity.db?.rawQuery("SELECT * FROM `tbl_Sources` WHERE `source_Id` = $sourceId;", null)
        if (c != null && c.count > 0) {
            c.moveToFirst()
            // If several rows match, the last one's type wins.
            while (!c.isAfterLast) {
                sourceType = c.getInt(c.getColumnIndex("source_Type"))
                c.moveToNext()
            }
        }
        c?.close()
    }

    private fun setupViewPager(viewPager: androidx.viewpager.widget.ViewPager) {
        // Using childFragmentManager makes the tabs children of this fragment, which
        // SourceDetailsFragment's parentFragment cast depends on.
        val adapter = ViewPagerAdapter(childFragmentManager)
        adapter.addFragment(SourceDetailsFragment(), "جزئیات")
        adapter.addFragment(SourceTransactionFragment(), "تراکنش ها")
        viewPager.adapter = adapter
    }

    /**
     * With this behavior only the visible tab reaches the resumed state, so a tab's onResume
     * reload runs when that tab becomes current.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * The two lists are filled together by addFragment, so one position indexes both a page
         * and its title.
         */
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList.get(position)
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList.get(position)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true marks the Up click as handled so it is not passed on.
        if (item.itemId == android.R.id.home) {
            mFragmentNavigation!!.popFragment()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
