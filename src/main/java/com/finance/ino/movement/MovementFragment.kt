/*
 * Shows a screen with a toolbar and three swipeable tabs, each hosting one movement list:
 * receipts, payments and transfers. onViewCreated pads the app bar by the activity's status bar
 * height, installs the toolbar as the action bar with an up arrow, fills the pager through
 * setupViewPager, then binds the TabLayout so each tab's label comes from the adapter's page
 * titles. The pager gets its adapter before the tabs are bound, so the tabs are built from the
 * adapter's titles. Pressing the up arrow pops this fragment through mFragmentNavigation.
 */
package com.finance.ino.movement

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.movement.payment.list.PaymentFragment
import com.finance.ino.movement.receive.list.ReceiveFragment
import com.finance.ino.movement.transfer.list.TransferFragment
import com.finance.rtlviewpager.RtlViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

class MovementFragment : BaseFragment() {

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Enabling the options menu is what routes the toolbar's home press to
        // onOptionsItemSelected.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_movement, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding equal to the status bar height keeps the toolbar content from drawing under
        // the status bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.statusBarHeight, 0, 0)

        // An empty title keeps the action bar from showing a default label.
        view.findViewById<Toolbar>(R.id.toolbar).title = ""

        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        /**
         *  View Pager Config
         * */
        setupViewPager(view.findViewById<RtlViewPager>(R.id.viewpager))

        val tabLayout = view.findViewById<TabLayout>(R.id.tabs)
        tabLayout.setupWithViewPager(view.findViewById<RtlViewPager>(R.id.viewpager))

    }

    private fun setupViewPager(viewPager: ViewPager?) {
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        val adapter = ViewPagerAdapter(childFragmentManager)
        adapter.addFragment(ReceiveFragment.newInstance(), "دریافت ها")
        adapter.addFragment(PaymentFragment.newInstance(), "پرداخت ها")
        adapter.addFragment(TransferFragment.newInstance(), "انتقال ها")
        viewPager!!.adapter = adapter

    }

    /**
     * With this behavior only the visible page is moved to resumed and the other pages stay at
     * started.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * This list and the title list below are filled together by addFragment, so index i gives
         * both a page and its title.
         */
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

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
                // Returning true consumes the press so it is not handled again further up.
                mFragmentNavigation!!.popFragment()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Template New Instance
     */
    companion object {

        fun newInstance(): MovementFragment {
            val bundle = Bundle()

            val fragment = MovementFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

}
