/*
 * Lists one contact's purchase and sale cart lines for one product, newest first, with a time
 * header row before each run of lines that share a time. newInstance stores the two ids in the
 * arguments, and onViewCreated reads them back. Each onResume calls getLoadData from BaseFragment,
 * which leads to onLoadData and then getData. getData starts a coroutine that runs the SQL query
 * on Dispatchers.Default and gives the rows to DetailsAdapter on the main thread. onPause cancels
 * the stored job, and the cursor loop checks that job for each row so it stops adding items once
 * cancelled.
 */
package com.finance.ino.product.fragment

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.DetailsItems
import com.finance.ino.product.adapter.DetailsAdapter
import com.finance.kmrecyclerviewstickyheader.KmRecyclerView
import com.finance.recycleritemdecoration.ItemDecorations
import com.google.android.material.appbar.AppBarLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProductContactBuySellDetailsFragment : BaseFragment() {
    /**
     * Built in onAttach with no data, before any view exists, and filled later by getData.
     */
    private lateinit var mAdapter: DetailsAdapter
    /**
     * The latest load coroutine, which onPause cancels and getDataList reads to stop early.
     */
    private var mainJob: Job? = null

    /**
     * Both ids are read from the arguments in onViewCreated and fall back to 0 when a key is
     * absent.
     */
    private var proId = 0L
    private var contactId = 0L

    companion object {
        /**
         * The contact id comes first here, but it is stored under "contact_id" and the product
         * under "product_id".
         */
        fun newInstance(contact_id: Long, proId: Long) =
                ProductContactBuySellDetailsFragment()
                        .apply {
                            arguments = Bundle().apply {
                                putLong("product_id", proId)
                                putLong("contact_id", contact_id)
                            }
                        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Needed so the toolbar's home/up press reaches onOptionsItemSelected.
        setHasOptionsMenu(true)
        mAdapter = DetailsAdapter(null, context)

    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_product_contact_buy_sell_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Top padding equal to the status bar height keeps the toolbar out from under the status
        // bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, baseActivity!!.statusBarHeight, 0, 0)
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "جزئیات"

        // The ids are set here, so any load must come after onViewCreated, and onResume does.
        proId = requireArguments().getLong("product_id", 0)
        contactId = requireArguments().getLong("contact_id", 0)
        view.findViewById<KmRecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(baseActivity)
        view.findViewById<KmRecyclerView>(R.id.recycler_view).addItemDecoration(ItemDecorations.vertical(context)
                .type(1, R.drawable.item_decorator)
                .create()
        )


        view.findViewById<KmRecyclerView>(R.id.recycler_view).adapter = mAdapter

    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so the list reflects database changes made on other screens.
        getLoadData()
    }

    override fun onPause() {
        super.onPause()
        mainJob?.cancel()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // getData touches requireView, so a load asked for before the view exists or after it is
        // gone is dropped.
        if (view == null)
            return

        getData(progress)

    }

    fun getData(progress: Boolean) {
        if (progress)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        // MainScope() makes a new scope for each call, so mainJob is the only handle for
        // cancelling this load.
        mainJob = MainScope().launch {
            val list = getDataList()
            // The view may be destroyed while the query runs, and then the result is discarded.
            if (view == null)
                return@launch
            mAdapter.setNewInstance(list)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            // Passes the same progress flag to the BaseFragment hook that runs after local data is
            // shown.
            onLoadFromServer(progress)
        }

    }


    private suspend fun getDataList(): MutableList<DetailsItems> {
        // The query and the cursor walk run off the main thread, and the list is returned to the
        // caller on Main.
        return withContext(Dispatchers.Default) {
            val list = ArrayList<DetailsItems>()
            var cursor: Cursor?
            val query = "SELECT " +
                    "`cart`.`cart_Id`, " +
                    "`cart`.`cart_InvoiceId`, " +
                    "`cart`.`cart_Type`, " +
                    "`cart`.`cart_UnitPrice`, " +
                    "`cart`.`cart_Amount`, " +
                    "`cart`.`cart_DiscountPrice`, " +
                    "`cart`.`cart_TaxPrice`, " +
                    "`cart`.`cart_TotalPrice`, " +
                    "`cart`.`cart_Time`, " +
                    "`cart`.`cart_ProductId`, " +
                    "`product`.`product_MainUnit`, " +
                    "`invoice`.`invoice_Number` " +
                    "FROM `tbl_Cart` `cart` LEFT JOIN (" +
                    "SELECT `product_Id`, `product_MainUnit` FROM `tbl_Products`" +
                    ") `product` ON `product`.`product_Id` = `cart`.`cart_ProductId` " +
                    "LEFT JOIN (" +
                    "SELECT `invoice_Id`, `invoice_Number` FROM `tbl_Invoices`" +
                    ") `invoice` ON `invoice`.`invoice_Id` = `cart`.`cart_InvoiceId` " +
                    "WHERE `cart`.`cart_ContactId` = $contactId " +
                    "AND `cart`.`cart_ProductId` = $proId " +
                    "AND `cart`.`cart_Type` IN (2,4) " +
                    "ORDER BY `cart`.`cart_Id` DESC"


            // Starting at 0 means the first row gets a header unless its cart_Time is itself 0.
            var time = 0L
            cursor = BaseActivity.db?.rawQuery(query, null)

            // A null db gives a null cursor, and the result is then an empty list.
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // If mainJob is null or cancelled, no items are added, but the cursor still
                    // runs to the end.
                    mainJob?.takeIf { !it.isCancelled }?.run {
                        // a header row is added whenever the time changes
                        if (cursor.getLong(8) != time) {
                            // Header rows have itemType 2 and carry only the time; for times 100,
                            // 100, 90 the list becomes header 100, line, line, header 90, line,
                            // and a time that comes back later in the order gets a second header.
                            list.add(DetailsItems(2, 0, 0, 0, 0, 0.0, 0, 0, 0, cursor.getLong(8), ""))
                            time = cursor.getLong(8)
                        }

                        // Column 11 (invoice number) goes second and column 10 (main unit) last,
                        // and column 9 is not read.
                        list.add(
                                DetailsItems(
                                        1,
                                        cursor.getLong(0),
                                        cursor.getLong(11),
                                        cursor.getInt(2),
                                        cursor.getLong(3),
                                        cursor.getDouble(4),
                                        cursor.getLong(5),
                                        cursor.getLong(6),
                                        cursor.getLong(7),
                                        cursor.getLong(8),
                                        cursor.getString(10)
                                )
                        )
                    }
                    cursor.moveToNext()
                }
            }
            // The cursor is closed after the loop, even when cancellation skipped the rows.
            cursor?.close()
            list
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The home/up button pops this fragment through mFragmentNavigation instead of passing
            // the event on.
            mFragmentNavigation!!.popFragment()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


}
