/*
 * Builds a printable HTML invoice from the local database and the preference table, renders it in
 * a WebView and hands the rendered page to PdfPrint for PDF or picture output. The print options
 * are page size, sale conditions and five show/hide switches. Each is held in a field and also
 * stored in PrefHelper under a key ending in the parent's invoice type, so every invoice type
 * keeps its own choices, which getData restores when the view is created. The control path runs
 * from the print button to a dialog, whose buttons set printType and call asyncPrint. dataPrint
 * then assembles the HTML off the main thread, the WebView loads it, and onPageFinished calls
 * createWebPrintJob. Invoice id, type, contact, document, dates and texts are read from the parent
 * InvoiceViewFragment, whose getData is called before they are used.
 */
package com.finance.ino.invoice.view

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.print.PdfPrint
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.utils.NumToString
import com.finance.ino.utils.PrefHelper
import com.finance.ino.utils.custom.LollipopFixedWebView
import com.finance.ino.utils.persiandate.PersianDate
import com.kyleduo.switchbutton.SwitchButton
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InvoicePrintFragment : BaseFragment()
{
    /**
     * Layout of the output-choice dialog. It is inflated in onAttach, so it already exists when
     * onViewCreated attaches listeners to its buttons and reads its PDF and picture radios.
     */
    lateinit var dialogViewGet: View
    lateinit var dialogGet: AlertDialog

    /**
     * Host fragment that supplies invoiceId, invoiceType, invoiceContact, invoiceDoc, the invoice
     * number, reference, times and description. It is assigned in onAttach by casting
     * parentFragment, so this fragment must be nested inside an InvoiceViewFragment.
     */
    private lateinit var parentFrag: InvoiceViewFragment

    /**
     * Page size code, mirrored in the page_size_<type> preference. Codes 1 and 3 give CSS page
     * sizes A4 and A5, and codes 2 and 4 give their landscape forms; see dataPrint and
     * createWebPrintJob.
     */
    private var pageSize = 0
    /**
     * Sale condition code, from 1 to 4, set by the four radios. getFooter draws the checkbox row
     * for codes 1 to 3 and leaves it out for code 4.
     */
    private var saleConditions = 0
    /**
     * This and the four show flags around it are 0 or 1. They are toggled by the switch rows and
     * read by dataPrint, getFooter and getRemain; a value of 1 adds the matching block to the
     * HTML.
     */
    private var showTransaction = 0
    private var showRemain = 0
    private var showDueDate = 0
    private var showDateTime = 0
    private var showBusinessInfo = 0
    /**
     * Output mode passed to PdfPrint.print. Codes 1 to 3 are show, save and send with the PDF
     * radio, codes 4 to 6 are the same buttons with the picture radio, and 7 comes from the
     * separate button. The value is read only when the WebView finishes loading, so it must be set
     * before asyncPrint is called.
     */
    var printType = 1

    /**
     * Names and values from tbl_Preferences, reloaded by getAllPreferences at the start of every
     * dataPrint. dataPrint and getBusiness read it with !!, so every key they use must exist in
     * the table.
     */
    private lateinit var preference: LinkedHashMap<String, String>

    companion object
    {
        // Creates the fragment with an empty argument bundle; all invoice data comes from the
        // parent fragment, not from arguments.
        fun newInstance(): InvoicePrintFragment
        {
            val args = Bundle()

            val fragment = InvoicePrintFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context)
    {
        super.onAttach(context)
        // The cast throws ClassCastException unless the parent is an InvoiceViewFragment. It is
        // done here so that parentFrag is ready before onViewCreated and onLoadData use it.
        parentFrag = this.parentFragment as InvoiceViewFragment
        // The dialog is built once per attach and reused: btn_print shows it, and each output
        // button dismisses it after starting generation.
        val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
        dialogViewGet = View.inflate(context, R.layout.dialog_print, null)
        builder.setView(dialogViewGet)
        dialogGet = builder.create()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        // The inflated layout holds the option radios, the switch rows, the print button and the
        // web_print WebView that renders the invoice off-screen before printing.
        return inflater.inflate(R.layout.fragment_print, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        val webPrint: LollipopFixedWebView = view.findViewById(R.id.web_print)
        // This client ties rendering to output: the progress dialog is shown while the page loads,
        // and when loading ends the loaded page is turned into a print job.
        webPrint.webViewClient = object : WebViewClient()
        {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)
            {
                super.onPageStarted(view, url, favicon)
                progress.show()
            }

            override fun onPageFinished(view: WebView?, url: String?)
            {
                super.onPageFinished(view, url)
                progress.dismiss()
                // Every finished load starts a print job with the printType current at that
                // moment. In this class the WebView is loaded only from asyncPrint, so each dialog
                // choice produces exactly one job.
                createWebPrintJob(view!!, printType)
            }
        }

        // Each page-size radio stores its code both in PrefHelper under page_size_<invoiceType>
        // and in the field, so the next print uses it and the next visit restores it. For example,
        // invoice type 4 with the A5 landscape radio writes 4 under page_size_4.
        view.findViewById<RadioButton>(R.id.radio_a4_ver).setOnClickListener()
        {
            PrefHelper.setVal("page_size_" + parentFrag.invoiceType, 1)
            pageSize = 1
        }
        view.findViewById<RadioButton>(R.id.radio_a4_hor).setOnClickListener()
        {
            PrefHelper.setVal("page_size_" + parentFrag.invoiceType, 2)
            pageSize = 2
        }
        view.findViewById<RadioButton>(R.id.radio_a5_ver).setOnClickListener()
        {
            PrefHelper.setVal("page_size_" + parentFrag.invoiceType, 3)
            pageSize = 3
        }
        view.findViewById<RadioButton>(R.id.radio_a5_hor).setOnClickListener()
        {
            PrefHelper.setVal("page_size_" + parentFrag.invoiceType, 4)
            pageSize = 4
        }
        // Sale-condition radios follow the same pattern, saving codes 1 to 4 under
        // sale_conditions_<invoiceType>.
        view.findViewById<RadioButton>(R.id.radio_none).setOnClickListener()
        {
            PrefHelper.setVal("sale_conditions_" + parentFrag.invoiceType, 1)
            saleConditions = 1
        }
        view.findViewById<RadioButton>(R.id.radio_cash).setOnClickListener()
        {
            PrefHelper.setVal("sale_conditions_" + parentFrag.invoiceType, 2)
            saleConditions = 2
        }
        view.findViewById<RadioButton>(R.id.radio_non_cash).setOnClickListener()
        {
            PrefHelper.setVal("sale_conditions_" + parentFrag.invoiceType, 3)
            saleConditions = 3
        }
        view.findViewById<RadioButton>(R.id.radio_none_show).setOnClickListener()
        {
            PrefHelper.setVal("sale_conditions_" + parentFrag.invoiceType, 4)
            saleConditions = 4
        }
        // A click on the whole row flips the switch by hand, without a change listener, then
        // writes 1 or 0 to the preference and to the field, so the UI, the stored value and the
        // next print agree. The four rows below repeat this pattern for transactions, remaining
        // balance, due date and print time.
        view.findViewById<LinearLayout>(R.id.linear_show_business_info).setOnClickListener()
        {
            if (view.findViewById<SwitchButton>(R.id.switch_show_business_info).isChecked)
            {
                view.findViewById<SwitchButton>(R.id.switch_show_business_info).isChecked = false
                PrefHelper.setVal("show_business_info_" + parentFrag.invoiceType, 0)
                showBusinessInfo = 0
            }
            else
            {
                view.findViewById<SwitchButton>(R.id.switch_show_business_info).isChecked = true
                PrefHelper.setVal("show_business_info_" + parentFrag.invoiceType, 1)
                showBusinessInfo = 1
            }
        }
        view.findViewById<LinearLayout>(R.id.linear_show_transaction).setOnClickListener()
        {
            if (view.findViewById<SwitchButton>(R.id.switch_transaction).isChecked)
            {
                view.findViewById<SwitchButton>(R.id.switch_transaction).isChecked = false
                PrefHelper.setVal("show_transaction_" + parentFrag.invoiceType, 0)
                showTransaction = 0
            }
            else
            {
                view.findViewById<SwitchButton>(R.id.switch_transaction).isChecked = true
                PrefHelper.setVal("show_transaction_" + parentFrag.invoiceType, 1)
                showTransaction = 1
            }
        }
        view.findViewById<LinearLayout>(R.id.linear_show_remain).setOnClickListener()
        {
            if (view.findViewById<SwitchButton>(R.id.switch_show_remain).isChecked)
            {
                view.findViewById<SwitchButton>(R.id.switch_show_remain).isChecked = false
                PrefHelper.setVal("show_remain_" + parentFrag.invoiceType, 0)
                showRemain = 0
            }
            else
            {
                view.findViewById<SwitchButton>(R.id.switch_show_remain).isChecked = true
                PrefHelper.setVal("show_remain_" + parentFrag.invoiceType, 1)
                showRemain = 1
            }
        }
        view.findViewById<LinearLayout>(R.id.linear_show_due_date).setOnClickListener()
        {
            if (view.findViewById<SwitchButton>(R.id.switch_show_due_date).isChecked)
            {
                view.findViewById<SwitchButton>(R.id.switch_show_due_date).isChecked = false
                PrefHelper.setVal("show_due_date_" + parentFrag.invoiceType, 0)
                showDueDate = 0
            }
            else
            {
                view.findViewById<SwitchButton>(R.id.switch_show_due_date).isChecked = true
                PrefHelper.setVal("show_due_date_" + parentFrag.invoiceType, 1)
                showDueDate = 1
            }
        }
        view.findViewById<LinearLayout>(R.id.linear_show_date_time).setOnClickListener()
        {
            if (view.findViewById<SwitchButton>(R.id.switch_show_date_time).isChecked)
            {
                view.findViewById<SwitchButton>(R.id.switch_show_date_time).isChecked = false
                PrefHelper.setVal("show_date_time_" + parentFrag.invoiceType, 0)
                showDateTime = 0
            }
            else
            {
                view.findViewById<SwitchButton>(R.id.switch_show_date_time).isChecked = true
                PrefHelper.setVal("show_date_time_" + parentFrag.invoiceType, 1)
                showDateTime = 1
            }
        }

        // Opens the output dialog; nothing is generated until one of its buttons is pressed.
        view.findViewById<DrawMeButton>(R.id.btn_print).setOnClickListener()
        {
            dialogGet.show()
        }

        // Show button: the PDF radio gives mode 1 and the picture radio gives mode 4. If neither
        // radio is checked, printType keeps its previous value and the previous mode is reused.
        dialogViewGet.findViewById<LinearLayout>(R.id.btn_show).setOnClickListener()
        {
            if (dialogViewGet.findViewById<RadioButton>(R.id.radio_pdf).isChecked)
            {
                printType = 1
            }
            else if (dialogViewGet.findViewById<RadioButton>(R.id.radio_picture).isChecked)
            {
                printType = 4
            }
            asyncPrint()
            dialogGet.dismiss()
        }
        // Save button: mode 2 for PDF and mode 5 for picture, with the same fallback to the
        // previous printType.
        dialogViewGet.findViewById<LinearLayout>(R.id.btn_save).setOnClickListener()
        {
            if (dialogViewGet.findViewById<RadioButton>(R.id.radio_pdf).isChecked)
            {
                printType = 2
            }
            else if (dialogViewGet.findViewById<RadioButton>(R.id.radio_picture).isChecked)
            {
                printType = 5
            }
            asyncPrint()
            dialogGet.dismiss()
        }
        // Send button: mode 3 for PDF and mode 6 for picture, with the same fallback.
        dialogViewGet.findViewById<LinearLayout>(R.id.btn_send).setOnClickListener()
        {
            if (dialogViewGet.findViewById<RadioButton>(R.id.radio_pdf).isChecked)
            {
                printType = 3
            }
            else if (dialogViewGet.findViewById<RadioButton>(R.id.radio_picture).isChecked)
            {
                printType = 6
            }
            asyncPrint()
            dialogGet.dismiss()
        }
        // Fixed mode 7, independent of the PDF and picture radios.
        dialogViewGet.findViewById<DrawMeButton>(R.id.btn_print_pdf).setOnClickListener()
        {
            printType = 7
            asyncPrint()
            dialogGet.dismiss()
        }

        // getData uses requireView to set labels, radios and switches from stored preferences, so
        // it runs here, once the view exists and its listeners are attached.
        getData()
        getLoadData()
    }

    /**
     * Reload hook. It leaves the screen if the invoice row has disappeared; otherwise it refreshes
     * the parent's invoice data before continuing with onLoadFromServer.
     */
    override fun onLoadData(progress: Boolean)
    {
        super.onLoadData(progress)

        // A load can arrive after the view is destroyed; without a view there is nothing to
        // refresh.
        if (view == null)
            return

        // A count of zero means the invoice was deleted in the meantime, so the parent fragment is
        // popped instead of leaving a print screen for a missing invoice.
        if (this.baseActivity!!.longForQuery("SELECT COUNT(*) AS `count` FROM `tbl_Invoices` WHERE `invoice_Id` = " + parentFrag.invoiceId + ";") == 0L)
        {
            this.parentFrag.mFragmentNavigation!!.popFragment()
            return
        }

        // Refreshes the parent's invoice fields that getData, dataPrint and the SQL queries in
        // this class read.
        parentFrag.getData()

        onLoadFromServer(progress)
    }

    /**
     * Restores the options UI. It relabels two switches by invoice type, reads every option from
     * PrefHelper with defaults (page size 1, sale conditions 1, switches 0), and then checks the
     * matching radios and switches.
     */
    private fun getData()
    {
        when (parentFrag.invoiceType)
        {
            // Types 2 and 3 share one pair of label texts and types 4 and 5 share another. This
            // matches the split that dataPrint and getRemain make between the payment tables and
            // the receive tables.
            2, 3 ->
            {
                requireView().findViewById<TextView>(R.id.tv_show_remain).text =
                    "نمایش مانده حساب فروشنده"
                requireView().findViewById<TextView>(R.id.tv_show_transaction).text =
                    "نمایش پرداخت های فاکتور"
            }
            4, 5 ->
            {
                requireView().findViewById<TextView>(R.id.tv_show_remain).text =
                    "نمایش مانده حساب مشتری"
                requireView().findViewById<TextView>(R.id.tv_show_transaction).text =
                    "نمایش دریافت های فاکتور"
            }
            // Type 6 hides the whole switch block; dataPrint also adds no party block and no
            // transaction list for type 6.
            6 ->
            {
                requireView().findViewById<LinearLayout>(R.id.linear_switch).visibility = View.GONE
            }
        }

        // The keys carry the invoice type, so each type keeps its own settings. A type with
        // nothing stored yet starts at page size 1, sale conditions 1 and all switches off.
        pageSize = PrefHelper.getIntVal("page_size_" + parentFrag.invoiceType, 1)
        saleConditions =
            PrefHelper.getIntVal("sale_conditions_" + parentFrag.invoiceType, 1)
        showBusinessInfo = PrefHelper.getIntVal("show_business_info_" + parentFrag.invoiceType, 0)
        showTransaction = PrefHelper.getIntVal("show_transaction_" + parentFrag.invoiceType, 0)
        showRemain = PrefHelper.getIntVal("show_remain_" + parentFrag.invoiceType, 0)
        showDueDate = PrefHelper.getIntVal("show_due_date_" + parentFrag.invoiceType, 0)
        showDateTime = PrefHelper.getIntVal("show_date_time_" + parentFrag.invoiceType, 0)

        // A stored value outside 1 to 4 leaves every radio unchecked while pageSize keeps that
        // value; dataPrint and createWebPrintJob then fall back to A4.
        when (pageSize)
        {
            1 ->
            {
                requireView().findViewById<RadioButton>(R.id.radio_a4_ver).isChecked = true
            }
            2 ->
            {
                requireView().findViewById<RadioButton>(R.id.radio_a4_hor).isChecked = true
            }
            3 ->
            {
                requireView().findViewById<RadioButton>(R.id.radio_a5_ver).isChecked = true
            }
            4 ->
            {
                requireView().findViewById<RadioButton>(R.id.radio_a5_hor).isChecked = true
            }
        }

        when (saleConditions)
        {
            1 ->
            {
                requireView().findViewById<RadioButton>(R.id.radio_none).isChecked = true
            }
            2 ->
            {
                requireView().findViewById<RadioButton>(R.id.radio_cash).isChecked = true
            }
            3 ->
            {
                requireView().findViewById<RadioButton>(R.id.radio_non_cash).isChecked = true
            }
            4 ->
            {
                requireView().findViewById<RadioButton>(R.id.radio_none_show).isChecked = true
            }
        }

        // Switches are set from the fields just read; later row clicks keep the switches and
        // fields in step.
        requireView().findViewById<SwitchButton>(R.id.switch_show_business_info).isChecked =
            showBusinessInfo == 1
        requireView().findViewById<SwitchButton>(R.id.switch_transaction).isChecked =
            showTransaction == 1
        requireView().findViewById<SwitchButton>(R.id.switch_show_remain).isChecked =
            showRemain == 1
        requireView().findViewById<SwitchButton>(R.id.switch_show_due_date).isChecked =
            showDueDate == 1
        requireView().findViewById<SwitchButton>(R.id.switch_show_date_time).isChecked =
            showDateTime == 1
    }

    /**
     * Shows progress, builds the HTML off the main thread through dataPrint, and loads it into the
     * WebView. The print job itself starts from onPageFinished, not here.
     */
    fun asyncPrint()
    {
        this.progress.show()
        // MainScope uses the main dispatcher, so once dataPrint resumes the coroutine, the WebView
        // calls below run on the UI thread.
        MainScope().launch()
        {
            val dataPrint: String = dataPrint()
            // The user may leave while the HTML is being built. requireView would throw without a
            // view, so the load is skipped in that case.
            if (view == null)
                return@launch
            progress.dismiss()
            // The asset folder serves as base URL for the loaded markup. The page is declared as
            // UTF-8 HTML so the Persian text is decoded correctly.
            requireView().findViewById<LollipopFixedWebView>(R.id.web_print)
                .loadDataWithBaseURL(
                    "file:///android_asset/",
                    dataPrint,
                    "text/html; charset=UTF-8",
                    "UTF-8",
                    null
                )
        }
    }

    /**
     * Prints the loaded page through PdfPrint. It picks the paper from pageSize, fixes resolution
     * and margins, and passes the output folder, a file name stamped with the current
     * milliseconds, and the pType mode.
     */
    private fun createWebPrintJob(webView: WebView, pType: Int)
    {
        // Output goes to a temp folder under the app's external files directory, which is created
        // if it does not exist yet.
        val printFileName =
            requireContext().getExternalFilesDir("temp")!!
        if (!printFileName.exists())
            printFileName.mkdir()

        //// Creating PrintJob
        val fileName = "invoice_" + System.currentTimeMillis() + ".pdf"
        // Orientation is not chosen here: codes 1 and 2 both map to ISO A4, and codes 3 and 4 to
        // ISO A5. Landscape comes only from the CSS @page size written by dataPrint, and any other
        // code falls back to A4.
        val pageSize = when (pageSize)
        {
            1, 2 ->
            {
                PrintAttributes.MediaSize.ISO_A4
            }
            3, 4 ->
            {
                PrintAttributes.MediaSize.ISO_A5
            }
            else ->
            {
                PrintAttributes.MediaSize.ISO_A4
            }
        }
        // The attributes are built once per job and describe the virtual page the adapter lays the
        // WebView content onto.
        val printAttributes = PrintAttributes.Builder().run()
        {
            this.setMediaSize(pageSize)
            // A resolution of 600 by 600 dpi and no minimum margins leave all page spacing to the
            // stylesheet.
            this.setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            this.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            this.build()
        }
        // PdfPrint also receives the progress dialog; what it does with it and with each pType
        // value happens inside PdfPrint.
        val print =
            PdfPrint(
                printAttributes,
                requireContext(),
                this.progress
            )
        // The adapter renders the WebView's current content, so it must be created after the page
        // has finished loading, which onPageFinished ensures.
        val printAdapter: PrintDocumentAdapter = webView.createPrintDocumentAdapter(
            "ino"
        )
        print.print(
            printAdapter,
            printFileName,
            fileName,
            pType,
            "فاکتور",
            "invoices",
            "invoice"
        )
    }

    /**
     * Reloads every preference row into a fresh map. With no rows or no database the map stays
     * empty, and a name that appears twice keeps the value from its last row.
     */
    private fun getAllPreferences()
    {
        this.preference = LinkedHashMap()
        val cursor = BaseActivity.db?.rawQuery(
            "SELECT `preference_name`, `preference_value` FROM `tbl_Preferences`",
            null
        )
        // The count and moveToFirst checks make an empty result skip the loop; the cursor is
        // closed on both paths.
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
        {
            while (!cursor.isAfterLast)
            {
                this.preference[cursor.getString(0)] = cursor.getString(1)
                cursor.moveToNext()
            }
        }
        cursor?.close()
    }

    /**
     * HTML-escapes text before it is inserted, so characters such as < or & in names and
     * descriptions cannot break the markup. A null value is first turned into the text null by
     * toString.
     */
    private fun htmlText(value: String?): String = TextUtils.htmlEncode(value.toString())

    internal suspend fun dataPrint(): String =
            withContext(Dispatchers.Default)
            {
                getAllPreferences()
                parentFrag.getData()

                var htmlBodyStr = ""
                // The @page size follows pageSize: 1 gives A4, 2 A4 landscape, 3 A5, 4 A5
                // landscape, and anything else A4. For example, pageSize 4 writes size: A5
                // landscape, which pairs with ISO_A5 in createWebPrintJob.
                htmlBodyStr =
                    "<!DOCTYPE HTML>\n<html>\n<head>\n<title>چاپ فاکتور</title>\n<style>@media print {\n@page {\n" + "size: " +
                            when (pageSize)
                            {
                                1    ->
                                {
                                    "A4"
                                }
                                2    ->
                                {
                                    "A4 landscape"
                                }
                                3    ->
                                {
                                    "A5"
                                }
                                4    ->
                                {
                                    "A5 landscape"
                                }
                                else ->
                                {
                                    "A4"
                                }
                            } + ";\n" + "}\n" + "}\n" + "</style>" +
                            "<link href=\"file:///android_asset/css/invoice.css\" rel=\"stylesheet\" />" +
                            "</head>\n" + "<body>\n" + "<div class=\"main\">\n"

                // BusinessName and BusinessLogo must exist in the preference map; a blank logo
                // value only leaves out the image.
                val bName: String = preference["BusinessName"]!!
                val bLogo: String = preference["BusinessLogo"]!!
                var title = ""
                // The subtitle depends on the invoice type: type 4 takes the InvoiceTitle
                // preference, types 2, 3, 5 and 6 take fixed Persian titles, and any other type
                // gets an empty title.
                title = when (parentFrag.invoiceType)
                {
                    2 ->
                    {
                        "فاکتور خرید"
                    }
                    3 ->
                    {
                        "فاکتور برگشت از فروش"
                    }
                    4 ->
                    {
                        preference["InvoiceTitle"]!!
                    }
                    5 ->
                    {
                        "فاکتور برگشت از خرید"
                    }
                    6 ->
                    {
                        "فاکتور ضایعات"
                    }
                    else ->
                    {
                        ""
                    }
                }
                htmlBodyStr = htmlBodyStr + "<div class=\"header\">" +
                        "<div class=\"box-title\">" +
                        "<p class=\"business-name\">${htmlText(bName)}</p>" +
                        "<p class=\"subtitle\">${htmlText(title)}</p>"

                var imgBusiness = ""
                if (bLogo.isNotBlank())
                {
                    val path = requireContext().getExternalFilesDir("photo")!!
                    val pathFix = "file://" + path.path + "/" + bLogo
                    imgBusiness =
                        "<img src=\"${htmlText(pathFix)}\" alt=\"لوگو کسب و کار\" class=\"img-logo\" />"
                }
                // The details table has the number, the reference (a dash when blank) and the date
                // through getSolarDate. The due-date row is added only when showDueDate is 1.
                htmlBodyStr += imgBusiness +
                        "<table class=\"box-details\">\n" +
                        "<tr>\n" +
                        "<td>شماره : </td>\n" +
                        "<td style=\"text-align: right;padding-right: 8px;font-weight: bold;\">" + htmlText(parentFrag.invoiceNum.toString()) + "</td>\n" +
                        "</tr>\n" +
                        "<tr>\n" +
                        "<td>ارجاع : </td>\n" +
                        "<td style=\"text-align: right;padding-right: 8px;font-weight: bold;\">" + (if (parentFrag.invoiceReference.isNotBlank()) htmlText(parentFrag.invoiceReference) else " - ") + "</td>\n" +
                        "</tr>\n" +
                        "<tr>\n" +
                        "<td>تاریخ : </td>\n" +
                        "<td style=\"text-align: right;padding-right: 8px;font-weight: bold;\">" + baseActivity!!.getSolarDate(
                    parentFrag.invoiceTime
                ) + "</td>\n" +
                        "</tr>\n" + (if (showDueDate == 1) "<tr>\n" + "<td>تاریخ سررسید : </td>\n" + "<td style=\"text-align: right;padding-right: 8px;font-weight: bold;\">" + baseActivity!!.getSolarDate(
                    parentFrag.invoiceDueTime
                ) + "</td>\n" + "</tr>\n" else "") +
                        "</table>" +
                        "</div>" +
                        "</div>" +
                        "<div class=\"main-body\">"

                // The print-time line comes from a new PersianDate. Month and day are zero-padded
                // with %02d while hour, minute and second are not, so minute 5 prints as 5 but
                // month 3 prints as 03.
                if (showDateTime == 1)
                {
                    val setDateTime = PersianDate()
                    val hour = setDateTime.hour
                    val minute = setDateTime.minute
                    val second = setDateTime.second
                    val year = setDateTime.shYear
                    val month = String.format(
                        Locale("en_US"),
                        "%02d", setDateTime.shMonth
                    )
                    val day = String.format(Locale("en_US"), "%02d", setDateTime.shDay)
                    val printDate = "$hour:$minute:$second $year/$month/$day"
                    htmlBodyStr += "<p class=\"width: 100%\">$printDate</p>"
                }

                // Party blocks depend on the type. For types 3 and 4 the business block (when
                // showBusinessInfo is 1) comes before the contact block. For types 2 and 5 the
                // contact block comes first and the business block after, each with the opposite
                // title. Any other type adds no party block.
                htmlBodyStr += if (parentFrag.invoiceType == 3 || parentFrag.invoiceType == 4)
                {
                    //// 3 فاكتور برگشت از فروش
                    (if (showBusinessInfo == 1) getBusiness("فروشنده") else "") + getContact(
                        "خریدار"
                    )
                }
                else if (parentFrag.invoiceType == 2 || parentFrag.invoiceType == 5)
                {
                    //// 2 فاكتور خريد - 5 فاكتور برگشت از خريد
                    getContact("فروشنده") + (if (showBusinessInfo == 1) getBusiness("خریدار") else "")
                }
                else
                {
                    ""
                }
                htmlBodyStr += "</div>"



                var productBody = ""
                // currencyName is placed under each money column header; the loop below adds one
                // table row per cart line of the invoice.
                val currencyName = baseActivity!!.currency!!.getCurrencyName()
                productBody += "<table class=\"tbl-product\">\n" +
                        "<thead>\n" +
                        "<tr>\n" +
                        "<th style=\"width: 5%\"><p>#</p></th>\n" +
                        "<th style=\"width: 20%\"><p>شرح</p></th>\n" +
                        "<th style=\"width: 8%\"><p>تعداد</p></th>\n" +
                        "<th style=\"width: 7%\"><p>واحد</p></th>\n" +
                        "<th style=\"width: 10%\"><p>مبلغ واحد</p><span>($currencyName)</span></th>\n" +
                        "<th style=\"width: 10%\"><p>مبلغ</p><span>($currencyName)</span></th>\n" +
                        "<th style=\"width: 10%\"><p>تخفیف</p><span>($currencyName)</span></th>\n" +
                        "<th style=\"width: 10%\"><p>مالیات</p><span>($currencyName)</span></th>\n" +
                        "<th style=\"width: 10%\"><p>مبلغ کل</p><span>($currencyName)</span></th>\n" +
                        "</tr>\n" +
                        "</thead>\n" +
                        "<tbody>\n"

                var productIndex = 0
                // Reads the cart lines of this invoice, highest cart_Id first. The product main
                // unit is joined as unit, and price is unit price times amount, for example 3 ×
                // 2500 = 7500. The left join keeps lines whose product row is missing.
                val cursor =
                    BaseActivity.db?.rawQuery(
                        "SELECT *, `product`.`product_MainUnit` AS `unit`, (`cart`.`cart_UnitPrice` * `cart`.`cart_Amount`) AS `price` FROM `tbl_Cart` `cart` " +
                                "LEFT JOIN (SELECT `product_Id`, `product_MainUnit` FROM `tbl_Products`) `product` ON `product`.`product_Id` = `cart`.`cart_ProductId` " +
                                "WHERE `cart`.`cart_InvoiceId` = ${parentFrag.invoiceId} ORDER BY `cart_Id` DESC;",
                        null
                    )
                // An empty cart skips the loop, and the table is still closed below, leaving a
                // header-only product table.
                if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
                {
                    while (!cursor.isAfterLast)
                    {
                        // Row numbers start at 1 in query order, so the line with the highest
                        // cart_Id is numbered 1.
                        productIndex++
                        productBody += "<tr>\n" +
                                "<td>$productIndex</td>\n" +
                                "<td style=\"text-align: right\">${htmlText(cursor.getString(cursor.getColumnIndex("cart_Description")))}</td>\n" +
                                "<td>${baseActivity!!.currency!!.getDecimalNum(
                                    cursor.getDouble(
                                        cursor.getColumnIndex("cart_Amount")
                                    )
                                )}</td>\n" +
                                "<td>${htmlText(cursor.getString(cursor.getColumnIndex("unit")))}</td>\n" +
                                "<td>${
                                    baseActivity!!.currency!!.getMoneyText(
                                        cursor.getLong(
                                            cursor.getColumnIndex("cart_UnitPrice")
                                        ),
                                        false,
                                        false,
                                        false
                                    ).toString()
                                }</td>\n" +
                                "<td>${
                                    baseActivity!!.currency!!.getMoneyText(
                                        cursor.getLong(
                                            cursor.getColumnIndex("price")
                                        ),
                                        false,
                                        false,
                                        false
                                    ).toString()
                                }</td>\n" +
                                "<td>${
                                    baseActivity!!.currency!!.getMoneyText(
                                        cursor.getLong(
                                            cursor.getColumnIndex("cart_DiscountPrice")
                                        ),
                                        false,
                                        false,
                                        false
                                    ).toString()
                                }</td>\n" +
                                "<td>${
                                    baseActivity!!.currency!!.getMoneyText(
                                        cursor.getLong(
                                            cursor.getColumnIndex("cart_TaxPrice")
                                        ),
                                        false,
                                        false,
                                        false
                                    ).toString()
                                }</td>\n" +
                                "<td>${
                                    baseActivity!!.currency!!.getMoneyText(
                                        cursor.getLong(
                                            cursor.getColumnIndex("cart_TotalPrice")
                                        ),
                                        false,
                                        false,
                                        false
                                    ).toString()
                                }</td>\n" +
                                "</tr>"

                        //next
                        cursor.moveToNext()
                    }
                }
                // Closing here releases the cart cursor before getFooter and the other helpers
                // open their own cursors.
                cursor?.close()

                productBody += "</tbody>\n" + "</table>\n"
                htmlBodyStr += productBody

                //Footer
                htmlBodyStr += getFooter(currencyName)

                //Transaction List
                if (showTransaction == 1)
                {
                    // When showTransaction is 1, types 2 and 3 list payments and types 4 and 5
                    // list receives. Both helpers return an empty string when the invoice has no
                    // lines, so nothing is added in that case.
                    htmlBodyStr += when
                    (parentFrag.invoiceType)
                    {
                        2, 3 ->
                        {
                            //// 2 فاكتور خريد - 3 فاکتور برگشت از فروش
                            getPaymentTransactions()
                        }
                        4, 5 ->
                        {
                            //// 5 فاکتور برگشت از خريد
                            getReceiveTransactions()
                        }
                        else ->
                        {
                            ""
                        }
                    }
                }

                //Description
                var description = htmlText(parentFrag.invoiceDesc)
                // Escaping runs before the newline replacement, so the inserted <br /> tags stay
                // markup while any tags typed into the description stay escaped.
                description = description.replace("\\n".toRegex(), "<br />")
                // The description box is added only when the escaped text is not blank.
                if (description.isNotBlank())
                {
                    htmlBodyStr += "<div class=\"box-description\">" +
                            "<p class=\"desc-title\">توضیحات</p>" +
                            "<p>$description</p>" +
                            "</div>"
                }

                //InvoiceSubtitle
                var strSubtitle = htmlText(preference["InvoiceSubtitle"]!!).replace("\\n".toRegex(), "<br />")
                // InvoiceSubtitle goes through the same escape-then-<br /> steps as the
                // description and is shown only when it is not blank.
                if (strSubtitle.isNotBlank())
                    htmlBodyStr += "<p style=\"padding: 5px;width: 100%;\">$strSubtitle</p>"

                //Sign
                val invoiceSignLocation = preference["InvoiceSignLocation"]!!
                // The signature table is drawn only when InvoiceSignLocation is exactly "1"; in
                // that case all five InvoiceSign keys must exist.
                if (invoiceSignLocation == "1")
                {
                    val strSign1 = htmlText(preference["InvoiceSign1"]!!)
                    val strSign2 = htmlText(preference["InvoiceSign2"]!!)
                    val strSign3 = htmlText(preference["InvoiceSign3"]!!)
                    val strSign4 = htmlText(preference["InvoiceSign4"]!!)
                    val strSign5 = htmlText(preference["InvoiceSign5"]!!)

                    // One cell is added per non-blank signature label, so the row has as many
                    // cells as filled labels. For example, filling labels 1 and 3 gives two cells.
                    var strSign = "<table class=\"tbl-signature\">\n" +
                            "<tr>\n"

                    if (strSign1.isNotBlank())
                        strSign += "<td><p style=\"text-align: center\">$strSign1</p></td>\n"
                    if (strSign2.isNotBlank())
                        strSign += "<td><p style=\"text-align: center\">$strSign2</p></td>\n"
                    if (strSign3.isNotBlank())
                        strSign += "<td><p style=\"text-align: center\">$strSign3</p></td>\n"
                    if (strSign4.isNotBlank())
                        strSign += "<td><p style=\"text-align: center\">$strSign4</p></td>\n"
                    if (strSign5.isNotBlank())
                        strSign += "<td><p style=\"text-align: center\">$strSign5</p></td>\n"
                    strSign += "</tr>\n" +
                            "</table>\n"
                    htmlBodyStr += strSign
                }

                //End
                htmlBodyStr += "</div>\n" + "</body>\n" + "</html>\n"

                return@withContext htmlBodyStr;
            }

    /**
     * Builds the footer table. The left cell holds the grand total from NumToString with the
     * currency name, the sale-condition boxes and the optional balance. The right cell holds the
     * sums table.
     */
    private fun getFooter(currencyName: String): String
    {
        var output = ""
        // Per invoice: column 0 is the sum of unit price × amount, 1 the discounts, 2 the taxes, 3
        // transport, and 4 the cart total plus transport. For example, cart totals of 1000 with
        // transport 200 give 1200 in column 4.
        val cursor =
            BaseActivity.db?.rawQuery(
                "SELECT `cart`.`price`, `cart`.`discount`, `cart`.`tax`, `invoice`.`invoice_TransportationPrice`, " +
                        "`cart`.`total` + `invoice`.`invoice_TransportationPrice` " +
                        "FROM `tbl_Invoices` `invoice` " +
                        "LEFT JOIN (SELECT `cart_InvoiceId`, " +
                        "ifnull(sum(`cart_UnitPrice` * `cart_Amount`), 0) AS `price`, " +
                        "ifnull(sum(`cart_DiscountPrice`), 0) AS `discount`, " +
                        "ifnull(sum(`cart_TaxPrice`), 0) AS `tax`, " +
                        "ifnull(sum(`cart_TotalPrice`), 0) AS `total` " +
                        "FROM `tbl_Cart` GROUP BY `cart_InvoiceId`) `cart` ON `cart`.`cart_InvoiceId` = `invoice`.`invoice_Id` WHERE `invoice`.`invoice_Id` = ${parentFrag.invoiceId};",
                null
            )
        // One footer table is emitted per matching invoice row; if the invoice row is missing, the
        // footer is empty.
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
        {
            while (!cursor.isAfterLast)
            {
                output += "<table class=\"tbl-footer\"><tr>\n"

                // The grand total from column 4 is passed as decimal text to NumToString.num2str
                // and followed by the currency name.
                output += "<td style=\"padding-left: 10px;\"><div>" + "<p class=\"total-text\">" +
                        "مبلغ کل : " + NumToString.num2str(cursor.getLong(4).toString()) + " " + currencyName +
                        "</p>"

                //Sale conditions
                var cashOfNonCash = ""
                // Sale conditions 1 to 3 draw two boxes. Code 2 puts × in the first box, code 3 in
                // the second, code 1 leaves both empty, and code 4 skips the whole row.
                if (saleConditions in 1..3)
                {
                    cashOfNonCash =
                        "<div style=\"padding: 5px;margin-top: 5px;\">\n" + "<span style=\"font-weight: bold;float: right;margin-top: 3px;margin-left: 8px;\">شرایط و نحوه فروش :</span>\n" + (if (saleConditions == 1 || saleConditions == 3) "<div style=\"width: 20px;height: 20px;border: 2px solid #000;border-radius: 5px;float: right;\"></div>" else "<div style=\"width: 20px;height: 20px;border: 2px solid #000;border-radius: 5px;float: right;\">\n" + "<span style=\"font-size: 23pt;line-height: 24px;height: 20px;display: block;width: 20px;text-align: center;\">×</span>\n" + "</div>") + "<span style=\"font-weight: bold;float: right;margin-top: 3px;margin-right: 5px;margin-left: 15px;\">نقدی</span>\n" + (if (saleConditions == 1 || saleConditions == 2) "<div style=\"width: 20px;height: 20px;border: 2px solid #000;border-radius: 5px;float: right;\"></div>" else "<div style=\"width: 20px;height: 20px;border: 2px solid #000;border-radius: 5px;float: right;\">\n" + "<span style=\"font-size: 23pt;line-height: 24px;height: 20px;display: block;width: 20px;text-align: center;\">×</span>\n" + "</div>") + "<span style=\"font-weight: bold;float: right;margin-top: 3px;margin-right: 5px;\">غیر نقدی</span>\n" + "</div><br/>"
                }
                //Remain
                output += cashOfNonCash + (if (showRemain == 1) getRemain() else "") + "</div>" + "</td>"

                // Within a footer the subtotal row is always written; the discount, tax and
                // transport rows below appear only when their value is above zero.
                output += "<td><table class=\"tbl_total\">\n" +
                        "<tr>\n" +
                        "<td style=\"width: 30%\"><p>مجموع</p></td>\n" +
                        "<td style=\"width: 70%\"><p style=\"text-align: left;font-weight: bold\">${
                            this.baseActivity!!.currency!!.getMoneyText(
                                cursor.getLong(0),
                                true,
                                false,
                                false
                            )
                        }</p></td>\n" +
                        "</tr>\n"

                if (cursor.getLong(1) > 0)
                    output += "<tr>\n" +
                            "<td style=\"width: 30%\"><p>تخفیف</p></td>\n" +
                            "<td style=\"width: 70%\"><p style=\"text-align: left;font-weight: bold\">${
                                this.baseActivity!!.currency!!.getMoneyText(
                                    cursor.getLong(1),
                                    true,
                                    false,
                                    false
                                )
                            }</p></td>\n" +
                            "</tr>\n"

                if (cursor.getLong(2) > 0)
                    output += "<tr>\n" +
                            "<td style=\"width: 30%\"><p>مالیات</p></td>\n" +
                            "<td style=\"width: 70%\"><p style=\"text-align: left;font-weight: bold\">${
                                this.baseActivity!!.currency!!.getMoneyText(
                                    cursor.getLong(2),
                                    true,
                                    false,
                                    false
                                )
                            }</p></td>\n" +
                            "</tr>\n"

                if (cursor.getLong(3) > 0)
                    output += "<tr>\n" +
                            "<td style=\"width: 30%\"><p>حمل و نقل</p></td>\n" +
                            "<td style=\"width: 70%\"><p style=\"text-align: left;font-weight: bold\">${
                                this.baseActivity!!.currency!!.getMoneyText(
                                    cursor.getLong(3),
                                    true,
                                    false,
                                    false
                                )
                            }</p></td>\n" +
                            "</tr>\n"

                // The grand total row uses column 4, so it includes transport, while the subtotal
                // row above does not.
                output += "<tr>\n" +
                        "<td style=\"width: 30%;border-top: 1px solid #000;\"><p style=\"font-weight: bold;line-height: 30px;\">مبلغ کل</p></td>\n" +
                        "<td style=\"width: 70%;border-top: 1px solid #000;\"><p style=\"text-align: left;font-weight: bold;line-height: 30px;\">${
                            this.baseActivity!!.currency!!.getMoneyText(
                                cursor.getLong(4),
                                true,
                                false,
                                false
                            )
                        }</p></td>\n" +
                        "</tr>\n" +
                        "</table></td>\n"

                output += "</tr></table>\n"

                //next
                cursor.moveToNext()
            }
        }
        cursor?.close()


        return output
    }

    //مانده حساب
    private fun getRemain(): String
    {
        // Computes the contact's account balance. Rows of tbl_Transactions for the contact on the
        // two account ids in the query are summed into debt. The same sum without this invoice's
        // documents goes into credit, giving the balance before and after the invoice.
        val sumDoc = ArrayList<Long>()
        // This invoice's documents: the invoice's own document plus those of its receives (types 4
        // and 5) or its payments (types 2 and 3). Other types use only the invoice document.
        sumDoc.add(parentFrag.invoiceDoc)

        //دریافت اسناد مرتبط
        when (parentFrag.invoiceType)
        {
            4, 5 -> // فاكتور فروش و برگشت از خريد
            {
                sumDoc.addAll(getSumReceiveDoc())
            }
            2, 3 -> // فاكتور خريد و برگشت از فروش
            {
                sumDoc.addAll(getSumPaymentDoc())
            }
        }

        // Each row gives debit minus credit and its document id. The rows are ordered by time and
        // then id, but the order does not change the sums.
        val cursorStr = "SELECT `trans_Debit` - `trans_Credit`, `trans_DocId` FROM `tbl_Transactions`" +
                " WHERE `trans_AccountId` IN (94, 110) AND `trans_DetailId` = ${parentFrag.invoiceContact} ORDER BY `trans_Time` ASC, `trans_Id` ASC"
        val cursor = BaseActivity.db?.rawQuery(cursorStr, null)

        var debt = 0L
        var credit = 0L
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
        {
            while (!cursor.isAfterLast)
            {
                // Example: rows of +500 on the invoice document, -200 on a receive document of
                // this invoice and +300 on an unrelated document give debt 600 and credit 300,
                // because only the last row is outside sumDoc.
                debt += (cursor.getLong(0))
                if (sumDoc.contains(cursor.getLong(1)).not())
                    credit += cursor.getLong(0)

                cursor.moveToNext()
            }
        }
        if (cursor != null)
            cursor.close()

        // The sign picks the label: a positive sum takes the first label, a negative sum the
        // second, and zero none. The amounts themselves are printed as absolute values.
        val debtStr : String = when //بدهکار/بستانکار
        {
            debt > 0 -> "بدهکار"
            debt < 0 -> "بستانکار"
            else -> ""
        }

        val creditStr : String = when
        {
            credit > 0 -> "بدهکار"
            credit < 0 -> "بستانکار"
            else -> ""
        }

        // The first paragraph shows credit, the balance without this invoice's documents; the
        // second shows debt, the balance including them.
        return "<p style=\"font-weight: bold;padding: 5px;display: inline-block;width: 250px;\">مانده حساب از قبل : ${
            this.baseActivity!!.currency!!.getMoneyText(
                Math.abs(credit),
                true,
                false,
                false
            )
        } $creditStr</p>" +
                "<p style=\"font-weight: bold;padding: 5px;border-bottom: 1px solid #000;width: 250px;\">با احتساب فاکتور : ${
                    this.baseActivity!!.currency!!.getMoneyText(
                        Math.abs(debt),
                        true,
                        false,
                        false
                    )
                } $debtStr</p>"
    }
    /**
     * Document ids of the receives linked to this invoice, or an empty list when there are none.
     * getRemain uses them to keep these receives out of the earlier balance.
     */
    private fun getSumReceiveDoc(): ArrayList<Long>
    {
        val sumDoc = ArrayList<Long>()
        val cursorS = BaseActivity.db?.rawQuery(
            "SELECT `receive_DocId` FROM `tbl_Receives` WHERE `receive_InvoiceId` = ${parentFrag.invoiceId};",
            null
        )
        if (cursorS != null && cursorS.count > 0 && cursorS.moveToFirst())
        {
            while (!cursorS.isAfterLast)
            {
                sumDoc.add(cursorS.getLong(0))
                //next
                cursorS.moveToNext()
            }
        }
        cursorS?.close()
        return sumDoc
    }
    /**
     * Document ids of the payments linked to this invoice, used by getRemain in the same way for
     * types 2 and 3.
     */
    private fun getSumPaymentDoc(): ArrayList<Long>
    {
        val sumDoc = ArrayList<Long>()
        val cursorS = BaseActivity.db?.rawQuery(
            "SELECT `payment_DocId` FROM `tbl_Payments` WHERE `payment_InvoiceId` = ${parentFrag.invoiceId};",
            null
        )
        if (cursorS != null && cursorS.count > 0 && cursorS.moveToFirst())
        {
            while (!cursorS.isAfterLast)
            {
                sumDoc.add(cursorS.getLong(0))
                //next
                cursorS.moveToNext()
            }
        }
        cursorS?.close()
        return sumDoc
    }

    //فروشنده یا خریدار
    private fun getBusiness(title: String): String
    {
        // Builds the party block for the business from preferences. Each value is escaped and
        // shown as a dash when blank, and every Business* key read here must exist in the map.
        val bName: String = htmlText(preference["BusinessName"]!!)
        val bNationalId: String = htmlText(preference["BusinessNationalId"]!!)
        val bEconomicCode: String = htmlText(preference["BusinessEconomicCode"]!!)
        val bRegistrationNumber: String = htmlText(preference["BusinessRegistrationNumber"]!!)
        val bStateName: String = htmlText(preference["BusinessArea"]!!)
        val bCity: String = htmlText(preference["BusinessCity"]!!)
        val bPostalCode: String = htmlText(preference["BusinessPostalCode"]!!)
        val bPhone: String = htmlText(preference["BusinessPhone"]!!)
        val bAddress: String = htmlText(preference["BusinessAddress"]!!)
        // pageSize 3 uses the narrow two-column layout with a fixed height. Every other code,
        // including 4, uses the wide four-column layout.
        return when (pageSize)
        {
            3 ->
            {
                "<table class=\"tbl-info\" style=\"height: 124px;\">\n" +
                        "<tr>\n" +
                        "<td><p class=\"title\" style=\"height: 120px;\">" + title + "</p></td>\n" +
                        "<td style=\"width: 100%;padding-right: 15px\">\n" +
                        "<table class=\"tbl-info-details-a5\">\n" +
                        "<tr>\n" +
                        "<td colspan=\"2\" style=\"width: 100%\"><span>$title : </span><span class=\"info-value\">${if (bName.isNullOrBlank()) "-" else bName}</span></td>\n" +
                        "</tr>\n" +
                        "<tr>\n" +
                        "<td style=\"width: 50%\"><span>کد اقتصادی : </span><span class=\"info-value\">${if (bEconomicCode.isNullOrBlank()) "-" else bEconomicCode}</span></td>\n" +
                        "<td style=\"width: 50%\"><span>شماره ثبت : </span><span class=\"info-value\">${if (bRegistrationNumber.isNullOrBlank()) "-" else bRegistrationNumber}</span></td>\n" +
                        "</tr>\n" +
                        "<tr>\n" +
                        "<td style=\"width: 50%\"><span>شناسه ملی : </span><span class=\"info-value\">${if (bNationalId.isNullOrBlank()) "-" else bNationalId}</span></td>\n" +
                        "<td style=\"width: 50%\"><span>استان : </span><span class=\"info-value\">${if (bStateName.isNullOrBlank()) "-" else bStateName}</span></td>\n" +
                        "</tr>\n" +
                        "</tr>\n" +
                        "<tr>\n" +
                        "<td style=\"width: 50%\"><span>شهر : </span><span class=\"info-value\">${if (bCity.isNullOrBlank()) "-" else bCity}</span></td>\n" +
                        "<td style=\"width: 50%\"><span>کد پستی : </span><span class=\"info-value\">${if (bPostalCode.isNullOrBlank()) "-" else bPostalCode}</span></td>\n" +
                        "</tr>\n" +
                        "<tr>\n" +
                        "<td colspan=\"2\" style=\"width: 100%\"><span>آدرس : </span><span class=\"info-value\">${if (bAddress.isNotBlank()) bAddress else "-"}${
                            (if (bPhone.isNotBlank()) "&nbsp;&nbsp;<span style=\"font-weight: normal;\">تلفن : </span>$bPhone" else "")
                        }</span></td>\n" +
                        "</tr>\n" +
                        "</table>" +
                        "</td>\n" +
                        "</tr>\n" +
                        "</table>\n" +
                        "</div>"
            }
            else ->
            {
                "<table class=\"tbl-info\">\n" +
                        "<tr>\n" +
                        "<td><p class=\"title\">${title}</p></td>\n" +
                        "<td style=\"width: 100%;padding-right: 15px\">\n" +
                        "<table class=\"tbl-info-details\">\n" +
                        "<tr>\n" +
                        "<td colspan=\"2\" style=\"width: 50%\"><span>$title : </span><span class=\"info-value\">${if (bName.isNullOrBlank()) "-" else bName}</span></td>\n" +
                        "<td style=\"width: 25%\"><span>کد اقتصادی : </span><span class=\"info-value\">${if (bEconomicCode.isNullOrBlank()) "-" else bEconomicCode}</span></td>\n" +
                        "<td style=\"width: 25%\"><span>شماره ثبت : </span><span class=\"info-value\">${if (bRegistrationNumber.isNullOrBlank()) "-" else bRegistrationNumber}</span></td>\n" +
                        "</tr>\n" +
                        "<tr>\n" +
                        "<td style=\"width: 25%\"><span>استان : </span><span class=\"info-value\">${if (bStateName.isNullOrBlank()) "-" else bStateName}</span></td>\n" +
                        "<td style=\"width: 25%\"><span>شهر : </span><span class=\"info-value\">${if (bCity.isNullOrBlank()) "-" else bCity}</span></td>\n" +
                        "<td style=\"width: 25%\"><span>کد پستی : </span><span class=\"info-value\">${if (bPostalCode.isNullOrBlank()) "-" else bPostalCode}</span></td>\n" +
                        "<td style=\"width: 25%\"><span>شناسه ملی : </span><span class=\"info-value\">${if (bNationalId.isNullOrBlank()) "-" else bNationalId}</span></td>\n" +
                        "</tr>\n" +
                        "<tr>\n" +
                        "<td colspan=\"5\" style=\"width: 100%\"><span>آدرس : </span><span class=\"info-value\">${if (bAddress.isNotBlank()) bAddress else "-"}${
                            (if (bPhone.isNotBlank()) "&nbsp;&nbsp;<span style=\"font-weight: normal;\">تلفن : </span>$bPhone" else "")
                        }</span></td>\n" +
                        "</tr>\n" +
                        "</table>" +
                        "</td>\n" +
                        "</tr>\n" +
                        "</table>\n" +
                        "</div>"
            }
        }
    }
    /**
     * Builds the party block for the invoice contact from tbl_Contacts, with the same two layouts
     * as getBusiness: narrow for pageSize 3 and wide otherwise. Values are escaped, a blank column
     * becomes a dash, and the phone is appended after the address only when it is not blank. With
     * no matching row the result is empty.
     */
    private fun getContact(title: String): String
    {
        var output = ""
        val cursor = BaseActivity.db?.rawQuery(
            "SELECT * FROM `tbl_Contacts` WHERE `contact_Id` = ${parentFrag.invoiceContact}",
            null
        )
        // Each pass overwrites output, so if several rows match, only the last one is kept.
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
        {
            while (!cursor.isAfterLast)
            {
                output = if (pageSize==3) {
                    "<table class=\"tbl-info\" style=\"height: 124px;\">\n" +
                            "<tr>\n" +
                            "<td><p class=\"title\" style=\"height: 120px;\">" + title + "</p></td>\n" +
                            "<td style=\"width: 100%;padding-right: 15px\">\n" +
                            "<table class=\"tbl-info-details-a5\">\n" +
                            "<tr>\n" +
                            "<td colspan=\"2\" style=\"width: 100%\"><span>$title : </span><span class=\"info-value\">${if (cursor.getString(cursor.getColumnIndex("contact_Alias")).isNotBlank()) htmlText(cursor.getString(cursor.getColumnIndex("contact_Alias"))) else "-"}</span></td>\n" +
                            "</tr>\n" +
                            "<tr>\n" +
                            "<td style=\"width: 50%\"><span>کد اقتصادی : </span><span class=\"info-value\">${if (cursor.getString(cursor.getColumnIndex("contact_EconomicCode")).isNotBlank()) htmlText(cursor.getString(cursor.getColumnIndex("contact_EconomicCode"))) else "-"}</span></td>\n" +
                            "<td style=\"width: 50%\"><span>شماره ثبت : </span><span class=\"info-value\">${if (cursor.getString(cursor.getColumnIndex("contact_RegistrationNumber")).isNotBlank()) htmlText(cursor.getString(cursor.getColumnIndex("contact_RegistrationNumber"))) else "-"}</span></td>\n" +
                            "</tr>\n" +
                            "<tr>\n" +
                            "<td style=\"width: 50%\"><span>استان : </span><span class=\"info-value\">${if (cursor.getString(cursor.getColumnIndex("contact_Area")).isNotBlank()) htmlText(cursor.getString(cursor.getColumnIndex("contact_Area"))) else "-"}</span></td>\n" +
                            "<td style=\"width: 50%\"><span>شهر : </span><span class=\"info-value\">${if (cursor.getString(cursor.getColumnIndex("contact_City")).isNotBlank()) htmlText(cursor.getString(cursor.getColumnIndex("contact_City"))) else "-"}</span></td>\n" +
                            "</tr>\n" +
                            "</tr>\n" +
                            "<tr>\n" +
                            "<td style=\"width: 50%\"><span>کد پستی : </span><span class=\"info-value\">${if (cursor.getString(cursor.getColumnIndex("contact_PostalCode")).isNotBlank()) htmlText(cursor.getString(cursor.getColumnIndex("contact_PostalCode"))) else "-"}</span></td>\n" +
                            "<td style=\"width: 50%\"><span>شناسه ملی : </span><span class=\"info-value\">${if (cursor.getString(cursor.getColumnIndex("contact_NationalID")).isNotBlank()) htmlText(cursor.getString(cursor.getColumnIndex("contact_NationalID"))) else "-"}</span></td>\n" +
                            "</tr>\n" +
                            "<tr>\n" +
                            "<td colspan=\"2\" style=\"width: 100%\"><span>آدرس : </span><span class=\"info-value\">${if (cursor.getString(cursor.getColumnIndex("contact_Address")).isNotBlank()) htmlText(cursor.getString(cursor.getColumnIndex("contact_Address"))) else "-"}${
                                if (cursor.getString(cursor.getColumnIndex("contact_Phone")).isNotBlank()) "&nbsp;&nbsp;<span style=\"font-weight: normal;\">تلفن : </span>${
                                    htmlText(cursor.getString(cursor.getColumnIndex("contact_Phone")))
                                }" else ""
                            }</span></td>\n" +
                            "</tr>\n" +
                            "</table>" +
                            "</td>\n" +
                            "</tr>\n" +
                            "</table>\n" +
                            "</div>"
                } else {
                    "<table class=\"tbl-info\">\n" +
                            "<tr>\n" +
                            "<td><p class=\"title\">" + title + "</p></td>\n" +
                            "<td style=\"width: 100%;padding-right: 15px\">\n" +
                            "<table class=\"tbl-info-details\">\n" +
                            "<tr>\n" +
                            "<td colspan=\"2\" style=\"width: 50%\"><span>$title : </span><span class=\"info-value\">${if (cursor.getString(cursor.getColumnIndex("contact_Alias")).isNotBlank()) htmlText(cursor.getString(cursor.getColumnIndex("contact_Alias"))) else "-"}</span></td>\n" +
                            "<td style=\"width: 25%\"><span>کد اقتصادی : </span><span class=\"info-value\">${if (cursor.getString(cursor.getColumnIndex("contact_EconomicCode")).isNotBlank()) htmlText(cursor.getString(cursor.getColumnIndex("contact_EconomicCode"))) else "-"}</span></td>\n" +
                            "<td style=\"width: 25%\"><span>شماره ثبت : </span><span class=\"info-value\">${if (cursor.getString(cursor.getColumnIndex("contact_RegistrationNumber")).isNotBlank()) htmlText(cursor.getString(cursor.getColumnIndex("contact_RegistrationNumber"))) else "-"}</span></td>\n" +
                            "</tr>\n" +
                            "<tr>\n" +
                            "<td style=\"width: 25%\"><span>استان : </span><span class=\"info-value\">${if (cursor.getString(cursor.getColumnIndex("contact_Area")).isNotBlank()) htmlText(cursor.getString(cursor.getColumnIndex("contact_Area"))) else "-"}</span></td>\n" +
                            "<td style=\"width: 25%\"><span>شهر : </span><span class=\"info-value\">${if (cursor.getString(cursor.getColumnIndex("contact_City")).isNotBlank()) htmlText(cursor.getString(cursor.getColumnIndex("contact_City"))) else "-"}</span></td>\n" +
                            "<td style=\"width: 25%\"><span>کد پستی : </span><span class=\"info-value\">${if (cursor.getString(cursor.getColumnIndex("contact_PostalCode")).isNotBlank()) htmlText(cursor.getString(cursor.getColumnIndex("contact_PostalCode"))) else "-"}</span></td>\n" +
                            "<td style=\"width: 25%\"><span>شناسه ملی : </span><span class=\"info-value\">${if (cursor.getString(cursor.getColumnIndex("contact_NationalID")).isNotBlank()) htmlText(cursor.getString(cursor.getColumnIndex("contact_NationalID"))) else "-"}</span></td>\n" +
                            "</tr>\n" +
                            "<tr>\n" +
                            "<td colspan=\"5\" style=\"width: 100%\"><span>آدرس : </span><span class=\"info-value\">${if (cursor.getString(cursor.getColumnIndex("contact_Address")).isNotBlank()) htmlText(cursor.getString(cursor.getColumnIndex("contact_Address"))) else "-"}${
                                if (cursor.getString(cursor.getColumnIndex("contact_Phone")).isNotBlank()) "&nbsp;&nbsp;<span style=\"font-weight: normal;\">تلفن : </span>${
                                    htmlText(cursor.getString(cursor.getColumnIndex("contact_Phone")))
                                }" else ""
                            }</span></td>\n" +
                            "</tr>\n" +
                            "</table>" +
                            "</td>\n" +
                            "</tr>\n" +
                            "</table>\n" +
                            "</div>"
                }
                //next
                cursor.moveToNext()
            }
        }
        if (cursor != null)
            cursor.close()

        return output
    }

    /**
     * Builds the receive list for the invoice. Each sub-receive becomes one numbered row with
     * amount, solar date and a description chosen by sub_Type, followed by the total received and
     * the remaining amount. An empty string is returned when there are no rows, so the heading
     * never appears alone.
     */
    private fun getReceiveTransactions(): String
    {
        var output = ""
        output += "<div class=\"box-transaction\">" +
                "<p class=\"trans-title\">لیست دریافت ها</p>" +
                "<table class=\"tbl-transaction\">"

        // Joins each sub-receive to its receive for the date and to tbl_Sources for the source
        // name, which is empty when unmatched. Rows are ordered newest receive time first, then by
        // sub id.
        val cursor = BaseActivity.db?.rawQuery(
            "SELECT `sub`.`sub_Price`, `sub`.`sub_Type`, `sub`.`sub_ChequeNo`, " +
                    "`sub`.`sub_ChequeBank`, `sub`.`sub_ChequeBranch`, `receive`.`receive_Time`, " +
                    "ifnull(`source`.`source_Name`, ''), `sub`.`sub_Reference` " +
                    "FROM `tbl_SubReceives` `sub` " +
                    "LEFT JOIN (SELECT `receive_Id`, `receive_Time` FROM `tbl_Receives`) `receive` ON `receive`.`receive_Id` = `sub`.`sub_receiveId` " +
                    "LEFT JOIN (SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source` ON `source`.`source_Id` = `sub`.`sub_SourceId` " +
                    " WHERE `sub`.`sub_InvoiceId` = ${parentFrag.invoiceId} ORDER BY `receive`.`receive_Time` DESC, `sub`.`sub_Id`;",
            null
        )
        var index = 0
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
        {
            while (!cursor.isAfterLast)
            {
                index++
                //output
                val desc = when (cursor.getInt(1))
                {
                    // Descriptions by type: types 1, 2 and 3 name the source, and type 2 adds the
                    // reference when present. Type 4 shows the cheque number, the bank and, when
                    // present, the branch. Any other type gets an empty description.
                    1 -> "صندوق : ${cursor.getString(6)}"
                    2 -> "بانک : ${cursor.getString(6)}${if (cursor.getString(7).isNotBlank()) " - ارجاع : ${cursor.getString(7)}" else ""}"
                    3 -> "تنخواه گردان : ${cursor.getString(6)}"
                    4 -> "چک : #${cursor.getString(2)} - (${cursor.getString(3)}${if (cursor.getString(4).isNotBlank()) " - ${cursor.getString(4)}" else ""})" // نوع چك
                    else -> ""
                }
                output += "<tr><td><p style=\"text-align: center\">$index</p></td>"
                // The description is escaped as one string, so source names and cheque fields are
                // escaped too. Amount and date are formatted by the activity's currency and
                // solar-date helpers.
                output += "<td><p style=\"text-align: right\">${
                    this.baseActivity!!.currency!!.getMoneyText(
                        cursor.getLong(0),
                        true,
                        false,
                        false
                    )
                }&nbsp;&nbsp;&nbsp;|&nbsp;&nbsp;&nbsp;${this.baseActivity!!.getSolarDate(cursor.getLong(5))}&nbsp;&nbsp;&nbsp;|&nbsp;&nbsp;&nbsp;${htmlText(desc)}</p></td>"
                output += "</tr>\n"
                output += "<tr>\n"

                //next
                cursor.moveToNext()
            }
        }
        cursor?.close()

        // Remaining is cart total + transport - received, clamped at zero. For example, total
        // 1000, transport 200 and received 1500 give -300, which is printed as 0.
        val total = getSumTotal()
        val transportation = getTransportation()
        val receive = getSumReceiveReg()
        var difference = total + transportation - receive
        if (difference < 0)
            difference = 0

        output += "</table>\n" +
                "<p class=\"trans-total\">مجموع دریافتی : " + "<span>${
                    this.baseActivity!!.currency!!.getMoneyText(
                        getSumReceiveReg(),
                        true,
                        false,
                        false
                    )
                }</span>" + "&nbsp;&nbsp;&nbsp;|&nbsp;&nbsp;&nbsp;" + "باقیمانده : " + "<span>${
                    this.baseActivity!!.currency!!.getMoneyText(
                        difference,
                        true,
                        false,
                        false
                    )
                }</span>" + "</p>\n"

        // The index counts emitted rows; zero means nothing was listed, so the built heading and
        // totals are discarded.
        if (index > 0)
            return output
        return ""
    }

    /**
     * Payment counterpart of getReceiveTransactions, with the same row layout, the same
     * empty-string result when there are no rows, and the same remaining-amount rule.
     */
    private fun getPaymentTransactions(): String
    {
        var output = ""
        output += "<div class=\"box-transaction\">" +
                "<p class=\"trans-title\">لیست پرداخت ها</p>" +
                "<table class=\"tbl-transaction\">"

        // Also joins tbl_Sources a second time as source_cheque, giving the bank and branch of an
        // issued cheque in columns 3 and 4. It joins tbl_SubReceives as cheque for a received
        // cheque that was spent, giving columns 7 to 9.
        val cursor = BaseActivity.db?.rawQuery(
            "SELECT `sub`.`sub_Price`, `sub`.`sub_Type`, `sub`.`sub_ChequeNo`, ifnull(`source_cheque`.`source_Name`, ''), ifnull(`source_cheque`.`source_Branch`, ''), " +
                    "`payment`.`payment_Time`, ifnull(`source`.`source_Name`, ''), `cheque`.`sub_ChequeNo`, `cheque`.`sub_ChequeBank`, `cheque`.`sub_ChequeBranch`, `sub`.`sub_Reference` " +
                    "FROM `tbl_SubPayments` `sub` " +
                    "LEFT JOIN (SELECT `payment_Id`, `payment_Time` FROM `tbl_Payments`) `payment` ON `payment`.`payment_Id` = `sub`.`sub_PaymentId` " +
                    "LEFT JOIN (SELECT `source_Id`, `source_Name` FROM `tbl_Sources`) `source` ON `source`.`source_Id` = `sub`.`sub_SourceId` " +
                    "LEFT JOIN (SELECT `source_Id`, `source_Name`, `source_Branch` FROM `tbl_Sources`) `source_cheque` ON `source_cheque`.`source_Id` = `sub`.`sub_ChequeBankId` " +
                    "LEFT JOIN (SELECT `sub_Id`, `sub_ChequeNo`, `sub_ChequeBank`, `sub_ChequeBranch` FROM `tbl_SubReceives`) `cheque` ON `cheque`.`sub_Id` = `sub`.`sub_SpendChequeId`  " +
                    " WHERE `sub`.`sub_InvoiceId` = ${parentFrag.invoiceId} ORDER BY `payment`.`payment_Time` DESC, `sub`.`sub_Id`;",
            null
        )
        var index = 0
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
        {
            while (!cursor.isAfterLast)
            {
                index++

                //output
                var desc = when (cursor.getInt(1))
                {
                    1 -> "صندوق : ${cursor.getString(6)}"
                    // For bank payments the reference comes from column 10, because this query has
                    // more columns than the receive query.
                    2 -> "بانک : ${cursor.getString(6)}${if (cursor.getString(10).isNotBlank()) "- ارجاع : ${cursor.getString(10)}" else ""}"
                    3 -> "تنخواه گردان : ${cursor.getString(6)}"
                    4 -> "چک : #${cursor.getString(2)} - (${cursor.getString(3)}${if (cursor.getString(4).isNotBlank()) " - ${cursor.getString(4)}" else ""})" // نوع چك - بانك
                    // Type 5 describes the spent cheque from the joined sub-receive columns
                    // instead of the issued-cheque columns.
                    5 -> "خرج چک : #${cursor.getString(7)} - (${cursor.getString(8)}${if (cursor.getString(9).isNotBlank()) " - ${cursor.getString(9)}" else ""})" // خرج چک
                    else -> ""
                }
                output += "<tr><td><p style=\"text-align: center\">$index</p></td>"
                output += "<td><p style=\"text-align: right\">${
                    this.baseActivity!!.currency!!.getMoneyText(
                        cursor.getLong(0),
                        true,
                        false,
                        false
                    )
                }&nbsp;&nbsp;&nbsp;|&nbsp;&nbsp;&nbsp;${this.baseActivity!!.getSolarDate(cursor.getLong(5))}&nbsp;&nbsp;&nbsp;|&nbsp;&nbsp;&nbsp;${htmlText(desc)}</p></td>"
                output += "</tr>\n"
                output += "<tr>\n"
                //next
                cursor.moveToNext()
            }
        }
        cursor?.close()

        // The same zero clamp as in the receive list, using the sum of payments instead of
        // receives.
        val total = getSumTotal()
        val transportation = getTransportation()
        val payment = getSumPaymentReg()
        var difference = total + transportation - payment
        if (difference < 0)
            difference = 0

        output += "</table>\n" +
                "<p class=\"trans-total\">مجموع پرداختی : " + "<span>${
                    this.baseActivity!!.currency!!.getMoneyText(
                        getSumPaymentReg(),
                        true,
                        false,
                        false
                    )
                }</span>" + "&nbsp;&nbsp;&nbsp;|&nbsp;&nbsp;&nbsp;" + "باقیمانده : " + "<span>${
                    this.baseActivity!!.currency!!.getMoneyText(
                        difference,
                        true,
                        false,
                        false
                    )
                }</span>" + "</p>\n"

        if (index > 0)
            return output
        return ""
    }

    /**
     * Sum of cart_TotalPrice for the invoice. The aggregate returns one row, and ifnull turns the
     * empty case into 0.
     */
    private fun getSumTotal(): Long
    {
        var output = 0L

        val cursor = BaseActivity.db?.rawQuery(
            "SELECT ifnull(sum(`cart_TotalPrice`), 0) FROM `tbl_Cart` WHERE `cart_InvoiceId` = ${parentFrag.invoiceId}",
            null
        )
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
        {
            while (!cursor.isAfterLast)
            {
                output = cursor.getLong(0)

                //next
                cursor.moveToNext()
            }
        }
        cursor?.close()

        return output
    }

    /**
     * Total of the sub-receive amounts for the invoice, or 0 when there are none; used for both
     * the received total and the remaining amount.
     */
    private fun getSumReceiveReg(): Long
    {
        var output = 0L

        val cursor = BaseActivity.db?.rawQuery(
            "SELECT ifnull(sum(`sub_Price`), 0) FROM `tbl_SubReceives` WHERE `sub_InvoiceId` = ${parentFrag.invoiceId};",
            null
        )
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
        {
            while (!cursor.isAfterLast)
            {
                //Sum
                output = cursor.getLong(0)
                //next
                cursor.moveToNext()
            }
        }
        cursor?.close()

        return output
    }
    /**
     * Total of the sub-payment amounts for the invoice, or 0 when there are none.
     */
    private fun getSumPaymentReg(): Long
    {
        var output = 0L

        val cursor = BaseActivity.db?.rawQuery(
            "SELECT ifnull(sum(`sub_Price`), 0) FROM `tbl_SubPayments` WHERE `sub_InvoiceId` = ${parentFrag.invoiceId};",
            null
        )
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
        {
            while (!cursor.isAfterLast)
            {
                //Sum
                output = cursor.getLong(0)

                //next
                cursor.moveToNext()
            }
        }
        cursor?.close()

        return output
    }

    /**
     * Transport price stored on the invoice row, or 0 when the row or the cursor is missing.
     */
    private fun getTransportation(): Long
    {
        var output = 0L

        val cursor =
            BaseActivity.db?.rawQuery(
                "SELECT `invoice_TransportationPrice` FROM `tbl_Invoices` WHERE `invoice_Id` = ${parentFrag.invoiceId};",
                null
            )
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst())
        {
            while (!cursor.isAfterLast)
            {
                output = cursor.getLong(0)
                //next
                cursor.moveToNext()
            }
        }
        cursor?.close()

        return output

    }

}
