/*
 * Shows the payments stored in the local database as a list, with a filter dialog and row actions
 * to open, edit or delete a payment. onAttach builds the filter dialog and the adapter,
 * onViewCreated wires every listener, and data is loaded through getData from onLoadData and from
 * the dialog's buttons. getData runs fillDataList off the main thread, which builds its query from
 * three shared filter fields (paymentType, search, num) and returns a header row followed by one
 * MovementItems per payment. The text fields in the dialog write the search and num filters as the
 * user types, the dialog's buttons reload the list, and onPause cancels a load that is still
 * running.
 */
package com.finance.ino.movement.payment.list

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.MovementItems
import com.finance.ino.movement.MovementFragment
import com.finance.ino.movement.payment.view.PaymentViewFragment
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.result.ResultTask
import com.finance.ino.utils.custom.CustomEditText
import com.finance.materialdesigntoast.MDToast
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

import retrofit2.Call

class PaymentFragment : BaseFragment() {

    companion object {
        /**
         * The arguments bundle is empty, so every instance starts with no filter and loads all
         * payments.
         */
        fun newInstance(): PaymentFragment {
            val args = Bundle()
            val fragment = PaymentFragment()
            fragment.arguments = args
            return fragment
        }
    }


    /**
     * Set in onAttach by casting the parent fragment, so this fragment must be hosted inside a
     * MovementFragment or attaching throws.
     */
    private var parentFrag: MovementFragment? = null

    /**
     * Inflated once per attach and reused each time the filter dialog opens, so the radio buttons
     * and text fields keep their state between openings until showDialogFilter overwrites it.
     */
    private lateinit var dialogViewFilter: View
    private lateinit var dialogFilter: AlertDialog

    /**
     * Created in onAttach with no data; getData replaces its contents after each load.
     */
    private lateinit var mAdapter: PaymentAdapter

    /**
     * Payment type filter: 0 means all types, and 1 to 3 match the radio buttons in the filter
     * dialog and are compared with payment_Type in the query.
     */
    private var paymentType = 0
    /**
     * Text matched anywhere in payment_Description; when it is empty the LIKE pattern becomes
     * "%%".
     */
    private var search = ""
    /**
     * Exact payment number filter; it is used only when it is not blank.
     */
    private var num = ""


    /**
     * Job of the latest load, cancelled in onPause and checked while rows are read in
     * fillDataList.
     */
    private var mainJob: Job? = null

    /**
     * Builds the dialog and adapter here rather than in onViewCreated, so they exist before any
     * listener in onViewCreated refers to them.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        parentFrag = parentFragment as MovementFragment

        // The dialog view is inflated without a parent because the AlertDialog supplies its own
        // container through setView.
        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(
            context,
            R.layout.dialog_filter_movement, null
        )
        builder.setView(dialogViewFilter)
        dialogFilter = builder.create()

        mAdapter = PaymentAdapter(null, context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_movement_tabs, container, false)
    }

    /**
     * Wires the filter dialog, the list and the adapter's click handlers; no data is loaded here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageView>(R.id.img_empty)
            .setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_empty_payment))
        view.findViewById<TextView>(R.id.tv_empty).text = "هیچ پرداختی یافت نشد"

        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_description).addTextChangedListener(CustomEditText(dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_description)))

        // Clears all three filters and reloads with the progress view shown, so the list goes back
        // to every payment.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter).setOnClickListener {
            paymentType = 0
            num = ""
            search = ""
            getData(true)
            dialogFilter.dismiss()
        }

        // Only paymentType is read here, because the text watchers below have already copied the
        // number and description into num and search as they were typed.
        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_filter_done).setOnClickListener {
            paymentType = when {
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).isChecked -> 0
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_contact).isChecked -> 1
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_income_expense).isChecked -> 2
                dialogViewFilter.findViewById<RadioButton>(R.id.radio_other).isChecked -> 3
                else -> 0
            }

            getData(true)
            dialogFilter.dismiss()
        }

        // The same dialog can also be opened from the adapter's btn_default child view.
        view.findViewById<ImageButton>(R.id.btn_filters).setOnClickListener { showDialogFilter() }

        // Updates num on every keystroke, so typed text stays in the field even when the dialog is
        // closed without pressing a button, and it is used by the next load.
        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    num = s!!.toString().trim()
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })

        // The second watcher on txt_description; it keeps search in step with the field, trimmed
        // of surrounding spaces.
        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_description).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    search = s!!.toString().trim()
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })

        // The decoration is added in onViewCreated, so each new view gets one decoration.
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        val decoration = ItemDecorations.vertical(context)
            .type(
                1,
                R.drawable.item_decorator
            )
            .create()
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(decoration)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter

        // Only rows of view type 1 open the payment's detail screen, using the row's id; taps on
        // other view types do nothing here.
        mAdapter.setOnItemClickListener { adapter, v, position ->
            val item = adapter.getItem(position) as MovementItems
            when (adapter.getItemViewType(position)) {
                1 -> {
                    mFragmentNavigation!!.pushFragment(PaymentViewFragment.newInstance(item.id))
                }
            }
        }

        // Long-press on a payment row opens a bottom sheet with edit and delete actions for that
        // row's item.
        mAdapter.setOnItemLongClickListener { adapter, v, position ->
            val item = adapter.getItem(position) as MovementItems
            when (adapter.getItemViewType(position)) {
                1 -> {
                    BottomSheetBuilder(context, R.style.AppTheme_BottomSheetDialog)
                        .setMode(BottomSheetBuilder.MODE_LIST)
                        .setMenu(R.menu.long_menu_edit_delete)
                        .setItemTextColorResource(R.color.main_color)
                        .setIconTintColorResource(R.color.grey_60)
                        .setItemClickListener(object : BottomSheetItemClickListener {
                            override fun onBottomSheetItemClick(item1: MenuItem) {
                                when (item1.itemId) {
                                    R.id.action_delete -> {
                                        // Deletion needs a confirmation; cancelling only closes
                                        // the confirmation dialog.
                                        CustomErrorDialog(
                                            requireContext(),
                                            "آیا از حذف این پرداخت مطمئن هستید؟",
                                            "حذف",
                                            "انصراف",
                                            object : CustomErrorDialog.OnDialogClickListener {
                                                override fun onDialogDoneClick(dialog: Dialog) {
                                                    dialog.dismiss()

                                                    // The request carries the API token, the constant 5,
                                                    // lastTaskId and the payment's id, all taken from
                                                    // the base fragment apart from the id.
                                                    val call: Call<ResultTask> =
                                                        apiService.deletePayment(
                                                            apiToken,
                                                            5,
                                                            lastTaskId,
                                                            item.id
                                                        )
                                                    communicateServer!!.sendData(
                                                        call,
                                                        object : CustomCallListener {
                                                            override fun onResult(
                                                                result: Boolean,
                                                                error: String,
                                                                text1: String
                                                            ) {
                                                                // On success the list is reloaded with the progress
                                                                // view shown and a success toast appears; a failed
                                                                // result shows nothing here.
                                                                if (result) {
                                                                    getData(true)
                                                                    MDToast.makeText(
                                                                        context,
                                                                        "پرداخت با موفقیت حذف شد",
                                                                        MDToast.LENGTH_SHORT,
                                                                        MDToast.TYPE_SUCCESS
                                                                    ).show()
                                                                }
                                                            }
                                                        })
                                                }

                                                override fun onDialogCancelClick(dialog: Dialog) {
                                                    dialog.dismiss()
                                                }

                                            }).show()
                                    }
                                    // Editing opens FragmentActivity with a fragment name and the
                                    // payment's id as extras; the list is not reloaded from here.
                                    R.id.action_edit -> {
                                        val addIntent = Intent(context, FragmentActivity::class.java)
                                        addIntent.putExtra(
                                            "FragmentName",
                                            "PaymentFragment"
                                        )
                                        addIntent.putExtra("edit_id", item.id)
                                        requireActivity().startActivity(addIntent)
                                    }
                                }
                            }

                        })
                        .createDialog().show()
                }
            }
            // Returns true so the long press is reported as handled.
            true
        }

        // Child views inside a row: btn_default opens the filter dialog, and btn_help and
        // btn_description show a tooltip with the row's payment number or description.
        mAdapter.setOnItemChildClickListener { adapter, v, position ->
            val item = adapter.getItem(position) as MovementItems
            when (v.id) {
                R.id.btn_default -> {
                    showDialogFilter()
                }
                R.id.btn_help -> {
                    // The typeface is loaded from assets on each tap, so the tooltip text uses
                    // this font instead of the default.
                    val fontNameathans =
                        Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
                    Tooltip.Builder(v)
                        .setText(item.num.toString())
                        .setTextColor(Color.WHITE)
                        .setBackgroundColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.colorTooltip
                            )
                        )
                        .setTextSize(12F)
                        .setCornerRadius(15F)
                        .setMargin(10F)
                        .setCancelable(true)
                        .setTypeface(fontNameathans)
                        .show()
                }
                R.id.btn_description -> {
                    val fontNameathans =
                        Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
                    Tooltip.Builder(v)
                        .setText(item.description)
                        .setTextColor(Color.WHITE)
                        .setBackgroundColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.colorTooltip
                            )
                        )
                        .setTextSize(12F)
                        .setCornerRadius(15F)
                        .setMargin(10F)
                        .setCancelable(true)
                        .setTypeface(fontNameathans)
                        .show()
                }
            }
        }
    }

    /**
     * getLoadData comes from BaseFragment and is called each time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        getLoadData()
    }

    /**
     * Runs the load only while a view exists, because getData calls requireView and would throw
     * without one.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        if (view == null)
            return
        getData(progress)
    }

    /**
     * Cancelling the job stops fillDataList from adding more rows and stops the list update that
     * would follow it.
     */
    override fun onPause() {
        super.onPause()
        mainJob?.cancel()
    }

    /**
     * Sets the dialog's controls from the current filter fields before showing it, so a choice
     * left unconfirmed in an earlier opening is replaced by the filter actually in effect.
     */
    private fun showDialogFilter() {
        // Any paymentType outside 0 to 3 leaves the radio selection as it was.
        when (paymentType) {
            0 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).isChecked = true
            1 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_contact).isChecked = true
            2 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_income_expense).isChecked = true
            3 -> dialogViewFilter.findViewById<RadioButton>(R.id.radio_other).isChecked = true
        }
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_all).text = "تمام پرداخت ها"
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_contact).text = "پرداخت به شخص"
        dialogViewFilter.findViewById<RadioButton>(R.id.radio_income_expense).text = "بابت هزینه"
        dialogViewFilter.findViewById<TextView>(R.id.tv_title).text = "فیلتر پرداخت ها"
        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num).hint = "شماره پرداخت"
        // Setting the text fires the text watchers, which write back the same trimmed values into
        // search and num.
        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_description).setText(search)
        dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num).setText(num)

        dialogFilter.show()
    }

    /**
     * Shows the progress view only when progress is true, starts a new load on the main scope and
     * keeps its job in mainJob. When the load finishes it fills the adapter, hides the progress
     * view and switches between the list and the empty view.
     */
    fun getData(progress: Boolean) {

        if (progress)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE

        // Calling this again before a load ends replaces mainJob, so onPause cancels only the most
        // recent load.
        mainJob = MainScope().launch {
            val list = fillDataList()

            // The fragment's view can be destroyed while the query runs; returning here avoids
            // touching views that no longer exist.
            if (view == null)
                return@launch

            // Replaces the whole adapter list, including the header row, with the new result.
            mAdapter.setNewInstance(list)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE

            // Only the header row means there are no payments
            if (mAdapter.itemCount == 1) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }
            // Passes the same progress flag to the base fragment once the local list is shown.
            this@PaymentFragment.onLoadFromServer(progress)
        }
    }

    /**
     * Runs on Dispatchers.Default and returns a list that always starts with one header item (view
     * type 2), followed by one item per matching payment. Payments come newest first, and payments
     * with equal times are ordered by descending id.
     */
    private suspend fun fillDataList(): MutableList<MovementItems> =
        withContext(Dispatchers.Default) {
            val paymentList = mutableListOf<MovementItems>()

            // The query's columns by index: 0 id, 1 number, 2 type, 3 description, 4 time, 5 sum
            // of sub-payment prices, 6 invoice id, 7 account name, 8 detail name. Column 8 comes
            // from contacts, sources or products, depending on the account's detail type; the
            // ifnull calls turn a missing account or detail into an empty string. Every join is a
            // LEFT JOIN, so payments without an account, detail or sub-payments still appear, and
            // the grouped subquery gives one sum per payment.
            var sql = "SELECT " +
                    "`payment`.`payment_Id`, " +
                    "`payment`.`payment_Number`, " +
                    "`payment`.`payment_Type`, " +
                    "`payment`.`payment_Description`, " +
                    "`payment`.`payment_Time`, " +
                    "`sub_payment`.`sum`, " +
                    "`payment`.`payment_InvoiceId`, " +
                    "ifnull(`account`.`account_Name`, ''), " +
                    "ifnull(" +
                    "CASE " +
                    "WHEN `account`.`account_DetailType` IN (2, 8) " +
                    "THEN `contact`.`contact_Alias` " +
                    "WHEN `account`.`account_DetailType` IN (3, 4, 5) " +
                    "THEN `source`.`source_Name` " +
                    "WHEN `account`.`account_DetailType` IN (6, 7) " +
                    "THEN `product`.`product_Name` " +
                    "END, " +
                    "'') " +
                    "FROM `tbl_Payments` `payment` " +
                    "LEFT JOIN (" +
                    "SELECT " +
                    "`account_Id`, " +
                    "`account_DetailType`, " +
                    "`account_Name` " +
                    "FROM `tbl_Accounts`) `account` ON `account`.`account_Id` = `payment`.`payment_AccountId` " +
                    "LEFT JOIN (" +
                    "SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source` ON `source`.`source_Id` = `payment`.`payment_DetailId` " +
                    "LEFT JOIN (" +
                    "SELECT `contact_Id`, `contact_Alias` FROM `tbl_Contacts`) `contact` ON `contact`.`contact_Id` = `payment`.`payment_DetailId` " +
                    "LEFT JOIN (" +
                    "SELECT `product_Id`, `product_Name` FROM `tbl_Products`) `product` ON `product`.`product_Id` = `payment`.`payment_DetailId` " +
                    "LEFT JOIN (" +
                    "SELECT " +
                    "`sub_PaymentId`, " +
                    "ifnull(sum(`sub_Price`), 0) AS `sum` " +
                    "FROM `tbl_SubPayments` " +
                    "GROUP BY `sub_PaymentId`) `sub_payment` ON `sub_payment`.`sub_PaymentId` = `payment`.`payment_Id` " +
                    "WHERE `payment`.`payment_Description` LIKE ?"
            // The description filter is a bound argument, so rows whose description is NULL never
            // match because LIKE on NULL is not true.
            val args = mutableListOf("%$search%")

            // The number filter is added only when num has text, and its argument goes after the
            // description argument in the same order as the placeholders.
            if (num.isNotBlank()) {
                sql += " AND `payment`.`payment_Number` = ?"
                args.add(num)
            }
            // Type 0 adds no condition, so all payment types are returned.
            sql += if (paymentType > 0)
                " AND `payment`.`payment_Type` = $paymentType"
            else
                ""
            // The payment id breaks ties between payments with the same time, so the order stays
            // the same from one load to the next.
            sql += " ORDER BY `payment`.`payment_Time` DESC, `payment`.`payment_Id` DESC;"

            // Header row shown above the payments
            paymentList.add(MovementItems(2, 0, "", 0, 0, "", 0, 0, 0))

            // If the database is null there is no cursor, and the list holds only the header row,
            // which getData shows as the empty view.
            val c = BaseActivity.db?.rawQuery(sql, args.toTypedArray())
            when {
                c != null && c.count > 0 -> {
                    if (c.moveToFirst()) {
                        do {
                            // After cancellation the loop keeps moving through the cursor but adds
                            // no more rows.
                            if (mainJob?.isCancelled == false) {
                                val item = MovementItems(
                                    1,
                                    c.getLong(0),
                                    when {
                                        // Payment type 1 shows only the detail name; other types
                                        // show "account / detail" when a detail name exists, for
                                        // example "Bank / Rent", and otherwise just the account
                                        // name.
                                        c.getInt(2) == 1 -> c.getString(8)
                                        c.getString(8).isNotBlank() -> c.getString(7) + " / " + c.getString(
                                            8
                                        )
                                        else -> c.getString(7)
                                    },
                                    c.getLong(1),
                                    c.getLong(4),
                                    c.getString(3),
                                    c.getLong(5),
                                    c.getInt(2),
                                    c.getLong(6)
                                )
                                paymentList.add(item)
                            }
                        } while (c.moveToNext())
                    }
                }
            }
            // Runs on every path, including an empty result, so the cursor is always closed when
            // one was returned.
            c?.close()
            return@withContext paymentList
        }
}
