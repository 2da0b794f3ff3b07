/*
 * Shows one accounting document as a list of its transactions and prints it as a PDF. Data comes
 * from the local database through BaseActivity.db. On each resume the fragment checks that the
 * document still exists, then loads the transaction rows on a background dispatcher and fills the
 * header on the main thread. Printing builds an HTML page from the same tables plus the
 * preferences table and loads it into a hidden WebView. When the page finishes loading, the
 * WebView is handed to PdfPrint with whichever printType the chosen dialog button stored. Edit and
 * delete either open another screen or call the server and then leave this one.
 */
package com.finance.ino.document.fragment

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.print.PdfPrint
import android.print.PrintAttributes
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.document.adapter.DocumentViewAdapter
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.DailyOfficeItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.utils.NumToString
import com.finance.ino.utils.PermissionHandler
import com.finance.ino.utils.custom.LollipopFixedWebView
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.appbar.AppBarLayout

import info.hoang8f.android.segmented.SegmentedGroup

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DocumentViewFragment : BaseFragment() {

    /**
     * Created in onAttach with no data; rows arrive later through setNewInstance in getData.
     */
    private lateinit var mAdapter: DocumentViewAdapter
    /**
     * Job of the current load; onPause cancels it and getDataList reads its cancelled flag while
     * walking the cursor.
     */
    private var mainJob: Job? = null
    /**
     * Read from the "doc_id" argument in onViewCreated; stays 0 when the argument is absent, and
     * every query filters on it.
     */
    internal var docId: Long = 0
    /**
     * Preference name to value map, rebuilt by getAllPreferences on every print; dataPrint reads
     * it, so it must be filled first.
     */
    private lateinit var preference: LinkedHashMap<String, String>
    private lateinit var dialogGet: AlertDialog
    private lateinit var dialogViewGet: View
    /**
     * Stored by each print dialog button just before the page load and passed to PdfPrint in
     * onPageFinished; the buttons use 1, 2, 3 and 7.
     */
    internal var printType = 1

    override fun onAttach(context: Context) {
        super.onAttach(context)

        setHasOptionsMenu(true)

        // The print dialog is built once per attach and reused; onOptionsItemSelected only shows
        // it, and the button listeners in onViewCreated dismiss it.
        val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewGet = View.inflate(context, R.layout.dialog_print, null)
        builder.setView(dialogViewGet)
        dialogGet = builder.create()

        // The type selector of the shared dialog_print layout is hidden on this screen, so it
        // offers only the action buttons.
        dialogViewGet.findViewById<SegmentedGroup>(R.id.radio_group_type).visibility = View.GONE
        mAdapter = DocumentViewAdapter(null, context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_document_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding equal to the status bar height keeps the toolbar from sliding under the
        // status bar.
        view.findViewById<AppBarLayout>(R.id.appbar_toolbar).setPadding(0, this.getBaseActivity()!!.getStatusBarHeight(), 0, 0)
        view.findViewById<Toolbar>(R.id.toolbar).setTitle("")
        this.getBaseActivity()!!.setSupportActionBar(view.findViewById(R.id.toolbar))
        this.getBaseActivity()!!.getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        view.findViewById<TextView>(R.id.toolbar_title).text = "نمایش سند"

        docId = requireArguments().getLong("doc_id", 0L)

        val layoutManager = LinearLayoutManager(context)
        layoutManager.scrollHorizontallyBy(0, view.findViewById<RecyclerView>(R.id.recycler_view).Recycler(), null)
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        view.findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // The header card is flat while the first row is fully visible, and is raised by 3
                // dp once the list scrolls past it.
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0)
                    view.findViewById<CardView>(R.id.card_header).cardElevation = 0F
                else
                    view.findViewById<CardView>(R.id.card_header).cardElevation = this@DocumentViewFragment.getBaseActivity()!!.dpToPx(3).toFloat()
            }
        })

        // Printing is driven by page loads: each dialog button loads fresh HTML, and only the
        // finished load starts the PDF step, so printType must be set before loadDataWithBaseURL.
        view.findViewById<LollipopFixedWebView>(R.id.web_print).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progress.show()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                progress.dismiss()

                // Uses the printType value current at finish time; a second button press before
                // the first load finishes would make both use the later value.
                createWebPagePrint(view!!, printType)
            }
        }

        view.findViewById<ImageButton>(R.id.btn_edit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Editing happens in a separate activity; it receives the fragment name
                // "DocumentFragment" and the id under "edit_id".
                val intent = Intent(context, FragmentActivity::class.java)
                intent.putExtra("FragmentName", "DocumentFragment")
                intent.putExtra("edit_id", docId)
                requireActivity().startActivity(intent)
            }
        })

        view.findViewById<ImageButton>(R.id.btn_delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val dialog = CustomErrorDialog(requireContext(), "آیا از حذف این سند مطمئن هستید؟", "حذف", "انصراف", object : CustomErrorDialog.OnDialogClickListener {
                    override fun onDialogDoneClick(dialog: Dialog) {
                        dialog.dismiss()

                        // Sends the API token, the fixed value 5, lastTaskId and this document id.
                        // Only the success branch reacts: it shows a toast and pops this fragment.
                        // A failed call leaves the screen as it is.
                        var call = apiService.deleteDocument(getApiToken(), 5,
                                this@DocumentViewFragment.lastTaskId, docId)

                        communicateServer!!.sendData(call, object : CustomCallListener {
                            override fun onResult(success: Boolean, error: String, message: String) {
                                if (success) {
                                    MDToast.makeText(context, "سند با موفقیت حذف شد"
                                            , MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                    mFragmentNavigation!!.popFragment()
                                }
                            }
                        })
                    }

                    override fun onDialogCancelClick(dialog: Dialog) {
                        dialog.dismiss()
                    }
                })
                dialog.show()
            }
        })

        dialogViewGet.findViewById<LinearLayout>(R.id.btn_show).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Same flow as the save, send and PDF buttons; each differs only in the printType
                // it stores.
                printType = 1

                view.findViewById<LollipopFixedWebView>(R.id.web_print).loadDataWithBaseURL("file:///android_asset/", getDataPrint(), "text/html; charset=UTF-8", "UTF-8", null)

                dialogGet.dismiss()
            }
        })

        dialogViewGet.findViewById<LinearLayout>(R.id.btn_save).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Storage permissions are requested first. printType is set to 2 and the page
                // loaded only when they are granted; a denial shows an error toast and nothing is
                // printed.
                PermissionHandler().checkPermission(requireActivity(), arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        object : PermissionHandler.OnPermissionResponse {
                            override fun onPermissionGranted() {
                                printType = 2

                                view.findViewById<LollipopFixedWebView>(R.id.web_print).loadDataWithBaseURL("file:///android_asset/", getDataPrint(), "text/html; charset=UTF-8", "UTF-8", null)

                                dialogGet.dismiss()
                            }

                            override fun onPermissionDenied() {
                                MDToast.makeText(context, "برای ذخیره سند در حافظه داخلی باید به برنامه دسترسی محل ذخیره داده شود"
                                        , MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                            }
                        })
            }
        })

        dialogViewGet.findViewById<LinearLayout>(R.id.btn_send).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                printType = 3

                view.findViewById<LollipopFixedWebView>(R.id.web_print).loadDataWithBaseURL("file:///android_asset/", getDataPrint(), "text/html; charset=UTF-8", "UTF-8", null)

                dialogGet.dismiss()
            }
        })

        dialogViewGet.findViewById<DrawMeButton>(R.id.btn_print_pdf).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                printType = 7

                view.findViewById<LollipopFixedWebView>(R.id.web_print).loadDataWithBaseURL("file:///android_asset/", getDataPrint(), "text/html; charset=UTF-8", "UTF-8", null)

                dialogGet.dismiss()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so changes made in the edit screen show up when the user
        // returns.
        getLoadData()
    }

    override fun onLoadData(progress: Boolean) {
        super.onLoadData(progress)
        // Returns early if the view is gone, since the code below needs the view.
        if (view == null)
            return

        // A count of 0 means no document row has this id, for example after deletion or with the
        // default id 0. The fragment then pops itself instead of showing an empty document.
        if (this.getBaseActivity()!!.longForQuery("SELECT COUNT(*) AS `count` FROM `tbl_Documents` WHERE `doc_Id` = $docId;") == 0L)
            mFragmentNavigation!!.popFragment()
        else
            getData(progress)
    }

    override fun onPause() {
        super.onPause()

        if (mainJob != null)
            mainJob!!.cancel()
    }

    /**
     * Runs the query on Dispatchers.Default and returns one item per transaction of the document.
     * Rows are ordered by time, newest first, and by debit, larger first, within the same time.
     */
    internal suspend fun getDataList(): MutableList<DailyOfficeItems> {
        return withContext(Dispatchers.Default) {
            val mDataList = ArrayList<DailyOfficeItems>()
            var id: Long = 0

            // Column 7 picks the detail name by the account's detail type: 2 or 8 reads the
            // contact alias, 3 to 5 the source name, 6 or 7 the product name. Any other type, or a
            // missing match, gives an empty string through ifnull.
            val query = "SELECT " +
                    "`trans`.`trans_Id`, " +                            // 0
                    "`trans`.`trans_Description`, " +                    // 1
                    "`trans`.`trans_Debit`, " +                          // 2
                    "`trans`.`trans_Credit`, " +                         // 3
                    "ifnull(`account`.`account_Name`, ''), " +                 // 4
                    "`account`.`account_ParentId`, " +                   // 5
                    "ifnull(`parent`.`account_Name`, ''), " +                  // 6
                    "ifnull(CASE WHEN `account`.`account_DetailType` IN (2, 8) THEN `contact`.`contact_Alias` " +
                    "WHEN `account`.`account_DetailType` IN (3, 4, 5) THEN `source`.`source_Name` " +
                    "WHEN `account`.`account_DetailType` IN (6, 7) THEN `product`.`product_Name` END, '') " +    // 7
                    "FROM `tbl_Transactions` `trans` " +
                    "LEFT JOIN (SELECT `account_Id`, `account_Name`, `account_ParentId`, `account_DetailType` FROM `tbl_Accounts`) `account` ON `account`.`account_Id` = `trans`.`trans_AccountId` " +
                    "LEFT JOIN (SELECT `account_Id`, `account_Name` FROM `tbl_Accounts`) `parent` ON `parent`.`account_Id` = `account`.`account_ParentId` " +
                    "LEFT JOIN (SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source` ON `source`.`source_Id` = `trans`.`trans_DetailId` " +
                    "LEFT JOIN (SELECT `contact_Id`, `contact_Alias` FROM `tbl_Contacts`) `contact` ON `contact`.`contact_Id` = `trans`.`trans_DetailId` " +
                    "LEFT JOIN (SELECT `product_Id`, `product_Name` FROM `tbl_Products`) `product` ON `product`.`product_Id` = `trans`.`trans_DetailId` " +
                    "WHERE `trans`.`trans_DocId` = $docId " +
                    "ORDER BY `trans`.`trans_Time` DESC, `trans`.`trans_Debit` DESC;"

            val cursor = BaseActivity.db?.rawQuery(query, null)
            if (null != cursor && cursor.count > 0 && cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    // If mainJob has been cancelled, or is still null, the comparison is false and
                    // the remaining rows are skipped while the cursor still runs to the end. This
                    // can yield a shorter or empty list.
                    if (mainJob?.isCancelled == false) {
                        // Running row number, starting at 1 and counting only rows that were
                        // added.
                        id += 1
                        // This local docId shadows the field and holds the transaction id from
                        // column 0, not the document id.
                        val docId = cursor.getLong(0)
                        val desc = cursor.getString(1)
                        val name = cursor.getString(4)
                        val parentName = cursor.getString(6)
                        val subName = cursor.getString(7)
                        val debit = cursor.getLong(2)
                        val credit = cursor.getLong(3)

                        mDataList.add(DailyOfficeItems(docId, id, desc, 0L, 0L, name, parentName, subName, debit, credit))
                    }
                    cursor.moveToNext()
                }
            }

            if (null != cursor)
                cursor.close()

            return@withContext mDataList
        }
    }

    /**
     * Fills the number, solar date and description of the header from the document row. There is
     * one pass per matching row; with no row, the header is left unchanged.
     */
    private fun getDocData() {
        val query = "SELECT `doc_Description`, `doc_Time`, `doc_Type` " +
                "FROM `tbl_Documents` " +
                "WHERE `doc_Id` = $docId"

        val cursor = BaseActivity.db?.rawQuery(query, null)
        if (null != cursor && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                requireView().findViewById<TextView>(R.id.tv_number).text = ("شماره سند : " + docId)
                requireView().findViewById<TextView>(R.id.tv_date).text = this.getBaseActivity()!!.getSolarDateText(cursor.getLong(1))
                requireView().findViewById<TextView>(R.id.tv_description).text = cursor.getString(0)

                // For documents whose doc_Type is 1, the edit and delete buttons are hidden.
                // Nothing in this class shows them again while the view exists.
                if (cursor.getInt(2) == 1) {
                    requireView().findViewById<ImageButton>(R.id.btn_edit).visibility = View.GONE
                    requireView().findViewById<ImageButton>(R.id.btn_delete).visibility = View.GONE
                }
                cursor.moveToNext()
            }
        }

        if (null != cursor)
            cursor.close()
    }

    /**
     * Called from onLoadData. The loading view appears only when progress is true but is always
     * hidden at the end.
     */
    fun getData(progress: Boolean) {
        if (progress)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE

        // The launch runs on the main thread. getDataList suspends onto Default, and the rest
        // resumes on main where views can be touched. If onPause cancelled the job, withContext
        // throws on return and the steps below are skipped.
        mainJob = MainScope().launch {
            val dObjects = getDataList()
            // The view may have been destroyed during the background query; bailing out avoids
            // requireView throwing.
            if (view == null)
                return@launch

            getDocData()

            mAdapter.setNewInstance(dObjects)
            requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
            onLoadFromServer(progress)
        }
    }

    /**
     * Returns the whole print page as HTML, or an empty string when no document row has this id.
     * Preferences are reloaded first because dataPrint reads the preference map.
     */
    fun getDataPrint(): String {

        getAllPreferences()

        val query = "SELECT `doc_Description`, `doc_Time` " +
                "FROM `tbl_Documents` " +
                "WHERE `doc_Id` = $docId"

        val cursor = BaseActivity.db?.rawQuery(query, null)
        val data =
                if (null != cursor && cursor.count > 0) {
                    cursor.moveToFirst()
                    dataPrint(cursor.getString(0), cursor.getLong(1))
                } else
                    ""

        if (null != cursor)
            cursor.close()
        return data
    }

    private fun dataPrint(docDesc: String, docDate: Long): String {
        val currency = this.getBaseActivity()!!.currency!!.getCurrencyName()

        val html = StringBuilder()
        html.append("<!DOCTYPE HTML>\n")
                .append("<html>\n")
                .append("<head>\n")
                .append("<title>سند حسابداری</title>\n")
                .append("<link href=\"file:///android_asset/css/document.css\" rel=\"stylesheet\" />")
                .append("</head>\n")
                .append("<body>\n")

        html.append("<div class=\"main\">\n")

        html.append("<div class=\"header\">\n")
                .append("<div class=\"box_title\">\n")
                .append("<p class=\"shopname\">").append(preference["DocumentTitle"]).append("</p>\n")
                .append("<p class=\"subtitle\">").append(preference["BusinessName"]).append("</p>\n")

                .append("<div class=\"box_details_right\">\n")
                .append("<p>").append("شماره سند : ").append(docId).append("</p>\n")
                .append("</div>\n")

                .append("<div class=\"box_details\">\n")
                .append("<p>").append("تاریخ : ").append(this.getBaseActivity()!!.getSolarDate(docDate)).append("</p>\n")
                .append("<p>").append("پیوست : ").append("......").append("</p>\n")
                .append("</div>\n")
                .append("</div>\n")

        html.append("<table class = \"tbl_document\">\n")
                .append("<thead>\n")
                .append("<tr>\n")
                .append("<th style=\"width: 8%\"><p>ردیف</p></th>\n")
                .append("<th style=\"width: 20%\"><p>نام حساب</p></th>\n")
                .append("<th style=\"width: 30%\"><p>\u0634\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631\u062d</p></th>\n")
                .append("<th style=\"width: 15%\"><p>بدهکار (").append(currency).append(")</p></th>\n")
                .append("<th style=\"width: 15%\"><p>بستانکار (").append(currency).append(")</p></th>\n")
                .append("</tr>\n")
                .append("</thead>\n")

        // Sums of debit and credit over all printed rows, used by the footer row.
        var debit = 0L
        var credit = 0L
        var row = 0

        html.append("<tbody>\n")

        // Print order differs from the on-screen list: rows with larger debit come first and ties
        // go to the higher transaction id, so debit lines come before credit-only lines.
        val query = "SELECT `trans`.`trans_AccountId`, `trans`.`trans_DetailId`, " +            // 0 - 1
                "`trans`.`trans_Description`, `trans`.`trans_Debit`, " +                        // 2 - 3
                "`trans`.`trans_Credit`, ifnull(`account`.`account_Name`, ''), " +              // 4 - 5
                "`account`.`account_DetailType` " +                                                           // 6
                "FROM `tbl_Transactions` `trans` " +
                "LEFT JOIN (SELECT `account_Id`, `account_Name`, `account_DetailType` FROM `tbl_Accounts`) `account` ON `account`.`account_Id` = `trans`.`trans_AccountId` " +
                "WHERE `trans`.`trans_DocId` = $docId " +
                "ORDER BY `trans`.`trans_Debit` DESC, `trans`.`trans_Id` DESC"

        val cursor = BaseActivity.db?.rawQuery(query, null)
        if (null != cursor && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                row += 1
                debit += cursor.getLong(3)
                credit += cursor.getLong(4)
                html.append("<tr>")
                html.append("<td>").append(row).append("</td>")
                html.append("<td style=\"text-align: right\">")
                        .append(cursor.getString(5))
                        .append(if (cursor.getLong(1) != 0L) " / " + this.getBaseActivity()!!.helper!!.getDetailName(cursor.getLong(1), cursor.getInt(6)) else "")
                        .append("</td>")
                html.append("<td style=\"text-align: right\">").append(cursor.getString(2)).append("</td>")
                // Amounts of 0 leave the cell blank, so each row shows a figure only on its debit
                // or credit side.
                html.append("<td>").append(if (cursor.getLong(3) > 0L) this.getBaseActivity()!!.currency!!.getMoneyText(cursor.getLong(3), false, false, false) else "").append("</td>")
                html.append("<td>").append(if (cursor.getLong(4) > 0L) this.getBaseActivity()!!.currency!!.getMoneyText(cursor.getLong(4), false, false, false) else "").append("</td>")
                html.append("</tr>")
                cursor.moveToNext()
            }
        }
        if (null != cursor)
            cursor.close()

        // The first three columns are merged to hold the credit total spelled out by
        // NumToString.num2str with the currency name. The last two cells hold the formatted debit
        // and credit totals.
        html.append("<tr class=\"footer\">\n")
                .append("<td colspan=\"3\" style=\"text-align: right\"><span>جمع&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</span>").append(NumToString.num2str(credit.toString())).append(" ").append(currency).append("</td>\n")
                .append("<td>").append(this.getBaseActivity()!!.currency!!.getMoneyText(debit, false, false, false)).append("</td>\n")
                .append("<td>").append(this.getBaseActivity()!!.currency!!.getMoneyText(credit, false, false, false)).append("</td>\n")
                .append("</tr>")
        html.append("</tbody>")
        html.append("</table>")

        html.append("<div class=\"description\"><p>شرح سند : ").append(docDesc).append("</p></div>\n")

        // The !! operators throw if the preferences table lacks DocumentSignLocation or, when it
        // is "1", any of DocumentSign1 to DocumentSign5.
        val sign = preference["DocumentSignLocation"]!!
        // The signature table is added only when the location value is exactly "1". Inside it,
        // blank signatures are skipped; for example, if only Sign1 and Sign3 are set, the row has
        // two cells.
        if (sign == "1") {
            val s1 = preference["DocumentSign1"]!!
            val s2 = preference["DocumentSign2"]!!
            val s3 = preference["DocumentSign3"]!!
            val s4 = preference["DocumentSign4"]!!
            val s5 = preference["DocumentSign5"]!!
            html.append("<table class=\"tbl-signature\">\n")
            html.append("<tr>\n")
            if (!s1.isNullOrBlank())
                html.append("<td><p style=\"text-align: center\">$s1</p></td>\n")
            if (!s2.isNullOrBlank())
                html.append("<td><p style=\"text-align: center\">$s2</p></td>\n")
            if (!s3.isNullOrBlank())
                html.append("<td><p style=\"text-align: center\">$s3</p></td>\n")
            if (!s4.isNullOrBlank())
                html.append("<td><p style=\"text-align: center\">$s4</p></td>\n")
            if (!s5.isNullOrBlank())
                html.append("<td><p style=\"text-align: center\">$s5</p></td>\n")
            html.append("</tr>\n")
            html.append("</table>\n")
        }

        html.append("</div>\n")

        html.append("</body>\n")
                .append("</html>\n")

        return html.toString()
    }

    /**
     * Replaces the map on each call. Rows are inserted in cursor order, and a repeated name keeps
     * its last value.
     */
    private fun getAllPreferences() {
        preference = LinkedHashMap()

        val cursor = BaseActivity.db?.rawQuery("SELECT `preference_name`, `preference_value` FROM `tbl_Preferences`", null)
        if (null != cursor && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val name = cursor.getString(0)
                val value = cursor.getString(1)
                preference[name] = value
                cursor.moveToNext()
            }
        }

        if (null != cursor)
            cursor.close()
    }

    private fun createWebPagePrint(webView: WebView, type: Int) {
        // Output goes to the app's external files directory "temp", which is created if missing.
        // The !! throws if external storage is unavailable.
        val path = File(requireContext().getExternalFilesDir("temp")!!.absolutePath)
        if (!path.exists())
            path.mkdir()

        // The current time in milliseconds is embedded in the name, so each print writes a new PDF
        // instead of overwriting an earlier one.
        val name = "docs_" + System.currentTimeMillis() + ".pdf"

        // A4 page, 600 by 600 resolution, no minimum margins; the page layout comes from the CSS.
        val printAttributes = PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build()

        val print = PdfPrint(printAttributes, requireContext(), progress)
        val printAdapter = webView.createPrintDocumentAdapter("ino")
        // Hands the WebView's print adapter, the target folder, the file name and the stored type
        // to PdfPrint, along with fixed strings for the title and the names "documents" and
        // "docs".
        print.print(printAdapter, path, name, type, "سند", "documents", "docs")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_print, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow pops the fragment and consumes the event.
            android.R.id.home -> {
                mFragmentNavigation!!.popFragment()
                return true
            }
            R.id.action_print -> {
                // Shows the dialog prepared in onAttach without returning, so the event also goes
                // to the superclass.
                dialogGet.show()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Stores the id under "doc_id", which onViewCreated reads into docId.
         */
        fun newInstance(id: Long) = DocumentViewFragment().apply {
            arguments = Bundle().apply {
                putLong("doc_id", id)
            }
        }
    }
}
