// Stands in for the phone's user and system side: launches and follows the app's activities under Robolectric,
// answers permission and picture requests as a user would, finds views, taps and types. Used by InoDevice and by tests.
package stubdevice

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.TextView
import android.widget.Toast
import com.finance.ino.activity.BaseActivity
import com.google.android.material.button.MaterialButton
import com.finance.ino.server.ApiClient
import me.dm7.barcodescanner.zbar.ZBarScannerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubserver.InoServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

object Driver {

    var server: InoServer? = null
    val stack = ArrayList<ActivityController<out Activity>>()
    private val stopped = HashSet<ActivityController<out Activity>>()
    private var answered: ShadowActivity.PermissionsRequest? = null
    private var pending: Pair<Activity, Intent>? = null
    private var toastsSeen = 0

    val app: android.app.Application get() = RuntimeEnvironment.getApplication()
    val top: Activity? get() = stack.lastOrNull()?.get()

    /** Starts the stand-in server with its data in [dir], points the app at it, and clears what a fresh process would not hold. */
    fun start(dir: File = File("target/server-data")): InoServer {
        // On a phone Retrofit hands its callbacks to the main thread; it decides so by the VM name when its Platform loads.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        val platform = try { Class.forName("retrofit2.Platform", true, Driver::class.java.classLoader) } finally { System.setProperty("java.vm.name", vm) }
        check(platform.getDeclaredMethod("get").apply { isAccessible = true }.invoke(null).javaClass.simpleName == "Android") {
            "Retrofit was loaded in this sandbox before Driver.start(): its callbacks would not run on the main thread" }
        // The speaker: every sound the app plays (R.raw.beep) lasts 0.3 s.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        // A phone starts the manifest's content providers with the process; Picasso takes its context from its provider.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        val s = InoServer(dir).start()
        server = s
        System.setProperty("ino.server", s.url)
        newProcess()
        toastsSeen = ShadowToast.shownToastCount()
        return s
    }

    /** Clears what a new process of the app would not hold; its files, database and preferences stay. */
    private fun newProcess() {
        // FileProvider's cached roots would still name the last run's files folder.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()
        ApiClient.retrofit = null; ApiClient.okHttp = null
        BaseActivity.db = null; BaseActivity.myPrefs = null; BaseActivity.hasCall = false
        stack.clear(); stopped.clear(); answered = null; pending = null
    }

    /** Starts the app from its launcher icon again with its data kept, as after it was closed or swiped away. */
    fun open(cls: Class<out Activity>): Activity {
        stack.reversed().forEach { runCatching { close(it) } }
        newProcess()
        return launch(cls)
    }

    fun stop() {
        stack.reversed().forEach { runCatching { close(it) } }
        stack.clear()
        server?.stop(); server = null
    }

    /** Launches [cls] as the launcher would and settles. */
    fun launch(cls: Class<out Activity>, intent: Intent? = null): Activity {
        stack.add(bringUp(cls, intent))
        idle()
        return top!!
    }

    /**
     * Creates, starts and resumes [cls] in one step, as a phone does in one pass of its main thread before any answer
     * from the network: the server's answers wait on its lock (DownloadDataActivity swaps the database off the main thread).
     */
    private fun bringUp(cls: Class<out Activity>, intent: Intent?): ActivityController<out Activity> =
        synchronized(server ?: this) { Robolectric.buildActivity(cls, intent).setup() }

    /** Runs the main looper until posted work, calls in flight and short delays (up to [clockMs] of device time) are done. */
    fun idle(maxMs: Long = 15000, clockMs: Long = 1000) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + maxMs
        var clock = clockMs
        var settled = false
        while (System.currentTimeMillis() < end) {
            looper.idle()
            follow()
            val busy = BaseActivity.hasCall || !looper.isIdle ||
                (ApiClient.okHttp?.dispatcher?.let { it.runningCallsCount() + it.queuedCallsCount() } ?: 0) > 0 ||
                Thread.getAllStackTraces().values.any { s -> s.any { it.methodName == "executeTask" && it.className.endsWith("CoroutineScheduler\$Worker") } }
            if (busy) { settled = false; Thread.sleep(10); continue }
            // one more look, for work that other threads are about to post
            if (!settled) { settled = true; Thread.sleep(30); continue }
            val next = looper.nextScheduledTaskTime
            val wait = next.toMillis() - SystemClock.uptimeMillis()
            if (next.isZero || wait > clock) return
            looper.idleFor(Duration.ofMillis(maxOf(wait, 0)))
            clock -= maxOf(wait, 1)
        }
        println("(still busy after ${maxMs / 1000} s)")
    }

    /** Brings up every activity the app started, closes finished ones, and answers permission requests with "allow". */
    fun follow() {
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()
        for (intent in started) {
            val cls = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) continue  // the system's permission dialog: answered below
            if (cls == null || !Activity::class.java.isAssignableFrom(cls)) {
                pending = top?.let { it to intent }
                println("(the app asks the system for ${intent.action ?: intent}${intent.data?.let { " $it" } ?: ""})")
                continue
            }
            val below = stack.lastOrNull()
            if (below != null && below !in stopped) below.pause()
            @Suppress("UNCHECKED_CAST")
            stack.add(bringUp(cls as Class<Activity>, intent))
            if (below != null && below !in stopped) { below.stop(); stopped.add(below) }
        }
        val wasTop = stack.lastOrNull()
        stack.filter { it.get().isFinishing }.forEach { close(it); stack.remove(it) }
        val now = stack.lastOrNull()
        if (now != null && now != wasTop && now in stopped) { now.restart().resume(); stopped.remove(now) }
        val activity = top ?: return
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null && request !== answered) {
            answered = request
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)  // the answer ends the pending request, as on a phone
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
    }

    private fun close(c: ActivityController<out Activity>) {
        if (c !in stopped) c.pause().stop()
        stopped.remove(c)
        c.destroy()
    }

    /** The top activity's window, then the dialogs, popups and bottom sheets open over it. */
    fun roots(): List<View> {
        val all: List<View> = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews")
        val decor = top?.window?.peekDecorView()
        val over = all.drop(all.indexOf(decor) + 1).filter {
            it.visibility == View.VISIBLE && (it.layoutParams as? WindowManager.LayoutParams)?.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION &&
                owner(it.context).let { a -> a == null || a === top }
        }
        return listOfNotNull(decor) + over
    }

    private fun owner(c: android.content.Context?): Activity? =
        c as? Activity ?: (c as? android.content.ContextWrapper)?.let { owner(it.baseContext) }

    fun idName(v: View): String? =
        if (v.id == View.NO_ID) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    private fun visible(v: View): Sequence<View> = sequence {
        if (v.visibility != View.VISIBLE) return@sequence
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(visible(v.getChildAt(i)))
    }

    /** The visible view with id name [key], else with that text or hint, else containing it; dialogs first. `KEY@N` takes the N-th. */
    fun find(key: String): View? {
        val n = key.substringAfterLast('@', "").toIntOrNull()
        val k = if (n == null) key else key.substringBeforeLast('@')
        val views = roots().reversed().flatMap { visible(it).toList() }
        fun text(v: View) = (v as? TextView)?.let { listOf(it.text.toString(), it.hint?.toString() ?: "") } ?: emptyList()
        return listOf(views.filter { idName(it) == k }, views.filter { k in text(it) }, views.filter { v -> text(v).any { it.contains(k) } })
            .firstOrNull { it.isNotEmpty() }?.getOrNull((n ?: 1) - 1)
    }

    /** Like find, but looks again for up to 5 s while lists load off the main thread, as a person waits for them. */
    fun need(key: String): View {
        val end = System.currentTimeMillis() + 5000
        while (true) find(key)?.let { return it } ?: if (System.currentTimeMillis() < end) idle(1000) else throw NoSuchElementException("no view: $key")
    }

    /** One line a view: depth, class, id name, text or hint, checked, disabled. Unnamed empty layouts are left out. */
    fun screen(): String = buildString {
        for (root in roots()) {
            appendLine(if (root === top?.window?.peekDecorView()) "== ${top!!.javaClass.simpleName}" else "== window")
            fun walk(v: View, depth: Int) {
                if (v.visibility != View.VISIBLE) return
                val name = idName(v)
                val tv = v as? TextView
                if (name != null || tv != null || v.hasOnClickListeners() || v !is ViewGroup) {
                    append("  ".repeat(depth)).append(v.javaClass.simpleName)
                    if (name != null) append(" #").append(name)
                    if (tv != null && tv.text.isNotEmpty()) append(" \"").append(tv.text).append('"')
                    else if (tv?.hint != null) append(" hint=\"").append(tv.hint).append('"')
                    if (v is Checkable && (v !is MaterialButton || v.isCheckable)) append(if (v.isChecked) " [x]" else " [ ]")
                    if (!v.isEnabled) append(" (disabled)")
                    appendLine()
                }
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
            }
            walk(root, 0)
        }
    }

    /** Texts of the toasts shown since the last call. */
    fun toasts(): List<String> {
        val shown = shadowOf(app).shownToasts
        val new = shown.drop(toastsSeen).map { t: Toast ->
            ReflectionHelpers.getField<String?>(Shadow.extract(t), "text") ?: (t.view as? TextView)?.text?.toString() ?: ""
        }
        toastsSeen = shown.size
        return new
    }

    /** Taps the view, or the nearest clickable view holding it; a row of a list or spinner is tapped as the list's item. */
    fun tap(key: String) {
        var v = need(key)
        if (v is com.github.clans.fab.FloatingActionMenu) v = ReflectionHelpers.getField(v, "mMenuButton")  // its round button has no id
        while (!v.isClickable && !v.hasOnClickListeners() && v.parent is View && v.parent !is AdapterView<*>) v = v.parent as View
        val list = v.parent as? AdapterView<*>
        if (!v.isEnabled) { println("(${idName(v) ?: key} is disabled)"); return }
        // performClick skips touch dispatch, so an OnTouchListener never sees this tap, unlike a
        // finger on a phone.
        if (list != null && !v.hasOnClickListeners()) list.performItemClick(v, list.getPositionForView(v), list.getItemIdAtPosition(list.getPositionForView(v)))
        else v.performClick()
        idle()
    }

    fun longTap(key: String) {
        var v = need(key)
        while (!v.isLongClickable && v.parent is View && v.parent !is AdapterView<*>) v = v.parent as View
        val list = v.parent as? AdapterView<*>
        val position = list?.getPositionForView(v) ?: 0
        if (list?.onItemLongClickListener != null) list.onItemLongClickListener!!.onItemLongClick(list, v, position, list.getItemIdAtPosition(position))
        else v.performLongClick()
        idle()
    }

    fun type(key: String, text: String) {
        val v = need(key) as? TextView ?: throw NoSuchElementException("not a text field: $key")
        v.requestFocus()
        // Replaces the whole text in one step with no key events; a keyboard would insert at the
        // cursor, one character at a time.
        v.text = text
        idle()
    }

    fun menu(item: String) {
        val activity = top!!
        val id = if (item == "home") android.R.id.home else activity.resources.getIdentifier(item, "id", activity.packageName)
        if (id == 0) throw NoSuchElementException("no menu item: $item")
        // Dispatches the id even when the current menu has no such item, or has it hidden or
        // disabled.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(id))
        idle()
    }

    fun back() {
        val popup = shadowOf(app).latestPopupWindow
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.window?.peekDecorView() in roots() }
        when {
            popup != null && popup.isShowing -> popup.dismiss()
            dialog != null -> dialog.onBackPressed()
            else -> top?.onBackPressed()
        }
        idle()
    }

    /** Scrolls the page or list [key] (else the innermost one that can scroll) down by a screen, or up with [screens] < 0. */
    fun scroll(key: String = "", screens: Int = 1) {
        val v = if (key.isNotEmpty()) need(key) else roots().reversed().flatMap { visible(it).toList() }
            .lastOrNull { it.canScrollVertically(1) || it.canScrollVertically(-1) } ?: throw NoSuchElementException("nothing scrolls")
        v.scrollBy(0, screens * v.height)
        idle()
    }

    fun waitFor(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        idle(clockMs = 0)
    }

    fun scan(code: String) {
        val scanner = roots().flatMap { visible(it).toList() }.filterIsInstance<ZBarScannerView>().lastOrNull()
            ?: throw NoSuchElementException("no scanner open")
        if (!scanner.scan(code)) println("(the scanner is not waiting for a code)")
        idle()
    }

    /** Answers the app's pending gallery or camera request with the picture in [file]. */
    fun pick(file: File) {
        val (activity, request) = pending ?: throw NoSuchElementException("no picture request pending")
        pending = null
        val copy = File(activity.cacheDir, "picked-" + file.name)
        file.copyTo(copy, overwrite = true)
        val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        if (request.action == MediaStore.ACTION_IMAGE_CAPTURE && output != null)
            activity.contentResolver.openOutputStream(output)!!.use { it.write(copy.readBytes()) }
        // Always RESULT_OK, with a file: URI of the cached copy; a real gallery or camera hands
        // back a content: URI, or cancels.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
        idle()
    }

    /** Draws the top window, with its open dialogs centred over it, into a PNG. */
    fun shot(file: File) {
        val rs = roots()
        val base = rs.firstOrNull() ?: throw NoSuchElementException("no window")
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        base.draw(canvas)
        for (r in rs.drop(1)) {
            canvas.drawColor(0x66000000)
            canvas.save()
            // Every overlay is drawn centred, bottom sheets and popups included; on a phone each
            // sits where its window gravity puts it.
            canvas.translate((base.width - r.width) / 2f, (base.height - r.height) / 2f)
            r.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
