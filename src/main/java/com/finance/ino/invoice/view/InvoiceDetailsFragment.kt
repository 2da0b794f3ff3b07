/*
 * Shows one invoice's header, line items and totals inside a parent InvoiceViewFragment, reading
 * everything from the local database by the parent's invoiceId. onAttach builds the totals dialog
 * and the list adapter once. onViewCreated wires the buttons and trims the layout by the parent's
 * invoiceType. Every onResume runs onLoadData, which checks that the invoice still exists and
 * refreshes the parent's fields before filling the header, then getData loads cart rows off the
 * main thread. The shown totals come from separate SUM queries over tbl_Cart plus the invoice's
 * transportation price, and onPause cancels any running load.
 */
package com.finance.ino.invoice.view

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.contact.fragment.ContactViewFragment
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.invoice.view.adapter.InvoiceProductListAdapter
import com.finance.ino.items.CartItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.DividerItemDecoration
import com.finance.materialdesigntoast.MDToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Holds no invoice data of its own: every label and query reads the fields of parentFrag, so it
 * only works when nested in an InvoiceViewFragment.
 */
class InvoiceDetailsFragment : BaseFragment() {

    /**
     * Set in onAttach by casting parentFragment, so the cast throws if this fragment is hosted
     * anywhere else.
     */
    private lateinit var parentFrag: InvoiceViewFragment
    private lateinit var invoiceProductAdapter: InvoiceProductListAdapter
    /**
     * The most recent load coroutine from getData. onPause cancels it, and fillCartData reads it
     * to stop collecting rows once it is cancelled.
     */
    private var mainJob: Job? = null
    /**
     * The totals dialog and its content view are built once in onAttach and reused on every
     * btn_equal tap, which only overwrites their text.
     */
    private lateinit var dialogViewTotal: View
    private lateinit var dialogTotal: AlertDialog

    companion object {

        /**
         * The bundle stays empty because the invoice to show is taken from the parent fragment,
         * not from arguments.
         */
        fun newInstance(): InvoiceDetailsFragment {
            val args = Bundle()
            val fragment = InvoiceDetailsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentFrag = parentFragment as InvoiceViewFragment
        // The builder takes the activity context and dialog theme; the dialog is created here but
        // only shown from the btn_equal listener.
        val sumTotalDialog = context.let { AlertDialog.Builder(it, R.style.MyDialogTheme) }
        dialogViewTotal = View.inflate(context, R.layout.dialog_total_cart, null)
        sumTotalDialog.setView(dialogViewTotal)
        dialogTotal = sumTotalDialog.create()
        // The adapter starts with no data; getData later hands it the loaded rows through
        // setNewInstance.
        invoiceProductAdapter =
            InvoiceProductListAdapter(
                null,
                context
            )
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(
        R.layout.fragment_invoice_details,
        container, false
    )

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each tap re-runs the SUM queries, so the dialog reflects the current cart rows rather
        // than the values from the last load.
        view.findViewById<ImageButton>(R.id.btn_equal).setOnClickListener {

            // For type 6 the sum, discount, tax and transportation rows are hidden, leaving count
            // and total. Nothing here makes them visible again, so they stay hidden in the reused
            // dialog.
            if (parentFrag.invoiceType == 6) {
                dialogViewTotal.findViewById<View>(R.id.view_sum).visibility = View.GONE
                dialogViewTotal.findViewById<LinearLayout>(R.id.linear_discount).visibility =
                    View.GONE
                dialogViewTotal.findViewById<View>(R.id.view_discount).visibility = View.GONE
                dialogViewTotal.findViewById<LinearLayout>(R.id.linear_tax).visibility =
                    View.GONE
                dialogViewTotal.findViewById<View>(R.id.view_tax).visibility = View.GONE
                dialogViewTotal.findViewById<LinearLayout>(R.id.linear_transportation).visibility =
                    View.GONE
            }

            dialogViewTotal.findViewById<TextView>(R.id.tv_count)
                .text = getSumCount().toString()
            dialogViewTotal.findViewById<TextView>(R.id.tv_sum)
                .text = baseActivity!!.currency!!.getMoneyText(
                getSumPrice(),
                true,
                true,
                false
            )
            dialogViewTotal.findViewById<TextView>(R.id.tv_discount)
                .text = baseActivity!!.currency!!.getMoneyText(
                getSumDiscount(),
                true,
                true,
                false
            )
            dialogViewTotal.findViewById<TextView>(R.id.tv_tax)
                .text = baseActivity!!.currency!!.getMoneyText(
                getSumTax(),
                true,
                true,
                false
            )
            // Read once and used for both its own row and the grand total, so the two numbers
            // shown always agree.
            val transportation = getTransportation()
            dialogViewTotal.findViewById<TextView>(R.id.tv_transportation)
                .text = baseActivity!!.currency!!.getMoneyText(
                transportation,
                true,
                true,
                false
            )
            // The grand total is the summed cart_TotalPrice plus transportation. Discount and tax
            // are shown but not added here, e.g. row totals 100000 and transportation 15000 give
            // 115000.
            dialogViewTotal.findViewById<TextView>(R.id.tv_total)
                .text = baseActivity!!.currency!!.getMoneyText(
                getSumTotal() + transportation,
                true,
                true,
                false
            )

            dialogTotal.show()
        }
        // Opens FragmentActivity on CartFragment for this invoice. The copy button below does the
        // same with the extra key copy_id instead of edit_id.
        view.findViewById<ImageButton>(R.id.btn_edit).setOnClickListener {
            val intent = Intent(context, FragmentActivity::class.java)
            intent.putExtra("FragmentName", "CartFragment")
            intent.putExtra("edit_id", parentFrag.invoiceId)
            requireActivity().startActivity(intent)
        }
        view.findViewById<ImageButton>(R.id.btn_copy).setOnClickListener {
            val intent = Intent(context, FragmentActivity::class.java)
            intent.putExtra("FragmentName", "CartFragment")
            intent.putExtra("copy_id", parentFrag.invoiceId)
            requireActivity().startActivity(intent)
        }
        // Pushes the contact screen onto the parent's navigation stack, so back returns to the
        // invoice view.
        view.findViewById<LinearLayout>(R.id.linear_contact).setOnClickListener {
            parentFrag.mFragmentNavigation!!.pushFragment(
                ContactViewFragment.newInstance(
                    parentFrag.invoiceContact
                )
            )
        }

        // Asks for confirmation first. Only the done button sends the delete request, and the
        // cancel button just closes the dialog.
        view.findViewById<ImageButton>(R.id.btn_delete).setOnClickListener {
            CustomErrorDialog(requireContext(),
                "\u0622\u06cc\u0627 \u0627\u0632 \u062d\u0630\u0641 \u0627\u06cc\u0646 \u0641\u0627\u06a9\u062a\u0648\u0631 \u0645\u0637\u0645\u0626\u0646 \u0647\u0633\u062a\u06cc\u062f\u061f",
                "\u062d\u0630\u0641",
                "\u0627\u0646\u0635\u0631\u0627\u0641",
                object : CustomErrorDialog.OnDialogClickListener {
                    override fun onDialogDoneClick(dialog: Dialog) {
                        // The confirmation dialog is closed before the request is sent, so it does
                        // not stay open while the server call runs.
                        dialog.dismiss()
                        // Server request built with the session token, a fixed value of 5, the
                        // last task id and this invoice's id.
                        val call = apiService.deleteInvoice(
                            apiToken,
                            5,
                            lastTaskId,
                            parentFrag.invoiceId
                        )
                        communicateServer!!.sendData(call, object : CustomCallListener {
                            override fun onResult(status: Boolean, msg: String, info: String) {
                                // Only a successful result is handled here. On failure nothing in
                                // this listener changes the screen.
                                if (status) {
                                    MDToast.makeText(
                                        context,
                                        "\u0641\u0627\u06a9\u062a\u0648\u0631 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062d\u0630\u0641 \u0634\u062f",
                                        MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS
                                    ).show()
                                    // Pops with this fragment's own navigation, leaving the
                                    // deleted invoice's screen.
                                    mFragmentNavigation!!.popFragment()
                                }
                            }
                        })
                    }

                    override fun onDialogCancelClick(dialog: Dialog) {
                        dialog.dismiss()
                    }
                }).show()

        }


        // Trims the layout by invoice type. Types 2, 3 and 5 hide the profit row, type 4 keeps it,
        // and type 6 hides contact, due date and profit. Any other type leaves the layout as
        // inflated.
        when (parentFrag.invoiceType) {
            2, 3 -> {
                view.findViewById<TextView>(R.id.tv_contact_title).text =
                    "\u0641\u0631\u0648\u0634\u0646\u062f\u0647 : "
                view.findViewById<LinearLayout>(R.id.linear_invoice_profit).visibility =
                    View.GONE
                view.findViewById<View>(R.id.view_invoice_profit).visibility =
                    View.GONE
            }
            4 -> {
                view.findViewById<TextView>(R.id.tv_contact_title).text =
                    "\u0645\u0634\u062a\u0631\u06cc : "
            }
            5 -> {
                view.findViewById<TextView>(R.id.tv_contact_title).text =
                    "\u0645\u0634\u062a\u0631\u06cc : "
                view.findViewById<LinearLayout>(R.id.linear_invoice_profit).visibility =
                    View.GONE
                view.findViewById<View>(R.id.view_invoice_profit).visibility =
                    View.GONE
            }
            6 -> {
                view.findViewById<LinearLayout>(R.id.linear_contact).visibility =
                    View.GONE
                view.findViewById<LinearLayout>(R.id.linear_due_date).visibility =
                    View.GONE

                view.findViewById<View>(R.id.view_contact).visibility =
                    View.GONE
                view.findViewById<View>(R.id.view_due_date).visibility =
                    View.GONE

                view.findViewById<LinearLayout>(R.id.linear_invoice_profit).visibility =
                    View.GONE
                view.findViewById<View>(R.id.view_invoice_profit).visibility =
                    View.GONE
            }
        }

        // The layout manager, divider and adapter are all set here once. Later loads only replace
        // the adapter's data.
        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(this@InvoiceDetailsFragment.context)
        }
        val itemDecoration = DividerItemDecoration(
            context, 1, false
        )
        // The non-null assertion throws if the divider drawable cannot be loaded.
        itemDecoration.setDrawable(
            ContextCompat.getDrawable(requireContext(), R.drawable.item_decorator)!!
        )
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(itemDecoration)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter =
            invoiceProductAdapter
    }

    /**
     * Reloads on every resume, so changes made in the activity opened by edit or copy show when
     * the user comes back.
     */
    override fun onResume() {
        super.onResume()
        getLoadData()
    }

    override fun onPause() {
        super.onPause()
        // Cancelling makes fillCartData skip the remaining rows, and the launched block in getData
        // does not go on to update the views.
        mainJob?.cancel()
    }

    /**
     * Runs the header refresh and then the cart load. It is skipped when the fragment has no view
     * yet.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        if (view == null) {
            return
        }
        // Counts matching invoices. A count of 0 means the invoice no longer exists locally, so
        // the parent's screen is popped instead of showing stale data.
        @SuppressLint("Recycle")
        val countCursor = baseActivity!!.longForQuery(
            "SELECT COUNT(*) AS `count` FROM `tbl_Invoices` " +
                    "WHERE `invoice_Id` = ${parentFrag.invoiceId};"
        )
        if (countCursor == 0L) {
            parentFrag.mFragmentNavigation!!.popFragment()
            return
        }

        // Must run before the fields below are read, because every label here comes from the
        // parent's invoice fields.
        parentFrag.getData()
        requireView().findViewById<TextView>(R.id.tv_contact)
            .text = baseActivity!!.helper!!.getContactName(parentFrag.invoiceContact)
        // The contact id is zero-padded to six digits, e.g. 42 shows as 000042.
        requireView().findViewById<TextView>(R.id.tv_code)
            .text = String.format(
            Locale("en_US"), "%06d",
            parentFrag.invoiceContact
        )
        requireView().findViewById<TextView>(R.id.tv_invoice_date)
            .text = baseActivity!!.getSolarDateText(parentFrag.invoiceTime)
        requireView().findViewById<TextView>(R.id.tv_invoice_num)
            .text = ("\u0634\u0645\u0627\u0631\u0647 \u0641\u0627\u06a9\u062a\u0648\u0631 : " + parentFrag.invoiceNum)
        requireView().findViewById<TextView>(R.id.tv_invoice_due_date)
            .text = baseActivity!!.getSolarDateText(parentFrag.invoiceDueTime)
        // Same formula as the dialog's total: summed row totals plus transportation.
        requireView().findViewById<TextView>(R.id.tv_invoice_price)
            .text = baseActivity!!.currency!!.getMoneyText(
            getSumTotal() + getTransportation(),
            true, true, false
        )

        // The description is only set and made visible when it has non-whitespace text.
        if (parentFrag.invoiceDesc.isNotBlank()) {
            requireView().findViewById<TextView>(R.id.tv_desc).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_desc).text = parentFrag.invoiceDesc
        }

        // Profit is filled only for type 4. A value below zero is drawn in the error color.
        if (parentFrag.invoiceType == 4) {
            if (parentFrag.invoiceProfit < 0) {
                requireView().findViewById<TextView>(R.id.tv_invoice_profit)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.error))
            }
            requireView().findViewById<TextView>(R.id.tv_invoice_profit)
                .text = baseActivity!!.currency!!.getMoneyText(
                parentFrag.invoiceProfit,
                true, true, false
            )
        }


        // The due badge is hidden when invoiceCheckout is 1. Otherwise it shows once the due time
        // is at or before baseActivity.time, e.g. due 1000 and time 1200 shows it.
        if (parentFrag.invoiceCheckout == 1) {
            requireView().findViewById<DrawMeTextView>(R.id.tv_due).visibility = View.GONE
        } else {
            if (parentFrag.invoiceDueTime <= baseActivity!!.time) {
                requireView().findViewById<DrawMeTextView>(R.id.tv_due).visibility = View.VISIBLE
            } else {
                requireView().findViewById<DrawMeTextView>(R.id.tv_due).visibility = View.GONE
            }
        }
        // Called last, so the header is filled before the list load starts.
        getData(progress)
    }

    /**
     * Runs on the Default dispatcher and returns every cart row of this invoice, newest cart_Id
     * first, each with its product's main unit. The LEFT JOIN keeps rows whose product is missing,
     * leaving that column null.
     */
    private suspend fun fillCartData(): MutableList<CartItems> = withContext(Dispatchers.Default) {
        val invoiceDetailProducts =
            BaseActivity.db?.rawQuery(
                "SELECT `cart`.`cart_Id`, `cart`.`cart_Description`, `cart`.`cart_UnitPrice`, " +
                        "`cart`.`cart_Amount`, `cart`.`cart_DiscountPrice`, `cart`.`cart_TaxPrice`, " +
                        "`cart`.`cart_TotalPrice`, `cart`.`cart_ProductId`, `product`.`product_MainUnit` " +
                        "FROM `tbl_Cart` `cart` LEFT JOIN (SELECT `product_Id`, `product_MainUnit` FROM `tbl_Products`) `product` " +
                        "ON `product`.`product_Id` = `cart`.`cart_ProductId` " +
                        "WHERE `cart`.`cart_InvoiceId` = ${parentFrag.invoiceId} " +
                        "ORDER BY `cart`.`cart_Id` DESC;",
                null
            )
        // An empty list is returned when the database is null or the query finds no rows.
        val invoiceItems = arrayListOf<CartItems>()
        if (invoiceDetailProducts != null) {
            if (invoiceDetailProducts.count > 0) {
                if (invoiceDetailProducts.moveToFirst()) {
                    while (!invoiceDetailProducts.isAfterLast) {
                        // Rows are only collected while the loading job is alive
                        val mJob = mainJob
                        if (mJob != null && !mJob.isCancelled) {
                            invoiceItems.add(
                                CartItems(
                                    itemType = 1,
                                    id = invoiceDetailProducts.getLong(0),
                                    name = invoiceDetailProducts.getString(1),
                                    unitPrice = invoiceDetailProducts.getLong(2),
                                    amount = invoiceDetailProducts.getDouble(3),
                                    discount = invoiceDetailProducts.getLong(4),
                                    tax = invoiceDetailProducts.getLong(5),
                                    totalPrice = invoiceDetailProducts.getLong(6),
                                    proId = invoiceDetailProducts.getLong(7),
                                    unitName = invoiceDetailProducts.getString(8)
                                )
                            )
                        }
                        // The cursor advances even for skipped rows, so the loop still ends after
                        // a cancellation.
                        invoiceDetailProducts.moveToNext()
                    }
                }
            }
        }
        invoiceDetailProducts?.close()
        return@withContext invoiceItems
    }

    /**
     * When progress is true the loading view is shown until the rows arrive. Each call starts a
     * new MainScope coroutine and stores it in mainJob; only onPause cancels it.
     */
    fun getData(progress: Boolean) {

        if (progress) {
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        }
        mainJob = MainScope().launch {
            val result = fillCartData()
            // The view may be gone by the time the query returns
            if (view == null) {
                return@launch
            }
            // The adapter's data is replaced with the fresh list, and tv_total_item shows the row
            // count, e.g. 3 rows gives "3" followed by the fixed label.
            invoiceProductAdapter.setNewInstance(result)
            requireView().findViewById<TextView>(R.id.tv_total_item)
                .text = "${result.size} \u0622\u06cc\u062a\u0645"
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            // Called only after the local rows are shown, passing the same progress flag on.
            onLoadFromServer(progress)
        }
    }

    /**
     * ifnull makes the aggregate 0 when the invoice has no cart rows. The query yields one row, so
     * the loop keeps just that value. A null database also gives 0.
     */
    private fun getSumTotal(): Long {
        val sqlSelect = "SELECT ifnull(sum(`cart_TotalPrice`), 0) " +
                "FROM `tbl_Cart` WHERE `cart_InvoiceId` = ${parentFrag.invoiceId};"

        @SuppressLint("Recycle") val db = BaseActivity.db
        val fjson = db?.rawQuery(sqlSelect, null) ?: return 0
        var sum: Long = 0
        if (fjson != null && fjson.count > 0) {
            if (fjson.moveToFirst()) {
                while (!fjson.isAfterLast) {
                    sum = fjson.getLong(0)
                    fjson.moveToNext()
                }
            }
        }
        fjson?.close()
        return sum
    }

    /**
     * Same pattern as getSumTotal, summing the per-row discount amounts.
     */
    private fun getSumDiscount(): Long {
        val sqlSelect = "SELECT ifnull(sum(`cart_DiscountPrice`), 0) " +
                "FROM `tbl_Cart` WHERE `cart_InvoiceId` = ${parentFrag.invoiceId};"

        @SuppressLint("Recycle") val db = BaseActivity.db
        val fjson = db?.rawQuery(sqlSelect, null) ?: return 0
        var sum: Long = 0
        if (fjson != null && fjson.count > 0) {
            if (fjson.moveToFirst()) {
                while (!fjson.isAfterLast) {
                    sum = fjson.getLong(0)
                    fjson.moveToNext()
                }
            }
        }
        fjson?.close()
        return sum
    }

    /**
     * Same pattern again, summing the per-row tax amounts.
     */
    private fun getSumTax(): Long {
        val sqlSelect = "SELECT ifnull(sum(`cart_TaxPrice`), 0) " +
                "FROM `tbl_Cart` WHERE `cart_InvoiceId` = ${parentFrag.invoiceId};"

        @SuppressLint("Recycle") val db = BaseActivity.db
        val fjson = db?.rawQuery(sqlSelect, null) ?: return 0
        var sum: Long = 0
        if (fjson != null && fjson.count > 0) {
            if (fjson.moveToFirst()) {
                while (!fjson.isAfterLast) {
                    sum = fjson.getLong(0)
                    fjson.moveToNext()
                }
            }
        }
        fjson?.close()
        return sum
    }

    /**
     * Not an aggregate: it reads the invoice row's own transportation price and returns 0 when no
     * invoice row matches.
     */
    private fun getTransportation(): Long {
        val sqlSelect = "SELECT `invoice_TransportationPrice` " +
                "FROM `tbl_Invoices` WHERE `invoice_Id` = ${parentFrag.invoiceId};"

        @SuppressLint("Recycle") val db = BaseActivity.db
        val fjson = db?.rawQuery(sqlSelect, null) ?: return 0
        var sum: Long = 0
        if (fjson != null && fjson.count > 0) {
            if (fjson.moveToFirst()) {
                while (!fjson.isAfterLast) {
                    sum = fjson.getLong(0)
                    fjson.moveToNext()
                }
            }
        }
        fjson?.close()
        return sum
    }


    /**
     * The price before discount and tax is computed per row in SQL, e.g. 5000 × 2 plus 3000 × 1.5
     * gives 14500, then read back as a Long.
     */
    private fun getSumPrice(): Long {
        val sqlSelect = "SELECT ifnull(sum(`cart_UnitPrice` * `cart_Amount`), 0) " +
                "FROM `tbl_Cart` WHERE `cart_InvoiceId` = ${parentFrag.invoiceId};"

        @SuppressLint("Recycle") val db = BaseActivity.db
        val fjson = db?.rawQuery(sqlSelect, null) ?: return 0
        var sum: Long = 0
        if (fjson != null && fjson.count > 0) {
            if (fjson.moveToFirst()) {
                while (!fjson.isAfterLast) {
                    sum = fjson.getLong(0)
                    fjson.moveToNext()
                }
            }
        }
        fjson?.close()
        return sum
    }

    /**
     * Sums the cart_Amount of every row of the invoice and reads the result as a Long for the
     * dialog's count field.
     */
    private fun getSumCount(): Long {
        val sqlSelect = "SELECT ifnull(sum(`cart_Amount`), 0) FROM `tbl_Cart` " +
                "WHERE `cart_InvoiceId` = ${parentFrag.invoiceId};"

        @SuppressLint("Recycle") val db = BaseActivity.db
        val fjson = db?.rawQuery(sqlSelect, null) ?: return 0
        var sum: Long = 0
        if (fjson != null && fjson.count > 0) {
            if (fjson.moveToFirst()) {
                while (!fjson.isAfterLast) {
                    sum = fjson.getLong(0)
                    fjson.moveToNext()
                }
            }
        }
        fjson?.close()
        return sum
    }


}
