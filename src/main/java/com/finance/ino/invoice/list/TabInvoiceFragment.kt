/*
 * Lists the invoices of one type from the local SQLite database in a RecyclerView tab nested
 * inside an InvoiceFragment, and lets the user filter, open, edit, settle or delete them. The
 * filter dialog writes its fields into committed values, then getData runs getDataList off the
 * main thread, which turns those values into WHERE clauses. The adapter gets a fresh list that
 * always begins with a header item. The header opens a dialog of unsettled totals, built by two
 * synchronous queries. Server actions reload the list with getData(true) once they report success.
 */
package com.finance.ino.invoice.list

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnItemLongClickListener
import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeLinearLayout
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.invoice.list.adapter.TabInvoiceAdapter
import com.finance.ino.invoice.view.InvoiceViewFragment
import com.finance.ino.items.InvoiceItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.custom.CustomEditText
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.materialdesigntoast.MDToast
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar
import com.finance.recycleritemdecoration.ItemDecorations
import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener
import com.google.android.material.textfield.TextInputEditText
import com.tooltip.Tooltip

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The tab's invoice type and due mode come from the arguments set by newInstance, so build
 * instances through newInstance rather than the constructor.
 */
class TabInvoiceFragment : BaseFragment() {

    /**
     * Set in onAttach by a hard cast, so this fragment must be hosted as a child of
     * InvoiceFragment or onAttach throws ClassCastException.
     */
    internal lateinit var parentFrag: InvoiceFragment
    /**
     * Holds only the job from the latest getData call; onPause cancels it and getDataList polls it
     * to stop adding rows.
     */
    private var mainJob: Job? = null

    /**
     * Both dialog views are inflated once per attach and reused, so text and checked states left
     * in them carry over between openings until showDialogFilter rewrites them.
     */
    lateinit var dialogViewFilter: View
    private lateinit var dialogViewRemain: View

    /**
     * Built in onAttach around the views above; showing either one before onAttach would throw
     * because the lateinit is unset.
     */
    private lateinit var dialogFilter: AlertDialog
    private lateinit var dialogRemain: AlertDialog
    /**
     * Created with null data; getData replaces its contents through setNewInstance.
     */
    private lateinit var mAdapter: TabInvoiceAdapter
    /**
     * Read from the "type" argument in onViewCreated and spliced into every query, so it also
     * picks the long-press menu, the tooltip wording and the filter dialog labels.
     */
    var invoiceType = 0
    /**
     * Committed invoice-number bounds; 0 means no bound, because getDataList only adds a clause
     * when a value is above 0.
     */
    private var num1 = 0.toLong()
    private var num2 = 0.toLong()
    /**
     * Committed time bounds, used the same way as num1 and num2, with 0 meaning unbounded.
     */
    private var date1 = 0.toLong()
    private var date2 = 0.toLong()
    /**
     * Working copies edited by the date pickers. They reach date1 and date2 only when Done is
     * pressed, and showDialogFilter resets them from the committed values, so picks made before a
     * dismiss are dropped.
     */
    var date1temp = 0.toLong()
    var date2temp = 0.toLong()
    /**
     * Status filter from 0 to 3, matching the four radio buttons. getDataList turns 1 and 2 into a
     * checkout test, and 3 into unsettled invoices whose due time has passed.
     */
    private var state = 0
    /**
     * Substring matched against the contact alias with LIKE; the empty default becomes "%%", which
     * in SQL matches any non-null alias.
     */
    private var contact = ""

    companion object {
        /**
         * Packs the invoice type and the due flag into the arguments bundle that onViewCreated
         * reads back.
         */
        fun newInstance(type: Int, due: Boolean): TabInvoiceFragment {
            val bundle = Bundle()
            bundle.putInt("type", type)
            bundle.putBoolean("due", due)
            val fragment = TabInvoiceFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Builds both dialogs and the adapter here rather than in onViewCreated, so they already exist
     * when onViewCreated wires listeners to them. They are rebuilt on each new attach.
     */
    @SuppressLint("InflateParams")
    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentFrag = parentFragment as InvoiceFragment

        val dialogAlertFilter = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_invoice, null)
        dialogAlertFilter.setView(dialogViewFilter)
        dialogFilter = dialogAlertFilter.create()

        val dialogAlertRemain = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewRemain = View.inflate(context, R.layout.dialog_invoice_remain, null)
        dialogAlertRemain.setView(dialogViewRemain)
        dialogRemain = dialogAlertRemain.create()

        mAdapter = TabInvoiceAdapter(null,context, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_invoice_tabs, container, false)
    }

    /**
     * Wires everything that needs the view: the filter dialog buttons and date pickers, the
     * RecyclerView with its adapter, and the click, long-click and child-click handlers. Loading
     * itself is started from onResume and onLoadData, not from here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read here instead of in onAttach; getDataList and the handlers below only run after this
        // point.
        invoiceType = requireArguments().getInt("type", 0)

        // The contact field gets its own CustomEditText text watcher, which is passed the same
        // field it is attached to.
        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_contact).addTextChangedListener(CustomEditText(dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_contact)))

        // This runs on every view creation, so a due tab starts with state 3, and state goes back
        // to 3 when the view is created again, whatever the user picked before.
        if (requireArguments().getBoolean("due", false)) //due invoice
            state = 3

        // Done commits the dialog inputs into the fields getDataList reads, reloads with a
        // progress indicator, and then closes the dialog.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_d_done).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A blank field becomes 0, meaning unbounded; otherwise the trimmed text is parsed
                // as a Long. For example, "  25 " gives 25, and getDataList adds invoice_Number >=
                // 25.
                num1 = if (java.lang.String.valueOf(dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_d_num1).text).isBlank()) "0".toLong()
                else java.lang.String.valueOf(dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_d_num1).text).trim().toLong()

                num2 = if (java.lang.String.valueOf(dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_d_num2).text).isBlank()) "0".toLong()
                else java.lang.String.valueOf(dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_d_num2).text).trim().toLong()

                // Only now do the picker dates become active filters.
                date1 = date1temp
                date2 = date2temp
                contact = java.lang.String.valueOf(dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_contact).text).trim()

                // The radio buttons map to 0 to 3 in the same order showDialogFilter uses to
                // restore them; when none is checked, state falls back to 0.
                state = if (dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).isChecked)
                    0
                else if (dialogViewFilter.findViewById<RadioButton>(R.id.radio_wait_receive).isChecked)
                    1
                else if (dialogViewFilter.findViewById<RadioButton>(R.id.radio_received).isChecked)
                    2
                else if (dialogViewFilter.findViewById<RadioButton>(R.id.radio_due_date).isChecked)
                    3
                else
                    0

                // Must run before dismiss is irrelevant to correctness; it only needs the fields
                // above committed first, since getDataList reads them when its coroutine runs.
                getData(true)

                dialogFilter.dismiss()
            }
        })

        // Clears every committed filter back to its unbounded default, including a state of 3 set
        // by the due argument, then reloads.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_d_delete_filter).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                num1 = 0
                num2 = 0
                date1 = 0
                date2 = 0
                contact = ""
                state = 0

                getData(true)

                dialogFilter.dismiss()
            }
        })

        // The upper-date picker writes only date2temp and its label; nothing is filtered until
        // Done commits it.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_d_date2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val typeFace = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")

                // A new picker is built on each tap, so the typeface asset and settings are loaded
                // again every time.
                val picker = PersianDatePickerDialog(context)
                        .setPositiveButtonString(getString(R.string.selection))
                        .setNegativeButton("انصراف")
                        .setTodayButton("امروز")
                        .setTodayButtonVisible(true)
                        .setPickerBackgroundColor(Color.WHITE)
                        .setMinYear(1300)
                        .setMaxYear(1450)
                        .setTypeFace(typeFace)
                        .setTitleColor(Color.WHITE)
                        .setTitleType(2)
                        .setListener(object : Listener {
                            // Converts the chosen Jalali year, month and day into a PersianDate
                            // and stores its time value as the working upper bound. The non-null
                            // assertion means a null time would throw here.
                            override fun onDateSelected(persianCalendar: PersianCalendar) {
                                val pDate = PersianDate()
                                pDate.initJalaliDate(persianCalendar.persianYear, persianCalendar.persianMonth, persianCalendar.persianDay)
                                date2temp = pDate.time!!
                                dialogViewFilter.findViewById<TextView>(R.id.tv_d_date2).text = baseActivity!!.getSolarDateTextShort(date2temp)
                            }

                            override fun onDismissed() {

                            }
                        })

                // When a bound is already set, the picker opens on that day by converting the
                // stored time back into Jalali fields; otherwise it uses its own default.
                if (date2temp > 0) {
                    val pDate = PersianDate(date2temp)
                    val pCal = PersianCalendar()
                    pCal.setPersianDate(pDate.shYear, pDate.shMonth, pDate.shDay)
                    picker.setInitDate(pCal)
                }
                picker.show()
            }
        })

        // Mirror of the upper-date handler for the lower bound, writing date1temp and tv_d_date1.
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_d_date1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val typeFace = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")

                val picker = PersianDatePickerDialog(context)
                        .setPositiveButtonString(getString(R.string.selection))
                        .setNegativeButton("انصراف")
                        .setTodayButton("امروز")
                        .setTodayButtonVisible(true)
                        .setPickerBackgroundColor(Color.WHITE)
                        .setMinYear(1300)
                        .setMaxYear(1450)
                        .setTypeFace(typeFace)
                        .setTitleColor(Color.WHITE)
                        .setTitleType(2)
                        .setListener(object : Listener {
                            override fun onDateSelected(persianCalendar: PersianCalendar) {
                                val pDate = PersianDate()
                                pDate.initJalaliDate(persianCalendar.persianYear, persianCalendar.persianMonth, persianCalendar.persianDay)
                                date1temp = pDate.time!!
                                dialogViewFilter.findViewById<TextView>(R.id.tv_d_date1).text = baseActivity!!.getSolarDateTextShort(date1temp)
                            }

                            override fun onDismissed() {

                            }
                        })

                if (date1temp > 0) {
                    val pDate = PersianDate(date1temp)
                    val pCal = PersianCalendar()
                    pCal.setPersianDate(pDate.shYear, pDate.shMonth, pDate.shDay)
                    picker.setInitDate(pCal)
                }
                picker.show()
            }
        })

        // The toolbar button and the header's btn_filter both go through showDialogFilter, so the
        // dialog is always refilled from the committed values before it shows.
        view.findViewById<ImageButton>(R.id.btn_filters).setOnClickListener { showDialogFilter() }

        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)

        // Adds a vertical divider that uses the inset drawable for decoration type 1.
        val decoration = ItemDecorations.vertical(context)
                .type(1, R.drawable.item_decorator_start_70dp)
                .create()
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(decoration)

        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        // Only rows built with itemType 1 in getDataList open the invoice view; taps on the header
        // item are ignored.
        mAdapter.setOnItemClickListener(OnItemClickListener { adapter, _, position ->
            val invoice = adapter.getItem(position) as InvoiceItems
            if (adapter.getItemViewType(position) == 1) {
                parentFrag.mFragmentNavigation!!.pushFragment(InvoiceViewFragment.newInstance(invoice.id))
            }
        })

        // Long press on an invoice row opens a bottom sheet whose menu depends on the tab type and
        // on whether the invoice is settled.
        mAdapter.setOnItemLongClickListener(OnItemLongClickListener { adapter, _, position ->
            val invoice = adapter.getItem(position) as InvoiceItems
            if (adapter.getItemViewType(position) == 1) {
                // Types 2 and 3 use the payment menus, types 4 and 5 the receive menus, and type 6
                // only edit and delete. For example, type 4 with checkout 0 picks
                // long_menu_invoice_receive_checkout. Any other type yields 0, which is passed to
                // setMenu as it stands.
                val longMenu = when(invoiceType) {
                    2,3 -> {
                        if (invoice.checkout == 0) R.menu.long_menu_invoice_payment_checkout
                        else R.menu.long_menu_invoice_payment_not_checkout
                    }
                    4, 5 -> {
                        if (invoice.checkout == 0) R.menu.long_menu_invoice_receive_checkout
                        else R.menu.long_menu_invoice_receive_not_checkout
                    }
                    6 ->
                        R.menu.long_menu_edit_delete
                    else ->
                        0
                }

                // The menu items route to three actions: edit opens FragmentActivity with the
                // invoice id, checkout asks the server to change the invoice's checkout state, and
                // delete asks for confirmation first.
                BottomSheetBuilder(context, R.style.AppTheme_BottomSheetDialog)
                        .setMode(BottomSheetBuilder.MODE_LIST)
                        .setMenu(longMenu)
                        .setItemTextColorResource(R.color.main_color)
                        .setIconTintColorResource(R.color.grey_60)
                        .setItemClickListener(object : BottomSheetItemClickListener {
                            override fun onBottomSheetItemClick(item: MenuItem) {
                                when (item.itemId) {
                                    R.id.action_edit -> {
                                        val intent = Intent(context, FragmentActivity::class.java)
                                        intent.putExtra("FragmentName", "CartFragment")
                                        intent.putExtra("edit_id", invoice.id)
                                        requireActivity().startActivity(intent)
                                    }
                                    R.id.action_checkout-> {
                                        // Sends the checkout change through communicateServer.
                                        // Only a success result shows a toast and reloads; a
                                        // failure produces no feedback here.
                                        communicateServer!!.sendData(apiService.changeInvoiceCheckout(apiToken, 5, lastTaskId, invoice.id), object : CustomCallListener {
                                            override fun onResult(success: Boolean, error: String, message: String) {
                                                if (success) {
                                                    MDToast.makeText(context, "تغییر وضعیت فاکتور با موفقیت انجام شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                                    getData(true)
                                                }
                                            }
                                        })
                                    }
                                    R.id.action_delete -> {
                                        // The server delete is sent only from the confirm button.
                                        // The confirm dialog is dismissed before the request goes
                                        // out, and the list reloads only on success.
                                        val dialog = CustomErrorDialog(requireContext(), message = "آیا از حذف این فاکتور مطمئن هستید؟", done = "حذف", cancel = "انصراف", myListener = object : CustomErrorDialog.OnDialogClickListener {
                                            override fun onDialogDoneClick(dialog1: Dialog) {
                                                dialog1.dismiss()

                                                communicateServer!!.sendData(apiService.deleteInvoice(apiToken, 5, lastTaskId, invoice.id), object : CustomCallListener {
                                                    override fun onResult(success: Boolean, error: String, message: String) {
                                                        if (success) {
                                                            getData(true)
                                                            MDToast.makeText(context, "فاکتور با موفقیت حذف شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                                        }
                                                    }
                                                })
                                            }

                                            override fun onDialogCancelClick(dialog1: Dialog) {
                                                dialog1.dismiss()
                                            }

                                        })
                                        dialog.show()
                                    }
                                }
                            }
                        }).createDialog().show()
            }
            // Returns true for every position, header included, so the long click is always
            // consumed.
            true
        })

        // Child views of a row show tooltips, while the header's buttons open the totals or the
        // filter dialog. The view type picks which set of ids applies.
        mAdapter.setOnItemChildClickListener(OnItemChildClickListener { adapter, view1, position ->
            val invoice = adapter.getItem(position) as InvoiceItems
            if (adapter.getItemViewType(position) == 1) {
                when (view1.id) {
                    R.id.btn_num -> {
                        val typeFace = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")

                        Tooltip.Builder(view1)
                                .setText(invoice.no.toString())
                                .setTextColor(Color.WHITE)
                                .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorTooltip))
                                .setTextSize(12f)
                                .setCornerRadius(15f)
                                .setMargin(10f)
                                .setCancelable(true)
                                .setTypeface(typeFace)
                                .show()
                    }
                    // Chooses the tooltip text by settlement. A settled invoice gets the paid or
                    // received label. An unsettled one with reg above 0 gets the partial label.
                    // Otherwise, or for type 6, the text stays empty. For example, type 4 with
                    // checkout 0 and reg 150 gives the receive-side partial label.
                    R.id.btn_invoice_status -> {
                        var tooltipText = ""
                        if (invoiceType != 6) {
                            if (invoice.checkout == 1)
                                tooltipText = if (invoiceType == 2 || invoiceType == 3)
                                    "پرداخت شده"
                                else
                                    "دریافت شده"
                            else if (invoice.reg > 0)
                                tooltipText = if (invoiceType == 2 || invoiceType == 3)
                                    "پرداخت ناقص"
                                else
                                    "دریافت ناقص"
                        }
                        val typeFace = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")

                        Tooltip.Builder(view1)
                                .setText(tooltipText)
                                .setTextColor(Color.WHITE)
                                .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorTooltip))
                                .setTextSize(12f)
                                .setCornerRadius(15f)
                                .setMargin(10f)
                                .setCancelable(true)
                                .setTypeface(typeFace)
                                .show()
                    }
                    R.id.btn_due_date -> {
                        val typeFace = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")

                        Tooltip.Builder(view1)
                                .setText(baseActivity!!.getSolarDateTextShort(invoice.dueDate))
                                .setTextColor(Color.WHITE)
                                .setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorTooltip))
                                .setTextSize(12f)
                                .setCornerRadius(15f)
                                .setMargin(10f)
                                .setCancelable(true)
                                .setTypeface(typeFace)
                                .show()
                    }
                }
            } else if (adapter.getItemViewType(position) == 2) {
                // Ids here belong to the header item built with itemType 2 in getDataList.
                when (view1.id) {
                    R.id.btn_remain -> {
                        // Both queries run on the main thread and fill the dialog's text views
                        // before it is shown, so the dialog opens already showing current numbers.
                        getInvoiceRemain()
                        getInvoiceDueDate()
                        dialogRemain.show()
                    }
                    R.id.btn_filter -> showDialogFilter()
                }
            }
        })
    }


    /**
     * Counts the unsettled invoices of this type whose due time is at or before baseActivity's
     * current time, and sums what is still owed on them into the remain dialog's due fields.
     */
    @SuppressLint("SetTextI18n")
    private fun getInvoiceDueDate() {
        // Per invoice, the second column is the cart total plus transportation, and the third adds
        // up the sums from tbl_SubReceives and tbl_SubPayments. Each sum is grouped by invoice in
        // a subquery, so an invoice appears once however many rows it has.
        val query = "SELECT `invoice`.`invoice_Id`, `cart`.`total` + `invoice`.`invoice_TransportationPrice`, ifnull(`payment`.`sum`, 0) + ifnull(`receive`.`sum`, 0) FROM `tbl_Invoices` `invoice` LEFT JOIN (SELECT `cart_InvoiceId`, ifnull(sum(`cart_TotalPrice`), 0) `total` FROM `tbl_Cart` GROUP BY `cart_InvoiceId`) `cart` ON `cart`.`cart_InvoiceId` = `invoice`.`invoice_Id` LEFT JOIN (SELECT `sub_InvoiceId`, ifnull(sum(`sub_Price`), 0) `sum` FROM `tbl_SubReceives` GROUP BY `sub_InvoiceId`) `payment` ON `payment`.`sub_InvoiceId` = `invoice`.`invoice_Id`  LEFT JOIN (SELECT `sub_InvoiceId`, ifnull(sum(`sub_Price`), 0) `sum` FROM `tbl_SubPayments` GROUP BY `sub_InvoiceId`) `receive` ON `receive`.`sub_InvoiceId` = `invoice`.`invoice_Id` WHERE `invoice`.`invoice_DueTime` <= ${baseActivity!!.time} AND `invoice`.`invoice_Type` = $invoiceType AND `invoice`.`invoice_Checkout` = 0"
        val cursor = BaseActivity.db?.rawQuery(query, null)
        var price: Long = 0
        var count: Long = 0
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {

                    // Only invoices with something still owed count. For example, a total of 500
                    // with 200 paid adds 1 to count and 300 to price, while 600 paid on 500 is
                    // skipped rather than subtracted.
                    if (cursor.getLong(1) > cursor.getLong(2)) {
                        count ++
                        price += cursor.getLong(1) - cursor.getLong(2)
                    }

                    cursor.moveToNext()
                }
            }
        }
        // Safe-call close, since db can be null and leave cursor null; the counters then stay 0
        // and the dialog shows zero.
        cursor?.close()

        dialogViewRemain.findViewById<DrawMeTextView>(R.id.tv_due_amount).text = count.toString()
        dialogViewRemain.findViewById<TextView>(R.id.tv_due_price).text = baseActivity!!.currency!!.getMoneyText(price, true, false, false)
    }

    /**
     * Same computation as getInvoiceDueDate, but without the due-time condition, so it covers
     * every unsettled invoice of this type and fills the clear fields.
     */
    @SuppressLint("SetTextI18n")
    private fun getInvoiceRemain() {
        // Differs from the due query only in the missing invoice_DueTime test; keep the two joins
        // the same so that both dialog rows sum what is owed in the same way.
        val query = "SELECT `invoice`.`invoice_Id`, `cart`.`total` + `invoice`.`invoice_TransportationPrice`, ifnull(`payment`.`sum`, 0) + ifnull(`receive`.`sum`, 0) FROM `tbl_Invoices` `invoice` LEFT JOIN (SELECT `cart_InvoiceId`, ifnull(sum(`cart_TotalPrice`), 0) `total` FROM `tbl_Cart` GROUP BY `cart_InvoiceId`) `cart` ON `cart`.`cart_InvoiceId` = `invoice`.`invoice_Id` LEFT JOIN (SELECT `sub_InvoiceId`, ifnull(sum(`sub_Price`), 0) `sum` FROM `tbl_SubReceives` GROUP BY `sub_InvoiceId`) `payment` ON `payment`.`sub_InvoiceId` = `invoice`.`invoice_Id`  LEFT JOIN (SELECT `sub_InvoiceId`, ifnull(sum(`sub_Price`), 0) `sum` FROM `tbl_SubPayments` GROUP BY `sub_InvoiceId`) `receive` ON `receive`.`sub_InvoiceId` = `invoice`.`invoice_Id` WHERE `invoice`.`invoice_Type` = $invoiceType AND `invoice`.`invoice_Checkout` = 0"
        val cursor = BaseActivity.db?.rawQuery(query, null)
        var price: Long = 0
        var count: Long = 0
        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {

                    if (cursor.getLong(1) > cursor.getLong(2)) {
                        count ++
                        price += (cursor.getLong(1) - cursor.getLong(2))
                    }

                    cursor.moveToNext()
                }
            }
        }
        cursor?.close()

        dialogViewRemain.findViewById<DrawMeTextView>(R.id.tv_clear_amount).text = count.toString()
        dialogViewRemain.findViewById<TextView>(R.id.tv_clear_price).text = baseActivity!!.currency!!.getMoneyText(price, true, false, false)
    }


    /**
     * Each resume goes through BaseFragment's getLoadData rather than calling getData directly.
     */
    override fun onResume() {
        super.onResume()
        getLoadData()
    }

    /**
     * Cancels the pending load. Because withContext throws on return when its job was cancelled,
     * getData then never reaches setNewInstance or the view updates.
     */
    override fun onPause() {
        super.onPause()
        mainJob?.cancel()
    }


    /**
     * Loading requests from BaseFragment are dropped while there is no view, because getData calls
     * requireView.
     */
    override fun onLoadData(i: Boolean) {
        super.onLoadData(i)

        if (view == null)
            return

        getData(i)
    }

    /**
     * Refills the reused dialog from the committed filter values and then shows it. Edits made
     * before an earlier dismiss without Done are thus overwritten.
     */
    @SuppressLint("SetTextI18n")
    private fun showDialogFilter() {
        // Resets the working dates so the pickers and Done start from the committed bounds.
        date1temp = date1
        date2temp = date2

        if (num1 > 0) dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_d_num1).setText(num1.toString())
        else dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_d_num1).text?.clear()
        if (num2 > 0) dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_d_num2).setText(num2.toString())
        else dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_d_num2).text?.clear()
        if (date1 > 0) dialogViewFilter.findViewById<TextView>(R.id.tv_d_date1).text = baseActivity!!.getSolarDateTextShort(date1)
        else dialogViewFilter.findViewById<TextView>(R.id.tv_d_date1).text = "از تاریخ"
        if (date2 > 0) dialogViewFilter.findViewById<TextView>(R.id.tv_d_date2).text = baseActivity!!.getSolarDateTextShort(date2)
        else dialogViewFilter.findViewById<TextView>(R.id.tv_d_date2).text = "تا تاریخ"

        // Restores the radio button for the committed state, using the same 0 to 3 order that Done
        // reads.
        when (state) {
            0 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).isChecked = true
            1 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_wait_receive).isChecked = true
            2 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_received).isChecked = true
            3 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_due_date).isChecked = true
        }

        // Types 2 and 3 get the vendor and payment wording, and types 4 and 5 the customer and
        // receive wording. Type 6 hides the contact and status controls, matching getDataList,
        // which skips the contact clause for type 6.
        when (invoiceType) {
            2,3 -> {
                dialogViewFilter.findViewById<TextView>(R.id.tv_contact_title).text = "فروشنده"
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_wait_receive).text = "منتظر پرداخت"
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_received).text = "پرداخت شده"
            }
            4,5 -> {
                dialogViewFilter.findViewById<TextView>(R.id.tv_contact_title).text = "مشتری"
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_wait_receive).text = "منتظر دریافت"
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_received).text = "دریافت شده"
            }
            // Views are only hidden, never shown again, which suits a fragment whose type stays
            // fixed for its lifetime.
            6 -> {
                dialogViewFilter.findViewById<LinearLayout>(R.id.linear_contact).visibility = View.GONE
                dialogViewFilter.findViewById<RadioGroup>(R.id.group_type).visibility = View.GONE
            }
        }

        dialogFilter.show()
    }

    /**
     * Reloads the list. With progress true the loading view shows first, and
     * onLoadFromServer(progress) is called after the local list is in place.
     */
    fun getData(progress: Boolean) {
        if (progress)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE

        // A fresh MainScope per call runs the coroutine on the main thread, while getDataList
        // switches to Dispatchers.Default for the query.
        mainJob = MainScope().launch {
            val item = getDataList()

            // The view may have been destroyed during the query; without this check requireView
            // below would throw.
            if (view == null)
                return@launch

            mAdapter.setNewInstance(item)

            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE

            // A count of 1 means only the header item came back, so the empty view replaces the
            // list.
            if (mAdapter.itemCount == 1) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }

            // Runs even when the local list is empty, with the same progress flag.
            onLoadFromServer(progress)
        }
    }

    /**
     * Builds the adapter list for this tab: a header item first, then one itemType 1 row per
     * matching invoice, newest first.
     */
    suspend fun getDataList() = withContext(Dispatchers.Default) {
        val list = ArrayList<InvoiceItems>()
        val args = ArrayList<String>()

        // Selects, per invoice, its number, time, due time, contact alias, cart item count, total
        // with transportation, amount paid and checkout flag. Each sum comes from a per-invoice
        // grouped subquery, so the joins add no duplicate rows.
        var query = "SELECT `invoice`.`invoice_Id`, `invoice`.`invoice_Number`, `invoice`.`invoice_Time`, `invoice`.`invoice_DueTime`, `invoice`.`invoice_ContactId`, ifnull(`contact`.`contact_Alias`, 0), `cart`.`count`, `cart`.`sum` + `invoice`.`invoice_TransportationPrice`, ifnull(`payment`.`sum`, 0) + ifnull(`receive`.`sum`, 0), `invoice`.`invoice_Checkout` FROM `tbl_Invoices` `invoice` LEFT JOIN (SELECT `contact_Id`, `contact_Alias` FROM `tbl_Contacts`) `contact` ON `contact`.`contact_Id` = `invoice`.`invoice_ContactId` LEFT JOIN (SELECT `cart_InvoiceId`, ifnull(sum(`cart_Amount`), 0) AS `count`, ifnull(sum(`cart_TotalPrice`), 0) AS `sum` FROM `tbl_Cart` GROUP BY `cart_InvoiceId`) `cart` ON `cart`.`cart_InvoiceId` = `invoice`.`invoice_Id` LEFT JOIN (SELECT `sub_InvoiceId`, ifnull(sum(`sub_Price`), 0) `sum` FROM `tbl_SubReceives` GROUP BY `sub_InvoiceId`) `payment` ON `payment`.`sub_InvoiceId` = `invoice`.`invoice_Id`  LEFT JOIN (SELECT `sub_InvoiceId`, ifnull(sum(`sub_Price`), 0) `sum` FROM `tbl_SubPayments` GROUP BY `sub_InvoiceId`) `receive` ON `receive`.`sub_InvoiceId` = `invoice`.`invoice_Id` WHERE `invoice`.`invoice_Type` = $invoiceType"
        // The contact text is bound as a ? argument, while the numeric filters below are Longs
        // spliced straight into the string.
        if (invoiceType != 6) {
            // contact filter is user input, bound as an argument
            query += " AND `contact`.`contact_Alias` LIKE ?"
            args.add("%$contact%")
        }
        // Each bound is added only when above 0. For example, num1 = 10 with num2 = 0 gives only
        // invoice_Number >= 10.
        if (num1 > 0) query += " AND `invoice`.`invoice_Number` >= $num1"
        if (num2 > 0) query += " AND `invoice`.`invoice_Number` <= $num2"
        if (date1 > 0) query += " AND `invoice`.`invoice_Time` >= $date1"
        if (date2 > 0) query += " AND `invoice`.`invoice_Time` <= $date2"
        // State 0, like any value other than 1 to 3, adds no status clause, so every checkout
        // state is listed.
        when (state) {
            1 -> query += " AND `invoice`.`invoice_Checkout` = 0"
            2 -> query += " AND `invoice`.`invoice_Checkout` = 1"
            // The due filter uses baseActivity's time at query time, so a reload can bring in
            // invoices that have newly fallen due.
            3 -> query += " AND `invoice`.`invoice_Checkout` = 0 AND `invoice`.`invoice_DueTime` <= ${baseActivity!!.time}"
        }
        // Ordering by id after time keeps invoices that share a time in a stable order.
        query += " ORDER BY `invoice`.`invoice_Time` DESC, `invoice`.`invoice_Id` DESC;"

        // The args array is empty for type 6, matching a query with no placeholder.
        val cursor = BaseActivity.db?.rawQuery(query, args.toTypedArray())

        // The header item is always first, even when the query fails or returns nothing, which is
        // what the itemCount == 1 check in getData relies on.
        list.add(InvoiceItems(2, 0, 0, 0, 0, "", 0, 0, 0, 0))

        if (cursor != null && cursor.count > 0) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // Once the job is cancelled the loop keeps walking the cursor but adds
                    // nothing. The cancelled withContext then throws on return, so this partial
                    // list is not used.
                    if (mainJob?.isCancelled == false) {
                        // Column 4, the contact id, is skipped. The mapping is 5 to contact, 6 to
                        // cartCount, 7 to price, 8 to reg and 9 to checkout, so any change to the
                        // SELECT order must be matched here.
                        list.add(InvoiceItems(
                                itemType = 1,
                                id = cursor.getLong(0),
                                no = cursor.getLong(1),
                                date = cursor.getLong(2),
                                dueDate = cursor.getLong(3),
                                contact = cursor.getString(5),
                                price = cursor.getLong(7),
                                reg = cursor.getLong(8),
                                cartCount = cursor.getLong(6),
                                checkout = cursor.getInt(9)
                        ))
                    }
                    cursor.moveToNext()
                }
            }
        }
        cursor?.close()

        // Returned as the withContext result, and so as the value getData passes to
        // setNewInstance.
        list
    }

}
