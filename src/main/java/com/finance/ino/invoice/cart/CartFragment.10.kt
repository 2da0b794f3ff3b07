package com.finance.ino.invoice.cart

import android.media.MediaPlayer
import android.os.Handler
import android.print.PdfPrint
import android.print.PrintAttributes
import android.webkit.WebView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.invoice.CartHelper
import com.finance.ino.utils.custom.LollipopFixedWebView
import com.finance.materialdesigntoast.MDToast
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import me.dm7.barcodescanner.zbar.Result
import me.dm7.barcodescanner.zbar.ZBarScannerView

/**
 * Barcode scan handler for one cart: activeCart is the target cart and itemPro is overwritten with
 * the product matched by each scan.
 */
class CartFragment(private var activeCart: Long = 0, private var pageSize: Int = 1, private var itemPro: Long = 0) : BaseFragment(), ZBarScannerView.ResultHandler {
    lateinit var cartHelper: CartHelper
    private var mScannerView: ZBarScannerView? = null
    private lateinit var preference: LinkedHashMap<String, String>
    override fun handleResult(rawResult: Result?) {
    MediaPlayer.create(context, R.raw.beep).start()

    // A null result throws here. preference must be loaded by getAllPreferences() before the first
    // scan, since it is lateinit.
    val barCode = rawResult!!.contents
    val isExistBarcode = cartHelper.getExistBarcode(barCode)
    if (isExistBarcode) {

    //استفاده بار کدی کالا

    val idProById = cartHelper.getIdWhitBarcode(barCode)
    this.itemPro = idProById
    // A value of "0" forbids a second row for the same product in this cart. Any other value, or a
    // missing key, allows repeats.
    val invoiceRepeat = preference["InvoiceRepeatRow"]
    if (invoiceRepeat == "0") {
    val existProduct = cartHelper.existCartProduct(this.activeCart, this.itemPro)
    if (existProduct) {
    MDToast.makeText(context, "این آیتم قبلا به سبد اضافه شده است", MDToast.LENGTH_LONG,
    3).show()
    } else {
    addItemToCart()
    getData()
    }
    } else {
    addItemToCart()
    getData()
    }
    } else {
    MDToast.makeText(context, "کالایی با بارکد وارد شده یافت نشد", MDToast.LENGTH_LONG, 3).show()
    }
    // The scanner stays paused after each result. Resuming 1000 ms later leaves a one-second gap
    // before the next read. The null check skips resuming once the scanner view is gone.
    val handler = Handler()
    handler.postDelayed({
    if (mScannerView != null)
    mScannerView!!.resumeCameraPreview(this) }, 1000)
    }
    private fun getAllPreferences() {
        // The map is rebuilt on each call. An empty table leaves it empty, and a repeated
        // preference_name keeps the last row read.
        preference = linkedMapOf()
        val query = "SELECT `preference_name`, `preference_value` FROM `tbl_Preferences`"
        val dbCursor = BaseActivity.db?.rawQuery(query, null)
        if ((dbCursor?.count ?: 0) > 0) {
            if (dbCursor != null && dbCursor.moveToFirst()) {
                while (!dbCursor.isAfterLast) {
                    preference[dbCursor.getString(0)] = dbCursor.getString(1)
                    dbCursor.moveToNext()
                }
            }
        }
        dbCursor?.close()
    }

        fun asyncPrint() {
            progress.show()
        MainScope().launch {
            val res = dataPrint()
            // The coroutine can finish after the view is destroyed. In that case the progress
            // dialog stays and nothing is loaded.
            if (view != null) {
                progress.dismiss()
                val web = requireView().findViewById(R.id.web_print) as LollipopFixedWebView
                web.loadDataWithBaseURL(
                    "file:///android_asset/",
                    res,
                    "text/html; charset=UTF-8",
                    "UTF-8",
                    null
                )
            }
        }
    }

    private fun createWebPrintJob(
        webView: WebView,
        pagesize: Int
    ) {
            // A null external files dir throws here.
            val rootPath = requireContext().getExternalFilesDir("temp")!!
            if (!rootPath.exists())
                rootPath.mkdir()
            // The millisecond timestamp gives each export a distinct name, e.g.
            // invoice_1712345678901.pdf.
            val pdf = "invoice_"+System.currentTimeMillis() + ".pdf"
            // the page format follows the stored page size, the passed value only selects the print type
            val size = when (pageSize) {
                1 -> {
                    PrintAttributes.MediaSize.ISO_A4
                }
                2 -> {
                    PrintAttributes.MediaSize.ISO_A4
                }
                3 -> {
                    PrintAttributes.MediaSize.ISO_A5
                }
                4 -> {
                    PrintAttributes.MediaSize.ISO_A5
                }
                else -> PrintAttributes.MediaSize.ISO_A4
            }
            val printAttribute = PrintAttributes.Builder()
                .setMediaSize(size)
                .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build()
            PdfPrint(printAttribute, requireContext(),progress).print(
                webView.createPrintDocumentAdapter("ino"),
                rootPath,
                pdf,
                pagesize,
                "فاکتور",
                "invoices","invoice"
            )
    }

    }
