/*
 * Writes the output of a PrintDocumentAdapter to a PDF file on disk, then uses a numeric type code
 * to open, copy, share, rasterize or reprint that file. print drives the adapter by hand: it calls
 * onLayout, then onWrite inside the layout callback into a descriptor from getOutputFile, then
 * picks a branch inside the write callback. The image branches call getBitmap, which renders each
 * page at twice its size and hands it to storeImage (a folder on external storage) or
 * storeImageMove (the app's temp folder, collecting content URIs in files). The files list is
 * shared state, so it is reset before each branch that reads it. Branch 7 wraps the finished file
 * in a ThreadedPrintDocumentAdapter whose nested jobs pass the bytes on to the system print
 * framework.
 */
package android.print

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.finance.ino.utils.PrintJobMonitorService
import com.finance.ino.utils.ThreadedPrintDocumentAdapter
import com.finance.materialdesigntoast.MDToast

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * printAttributes is reused for every layout pass; the progress dialog appears once layout
 * finishes and is dismissed when the write callback arrives, so it stays up only while the PDF is
 * written.
 */
class PdfPrint(private val printAttributes: PrintAttributes, val context: Context, var progress: AlertDialog) {
    /**
     * URIs of the page images saved by storeImageMove, one per page in page order; it stays null
     * until an image-sharing branch creates it, and otherwise keeps the previous run's URIs.
     */
    var files: ArrayList<Uri>? = null
    /**
     * type selects the action after writing: 1 views the PDF, 2 copies it under dir on external
     * storage, 3 shares it, 4 views the first page as an image, 5 saves page images under dir, 6
     * shares all page images, 7 sends it to the system print dialog; any other value does nothing.
     * name is only used in messages, and pre prefixes the image file names.
     */
    fun print(printAdapter: PrintDocumentAdapter , path: File, fileName: String, type: Int, name: String, dir: String, pre: String) {
        // Null old attributes, cancellation signal and extras present this as a first layout; the
        // rest of the flow lives inside this callback, so nothing happens unless the adapter
        // reports a finished layout.
        printAdapter.onLayout(null, printAttributes, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                progress.show()
                // Any existing file with the same name is truncated before the adapter writes into
                // it.
                val output = getOutputFile(path, fileName)
                printAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), output, null,
                        object : PrintDocumentAdapter.WriteResultCallback() {
                            override fun onWriteFinished(pages: Array<out PageRange>) {
                                super.onWriteFinished(pages)
                                // Closing the descriptor first ensures the written bytes are in
                                // the file before it is reopened by path below.
                                output?.close()
                                progress.dismiss()
                                // Rebuilds the same path that getOutputFile used; if writing left
                                // no file, no branch runs and no message is shown.
                                val file = File(path.path + File.separator + fileName)
                                if (!file.exists()) {
                                    return
                                }
                                when (type) {
                                    1 -> {
                                        try {
                                            val intent = Intent()
                                            intent.action = Intent.ACTION_VIEW
                                            val uri: Uri
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                uri = FileProvider.getUriForFile(
                                                        context,
                                                        "com.finance.ino",
                                                        file)
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                            } else {
                                                uri = Uri.fromFile(file)
                                            }
                                            intent.setDataAndType(uri, "application/pdf")
                                            // When no app can show PDFs, startActivity throws, and
                                            // the catch below shows an error toast instead.
                                            context.startActivity(intent)
                                        } catch (e: Exception) {
                                            MDToast.makeText(context,
                                                    "نمایش PDF $name با شکست مواجه شد، لطفا یک برنامه برای نمایش pdf نصب کنید",
                                                    MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                                        }
                                    }
                                    2 -> {
                                        // mkdirs also creates missing parent folders, and its
                                        // result is not checked, so a failure there surfaces as an
                                        // exception from copyTo.
                                        val dlcDirectory = File("${Environment.getExternalStorageDirectory()}/ino/$dir")
                                        if (!dlcDirectory.exists())
                                            dlcDirectory.mkdirs()
                                        try {
                                            // Overwrite is true, so an earlier file with the same
                                            // name is replaced; the source is deleted only after a
                                            // successful copy, so a failed copy leaves the PDF in
                                            // place and is only logged.
                                            file.copyTo(File("$dlcDirectory/$fileName"), true)
                                            file.delete()
                                            MDToast.makeText(context, "$name با موفقیت در حافظه داخلی ذخیره شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                        } catch (e: Exception) {
                                            Log.e("ino", "", e)
                                        }
                                    }
                                    3 -> {
                                        try {
                                            val intent = Intent(Intent.ACTION_SEND)
                                            val uri: Uri
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                uri = FileProvider.getUriForFile(
                                                        context,
                                                        "com.finance.ino",
                                                        file)
                                                // This explicit grant names this app's own package;
                                                // the receiving app gets access through the intent
                                                // flag below.
                                                context.grantUriPermission(context.applicationContext.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                            } else {
                                                uri = Uri.fromFile(file)
                                            }
                                            intent.type = "application/pdf"
                                            // The chooser lets the user pick the target; the
                                            // single content URI goes in EXTRA_STREAM.
                                            intent.putExtra(Intent.EXTRA_STREAM, uri)
                                            context.startActivity(Intent.createChooser(intent, "اشتراک گذاری با ..."))
                                        } catch (e: Exception) {
                                            MDToast.makeText(context, "اشتراک گذاری $name با شکست مواجه شد", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                                        }
                                    }
                                    4 -> {
                                        try {
                                            // A fresh list ensures that only this PDF's pages are
                                            // collected; mode 2 of getBitmap adds one URI per
                                            // page.
                                            files = ArrayList()
                                            getBitmap(file, 2, dir, pre)
                                            // Only the PDF is removed; the page images stay in the
                                            // temp folder so the viewer can still read them.
                                            file.delete()
                                            val intent =
                                                    Intent(Intent.ACTION_VIEW)
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                            }
                                            // Only the first page's image is opened; if the list
                                            // is empty (zero pages, or no page saved), indexing
                                            // throws and the error toast is shown.
                                            intent.setDataAndType(files!![0], "image/*")
                                            context.startActivity(intent)
                                        } catch (e: Exception) {
                                            MDToast.makeText(context, "نمایش عکس $name با شکست مواجه شد", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                                        }
                                    }
                                    5 -> {
                                        try {
                                            // Mode 1 writes the JPEGs to external storage; a
                                            // failed page throws from storeImage past getBitmap's
                                            // IOException-only catch, so it lands here, and both
                                            // the success toast and the delete are skipped.
                                            getBitmap(file, 1, dir, pre)
                                            MDToast.makeText(context, "$name با موفقیت در گالری ذخیره شد", MDToast.LENGTH_SHORT, MDToast.TYPE_SUCCESS).show()
                                            file.delete()
                                        } catch (e: Exception) {
                                            Log.e("ino", "", e)
                                        }
                                    }
                                    6 -> {
                                        try {
                                            files = ArrayList()
                                            getBitmap(file, 2, dir, pre)
                                            file.delete()
                                            val intent =
                                                    Intent(Intent.ACTION_SEND_MULTIPLE)
                                            intent.type = "image/jpeg"
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                            }
                                            // All page URIs go in EXTRA_STREAM together, so the
                                            // chosen app receives every page at once.
                                            intent.putExtra(Intent.EXTRA_STREAM, files)
                                            context.startActivity(Intent.createChooser(intent, "اشتراک گذاری با ..."))
                                        } catch (e: Exception) {
                                            Log.e("ino", "", e)
                                        }
                                    }
                                    7 -> {
                                        // This local adapter hides the parameter of the same name;
                                        // it prints the PDF already written to file and does not
                                        // run the original adapter again.
                                        val printAdapter: PrintDocumentAdapter =
                                                object : ThreadedPrintDocumentAdapter(context) {
                                                    override fun buildLayoutJob(
                                                            oldAttributes: PrintAttributes?,
                                                            newAttributes: PrintAttributes?,
                                                            cancellationSignal: CancellationSignal?,
                                                            callback: LayoutResultCallback?,
                                                            extras: Bundle?
                                                    ): LayoutJob {
                                                        return PdfLayoutJob(
                                                                oldAttributes, newAttributes,
                                                                cancellationSignal, callback, extras)
                                                    }

                                                    override fun buildWriteJob(
                                                            pages: Array<PageRange>?,
                                                            destination: ParcelFileDescriptor?,
                                                            cancellationSignal: CancellationSignal?,
                                                            callback: WriteResultCallback?,
                                                            context: Context?
                                                    ): WriteJob {
                                                        return PdfWriteJob(pages, destination,
                                                                cancellationSignal, callback, context, file)
                                                    }
                                                }
                                        try {
                                            context.startService(Intent(context, PrintJobMonitorService::class.java))
                                            val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                                            // Empty default attributes let the user choose paper
                                            // and printer in the system dialog; the PDF is not
                                            // deleted here because PdfWriteJob reads it later,
                                            // when the framework asks for output.
                                            printManager.print("Ino", printAdapter, PrintAttributes.Builder().build())
                                        } catch (e: Exception) {
                                            Log.e("ino", "", e)
                                        }
                                    }
                                }
                            }
                        })
            }
        }, null)
    }

    /**
     * Streams the finished PDF file unchanged into the descriptor supplied by the print framework;
     * the requested page ranges are ignored and all pages are reported as written.
     */
    class PdfWriteJob(
            pages: Array<PageRange>?,
            destination: ParcelFileDescriptor?,
            cancellationSignal: CancellationSignal?,
            callback: PrintDocumentAdapter.WriteResultCallback?,
            context: Context?,
            var shareFile: File
    ) : ThreadedPrintDocumentAdapter.WriteJob(pages, destination, cancellationSignal, callback, context) {
        override fun run() {
            var input: InputStream? = null
            var output: OutputStream? = null
            try {
                input = FileInputStream(shareFile)
                val fd = destination!!.fileDescriptor
                output = FileOutputStream(fd)
                // The file is copied in 16 KiB chunks until read returns -1; for example, a
                // 40,000-byte file is written as 16384, 16384 and 7232 bytes.
                val buffer = ByteArray(16384)
                var size =
                        input.read(buffer)
                while (size >= 0) {
                    // Cancellation is checked between chunks, so a cancel stops the copy after at
                    // most one more chunk and is reported below instead of success.
                    if (cancellationSignal!!.isCanceled) {
                        break
                    }
                    output.write(buffer, 0, size)
                    size = input.read(buffer)
                }
                if (cancellationSignal!!.isCanceled) {
                    callback!!.onWriteCancelled()
                } else {
                    callback!!.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                }
            } catch (ex: Exception) {
                // Any exception, such as a missing file or a null destination, is reported to the
                // framework as a failed write carrying the exception message.
                callback!!.onWriteFailed(ex.message)
                Log.e(javaClass.simpleName, "Exception printing PDF", ex)
            } finally {
                try {
                    input!!.close()
                    output!!.close()
                } catch (ex: IOException) {
                    Log.e(javaClass.simpleName, "Exception cleaning up from printing PDF", ex)
                }
            }
        }
    }

    /**
     * Reports a document with an unknown page count, so the framework takes the real count from
     * the written PDF.
     */
    class PdfLayoutJob(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes?,
            cancellationSignal: CancellationSignal?,
            callback: PrintDocumentAdapter.LayoutResultCallback?,
            extras: Bundle?
    ) : ThreadedPrintDocumentAdapter.LayoutJob(oldAttributes, newAttributes, cancellationSignal, callback, extras) {
        public override fun run() {
            if (cancellationSignal!!.isCanceled) {
                callback!!.onLayoutCancelled()
            } else {
                val info: PrintDocumentInfo =
                        PrintDocumentInfo.Builder("CHANGE ME PLEASE")
                                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                                .build()
                // Kotlin's != compares with equals, so changed is true only when the attributes
                // differ in content, which tells the framework to request a new write.
                callback!!.onLayoutFinished(info, newAttributes != oldAttributes)
            }
        }
    }
    /*
   This is how to create a .pdf file
    */
    internal fun getOutputFile(path: File, fileName: String): ParcelFileDescriptor? {
        // The result of mkdirs is not checked; if the folder cannot be made, createNewFile throws
        // and the method returns null.
        if (!path.exists()) {
            path.mkdirs()
        }
        val file = File(path, fileName)
        try {
            // createNewFile leaves an existing file in place. The descriptor then opens that file
            // for reading and writing and truncates it.
            file.createNewFile()
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_TRUNCATE)
        } catch (e: Exception) {
            // Every failure ends here and yields null, which print passes on to the adapter's
            // onWrite as the destination.
            Log.e("ino", "", e)
        }
        return null

    }

    /**
     * Saves one page as a quality-100 JPEG in the app-specific "temp" folder and records its URI
     * in files; with pre "doc" and a clock value of 123, the name is doc_123.jpg.
     */
    private fun storeImageMove(image: Bitmap, pre: String) {
        // getExternalFilesDir returns null when external storage is unavailable; the !! below then
        // throws outside the try, and the exception reaches the branch's catch in print.
        val path = context.getExternalFilesDir("temp")
        val fileName = "${pre}_${System.currentTimeMillis()}.jpg"
        val pictureFile = "${path!!.path + File.separator}$fileName"
        val pictureFileName = File(pictureFile)
        try {
            val fileOutputStream = FileOutputStream(pictureFileName)
            image.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
            fileOutputStream.close()
            val uri: Uri =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // On Android N and later, a content URI is stored so that receivers can
                        // read the image using the read-grant flag on the intent.
                        FileProvider.getUriForFile(
                                context,
                                "com.finance.ino",
                                pictureFileName)
                    } else {
                        Uri.fromFile(pictureFileName)
                    }
            // If files is null, the !! throws inside this try; the error is only logged, and the
            // image stays on disk with no URI recorded.
            files!!.add(uri)
        } catch (e: Exception) {
            Log.e("ino", "", e)
        }
    }

    /**
     * Saves one page JPEG under dir on external storage; unlike storeImageMove, a write failure is
     * rethrown, so the caller's page loop stops at the first failed page.
     */
    private fun storeImage(image: Bitmap, dir: String, pre: String) {
        val dlcDirectory = File("${Environment.getExternalStorageDirectory()}/ino/$dir")
        if (!dlcDirectory.exists())
            dlcDirectory.mkdirs()
        val fileName = "${pre}_${System.currentTimeMillis()}.jpg"
        val pictureFileName = File("${dlcDirectory.path + File.separator}$fileName")
        try {
            val fileOutputStream = FileOutputStream(pictureFileName)
            image.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
            fileOutputStream.close()
        } catch (e: Exception) {
            Log.e("ino", "", e)
            throw RuntimeException(e)
        }
    }

    /*
   This is how to get a .pdf file and extract bitmaps from it pages
    */
    internal fun getBitmap(file: File, type: Int, dir: String, pre: String) {
        // Mode 1 saves pages to external storage and mode 2 to the temp folder with URIs; other
        // values render each page but keep nothing. Only IOException is caught here, so other
        // exceptions reach the caller.
        try {
            // openFile returns null for a missing file; the !! then throws a NullPointerException,
            // which this catch does not handle.
            val fileDescriptor = openFile(file)
            val renderer = PdfRenderer(fileDescriptor!!)
            for (i in 0 until renderer.pageCount) {
                val page = renderer.openPage(i)
                // Page sizes are in points (1/72 inch), so an A4 page of 595×842 gives a 1190×1684
                // bitmap, about 8 MB at 4 bytes per pixel.
                val rendering =
                        Bitmap.createBitmap(
                                page.width * 2,
                                page.height * 2,
                                Bitmap.Config.ARGB_8888
                        )
                val canvas = Canvas(rendering)
                // The white fill means page areas the PDF leaves blank appear white in the JPEG
                // instead of transparent.
                canvas.drawColor(Color.WHITE)
                canvas.drawBitmap(rendering, 0f, 0f, null)
                // Null clip and transform scale the page to fill the whole bitmap, which is how
                // the doubled size becomes doubled resolution.
                page.render(rendering, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // PdfRenderer allows only one open page at a time, so each page must be closed
                // before the next openPage.
                page.close()
                if (type == 1) {
                    storeImage(rendering, dir, pre)
                }
                if (type == 2) {
                    storeImageMove(rendering, pre)
                }

            }
            // Closing the renderer also closes the descriptor it took from openFile, because the
            // renderer owns it.
            renderer.close()
        } catch (e: IOException) {
            Log.e("ino", "", e)
        }
    }

    /**
     * Opens a read-only descriptor for PdfRenderer; a missing file prints the stack trace and
     * yields null.
     */
    private fun openFile(file: File): ParcelFileDescriptor? {
        return try {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            null
        }
    }
}
