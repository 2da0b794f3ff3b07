/*
 * Shows one product as a tabbed pager under a toolbar whose up arrow pops this fragment from the
 * navigation stack. newInstance puts the product id in the arguments bundle, and onViewCreated
 * copies it into proId. That copy must happen before setupViewPager, because the product-type
 * query reads proId. The query result picks which of two fragment classes fills the second tab,
 * while the first and third tabs are fixed. The inner adapter keeps fragments and titles in
 * parallel lists indexed by page position.
 */
package com.finance.ino.product.fragment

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

class ProductViewFragment : BaseFragment() {

    /**
     * Stays 0 until onViewCreated reads the arguments.
     */
    var proId: Long = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Without this call, onOptionsItemSelected would not receive the home item.
        setHasOptionsMenu(true)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_product_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val appBarLayout = view.findViewById<AppBarLayout>(R.id.appbar_toolbar)
        // Top padding equal to the status bar height keeps the app bar content below the status
        // bar.
        appBarLayout.setPadding(0, baseActivity!!.statusBarHeight, 0, 0)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        // The title is cleared so the toolbar shows no title of its own, and only the custom
        // toolbar_title view displays text.
        toolbar.title = ""
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))

        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val titleToolbar = view.findViewById<TextView>(R.id.toolbar_title)
        titleToolbar.text = "\u0645\u0634\u062e\u0635\u0627\u062a \u0622\u06cc\u062a\u0645"

        // Falls back to 0 when the key is absent. requireArguments throws if the fragment has no
        // arguments bundle at all.
        proId = requireArguments().getLong("product_id", 0)

        val viewPager = view.findViewById<RtlViewPager>(R.id.viewpager)
        setupViewPager(viewPager)

        val tabs = view.findViewById<TabLayout>(R.id.tabs)
        // Called after the adapter is set, so the tabs take their labels from getPageTitle.
        tabs.setupWithViewPager(viewPager)

    }

    private fun setupViewPager(viewPager: ViewPager?) {
        val adapter = ViewPagerAdapter(this.childFragmentManager)
        val mProType = getProductType()
        adapter.addFragment(ProductDetailsFragment(), "\u062c\u0632\u0626\u06cc\u0627\u062a")

        // Only type 1 selects the manual fragment, and any other value selects the service
        // fragment. Both branches use the same tab title string.
        if (mProType == 1L) {
            adapter.addFragment(ProductCartManualFragment(), "\u06a9\u0627\u0631\u062f\u06a9\u0633")

        } else {
            adapter.addFragment(ProductCartServiceFragment(), "\u06a9\u0627\u0631\u062f\u06a9\u0633")

        }
        adapter.addFragment(ProductContactBuySellFragment(), "\u0637\u0631\u0641 \u062d\u0633\u0627\u0628 \u0647\u0627")

        viewPager!!.adapter = adapter
    }

    private fun getProductType(): Long {
        // proId is a Long, so the interpolated text holds only its decimal digits.
        return baseActivity!!.longForQuery("SELECT `product_Type` FROM `tbl_Products` WHERE `product_Id` = $proId")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {

                // The up arrow pops through mFragmentNavigation instead of finishing the activity.
                // Other items go to super.
                mFragmentNavigation!!.popFragment()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * With this behavior, only the visible page reaches RESUMED, and the other pages stop at
     * STARTED.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        /**
         * Both lists grow together, so index i in each list refers to the same page, which getItem
         * and getPageTitle rely on.
         */
        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }

    companion object {

        /**
         * Stores the id under "product_id", the same key onViewCreated reads. A fragment built
         * with the bare constructor has no bundle and would throw at requireArguments.
         */
        fun newInstance(id: Long): ProductViewFragment {
            val args = Bundle()
            args.putLong("product_id", id)
            val fragment = ProductViewFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
