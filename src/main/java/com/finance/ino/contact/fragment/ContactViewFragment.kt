/*
 * Shows one contact as a screen with three tabs under a toolbar that has an up arrow. newInstance
 * puts the contact id into the arguments bundle under "contact_id". onViewCreated sets up the host
 * activity's action bar, reads that id back into contactId, then builds the pager adapter and
 * links the tab strip to it. Pressing up pops this fragment through the base class's navigation
 * object.
 */
package com.finance.ino.contact.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import kotlinx.android.synthetic.main.fragment_contact_view.view.*

class ContactViewFragment : BaseFragment() {

    // Stays 0 until onViewCreated reads the argument, and is also 0 when the "contact_id" key is
    // missing.
    var contactId: Long = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Without this call the fragment would not receive onOptionsItemSelected, so the toolbar's
        // up arrow would do nothing here.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pushes the toolbar below the status bar by exactly its height; the `!!` throws if the
        // fragment is not hosted by a BaseActivity.
        view.appbar_toolbar.setPadding(0, getBaseActivity()!!.statusBarHeight, 0, 0)

        // The built-in title is blanked because the visible title is the separate toolbar_title
        // view.
        view.toolbar.title = ""

        // supportActionBar is only non-null after this call, so the following line depends on this
        // order.
        getBaseActivity()!!.setSupportActionBar(view.toolbar)
        getBaseActivity()!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.toolbar_title.text = "مشخصات شخص"

        // requireArguments throws if the fragment was built without a bundle, for example without
        // using newInstance.
        contactId = requireArguments().getLong("contact_id", 0)

        setupViewPager(view.viewpager)
        // The tab strip takes its labels from getPageTitle, so this must run after setupViewPager
        // has attached the adapter.
        view.tabs.setupWithViewPager(view.viewpager)
    }

    // Add Fragments to Tabs
    private fun setupViewPager(viewPager: ViewPager?) {
        // childFragmentManager makes the page fragments children of this fragment, tied to its
        // lifecycle.
        val adapter = ViewPagerAdapter(childFragmentManager)
        adapter.addFragment(ContactDetailsFragment(), "جزئیات")
        adapter.addFragment(ContactStatementFragment(), "صورتحساب")
        adapter.addFragment(ContactProductBuySellFragment(), "خرید و فروش")

        viewPager!!.adapter = adapter
    }

    // With this behaviour only the page on screen is resumed, and the other created pages stay at
    // most started.
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Index i in this list and in mFragmentTitleList describes the same page; addFragment adds
         * to both so their lengths always match.
         */
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        /**
         * Returns the instance added in setupViewPager. The pager calls this only when it has to
         * create that page.
         */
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


        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            getMFragmentNavigation()!!.popFragment()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {

        /**
         * The id goes into the arguments bundle, which is restored when the fragment is recreated,
         * unlike a constructor parameter.
         */
        fun newInstance(id: Long): ContactViewFragment {
            val bundle = Bundle()
            bundle.putLong("contact_id", id)
            val contactViewFragment = ContactViewFragment()
            contactViewFragment.arguments = bundle
            return contactViewFragment
        }
    }
}
