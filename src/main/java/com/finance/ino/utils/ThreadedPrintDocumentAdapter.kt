/*
 * Moves print layout and write work off the calling thread. onLayout and onWrite ask the subclass
 * for a job holding the call's arguments and queue it on a single worker. Each job must itself
 * call its callback with the result. onFinish shuts the worker down.
 */
package com.finance.ino.utils

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A PrintDocumentAdapter that runs each layout and write request as a job on its own background
 * thread; subclasses say how to build the jobs.
 */
abstract class ThreadedPrintDocumentAdapter(protected val context: Context) : PrintDocumentAdapter() {

    /**
     * With one thread, jobs run one at a time in submission order, so a write never overlaps a
     * layout.
     */
    private val threadPool: ExecutorService = Executors.newFixedThreadPool(1)

    /**
     * Called on the thread that calls onLayout; the work belongs in the returned job's run.
     */
    abstract fun buildLayoutJob(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback?,
        extras: Bundle?
    ): LayoutJob

    abstract fun buildWriteJob(
        pages: Array<PageRange>?,
        destination: ParcelFileDescriptor?,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback?,
        context: Context?
    ): WriteJob

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback?,
        extras: Bundle?
    ) {
        // Returns at once. The print system learns the result only when the job calls the
        // callback.
        threadPool.submit(buildLayoutJob(oldAttributes, newAttributes, cancellationSignal, callback, extras))
    }

    override fun onWrite(
        pages: Array<PageRange>?,
        destination: ParcelFileDescriptor?,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback?
    ) {
        // Passes this adapter's context to the job.
        threadPool.submit(buildWriteJob(pages, destination, cancellationSignal, callback, context))
    }

    override fun onFinish() {
        // Jobs already queued still run, but any submit after this is rejected.
        threadPool.shutdown()
        super.onFinish()
    }

    /**
     * Holds one onLayout call's arguments for its run method.
     */
    abstract class LayoutJob(
        val oldAttributes: PrintAttributes?,
        val newAttributes: PrintAttributes?,
        val cancellationSignal: CancellationSignal?,
        val callback: LayoutResultCallback?,
        val extras: Bundle?
    ) : Runnable

    /**
     * Holds one onWrite call's arguments and the context for its run method.
     */
    abstract class WriteJob(
        val pages: Array<PageRange>?,
        val destination: ParcelFileDescriptor?,
        val cancellationSignal: CancellationSignal?,
        val callback: WriteResultCallback?,
        val context: Context?
    ) : Runnable
}
