/*
 * Shows the user's paid cheques read from the local database and lets them record a new first paid
 * cheque through a dialog that is sent to the server. onLoadData and the search box both lead to
 * getData, which runs fillChequeData off the main thread and hands the rows to the adapter. The
 * add dialog is built once in onAttach and reused. Its bank and amount fields open chooser screens
 * whose answers come back through onActivityResult under the two request codes. The fields bank,
 * chequeDate and search carry the current selections between these callbacks, and mainJob ties the
 * loading coroutine to the pause and reload cycle.
 */
package com.finance.ino.balance.fragment

import android.app.Activity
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
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.balance.adapter.PayChequeBalanceAdapter
import com.finance.ino.cheque.fragment.PayChequeViewFragment
import com.finance.ino.choose.CalculatorFragment
import com.finance.ino.choose.source.SourceChooseFragment
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.PayChequeItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.custom.ClearableEditText
import com.finance.ino.utils.custom.CustomEditText
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.materialdesigntoast.MDToast
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar
import com.finance.recycleritemdecoration.ItemDecorations
import com.finance.recycleritemdecoration.VerticalItemDecoration
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PayChequeBalanceFragment : BaseFragment() {

    /**
     * Request code for the calculator screen. It differs from requestBank (2), so onActivityResult
     * can tell which field the returned value belongs to.
     */
    private val requestPrice = 3
    /**
     * Source id of the chosen bank. 0 means none is chosen: the add button resets it to 0,
     * onActivityResult sets it, and the done button refuses to save while it is 0.
     */
    var bank: Long = 0
    /**
     * Due date taken from PersianDate.time. 0 means unset, and the done button requires it to be
     * non-zero.
     */
    internal var chequeDate: Long = 0
    /**
     * Trimmed search text. fillChequeData wraps it in % signs for the LIKE match on cheque number.
     */
    var search: String = ""

    /**
     * Dialog content and dialog are made in onAttach, so every listener wired in onViewCreated
     * works on the same instances each time the dialog is reopened.
     */
    private lateinit var dialogViewCheque: View
    private lateinit var dialogCheque: AlertDialog

    private lateinit var mAdapter: PayChequeBalanceAdapter

    private val requestBank = 2

    /**
     * Current loading coroutine. It is replaced by every getData call and cancelled in onPause.
     */
    private var mainJob: Job? = null

    /**
     * Builds the dialog and an adapter with no data here, so both exist before onViewCreated
     * attaches listeners and sets the adapter.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)

        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewCheque = View.inflate(context, R.layout.dialog_add_pay_cheque, null)
        builder.setView(dialogViewCheque)
        dialogCheque = builder.create()

        mAdapter = PayChequeBalanceAdapter(null, context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_cheque_balance, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pads the app bar down by the status bar height taken from the base activity.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, getBaseActivity()!!.getStatusBarHeight(), 0, 0)

        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        getBaseActivity()!!.setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))
        getBaseActivity()!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "چک های پرداختی"

        // The cast reads the pay-to field as a plain EditText so it can be handed to the
        // CustomEditText watcher on the same field.
        val payCheque = dialogViewCheque.findViewById<TextInputEditText?>(R.id.txt_cheque_pay_to) as EditText
        dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_pay_to).addTextChangedListener(CustomEditText(payCheque))

        // Scrolling down (dy > 0) hides the keyboard and the add button. Scrolling up (dy < 0)
        // shows the button again. dy == 0 changes nothing.
        view.findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    hideSoftInput()
                    if (view.findViewById<FloatingActionButton>(R.id.fab_add).isShown)
                        view.findViewById<FloatingActionButton>(R.id.fab_add).hide(true)
                }
                else if (dy < 0) {
                    if (view.findViewById<FloatingActionButton>(R.id.fab_add).isHidden)
                        view.findViewById<FloatingActionButton>(R.id.fab_add).show(true)
                }
            }
        })

        view.findViewById<ClearableEditText>(R.id.txt_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            // Every keystroke reloads with the spinner. Because getData cancels the earlier job,
            // only the latest search text ends up filling the list.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                search = p0!!.toString().trim()
                getData(true)
            }
        })

        dialogViewCheque.findViewById<LinearLayout>(R.id.linear_cheque_date).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The font is loaded from assets on each click, just before the picker is built.
                val face = Typeface.createFromAsset(requireContext().assets, "fonts/IRANSansMobileFa.ttf")
                val datePicker = PersianDatePickerDialog(context)
                        .setPositiveButtonString(getString(R.string.selection))
                        .setNegativeButton("انصراف")
                        .setTodayButton("امروز")
                        .setTodayButtonVisible(true)
                        .setPickerBackgroundColor(Color.WHITE)
                        .setMinYear(1300)
                        .setMaxYear(1450)
                        .setTypeFace(face)
                        .setTitleColor(Color.WHITE)
                        .setTitleType(2)
                        .setListener(object : Listener {
                            override fun onDateSelected(persianCalendar: PersianCalendar?) {
                                val persianDate = PersianDate()
                                // The picked Jalali year, month and day are turned into a
                                // PersianDate, whose time value becomes chequeDate and is shown as
                                // solar date text.
                                persianDate.initJalaliDate(persianCalendar!!.persianYear, persianCalendar.persianMonth, persianCalendar.persianDay)
                                chequeDate = persianDate.time!!
                                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_date).text = getBaseActivity()!!.getSolarDateText(chequeDate)
                            }

                            override fun onDismissed() {

                            }
                        })
                // When a date was already chosen, the picker opens on that date instead of its
                // default.
                if (chequeDate > 0) {
                    val persianDate = PersianDate(chequeDate)
                    val persianCalendar = PersianCalendar()
                    persianCalendar.setPersianDate(persianDate.shYear, persianDate.shMonth, persianDate.shDay)
                    datePicker.setInitDate(persianCalendar)
                }
                datePicker.show()
            }
        })

        dialogViewCheque.findViewById<LinearLayout>(R.id.linear_cheque_bank).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The result returns to onActivityResult with requestBank, where bank and the bank
                // label are filled in.
                startForResult(SourceChooseFragment.newInstance("bank"), requestBank)
            }
        })

        view.findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                // Clears the date, bank, amount label, cheque number and cheque number error
                // before showing the dialog, so a new entry does not start from the last one's
                // values. The pay-to text is not cleared here.
                chequeDate = 0
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_date).text = getString(R.string.selection)
                dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).isErrorEnabled = false
                bank = 0

                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text = getString(R.string.set)
                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).text?.clear()
                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_bank).text = getString(R.string.selection)

                dialogCheque.show()
            }
        })

        dialogViewCheque.findViewById<LinearLayout>(R.id.linear_cheque_price).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Only the digits of the current amount label are passed to the calculator. For
                // example, "1,250,000" becomes "1250000".
                startForResult(CalculatorFragment.newInstance(
                        dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text.toString().replace("\\D+".toRegex(), "").trim(), "مبلغ چک"), requestPrice)
            }
        })

        dialogViewCheque.findViewById<DrawMeButton>(R.id.btn_cheque_done).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                val persianPrice = dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text.toString()
                // The placeholder label counts as an amount of 0. Any other label is reduced to
                // its digits before toLong.
                val price = if (persianPrice.trim() == getString(R.string.set)) "0" else dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text.toString().replace("\\D+".toRegex(), "").trim()
                val longPrice = price.toLong()

                // Checks run in this order: bank, due date, amount, pay-to, cheque number. The
                // first failure shows its message and stops the save.
                if (bank == 0L) {
                    MDToast.makeText(context, "بانک  را مشخص کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    return
                }

                if (chequeDate == 0L) {
                    MDToast.makeText(context, "تاریخ سررسید چک را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    return
                }

                if (longPrice == 0L) {
                    MDToast.makeText(context, "مبلغ چک را وارد کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    return
                }

                if (!validateChequePayTo()) return
                if (!validateChequeNo()) return

                // Sends the token, the constant 5, the last task id, bank, date, amount and the
                // trimmed pay-to and cheque number texts.
                val call = getApiService()
                        .setFirstPayCheque(
                                BaseFragment.getApiToken(),
                                5,
                                getLastTaskId(),
                                bank,
                                chequeDate,
                                longPrice,
                                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_pay_to).text.toString().trim(),
                                dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).text.toString().trim())

                (getCommunicateServer()!!).sendData(call, object : CustomCallListener {
                    override fun onResult(success: Boolean, error: String, message: String) {
                        // Reloads the list and closes the dialog only on success while the
                        // fragment still has a view. On failure the dialog stays open, and nothing
                        // is shown here.
                        if (success && this@PayChequeBalanceFragment.view != null) {
                            getData(true)
                            dialogCheque.dismiss()
                            MDToast.makeText(context, "چک پرداختی با موفقیت ثبت شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                        }
                    }
                })
            }
        })

        dialogViewCheque.findViewById<DrawMeButton>(R.id.btn_cheque_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dialogCheque.dismiss()
            }
        })

        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)

        // Item decoration for view type 1 using the 70dp start-inset drawable, which matches the
        // cheque rows fillChequeData adds.
        val dividerItemDecoration: VerticalItemDecoration = ItemDecorations.vertical(context)
                .type(1, R.drawable.item_decorator_start_70dp)
                .create()
        view.findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(dividerItemDecoration)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter

        // Only cheque rows (type 1) open the detail screen by their id. The type 2 header row
        // added first by fillChequeData does nothing when tapped.
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val items = adapter.getItem(position) as PayChequeItems
            when (adapter.getItemViewType(position)) {
                1 -> getMFragmentNavigation()!!.pushFragment(PayChequeViewFragment.newInstance(items.id))
            }
        }
    }

    /**
     * Cancelling here stops a pending load from touching the list while the fragment is paused.
     * onResume starts loading again.
     */
    override fun onPause() {
        super.onPause()
        mainJob?.cancel()
    }

    override fun onResume() {
        super.onResume()
        getLoadData()
    }

    /**
     * Loads only while a view exists, because getData calls requireView.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)

        if (view == null) return

        getData(progress)
    }

    /**
     * A blank cheque number sets an error span on its input layout, moves focus to the field and
     * returns false. Otherwise it clears any earlier error and returns true.
     */
    fun validateChequeNo(): Boolean {
        if (dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).text.toString().isBlank()) {
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).error = (getBaseActivity()!!).errorSpan("شماره چک را وارد کنید")
            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_no).requestFocus()
            return false
        } else {
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_no).isErrorEnabled = false
        }
        return true
    }

    fun getData(progress: Boolean) {
        if (progress) {
            // The spinner is only shown when progress is true, but it is hidden after every load.
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        }
        // The job is stored so onPause can cancel it, and fillChequeData reads its cancelled flag
        // to stop adding rows. Each call cancels the earlier job before replacing the reference.
        mainJob?.cancel()
        mainJob = MainScope().launch {
            val self = fillChequeData()

            // The view may have been destroyed while the query ran, so the result is dropped in
            // that case.
            if (view == null) return@launch
            mAdapter.setNewInstance(self)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            // A count of 1 means only the header row is present and no cheque matched, so the
            // empty view replaces the list.
            if (mAdapter.itemCount == 1) {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE
            }

            // After the local rows are shown, the same progress flag is passed on to
            // onLoadFromServer.
            onLoadFromServer(progress)
        }
    }

    /**
     * Runs on Dispatchers.Default and returns a list whose first item is always the type 2 header,
     * followed by one type 1 item per matching row, newest sub_Id first.
     */
    suspend fun fillChequeData(): MutableList<PayChequeItems> = withContext(Dispatchers.Default) {

        val list = ArrayList<PayChequeItems>()

        // Selects cheques with sub_Type 4 and sub_ChequeFirstType 1. The LEFT JOIN keeps cheques
        // that have no matching source row, and their image column comes back null.
        val sql = "SELECT " +
                "`cheque`.`sub_Id`, " +
                "`cheque`.`sub_ChequeNo`, " +
                "`cheque`.`sub_ChequeTime`, " +
                "`cheque`.`sub_ChequeBankId`, " +
                "`cheque`.`sub_Price`, " +
                "`cheque`.`sub_ChequeStatus`, " +
                "`source`.`source_Image` " +
                "FROM `tbl_SubPayments` `cheque` " +
                "LEFT JOIN (SELECT `source_Id`, " +
                "`source_Image` " +
                "FROM `tbl_Sources`) `source` ON `source`.`source_Id` = `cheque`.`sub_ChequeBankId` " +
                "WHERE `cheque`.`sub_Type` = 4 " +
                "AND `cheque`.`sub_ChequeFirstType` = 1 " +
                "AND `cheque`.`sub_ChequeNo` LIKE ? " +
                "ORDER BY `sub_Id` DESC;"

        // Header placeholder with view type 2 and empty values. It is why an empty result still
        // has an item count of 1.
        list.add(PayChequeItems(2, 0L, "", 0L, 0L, "", 0L, 0))

        // For example, a search of "12" becomes "%12%" and matches any cheque number containing
        // 12. An empty search matches every non-null number. If db is null the cursor is null, and
        // only the header is returned.
        val cursor = BaseActivity.db?.rawQuery(sql, arrayOf("%$search%"))
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // rows are skipped once the loading job has been cancelled
                if (mainJob != null && !mainJob!!.isCancelled) {
                    // Columns are read in query order (0 id, 1 number, 2 time, 3 bank, 6 image, 4
                    // price, 5 status) to match the constructor's argument order.
                    list.add(PayChequeItems(1, cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3), cursor.getString(6), cursor.getLong(4), cursor.getInt(5)))
                }
                cursor.moveToNext()
            }
        }

        // Closed after the loop, including when the cursor held no rows.
        cursor?.close()
        return@withContext list
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == requestPrice) {
                // A returned amount of 0 restores the placeholder label, which the done button
                // then reads as 0. Any other amount is shown as money text.
                val price = data.getLongExtra("result", 0)
                if (price == 0L) {
                    dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text = (getString(R.string.set))
                } else {
                    dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_price).text = (getBaseActivity()!!.currency!!.getMoneyText(price, true, false, false))
                }
            } else if (requestCode == requestBank) {
                // A missing extra gives 0, which leaves the bank counted as not chosen.
                bank = data.getLongExtra("source_id", 0L)

                dialogViewCheque.findViewById<TextView>(R.id.tv_cheque_bank).text = getBaseActivity()!!.helper!!.getSourceName(bank)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow pops this fragment from the fragment navigation stack.
        return if (item.itemId == android.R.id.home) {
            getMFragmentNavigation()!!.popFragment()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Works the same way as validateChequeNo, but for the pay-to field and its input layout.
     */
    fun validateChequePayTo(): Boolean {
        if (dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_pay_to).text.toString().isBlank()) {
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_pay_to).error = (getBaseActivity()!!).errorSpan("در وجه را وارد کنید")
            dialogViewCheque.findViewById<TextInputEditText>(R.id.txt_cheque_pay_to).requestFocus()
            return false
        } else {
            dialogViewCheque.findViewById<TextInputLayout>(R.id.input_cheque_pay_to).isErrorEnabled = false
        }
        return true
    }

    companion object {
        /**
         * Creates the fragment with an empty arguments bundle. All of its state is built later in
         * onAttach and onViewCreated.
         */
        fun newInstance(): PayChequeBalanceFragment {
            val args = Bundle()
            val fragment = PayChequeBalanceFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
