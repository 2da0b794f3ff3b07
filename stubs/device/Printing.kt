// Stands in for the phone's page renderer and print service, which this host does not have: Robolectric shadows,
// registered in src/test/resources/robolectric.properties for the device and the tests alike. A WebView calls its
// client's onPageFinished once a page is loaded and its print adapter writes a plain one-page PDF (the HTML is not
// drawn); PdfRenderer gives a PDF's page count and plain white pages; PrintManager spools a print job to a file.
package stubdevice

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A PDF of one empty page of [width] x [height] points, written by hand. */
fun plainPdf(width: Int, height: Int): ByteArray {
    val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] >>")
    val pdf = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = pdf.length
    pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { pdf.append(String.format("%010d 00000 n \n", it)) }
    pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return pdf.toString().toByteArray(Charsets.US_ASCII)
}

@Implements(WebView::class)
class ShadowRenderingWebView : ShadowWebView() {
    init {
        performSuccessfulPageLoadClientCallbacks()
    }

    @Implementation
    protected fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        private var size = PrintAttributes.MediaSize.ISO_A4

        override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal?,
                              callback: LayoutResultCallback, extras: Bundle?) {
            size = newAttributes.mediaSize ?: size
            callback.onLayoutFinished(PrintDocumentInfo.Builder(documentName).setPageCount(1).build(), newAttributes != oldAttributes)
        }

        override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?,
                             callback: WriteResultCallback) {
            // Ignores the requested pages and the cancellation signal and always reports all pages
            // written, where WebView's own adapter writes the pages asked for.
            FileOutputStream(destination.fileDescriptor).write(plainPdf(size.widthMils * 72 / 1000, size.heightMils * 72 / 1000))
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }
    }
}

@Implements(PdfRenderer::class)
class ShadowPlainPdfRenderer {
    @RealObject
    lateinit var renderer: PdfRenderer
    private var pages = 0
    var box = IntArray(2)

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val pdf = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        if (!pdf.startsWith("%PDF")) throw IOException("file not in PDF format or corrupted")
        pages = Regex("/Type\\s*/Page\\b").findAll(pdf).count()
        // Every page takes the first MediaBox found, or US Letter 612 x 792 points if none is
        // found, while the platform renderer gives each page its own size.
        val media = Regex("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)").find(pdf)?.groupValues
        box = if (media == null) intArrayOf(612, 792)
            else intArrayOf((media[3].toDouble() - media[1].toDouble()).toInt(), (media[4].toDouble() - media[2].toDouble()).toInt())
        // Closes the descriptor at once, while the platform renderer owns it and closes it only
        // when the renderer is closed.
        input.close()
    }

    @Implementation
    protected fun getPageCount(): Int = pages

    /**
     * Checks neither the index nor whether a page is still open, though the platform renderer
     * throws in both cases.
     */
    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, renderer), ClassParameter.from(Int::class.javaPrimitiveType, index))

    @Implementation
    protected fun close() {
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPlainPdfPage {
    private var box = IntArray(2)

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        box = Shadow.extract<ShadowPlainPdfRenderer>(renderer).box
    }

    @Implementation
    protected fun getWidth(): Int = box[0]

    @Implementation
    protected fun getHeight(): Int = box[1]

    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        destination.eraseColor(Color.WHITE)
    }

    @Implementation
    protected fun close() {
    }
}

@Implements(PrintManager::class)
class ShadowSpoolingPrintManager {

    /** Takes the job as a print service would: lays the document out, has it written to a spool file, and reports it. */
    @Implementation
    protected fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val spool = File(RuntimeEnvironment.getApplication().cacheDir, "print/$printJobName-${System.currentTimeMillis()}.pdf").apply { parentFile!!.mkdirs() }
        val output = ParcelFileDescriptor.open(spool, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE)
        val done = CountDownLatch(1)
        fun end(report: String) {
            output.close()
            documentAdapter.onFinish()
            println(report)
            done.countDown()
        }
        // Lays out and writes the document on the calling thread and waits up to 10 s, then
        // returns null; the platform instead shows its print dialog and returns the created job.
        documentAdapter.onStart()
        documentAdapter.onLayout(null, attributes ?: PrintAttributes.Builder().build(), CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), output, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<out PageRange>) =
                        end("(the print service printed \"$printJobName\": ${spool.length()} bytes, $spool)")

                    override fun onWriteFailed(error: CharSequence?) = end("(the print service could not print \"$printJobName\": $error)")
                })
            }
        }, Bundle())
        done.await(10, TimeUnit.SECONDS)  // the device reports the job before the next command
        return null
    }
}
