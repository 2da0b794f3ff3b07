/*
 * Shows one invoice as a tabbed screen. When the view is created, it reads the invoice id from the
 * arguments and loads that invoice's row from tbl_Invoices into the public fields. The loaded type
 * then picks the toolbar title and decides which tabs are built. getData must run before the title
 * switch and setupViewPager, because both read invoiceType. The back arrow pops this fragment
 * through the navigation callback.
 */
package com.finance.ino.invoice.view

import android.content.Context
import android.database.Cursor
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
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.fragment_invoice_view.view.*
import java.util.ArrayList

class InvoiceViewFragment : BaseFragment() {

    /**
     * These hold the values of the last loaded row; if no row is found they keep their defaults,
     * so invoiceType stays 0.
     */
    var invoiceReference = ""
    var invoiceNum: Long = 0
    var invoiceContact: Long = 0
    var invoiceType = 0
    var invoiceDesc = ""
    var invoiceDoc: Long = 0
    var invoiceTime: Long = 0
    var invoiceDueTime: Long = 0
    var invoiceProfit: Long = 0
    var invoiceId: Long = 0
    var invoiceCheckout: Int = 0

    companion object {
        /**
         * The "invoice_id" key must match the key read back in onViewCreated.
         */
        fun newInstance(invoiceId: Long): InvoiceViewFragment {
            val args = Bundle()
            args.putLong("invoice_id", invoiceId)
            val fragment = InvoiceViewFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // show menu
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_invoice_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The top padding equals the status bar height, so the app bar content sits below the
        // status bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.statusBarHeight, 0, 0)

        view.toolbar.setTitle("")
        baseActivity!!.setSupportActionBar(view.toolbar)
        // back button
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // A missing argument gives 0, and the query then looks up invoice id 0.
        invoiceId = requireArguments().getLong("invoice_id", 0)

        // get invoice from database
        getData()

        // Only types 2 to 6 set a title; any other type, including 0 when no row loaded, leaves
        // the title text as the layout defines it.
        when (invoiceType) {
            3 -> view.toolbar_title.text = "برگشت از فروش"
            5 -> view.toolbar_title.text = "برگشت از خرید"
            4 -> view.toolbar_title.text = "فاکتور فروش"
            2 -> view.toolbar_title.text = "فاکتور خرید"
            6 -> view.toolbar_title.text = "فاکتور ضایعات"
        }

        setupViewPager(view.viewpager)
        view.tabs.setupWithViewPager(view.viewpager)
    }

    fun getData() {
        // The id is a Long, so it is inlined into the SQL as a plain numeric literal.
        val selectQuery = "SELECT * FROM `tbl_Invoices` WHERE `invoice_Id` = $invoiceId;"

        // get db
        var cursor: Cursor? = null
        val db = BaseActivity.db
        // With no database the cursor stays null, and the fields keep their earlier values.
        if (db != null) {
            cursor = db.rawQuery(selectQuery, null)
        }
        // read the invoice row
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                // Each row overwrites the fields, so if several rows share the id, the last row's
                // values remain.
                do {
                    // get data
                    invoiceContact = cursor.getLong(cursor.getColumnIndex("invoice_ContactId"))
                    invoiceDoc = cursor.getLong(cursor.getColumnIndex("invoice_DocId"))
                    invoiceDesc = cursor.getString(cursor.getColumnIndex("invoice_Description"))
                    invoiceType = cursor.getInt(cursor.getColumnIndex("invoice_Type"))
                    invoiceTime = cursor.getLong(cursor.getColumnIndex("invoice_Time"))
                    invoiceDueTime = cursor.getLong(cursor.getColumnIndex("invoice_DueTime"))
                    invoiceNum = cursor.getLong(cursor.getColumnIndex("invoice_Number"))
                    invoiceReference = cursor.getString(cursor.getColumnIndex("invoice_Reference"))
                    invoiceProfit = cursor.getLong(cursor.getColumnIndex("invoice_Profit"))
                    invoiceCheckout = cursor.getInt(cursor.getColumnIndex("invoice_Checkout"))
                } while (cursor.moveToNext())
            }
        }
        // The cursor is closed even when it held no rows.
        cursor?.close()
    }

    private fun setupViewPager(viewPager: ViewPager?) {
        // childFragmentManager makes the tab fragments belong to this fragment rather than to the
        // activity.
        val adapter = ViewPagerAdapter(childFragmentManager)
        adapter.addFragment(InvoiceDetailsFragment.newInstance(), "جزئیات")
        // Types 2 and 3 add a transaction tab with one title, and types 4 and 5 add it with
        // another. Type 6 or any other type gets only the details and print tabs, for 2 tabs
        // instead of 3.
        when (invoiceType) {
            2, 3 -> adapter.addFragment(InvoiceTransactionFragment.newInstance(), "پرداخت ها")
            4, 5 -> adapter.addFragment(InvoiceTransactionFragment.newInstance(), "دریافت ها")
        }
        adapter.addFragment(InvoicePrintFragment.newInstance(), "چاپ فاکتور")
        viewPager!!.adapter = adapter
    }


    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible tab's fragment reaches the
     * resumed state.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        /**
         * Both lists are appended together, so a position indexes a fragment and its title alike.
         */
        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the up arrow enabled in onViewCreated.
        if (item.itemId == android.R.id.home) {
            mFragmentNavigation!!.popFragment()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
