/*
 * Shows the accounting documents stored in the local SQLite database as a list and turns the same
 * documents into a printable HTML report that becomes an A4 PDF. The list query filters by a
 * description search, a document id range and a time range, and inserts a date header row wherever
 * doc_Time changes. The print path runs dataPrintAll off the main thread and loads the HTML into
 * the web_print WebView. When that page finishes loading, createWebPagePrint hands it to PdfPrint
 * with the current printType. The filter dialog, the print dialog and both queries share the bound
 * fields num1, num2, date1 and date2, and date pickers stage values in date1temp/date2temp until a
 * dialog button commits them.
 */
package com.finance.ino.document.fragment

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.print.PdfPrint
import android.print.PrintAttributes
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.finance.drawme.DrawMeButton
import com.finance.drawme.DrawMeLinearLayout
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.document.adapter.DocumentAdapter
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.DocumentItems
import com.finance.ino.utils.NumToString
import com.finance.ino.utils.custom.ClearableEditText
import com.finance.ino.utils.custom.LollipopFixedWebView
import com.finance.kmrecyclerviewstickyheader.KmRecyclerView
import com.finance.materialdesigntoast.MDToast
import com.finance.recycleritemdecoration.ItemDecorations
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The adapter and both dialogs are created in onAttach, so they exist before onViewCreated wires
 * their listeners and they outlive any single view instance.
 */
class DocumentFragment : BaseFragment(){

    /**
     * Holds the coroutine of the latest list load. getData replaces it, onPause cancels it, and
     * getDataList polls it between cursor rows.
     */
    private var mainJob: Job? = null

    /* Filter */
    private var search = ""
    /**
     * Written on Dispatchers.Default inside dataPrintAll and read on the main thread by asyncPrint
     * after dataPrintAll returns. It is true only when the print query found at least one
     * document.
     */
    private var hasRow = false
    private var menu: Menu? = null
    /**
     * Inflated once in onAttach, so values typed into the filter dialog persist between openings
     * until they are overwritten.
     */
    lateinit var dialogViewFilter: View
    private lateinit var dialogFilter: AlertDialog
    lateinit var mAdapter: DocumentAdapter

    /**
     * Committed time bounds, compared directly against doc_Time. A value of 0 means no bound.
     */
    var date1 = 0L
    var date2 = 0L
    /**
     * Staged time bounds. The date click listeners set them, and they reach date1/date2 only when
     * a dialog's action button copies them.
     */
    var date1temp = 0L
    var date2temp = 0L
    /**
     * Inclusive document id bounds. A value of 0 means unbounded, so a user can never bound on id
     * 0 itself.
     */
    var num1 = 0L
    var num2 = 0L

    /* Print */
    var printType = 1
    lateinit var dialogGetAll: AlertDialog
    lateinit var dialogViewGetAll: View
    /**
     * Rebuilt by getAllPreferences at the start of every dataPrintAll, and read only while that
     * report is being built.
     */
    private lateinit var preference: LinkedHashMap<String, String>



    override fun onAttach(context: Context) {
        super.onAttach(context)

        setHasOptionsMenu(true)

        // Starts with no data. The first getData call fills it through setNewInstance.
        mAdapter = DocumentAdapter(null , context, 2)

        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewFilter = View.inflate(context, R.layout.dialog_filter_document, null)
        builder.setView(dialogViewFilter)
        dialogFilter = builder.create()

        val builderGetAll = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewGetAll = View.inflate(context, R.layout.dialog_print_document, null)
        builderGetAll.setView(dialogViewGetAll)
        dialogGetAll = builderGetAll.create()

    }



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_document, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /* Prepare toolbar */
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0,baseActivity!!.statusBarHeight,0,0)
        view.findViewById<Toolbar>(R.id.toolbar).title = ""
        baseActivity!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        baseActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "اسناد حسابداری"

        view.findViewById<KmRecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        val divider = ItemDecorations.vertical(context).type(1, R.drawable.item_decorator).create()
        view.findViewById<KmRecyclerView>(R.id.recycler_view).addItemDecoration(divider)
        view.findViewById<KmRecyclerView>(R.id.recycler_view).adapter = mAdapter


        // Only view type 1 rows (documents) open a detail screen. Type 2 rows are the date headers
        // built in getDataList and ignore clicks.
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as DocumentItems
            if (adapter.getItemViewType(position) == 1) {
                mFragmentNavigation!!.pushFragment(DocumentViewFragment.newInstance(item.id))
            }
        }

        mAdapter.setOnItemLongClickListener(ItemLongClickListener(this))



        view.findViewById<ClearableEditText>(R.id.txt_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke starts a new load. getData cancels the previous job, and a
                // cancelled withContext throws on return, so an older keystroke's results never
                // reach the adapter.
                search = s!!.toString().trim()
                getData(true)
            }
        })

        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_done).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A blank field becomes 0, meaning no bound. Otherwise the trimmed text is parsed,
                // so " 12 " becomes 12.
                num1 = if(dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num1).text.toString().isBlank()) 0 else dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num1).text.toString().trim().toLong()
                num2 = if(dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num2).text.toString().isBlank()) 0 else dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num2).text.toString().trim().toLong()
                // This is the only place in the filter dialog where dates picked since opening it
                // take effect.
                date1 = date1temp
                date2 = date2temp
                getData(true)
                dialogFilter.dismiss()
            }
        })

        dialogViewFilter.findViewById<DrawMeButton>(R.id.btn_delete_filter).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // resetFilter zeroes every bound and staged date, so this reload is filtered only
                // by the search text.
                resetFilter()
                getData(true)
                dialogFilter.dismiss()
            }
        })

        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date2).setOnClickListener(FilterDate2ClickListener(this))
        dialogViewFilter.findViewById<DrawMeLinearLayout>(R.id.linear_date1).setOnClickListener(FilterDate1ClickListener(this))



        /* Print */
        view.findViewById<LollipopFixedWebView>(R.id.web_print).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progress.show()

            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progress.dismiss()
                createWebPagePrint(view!!, printType)
            }
        }


        dialogViewGetAll.findViewById<DrawMeLinearLayout>(R.id.linear_docs_p_date2).setOnClickListener(DocsDate2ClickHandler(this))
        dialogViewGetAll.findViewById<DrawMeLinearLayout>(R.id.linear_docs_p_date1).setOnClickListener(GetAllDate1ClickListener(this))

        // Switching between date mode and number mode hides the other section and clears all
        // bounds, so a bound typed in the hidden section cannot leak into the report.
        dialogViewGetAll.findViewById<RadioButton>(R.id.radio_docs_date).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialogViewGetAll.findViewById<LinearLayout>(R.id.linear_docs_p_date).visibility = View.VISIBLE
                dialogViewGetAll.findViewById<LinearLayout>(R.id.linear_docs_p_number).visibility = View.GONE
                resetFilter()
            }
        })

        dialogViewGetAll.findViewById<RadioButton>(R.id.radio_docs_number).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialogViewGetAll.findViewById<LinearLayout>(R.id.linear_docs_p_date).visibility = View.GONE
                dialogViewGetAll.findViewById<LinearLayout>(R.id.linear_docs_p_number).visibility = View.VISIBLE
                resetFilter()
            }
        })


        // All three print buttons shown here follow the same sequence: choose printType, read the
        // number fields, commit the staged dates, start asyncPrint, then close the dialog.
        dialogViewGetAll.findViewById<LinearLayout>(R.id.btn_docs_show).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                printType = 1
                num1 = if(dialogViewGetAll.findViewById<TextInputEditText>(R.id.txt_docs_p_num1).text.toString().isBlank()) 0 else dialogViewGetAll.findViewById<TextInputEditText>(R.id.txt_docs_p_num1).text.toString().trim().toLong()
                num2 = if(dialogViewGetAll.findViewById<TextInputEditText>(R.id.txt_docs_p_num2).text.toString().isBlank()) 0 else dialogViewGetAll.findViewById<TextInputEditText>(R.id.txt_docs_p_num2).text.toString().trim().toLong()
                date1 = date1temp
                date2 = date2temp
                asyncPrint()
                dialogGetAll.dismiss()
            }
        })


        dialogViewGetAll.findViewById<LinearLayout>(R.id.btn_docs_save).setOnClickListener(GetAllPrintClickListener(this))

        dialogViewGetAll.findViewById<LinearLayout>(R.id.btn_docs_send).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                printType = 3
                num1 = if(dialogViewGetAll.findViewById<TextInputEditText>(R.id.txt_docs_p_num1).text.toString().isBlank()) 0 else dialogViewGetAll.findViewById<TextInputEditText>(R.id.txt_docs_p_num1).text.toString().trim().toLong()
                num2 = if(dialogViewGetAll.findViewById<TextInputEditText>(R.id.txt_docs_p_num2).text.toString().isBlank()) 0 else dialogViewGetAll.findViewById<TextInputEditText>(R.id.txt_docs_p_num2).text.toString().trim().toLong()
                date1 = date1temp
                date2 = date2temp
                asyncPrint()
                dialogGetAll.dismiss()
            }
        })

        dialogViewGetAll.findViewById<DrawMeButton>(R.id.btn_docs_print_pdf).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                printType = 7
                num1 = if(dialogViewGetAll.findViewById<TextInputEditText>(R.id.txt_docs_p_num1).text.toString().isBlank()) 0 else dialogViewGetAll.findViewById<TextInputEditText>(R.id.txt_docs_p_num1).text.toString().trim().toLong()
                num2 = if(dialogViewGetAll.findViewById<TextInputEditText>(R.id.txt_docs_p_num2).text.toString().isBlank()) 0 else dialogViewGetAll.findViewById<TextInputEditText>(R.id.txt_docs_p_num2).text.toString().trim().toLong()
                date1 = date1temp
                date2 = date2temp
                asyncPrint()
                dialogGetAll.dismiss()
            }
        })
    }



    override fun onResume() {
        super.onResume()
        getLoadData()
    }



    /**
     * This cancels only the list load. The coroutine started by asyncPrint is separate and keeps
     * running.
     */
    override fun onPause() {
        super.onPause()
        mainJob?.cancel()
    }



    /**
     * Guards against a missing view, because getData calls requireView.
     */
    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        if (view == null) return
        getData(progress)
    }



    /**
     * When progress is true the loading overlay is shown first. It is hidden again only when the
     * coroutine completes with the view still present.
     */
    fun getData(progress: Boolean) {
        if (progress) requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
        // Each call cancels the previous load, starts a new coroutine on MainScope and stores it in
        // mainJob, which is the job that onPause and the loop in getDataList check.
        mainJob?.cancel()
        mainJob = MainScope().launch {
            val result = getDataList()

            // The fragment's view can be destroyed while the query runs, and requireView below
            // would then throw.
            if (view == null) return@launch
            mAdapter.setNewInstance(result)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            // itemCount includes header rows. A header is added only together with a document row,
            // so zero means no documents matched.
            if (mAdapter.itemCount == 0) {
                requireView().findViewById<KmRecyclerView>(R.id.recycler_view).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                requireView().findViewById<KmRecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.empty_view).visibility = View.GONE

            }
            onLoadFromServer(progress)
        }
    }



    /**
     * Reads every matching document in a single query. The LEFT JOIN attaches each document's
     * summed trans_Debit, so documents without transactions still appear. The result interleaves
     * header rows and document rows for the adapter.
     */
    suspend fun getDataList(): MutableList<DocumentItems> = withContext(Dispatchers.Default) {
        val dataList = mutableListOf<DocumentItems>()
        var lastDate = 0L
        var sql = "SELECT `document`.`doc_Id`, `document`.`doc_Description`, `document`.`doc_Time`, " +
                "`transaction`.`sum`, `document`.`doc_Type` FROM `tbl_Documents` `document` " +
                "LEFT JOIN (SELECT `trans_DocId`, ifnull(sum(`trans_Debit`), 0) `sum` FROM `tbl_Transactions` " +
                "GROUP BY `trans_DocId`) `transaction` ON `transaction`.`trans_DocId` = " +
                "`document`.`doc_Id` WHERE `document`.`doc_Description` LIKE ?"


        // Each bound is inclusive and added only when positive. For example, num1 = 5 and num2 = 9
        // give doc_Id 5 through 9.
        if (num1 > 0) sql += " AND `document`.`doc_Id` >= $num1"
        if (num2 > 0) sql += " AND `document`.`doc_Id` <= $num2"
        if (date1 > 0) sql += " AND `document`.`doc_Time` >= $date1"
        if (date2 > 0) sql += " AND `document`.`doc_Time` <= $date2"

        // Sorting by doc_Time first keeps equal times adjacent, so the header logic below emits
        // one header per distinct doc_Time. For example, times 300, 300, 200 produce header 300,
        // two documents, header 200, one document.
        sql += " ORDER BY `document`.`doc_Time` DESC, `document`.`doc_Id` DESC;"
        // The search text is bound as a parameter and wrapped in %, so it matches anywhere in the
        // description. An empty search matches every non-null description.
        val cr = BaseActivity.db?.rawQuery(sql, arrayOf("%$search%"))

        if (cr != null && cr.count > 0) {
            if (cr.moveToFirst()) {
                while (!cr.isAfterLast) {
                    // Comparing with != false also stops the loop when mainJob is null.
                    if (mainJob?.isCancelled != false) {
                        break
                    }

                    // A date header row precedes each new document date
                    if (cr.getLong(2) != lastDate) {
                        // The header carries only the time. Its id, text, sum and type are zero or
                        // empty.
                        dataList.add(DocumentItems(2, 0, "", cr.getLong(2), 0, 0))
                        lastDate = cr.getLong(2)
                    }
                    // The arguments are id, description, time, debit sum and document type, in the
                    // column order of the SELECT.
                    dataList.add(DocumentItems(1, cr.getLong(0), cr.getString(1), cr.getLong(2), cr.getLong(3), cr.getInt(4)))
                    cr.moveToNext()
                }
            }
        }

        cr?.close()
        dataList
    }

    /**
     * Each opening resets the dialog to date mode and clears all bounds. The list keeps its
     * current rows until the next getData call, even though its bounds are now zero.
     */
    private fun showDialogGet(){
        dialogViewGetAll.findViewById<RadioButton>(R.id.radio_docs_date).isChecked = true
        dialogViewGetAll.findViewById<LinearLayout>(R.id.linear_docs_p_date).visibility = View.VISIBLE
        dialogViewGetAll.findViewById<LinearLayout>(R.id.linear_docs_p_number).visibility = View.GONE
        resetFilter()
        dialogGetAll.show()
    }


    /**
     * Writes the PDF into the app's external files "temp" folder, creating it if needed. The
     * millisecond timestamp gives each run its own file name. PdfPrint receives A4 size, 600 dpi
     * and no margins, and acts according to type.
     */
    private fun createWebPagePrint(webView: WebView, type: Int) {
        val path = requireContext().getExternalFilesDir("temp")
        if (!path!!.exists()) path.mkdir()
        val fileName = "docs_" + System.currentTimeMillis() + ".pdf"

        val printAttributes = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).
        setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600)).
        setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        val pdfPrint = PdfPrint(printAttributes, requireContext(), progress)

        val printAdapter = webView.createPrintDocumentAdapter("ino")
        pdfPrint.print(printAdapter, path, fileName, type, "اسناد", "documents", "docs")
    }


    /**
     * Clears the print dialog's fields and zeroes both committed and staged bounds. Because the
     * list uses the same fields, this also clears the list's filter.
     */
    private fun resetFilter(){
        dialogViewGetAll.findViewById<TextView>(R.id.tv_docs_p_date1).text = "از تاریخ"
        dialogViewGetAll.findViewById<TextView>(R.id.tv_docs_p_date2).text = "تا تاریخ"
        dialogViewGetAll.findViewById<TextInputEditText>(R.id.txt_docs_p_num1).text?.clear()
        dialogViewGetAll.findViewById<TextInputEditText>(R.id.txt_docs_p_num2).text?.clear()
        date1temp = 0; date2temp = 0
        num1 = 0; num2 = 0
        date1 = 0; date2 = 0
    }


    /**
     * Builds the HTML for one document. It writes a header from the preferences, the id and the
     * solar date, then one table row per transaction, a totals footer and an optional signature
     * row. Transactions are ordered by debit descending, so debit lines come before credit-only
     * lines.
     */
    private fun getDataPrintDocAll(docId: Long, docTime: Long, docDescription: String, docDebit: Long, docCredit: Long): String{
        val currencyName = baseActivity!!.currency!!.getCurrencyName()
        val sb = StringBuilder()
        sb.append("<div class=\"header\">\n<div class=\"box_title\">\n")
        sb.append("<p class=\"shopname\">").append(preference["DocumentTitle"]).append("</p>\n")
        sb.append("<p class=\"subtitle\">").append(preference["BusinessName"]).append("</p>\n")
        sb.append("<div class=\"box_details_right\">\n")
        sb.append("<p>شماره سند : ").append(docId).append("</p>\n")
        sb.append("</div>\n")
        sb.append("<div class=\"box_details\">\n")
        sb.append("<p>تاریخ : ").append(baseActivity!!.getSolarDate(docTime)).append("</p>\n")
        sb.append("<p>پیوست : ......").append("</p>\n")
        sb.append("</div>\n")
        sb.append("</div>\n")

        sb.append("<table class = \"tbl_document\">\n<thead>\n<tr>\n").append(
            "<th style=\"width: 8%\"><p>ردیف</p></th>\n" +
                    "<th style=\"width: 20%\"><p>نام حساب</p></th>\n" +
                    "<th style=\"width: 30%\"><p>\u0634\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631\u062d</p></th>\n" +
                    "<th style=\"width: 15%\"><p>بدهکار ($currencyName)</p></th>\n")
        sb.append("<th style=\"width: 15%\"><p>بستانکار ($currencyName)</p></th>\n")
        sb.append("</tr>\n").append("</thead>\n").append("<tbody>\n")

        val sql = "SELECT `trans`.`trans_AccountId`, `trans`.`trans_DetailId`, " +
                "`trans`.`trans_Description`, `trans`.`trans_Debit`, " +
                "`trans`.`trans_Credit`, ifnull(`account`.`account_Name`, ''), " +
                "`account`.`account_DetailType` " +
                "FROM `tbl_Transactions` `trans` " +
                "LEFT JOIN (SELECT `account_Id`, `account_Name`, `account_DetailType` FROM `tbl_Accounts`) " +
                "`account` ON `account`.`account_Id` = `trans`.`trans_AccountId` " +
                "WHERE `trans`.`trans_DocId` = $docId ORDER BY `trans`.`trans_Debit` DESC, `trans`.`trans_Id` DESC"
        val cr = BaseActivity.db?.rawQuery(sql, null)

        var index = 0
        if (cr != null && cr.count > 0) {
            if (cr.moveToFirst()) {
                while (!cr.isAfterLast) {
                    // index numbers the transaction rows from 1 in query order.
                    index += 1
                    sb.append("<tr>").append("<td>").append(index).append("</td>")
                    // The account name gets " / detail name" only when trans_DetailId is non-zero.
                    // The detail lookup uses the account's detail type.
                    sb.append("<td style=\"text-align: right\">").append(cr.getString(5))
                        .append(if(cr.getLong(1) != 0L) " / " + baseActivity!!.helper!!.getDetailName(cr.getLong(1), cr.getInt(6)) else "").append("</td>")
                    sb.append("<td style=\"text-align: right\">").append(cr.getString(2)).append("</td>")
                    // Zero amounts leave the cell empty instead of printing 0.
                    sb.append("<td>").append(if(cr.getLong(3) > 0L) baseActivity!!.currency!!.getMoneyText(cr.getLong(3), false, false, false) else "").append("</td>")
                    sb.append("<td>").append(if(cr.getLong(4) > 0L) baseActivity!!.currency!!.getMoneyText(cr.getLong(4), false, false, false) else "").append("</td>")
                    sb.append("</tr>")
                    cr.moveToNext()
                }
            }
        }
        cr?.close()

        // The first three columns are merged into one cell that spells out the credit total in
        // words, followed by the currency name. For example, docCredit 1500 gives num2str("1500")
        // and then the name.
        sb.append("<tr class=\"footer\">\n").append("<td colspan=\"3\" style=\"text-align: right\">").append("<span>جمع&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</span>")
            .append(NumToString.num2str(docCredit.toString())).append(" ").append(currencyName).append("</td>\n")
            .append("<td>").append(baseActivity!!.currency!!.getMoneyText(docDebit, false, false, false)).append("</td>\n")
            .append("<td>").append(baseActivity!!.currency!!.getMoneyText(docCredit, false, false, false)).append("</td>\n")
            .append("</tr>")

        sb.append("</tbody></table>")
        sb.append("<div class=\"description\">").append("<p>شرح سند : ").append(docDescription).append("</p>").append("</div>\n")

        // The signature table appears only when DocumentSignLocation equals "1". Blank signatures
        // are skipped, so the number of cells equals the number of non-blank names.
        if (preference["DocumentSignLocation"]!! == "1") {
            val sign1 = preference["DocumentSign1"]!!
            val sign2 = preference["DocumentSign2"]!!
            val sign3 = preference["DocumentSign3"]!!
            val sign4 = preference["DocumentSign4"]!!
            val sign5 = preference["DocumentSign5"]!!
            sb.append("<table class=\"tbl-signature\">\n")
            sb.append("<tr>\n")

            if (sign1.isNotBlank()) sb.append("<td><p style=\"text-align: center\">$sign1</p></td>\n")
            if (sign2.isNotBlank()) sb.append("<td><p style=\"text-align: center\">$sign2</p></td>\n")
            if (sign3.isNotBlank()) sb.append("<td><p style=\"text-align: center\">$sign3</p></td>\n")
            if (sign4.isNotBlank()) sb.append("<td><p style=\"text-align: center\">$sign4</p></td>\n")
            if (sign5.isNotBlank()) sb.append("<td><p style=\"text-align: center\">$sign5</p></td>\n")

            sb.append("</tr>\n")
            sb.append("</table>\n")
        }
        return sb.toString()
    }



    /**
     * Loads the preferences first, because getDataPrintDocAll reads them for every document. Each
     * document's debit and credit totals come from one grouped subquery. The search text is not
     * applied here, only the id and time bounds.
     */
    suspend fun dataPrintAll(): String = withContext(Dispatchers.Default) {
        getAllPreferences()
        val sb = StringBuilder()
        sb.append("<!DOCTYPE HTML>\n<html>\n<head>\n<title>سند حسابداری</title>\n<link href=\"file:///android_asset/css/document.css\" rel=\"stylesheet\" /></head>\n<body>\n")
        sb.append("<div class=\"main\">\n")

        var sql = "SELECT `document`.`doc_Id`, `document`.`doc_Time`, `document`.`doc_Description`, " +
                "`transaction`.`sumDebit`, `transaction`.`sumCredit` FROM `tbl_Documents` `document` " +
                "LEFT JOIN (SELECT `trans_DocId`, ifnull(sum(`trans_Debit`), 0) `sumDebit`, " +
                "ifnull(sum(`trans_Credit`), 0) `sumCredit` FROM `tbl_Transactions` " +
                "GROUP BY `trans_DocId`) `transaction` ON `transaction`.`trans_DocId` = " +
                "`document`.`doc_Id`"

        // The base query has no WHERE, so the first bound present opens the clause and later
        // bounds append AND. For example, num1 = 3 with date2 set gives " WHERE doc_Id >= 3 AND
        // doc_Time <= date2".
        if (num1 > 0) sql += if (sql.contains("WHERE")) " AND `document`.`doc_Id` >= $num1" else " WHERE `document`.`doc_Id` >= $num1"
        if (num2 > 0) sql += if (sql.contains("WHERE")) " AND `document`.`doc_Id` <= $num2" else " WHERE `document`.`doc_Id` <= $num2"
        if (date1 > 0) sql += if (sql.contains("WHERE")) " AND `document`.`doc_Time` >= $date1" else " WHERE `document`.`doc_Time` >= $date1"
        if (date2 > 0) sql += if (sql.contains("WHERE")) " AND `document`.`doc_Time` <= $date2" else " WHERE `document`.`doc_Time` <= $date2"

        // The report runs oldest first, the reverse of the on-screen list.
        sql += " ORDER BY `document`.`doc_Time` ASC, `document`.`doc_Id` ASC;"
        val cr = BaseActivity.db?.rawQuery(sql, null)
        if (cr != null && cr.count > 0) {
            hasRow = true
            if (cr.moveToFirst()) {
                while (!cr.isAfterLast) {
                    sb.append(getDataPrintDocAll(cr.getLong(0),
                        cr.getLong(1), cr.getString(2), cr.getLong(3), cr.getLong(4)))

                    // The page-break div after every document starts the next document on a new
                    // PDF page.
                    sb.append("<div class=\"page-break\"></div>")
                    cr.moveToNext()
                }
            }

        } else hasRow = false

        cr?.close()

        sb.append("</div>\n</body>\n</html>\n")
        sb.toString()
    }


    /**
     * The coroutine is not stored in mainJob. dataPrintAll both builds the HTML and sets hasRow,
     * so hasRow is valid only after it returns.
     */
    fun asyncPrint(){
        progress.show()
        MainScope().launch {
            val result = dataPrintAll()
            if (view == null) return@launch
            progress.dismiss()
            if (hasRow){
                requireView().findViewById<LollipopFixedWebView>(R.id.web_print).loadDataWithBaseURL("file:///android_asset/", result, "text/html; charset=UTF-8", "UTF-8", null)
            } else {
                MDToast.makeText(context, "هیچ سندی یافت نشد", MDToast.LENGTH_LONG, MDToast.TYPE_INFO).show()
            }
        }
    }



    /**
     * Replaces the map on each call. If two rows share a preference_name, the later row's value
     * wins.
     */
    private fun getAllPreferences(){
        preference = linkedMapOf()
        val cr = BaseActivity.db?.rawQuery("SELECT `preference_name`, `preference_value` FROM `tbl_Preferences`", null)
        if (cr != null && cr.count > 0) {
            if (cr.moveToFirst()) {
                while (!cr.isAfterLast) {
                    val key = cr.getString(0)
                    val value = cr.getString(1)
                    preference[key] = value
                    cr.moveToNext()
                }
            }
        }
        cr?.close()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_print_filter, menu)
        this.menu = menu
        super.onCreateOptionsMenu(menu, inflater)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                mFragmentNavigation!!.popFragment()
                return true
            }

            // Copying the committed dates into the staged fields means that closing the dialog
            // without pressing done leaves the active filter unchanged.
            R.id.action_filter -> {
                date1temp = date1
                date2temp = date2
                if (date1temp > 0){
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date1).text = baseActivity!!.getSolarDateTextShort(date1)
                } else {
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date1).text = "از تاریخ"
                }
                if (date2 > 0){
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text = baseActivity!!.getSolarDateTextShort(date2)
                } else {
                    dialogViewFilter.findViewById<TextView>(R.id.tv_date2).text = "تا تاریخ"
                }

                // A bound of 0 is shown as an empty field, matching the blank-means-0 rule of the
                // done button.
                dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num1).setText(if(num1 == 0L) "" else num1.toString())
                dialogViewFilter.findViewById<TextInputEditText>(R.id.txt_num2).setText(if(num2 == 0L) "" else num2.toString())
                dialogFilter.show()
            }

            R.id.action_print -> {
                showDialogGet()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Returns a fragment with an empty arguments bundle. It takes no parameters.
         */
        fun newInstance(): DocumentFragment {
            val bundle = Bundle()
            val fragment = DocumentFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
