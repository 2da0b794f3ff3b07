/*
 * Builds or edits an accounting document made of signed entry rows, where a positive price is a
 * debit and a negative price is a credit. A single add/edit dialog fills the shared fields
 * accountId, detailId, detailType and editPosition, partly through chooser screens whose results
 * come back in onActivityResult; its done button then turns them into a DocumentAddItems row in
 * documentList. In edit mode the header and rows are first loaded from the local tables
 * tbl_Documents and tbl_Transactions. done() checks the date, description, row count and
 * debit/credit balance, then sends an AddDocument or EditDocument request.
 */
package com.finance.ino.document.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.choose.CalculatorFragment
import com.finance.ino.choose.account.AccountChooseFragment
import com.finance.ino.choose.contact.ContactChooseFragment
import com.finance.ino.choose.product.ProductChooseFragment
import com.finance.ino.choose.source.SourceChooseFragment
import com.finance.ino.document.adapter.OperationDocumentAdapter
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.DocumentAddItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.body.AddDocument
import com.finance.ino.server.body.EditDocument
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.materialdesigntoast.MDToast
import com.finance.persiandatepicker.Listener
import com.finance.persiandatepicker.PersianDatePickerDialog
import com.finance.persiandatepicker.util.PersianCalendar
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar

import kotlin.math.abs

/**
 * Hosts the whole document editor; the dialog and adapter must exist (onAttach) before
 * onViewCreated attaches listeners to them.
 */
class OperationDocumentFragment : BaseFragment() {

    /**
     * Built once in onAttach and reused for both adding and editing rows; only its fields are
     * reset or prefilled between uses.
     */
    private lateinit var dialogAdd: AlertDialog
    private lateinit var dialogViewAdd: View
    /**
     * Document date as the value returned by the activity's time; the date picker and getDataForm
     * overwrite it, and done() checks it against the fiscal year.
     */
    private var dateDoc: Long = 0
    /**
     * Zero means a new document; a positive value is the doc_Id being edited, read from the
     * "edit_id" argument.
     */
    private var editId: Long = 0

    /**
     * Selection state for the row being built in the dialog. The FAB resets it, showDialogEdit
     * prefills it, onActivityResult updates it, and the dialog's done button reads it.
     */
    private var accountId: Long = 0
    private var detailId: Long = 0
    /**
     * 0 or 1 means the account has no detail row; 2 to 8 choose which chooser opens and which
     * result extra holds detailId.
     */
    private var detailType: Int = 0
    /**
     * -1 means the dialog adds a new row; any other value is the documentList index that the
     * dialog's done button replaces.
     */
    private var editPosition: Int = -1

    lateinit var mAdapter: OperationDocumentAdapter
    /**
     * Backing list of rows shared with mAdapter; getTotal and validatePrice read it directly.
     */
    private val documentList: ArrayList<DocumentAddItems> = arrayListOf()

    /**
     * Request codes passed to startForResult so onActivityResult can tell which chooser returned.
     */
    private val requestAccount = 1
    private val requestDetail = 2
    private val requestPrice = 3


    /**
     * Creates the options menu flag, default date, dialog and adapter before any view exists, so
     * onViewCreated can wire listeners onto dialogViewAdd.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)

        dateDoc = getBaseActivity()!!.time

        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewAdd = View.inflate(context, R.layout.dialog_add_document, null)
        builder.setView(dialogViewAdd)
        dialogAdd = builder.create()

        // The adapter is given documentList, so later changes to that list are shown after a
        // notifyDataSetChanged call.
        mAdapter = OperationDocumentAdapter(documentList, context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_operation_document, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, getBaseActivity()!!.getStatusBarHeight(), 0, 0)
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        getBaseActivity()!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        getBaseActivity()!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "سند جدید"

        // Read here rather than in onAttach; the edit branch below and the menu code depend on it.
        editId = requireArguments().getLong("edit_id", 0)

        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        // Rows can be reordered by dragging through the adapter's draggable module.
        mAdapter.draggableModule.isDragEnabled = true
        // Starts in the empty state. The add path and getTransactions switch to the list when rows
        // exist.
        view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        view.findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE

        // Edit mode loads the stored document, which also sets dateDoc and the totals; new mode
        // shows today's date and zero totals.
        if (editId > 0) {
            view.findViewById<TextView>(R.id.toolbar_title).text = "ویرایش سند"
            getDataForm()
        } else {
            view.findViewById<TextView>(R.id.tv_date).text = getBaseActivity()!!.getSolarDateText(dateDoc)
            getTotal()
        }

        // Hides the FAB while scrolling down and shows it while scrolling up; the isShown/isHidden
        // checks mean hide or show is called only when the state actually changes.
        view.findViewById<NestedScrollView>(R.id.scroll_main).setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, oldScrollY: Int ->
            if (scrollY > oldScrollY) {
                if (view.findViewById<FloatingActionButton>(R.id.fab_add).isShown) {
                    view.findViewById<FloatingActionButton>(R.id.fab_add).hide(true)
                }
            }
            if (scrollY < oldScrollY) {
                if (view.findViewById<FloatingActionButton>(R.id.fab_add).isHidden) {
                    view.findViewById<FloatingActionButton>(R.id.fab_add).show(true)
                }
            }
        }

        view.findViewById<LinearLayout>(R.id.linear_date).setOnClickListener {

            // Converts dateDoc to Persian year, month and day so the picker opens on the
            // document's current date.
            val persianDate = PersianDate(dateDoc)
            val persianCalendar = PersianCalendar()
            persianCalendar.setPersianDate(persianDate.shYear, persianDate.shMonth, persianDate.shDay)

            val balooTypeface = Typeface.createFromAsset(
                requireContext().assets,
                "fonts/IRANSansMobileFa.ttf"
            )

            // The picker only allows years 1300 to 1450 of the Persian calendar, and the chosen
            // date is written back into dateDoc.
            val picker = PersianDatePickerDialog(context)
                .setPositiveButtonString(getString(R.string.selection))
                .setNegativeButton("انصراف")
                .setTodayButton("امروز").setTodayButtonVisible(true)
                .setPickerBackgroundColor(Color.WHITE)
                .setInitDate(persianCalendar)
                .setMinYear(1300)
                .setMaxYear(1450)
                .setTypeFace(balooTypeface)
                .setTitleColor(Color.WHITE)
                .setTitleType(2)
                .setListener(object : Listener {
                    override fun onDateSelected(persianCalendar: PersianCalendar?) {

                        // Converts the picked Jalali date back into the time value that dateDoc
                        // and getSolarDateText use.
                        val customDate = PersianDate()
                        customDate.initJalaliDate(persianCalendar!!.persianYear, persianCalendar.persianMonth, persianCalendar.persianDay)
                        dateDoc = customDate.time!!

                        view.findViewById<TextView>(R.id.tv_date).text = getBaseActivity()!!.getSolarDateText(dateDoc)
                    }

                    override fun onDismissed() {

                    }
                })

            picker.show()
        }

        // Prepares the dialog for a new row: clears the selection state, defaults to debit, shows
        // placeholder labels and hides the detail row until an account needing one is picked.
        view.findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener {

            accountId = 0
            detailId = 0
            detailType = 0
            // -1 sends the dialog's done button down the add branch instead of replacing an
            // existing row.
            editPosition = -1

            dialogViewAdd.findViewById<RadioButton>(R.id.radio_debit).isChecked = true
            dialogViewAdd.findViewById<TextView>(R.id.tv_account_name).text = getString(R.string.selection)
            dialogViewAdd.findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)

            dialogViewAdd.findViewById<TextView>(R.id.tv_price).text = getString(R.string.set)

            dialogViewAdd.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
            dialogViewAdd.findViewById<View>(R.id.view_view1).visibility = View.GONE

            dialogViewAdd.findViewById<AutoCompleteTextView>(R.id.txt_item_description).text?.clear()
            dialogAdd.show()
        }

        // Passes the current accountId so the chooser can show the existing selection; the result
        // arrives with requestAccount.
        dialogViewAdd.findViewById<LinearLayout>(R.id.linear_choose_account).setOnClickListener {

            startForResult(AccountChooseFragment.newInstance("account", accountId), requestAccount)
        }

        // Opens the chooser matching detailType, for example 3 opens the bank source list and 6
        // opens the product list; types 0 and 1 open nothing because the row is hidden then.
        dialogViewAdd.findViewById<LinearLayout>(R.id.linear_choose_detail).setOnClickListener {

            when (detailType) {
                2 -> startForResult(ContactChooseFragment.newInstance(""), requestDetail)
                3 -> startForResult(SourceChooseFragment.newInstance("bank"), requestDetail)
                4 -> startForResult(SourceChooseFragment.newInstance("cash"), requestDetail)
                5 -> startForResult(SourceChooseFragment.newInstance("wallet"), requestDetail)
                6 -> startForResult(ProductChooseFragment.newInstance("product"), requestDetail)
                7 -> startForResult(ProductChooseFragment.newInstance("service"), requestDetail)
                8 -> startForResult(ContactChooseFragment.newInstance("shareholder"), requestDetail)
            }
        }

        // Sends only the digits of the shown price to the calculator, so a formatted amount such
        // as "1,250,000" arrives as "1250000".
        dialogViewAdd.findViewById<LinearLayout>(R.id.linear_price).setOnClickListener {

            startForResult(
                CalculatorFragment.newInstance(
                    dialogViewAdd.findViewById<TextView>(R.id.tv_price).text.toString().replace("\\D+".toRegex(), "").trim(),
                    "مبلغ"
                ), requestPrice
            )
        }

        dialogViewAdd.findViewById<DrawMeButton>(R.id.btn_cancel).setOnClickListener {

            dialogAdd.dismiss()
        }

        // Validates the dialog, builds a signed row and either inserts it or replaces the row at
        // editPosition.
        dialogViewAdd.findViewById<DrawMeButton>(R.id.btn_done).setOnClickListener {

            if (accountId == 0L) {
                MDToast.makeText(context, "حساب را مشخص کنید",MDToast.LENGTH_LONG ,MDToast.TYPE_ERROR).show()
                return@setOnClickListener
            }

            // A detail is required only for detail types above 1, matching when the detail row is
            // shown.
            if (detailType >1 && detailId == 0L) {
                MDToast.makeText(context, "تفصیل را مشخص کنید",MDToast.LENGTH_LONG ,MDToast.TYPE_ERROR).show()
                return@setOnClickListener
            }

            // The placeholder text is mapped to "0" first, because stripping non-digits from it
            // could leave a string that toLong cannot parse.
            val billPrice = if (dialogViewAdd.findViewById<TextView>(R.id.tv_price).text.toString().trim() == getString(R.string.set)) {
                "0"
            } else {
                dialogViewAdd.findViewById<TextView>(R.id.tv_price).text.toString().replace("\\D+".toRegex(), "").trim()
            }
            // Rejects a zero amount; the calculator result handler also puts the placeholder back
            // when the result is 0.
            if (billPrice.toLong() == 0L) {
                MDToast.makeText(context, "مبلغ را وارد کنید",MDToast.LENGTH_LONG ,MDToast.TYPE_ERROR).show()
                return@setOnClickListener
            }

            // credit entries are stored as negative amounts
            val price = if (dialogViewAdd.findViewById<RadioButton>(R.id.radio_debit).isChecked) {
                dialogViewAdd.findViewById<TextView>(R.id.tv_price).text.toString().replace("\\D+".toRegex(), "").trim().toLong()
            } else {
                (dialogViewAdd.findViewById<TextView>(R.id.tv_price).text.toString().replace("\\D+".toRegex(), "").trim().toLong() * (-1))
            }

            // Add mode inserts at index 0, so the newest row is listed first; edit mode overwrites
            // the row in place.
            if (editPosition == -1) {
                // The first row switches the screen from the empty view to the list; later adds
                // leave visibility unchanged.
                if (documentList.size == 0) {
                    view.findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.empty_view).visibility = View.GONE
                }

                documentList.add(
                    0,
                    DocumentAddItems(
                        accountId, detailId, detailType, price, dialogViewAdd.findViewById<AutoCompleteTextView>(R.id.txt_item_description).text.toString().trim()
                    )
                )
            } else {
                documentList[editPosition] = DocumentAddItems(
                    accountId, detailId, detailType, price, dialogViewAdd.findViewById<AutoCompleteTextView>(R.id.txt_item_description).text.toString().trim()
                )
            }

            // Totals are recomputed after every add or edit so the debit and credit footers match
            // documentList.
            mAdapter.notifyDataSetChanged()
            getTotal()

            dialogAdd.dismiss()
        }

        // Tapping a row opens the same dialog prefilled for editing that position.
        mAdapter.setOnItemClickListener { _, _, position ->

            showDialogEdit(position)
        }

        // Only the delete icon is handled. After removal the totals are recomputed and
        // emptyManager restores the empty view if no rows are left.
        mAdapter.setOnItemChildClickListener { adapter, view, position ->

            if (view.id == R.id.img_delete) {
                adapter.data.removeAt(position)
                adapter.notifyDataSetChanged()
                getTotal()

                emptyManager()
            }
        }
    }

    /**
     * Reloads data each time the fragment becomes visible again, which refreshes the description
     * suggestions.
     */
    override fun onResume() {
        super.onResume()
        getLoadData()
    }


    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)

        // Returns early without a view because fillDescription and the loading path use
        // requireView.
        if (view == null) return

        fillDescription()
        onLoadFromServer(progress)
    }

    /**
     * Sums positive prices as debit and the absolute value of the others as credit. For example
     * +500, -300 and -200 show a debit of 500 and a credit of 500.
     */
    private fun getTotal() {

        val listLength: Int = documentList.size
        var debitTotal = 0L
        var creditTotal = 0L
        for (i in 0 until listLength) {
            val item: DocumentAddItems = documentList[i]
            // A zero price falls into the credit branch but adds nothing.
            if (item.price > 0L) {
                debitTotal += item.price
            } else {
                creditTotal += abs(item.price)
            }
        }

        requireView().findViewById<DrawMeTextView>(R.id.tv_total_debit).text = getBaseActivity()!!.currency!!.getMoneyText(debitTotal, false, false, false)
        requireView().findViewById<DrawMeTextView>(R.id.tv_total_credit).text = getBaseActivity()!!.currency!!.getMoneyText(creditTotal, false, false, false)
    }

    /**
     * Chooses between the empty view and the list using the adapter's item count, so the result
     * follows whatever the adapter currently holds.
     */
    private fun emptyManager() {
        if (mAdapter.itemCount == 0) {
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }
    }

    /**
     * Checks run in this order: fiscal year, document description, at least one row, then balance;
     * the first failure shows an error toast and stops. isShowReport is used only on the add path.
     */
    private fun done(isShowReport: Boolean) {

        // The date must fall inside a fiscal year known to the helper.
        if (!getBaseActivity()!!.helper!!.hasFiscalYear(dateDoc)) {
            MDToast.makeText(getContext(), "تاریخ سند نباید خارج از محدوده سال مالی باشد",MDToast.LENGTH_LONG ,MDToast.TYPE_ERROR).show()
            return
        }

        if (requireView().findViewById<AutoCompleteTextView>(R.id.txt_description).text.toString().isBlank()) {
            MDToast.makeText(getContext(), "شرح سند را وارد کنید",MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            return
        }

        if (documentList.size == 0) {
            MDToast.makeText(getContext(), "هیچ آیتمی ثبت نشده است",MDToast.LENGTH_LONG ,MDToast.TYPE_ERROR).show()
            return
        }

        if (!validatePrice()) {
            MDToast.makeText(getContext(), "جمع بدهکار و جمع بستانکار برابر نیست",MDToast.LENGTH_LONG ,MDToast.TYPE_ERROR).show()
            return
        }

        // Edit mode sends the whole current row list with the existing id and closes the activity
        // on success; only the success branch acts here.
        if (editId > 0) {

            val editDocument = EditDocument(editId,dateDoc,requireView().findViewById<AutoCompleteTextView>(R.id.txt_description).text.toString().trim(),documentList)

            val call = getApiService().editDocument(apiToken, 5, lastTaskId, editDocument)
            getCommunicateServer()!!.sendData(call, object : CustomCallListener{
                override fun onResult(isOk: Boolean, error: String, content: String) {
                    if (isOk) {
                        MDToast.makeText(getContext(), "سند با موفقیت ویرایش شد",MDToast.LENGTH_SHORT ,MDToast.TYPE_SUCCESS).show()
                        requireActivity().finish()
                    }
                }
            })

        } else {

            // Add mode sends a new document built from the date, trimmed description and rows.
            val addDocument = AddDocument(dateDoc,requireView().findViewById<AutoCompleteTextView>(R.id.txt_description).text.toString().trim(),documentList)

            val call = getApiService().addDocument(apiToken, 5, lastTaskId, addDocument)
            getCommunicateServer()!!.sendData(call, object : CustomCallListener{
                override fun onResult(isOk: Boolean, error: String, content: String) {
                    // On success the screen is reset for the next document: the current time as
                    // the date, no rows, no description, the empty view and zero totals.
                    if (isOk) {
                        dateDoc = getBaseActivity()!!.time

                        requireView().findViewById<TextView>(R.id.tv_date).text = getBaseActivity()!!.getSolarDateText(dateDoc)

                        documentList.clear()
                        mAdapter.notifyDataSetChanged()

                        requireView().findViewById<AutoCompleteTextView>(R.id.txt_description).text?.clear()

                        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.empty_view).visibility = View.VISIBLE

                        getTotal()
                        MDToast.makeText(getContext(), "سند با موفقیت ثبت شد",MDToast.LENGTH_SHORT ,MDToast.TYPE_SUCCESS).show()

                        // Opens the view screen for the largest doc_Id in the local tbl_Documents
                        // table, or 0 when that table is empty.
                        if (isShowReport) {
                            mFragmentNavigation!!.pushFragment(DocumentViewFragment.newInstance(getBaseActivity()!!.longForQuery("SELECT ifnull(max(`doc_Id`), 0) FROM `tbl_Documents`")))
                        }
                    }
                }
            })
        }
    }

    /**
     * Loads every saved description title, newest id first, and shares a single ArrayAdapter
     * between the document description field and the row description field.
     */
    private fun fillDescription() {
        val listArray: ArrayList<String> = arrayListOf()

        var cursor: Cursor? = null
        // If the database is null the cursor is null, the loop is skipped, and both fields get an
        // empty suggestion list.
        cursor = BaseActivity.db?.rawQuery("SELECT * FROM `tbl_Descriptions` ORDER BY `desc_Id` DESC;", null)
        if (cursor!= null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                listArray += cursor.getString(cursor.getColumnIndex("desc_Title"))
                cursor.moveToNext()
            }
        }
        cursor?.close()

        // The same adapter instance serves both AutoCompleteTextViews, so both fields offer
        // identical suggestions.
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, listArray)
        requireView().findViewById<AutoCompleteTextView>(R.id.txt_description).setAdapter(adapter)
        dialogViewAdd.findViewById<AutoCompleteTextView>(R.id.txt_item_description).setAdapter(adapter)
    }

    /**
     * Returns true only when the positive prices and the absolute negative prices add up to the
     * same value. Zero prices count on neither side, so rows of +700 and -700 balance, while +700
     * alone does not.
     */
    private fun validatePrice(): Boolean {
        val listLength: Int = documentList.size
        var debitTotal = 0L
        var creditTotal = 0L
        for (i in 0 until listLength) {
            if (documentList[i].price > 0L) {
                debitTotal += documentList[i].price
            } else if (documentList[i].price < 0L) {
                creditTotal += abs(documentList[i].price)
            }
        }

        return debitTotal == creditTotal
    }

    /**
     * Prefills the dialog from a row and sets editPosition, so the dialog's done button replaces
     * that row instead of inserting a new one.
     */
    private fun showDialogEdit(position: Int) {
        editPosition = position

        val item = documentList[position]

        // A zero price leaves the debit/credit radio buttons as they were.
        if (item.price > 0L) {
            dialogViewAdd.findViewById<RadioButton>(R.id.radio_debit).isChecked = true
        } else if (item.price < 0L) {
            dialogViewAdd.findViewById<RadioButton>(R.id.radio_credit).isChecked = true
        }

        accountId = item.accountId
        dialogViewAdd.findViewById<TextView>(R.id.tv_account_name).text = getBaseActivity()!!.helper!!.getAccountName(accountId)

        detailId = item.detailId
        detailType = item.detailType
        // The detail row is shown only when the stored row has a detail id, and its name is looked
        // up from the id and type.
        if (detailId > 0L) {
            dialogViewAdd.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.VISIBLE
            dialogViewAdd.findViewById<View>(R.id.view_view1).visibility = View.VISIBLE
            dialogViewAdd.findViewById<TextView>(R.id.tv_detail_name).text = getBaseActivity()!!.helper!!.getDetailName(detailId, detailType)
        } else {
            dialogViewAdd.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
            dialogViewAdd.findViewById<View>(R.id.view_view1).visibility = View.GONE
        }

        // Shows the absolute amount because the sign is held by the radio buttons. The dialog's
        // done button strips the formatting back to digits.
        dialogViewAdd.findViewById<TextView>(R.id.tv_price).text = getBaseActivity()!!.currency!!.getMoneyText(abs(item.price), true, false, false)

        dialogViewAdd.findViewById<AutoCompleteTextView>(R.id.txt_item_description).setText(item.description)

        dialogAdd.show()
    }


    /**
     * Loads the stored description and date for editId into the form, then loads its rows; when
     * there are several matching rows, the last one read wins.
     */
    private fun getDataForm() {
        var cursor: Cursor? = null
        // editId is a Long, so interpolating it gives a plain number in the query.
        val queryStringGeneral = "SELECT `doc_Description`, `doc_Time` FROM `tbl_Documents` WHERE `doc_Id` = $editId;"
        cursor = BaseActivity.db?.rawQuery(queryStringGeneral, null)
        if (cursor!= null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                requireView().findViewById<AutoCompleteTextView>(R.id.txt_description).setText(cursor.getString(0))

                dateDoc = cursor.getLong(1)
                requireView().findViewById<TextView>(R.id.tv_date).text = getBaseActivity()!!.getSolarDateText(dateDoc)
                cursor.moveToNext()
            }
        }
        cursor?.close()

       // Runs after the header so the rows and totals are filled once the date is set.
       getTransactions()
    }

    /**
     * Rebuilds documentList from the stored transactions of editId. The detail type comes from the
     * joined account, and each row is appended in query order.
     */
    private fun getTransactions() {
        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.empty_view).visibility = View.GONE

        var cursor: Cursor? = null
        val queryStringTransactions =
            "SELECT `trans`.`trans_AccountId`, `trans`.`trans_DetailId`, `account`.`account_DetailType`, `trans`.`trans_Debit`, `trans`.`trans_Credit`, " +
            "`trans`.`trans_Description` FROM `tbl_Transactions` `trans` " +
            "LEFT JOIN (SELECT `account_Id`, `account_DetailType` FROM `tbl_Accounts`) `account` ON `account`.`account_Id` = `trans`.`trans_AccountId` " +
            "WHERE `trans`.`trans_DocId` = $editId;"
       cursor = BaseActivity.db?.rawQuery(queryStringTransactions, null)
        if (cursor!= null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // Turns separate debit and credit columns into one signed price: debit 1200 gives
                // +1200, credit 750 gives -750, and neither positive gives 0.
                val price = if (cursor.getLong(3) > 0L) {
                    cursor.getLong(3)
                } else if (cursor.getLong(4) > 0L) {
                    cursor.getLong(4)*(-1)
                } else {
                    0L
                }

                // Column order follows the SELECT: account id, detail id, detail type, then
                // description at index 5.
                documentList += DocumentAddItems(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2), price, cursor.getString(5))

                cursor.moveToNext()
            }
        }
        cursor?.close()

        mAdapter.notifyDataSetChanged()

        getTotal()
    }


    /**
     * Handles the three chooser results only when they return RESULT_OK with data; cancelled or
     * empty results change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {

            if (data != null) {

                // A calculator result of 0 puts the placeholder back, which the dialog's done
                // button then rejects.
                if (requestCode == requestPrice) {
                    val result = data.getLongExtra("result", 0L)

                    // A nonzero result is shown formatted, and later parsing keeps only its
                    // digits.
                    if (result == 0L) {
                        dialogViewAdd.findViewById<TextView>(R.id.tv_price).text = getString(R.string.set)
                    } else {
                        dialogViewAdd.findViewById<TextView>(R.id.tv_price).text =
                            getBaseActivity()!!.currency!!.getMoneyText(result, true, false, false)
                    }
                } else if (requestCode == requestAccount) {
                    // Picking an account replaces the account shown in the dialog.
                    accountId = data.getLongExtra("account_id", 0L)
                    dialogViewAdd.findViewById<TextView>(R.id.tv_account_name).text = getBaseActivity()!!.helper!!.getAccountName(accountId)

                    // The old detail is cleared because it belonged to the previous account's
                    // detail type.
                    detailId = 0

                    detailType = data.extras!!.getInt("detail_type", 0)
                    // Detail types 0 and 1 need no detail, so the row is hidden; any other type
                    // shows it with the selection placeholder, and a detail is required before
                    // saving.
                    if (detailType == 0 ||  detailType == 1) {
                        dialogViewAdd.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.GONE
                        dialogViewAdd.findViewById<View>(R.id.view_view1).visibility = View.GONE
                    } else {
                        dialogViewAdd.findViewById<LinearLayout>(R.id.linear_choose_detail).visibility = View.VISIBLE
                        dialogViewAdd.findViewById<View>(R.id.view_view1).visibility = View.VISIBLE
                        dialogViewAdd.findViewById<TextView>(R.id.tv_detail_name).text = getString(R.string.selection)
                    }
                } else if (requestCode == requestDetail) {
                    // The extra key depends on which chooser was opened. For types outside 2 to 8,
                    // detailId keeps its current value.
                    when (detailType) {
                        2, 8 -> {
                            detailId = data.getLongExtra("contact_id", 0L)
                        }
                        3, 4, 5 -> {
                            detailId = data.getLongExtra("source_id", 0L)
                        }
                        6, 7 -> {
                            detailId = data.getLongExtra("product_id", 0L)
                        }
                    }

                    dialogViewAdd.findViewById<TextView>(R.id.tv_detail_name).text = getBaseActivity()!!.helper!!.getDetailName(detailId, detailType)
                }
            }
        }
    }

    /**
     * In edit mode the first menu item becomes the save action and the second is hidden.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_done_view, menu)

        // Relies on editId, which onViewCreated reads from the arguments.
        if (editId > 0) {
            menu.getItem(0).icon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_toolbar_done)
            menu.getItem(0).title = "ثبت"
            menu.getItem(1).isVisible = false
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The home button uses the same unsaved-rows guard as the back button, and both done items
     * call done with different report flags.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            android.R.id.home -> {

                // Only a new document with rows triggers the warning; the snackbar action closes
                // the activity without saving.
                if (documentList.size > 0 && editId == 0L) {
                    val snackbar = Snackbar.make(
                        requireActivity().findViewById(android.R.id.content),
                        "اطلاعات وارد شده را ثبت نکرده اید",
                        Snackbar.LENGTH_LONG
                    ).setAction("خروج بدون ذخیره") {
                        requireActivity().finish()
                        requireActivity().overridePendingTransition(R.anim.no_anitmation, R.anim.abc_fade_out)
                    }

                    val snackbarView = snackbar.view
                    snackbarView.setBackgroundResource(R.color.colorAccent)
                    snackbar.setActionTextColor(ContextCompat.getColor(requireContext(),R.color.main_color))
                    val text = snackbarView.findViewById<TextView>(R.id.snackbar_text)
                    text.setTextColor(Color.WHITE)
                    text.layoutDirection = View.LAYOUT_DIRECTION_RTL
                    text.textSize = 13F
                    snackbar.show()

                    // Returns false so the screen stays open while the warning is shown.
                    return false
                }

                requireActivity().finish()
                // The fade-out transition is applied only when leaving a new document.
                if (editId == 0L) {
                    requireActivity().overridePendingTransition(R.anim.no_anitmation, R.anim.abc_fade_out)
                }

                return true
            }


            // done(true) opens the saved document's view after a successful add; in edit mode the
            // flag has no effect.
            R.id.action_done -> {
                done(true)
            }


            // done(false) saves and stays on a cleared form for the next document.
            R.id.action_done_view -> {
                done(false)
            }
        }

        return super.onOptionsItemSelected(item)
    }


    /**
     * Same unsaved-rows guard as the home button; edit mode and an empty list fall through to the
     * base handling.
     */
    override fun onBackPressed(): Boolean {
        if (documentList.size > 0 && editId == 0L) {
            val snackbar = Snackbar.make(
                requireActivity().findViewById(android.R.id.content),
                "اطلاعات وارد شده را ثبت نکرده اید",
                Snackbar.LENGTH_LONG
            ).setAction("خروج بدون ذخیره") {
                requireActivity().finish()
                requireActivity().overridePendingTransition(R.anim.no_anitmation, R.anim.abc_fade_out)
            }

            val snackbarView = snackbar.view
            snackbarView.setBackgroundResource(R.color.colorAccent)
            snackbar.setActionTextColor(ContextCompat.getColor(requireContext(),R.color.main_color))
            val text = snackbarView.findViewById<TextView>(R.id.snackbar_text)
            text.setTextColor(Color.WHITE)
            text.layoutDirection = View.LAYOUT_DIRECTION_RTL
            text.textSize = 13F
            snackbar.show()

            return false
        }

        return super.onBackPressed()
    }

    companion object {

        /**
         * Pass 0 to create a new document, or an existing doc_Id to load and edit it.
         */
        fun newInstance(editId: Long): OperationDocumentFragment {
            val args = Bundle()
            args.putLong("edit_id", editId)

            val fragment = OperationDocumentFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
