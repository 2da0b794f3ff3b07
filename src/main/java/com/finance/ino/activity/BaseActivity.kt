/*
 * Provides a base activity that the app's screens can extend for shared setup and helpers.
 * onCreate sets a transparent status bar drawn over the content. It builds the progress, update,
 * forced-update, user-update and subscribe dialogs once and wires their buttons, then opens the
 * database shared through the companion object, creates the helper objects and preferences, and
 * forces a Persian locale. The companion fields are static, so every activity shares one database
 * handle and one secure preferences instance, and onResume reopens the database if it was closed
 * in the meantime. The other methods format solar dates, style text with spans, convert dp to
 * pixels and read single values through the shared database.
 */
package com.finance.ino.activity

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.utils.Currency
import com.finance.ino.utils.CustomTypefaceSpan
import com.finance.ino.utils.Helper
import com.finance.ino.utils.PrefHelper
import com.finance.ino.utils.persiandate.PersianDate
import com.finance.ino.utils.persiandate.PersianDateFormat
import com.finance.materialdesigntoast.MDToast
import com.securepreferences.SecurePreferences

import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.requery.android.database.sqlite.SQLiteDatabase

import java.util.Locale

import kotlin.math.round

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

    /**
     * Null until onCreate runs; subclasses must not read it earlier.
     */
    var currency: Currency? = null
    /**
     * The lateinit dialogs below are all created in onCreate, so touching any of them before
     * super.onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var progress: AlertDialog
    lateinit var dialogUpdate: AlertDialog
    lateinit var dialogUpdateForce: AlertDialog
    lateinit var dialogUpdateUser: AlertDialog
    private lateinit var dialogViewProgress: View
    private lateinit var dialogViewUpdateForce: View
    private lateinit var dialogViewUpdateUser: View
    lateinit var dialogViewUpdate: View
    lateinit var dialogSubscribe: AlertDialog
    private lateinit var dialogViewSubscribe: View
    var helper: Helper? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clearing translucency, drawing system bar backgrounds and asking for a fullscreen layout
        // together make the status bar transparent with content drawn beneath it; statusBarHeight
        // gives the inset a layout needs to pad for.
        val window = this.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT


        // Progress dialog
        val dialogBuilderProgress: AlertDialog.Builder =
            AlertDialog.Builder(this, R.style.LoadingDialogTheme)
        dialogViewProgress = View.inflate(this, R.layout.dialog_progress, null)
        dialogBuilderProgress.setView(dialogViewProgress)
        progress = dialogBuilderProgress.create()
        // The progress dialog can be closed by neither back nor an outside touch, so callers must
        // dismiss it themselves when their work ends.
        progress.setCancelable(false)
        progress.setCanceledOnTouchOutside(false)
        val tvProgress = dialogViewProgress.findViewById<TextView>(R.id.tv_progress)
        tvProgress.text = "لطفا شکیبا باشید ..."

        // Dialog update User
        val dialogBuilderUpdateUser: AlertDialog.Builder =
            AlertDialog.Builder(this, R.style.MyDialogTheme)
        dialogViewUpdateUser = View.inflate(this, R.layout.dialog_update_user, null)
        dialogBuilderUpdateUser.setView(dialogViewUpdateUser)
        dialogUpdateUser = dialogBuilderUpdateUser.create()
        // The user-update and forced-update dialogs cannot be cancelled with back, while the
        // normal update and subscribe dialogs keep the builder's default and can be.
        dialogUpdateUser.setCancelable(false)

        // Dialog update normal
        val dialogBuilderUpdate: AlertDialog.Builder =
            AlertDialog.Builder(this, R.style.MyDialogTheme)
        dialogViewUpdate = View.inflate(this, R.layout.dialog_update, null)
        dialogBuilderUpdate.setView(dialogViewUpdate)
        dialogUpdate = dialogBuilderUpdate.create()

        // Dialog update force
        val dialogBuilderUpdateForce: AlertDialog.Builder =
            AlertDialog.Builder(this, R.style.MyDialogTheme)
        dialogViewUpdateForce = View.inflate(this, R.layout.dialog_update_force, null)
        dialogBuilderUpdateForce.setView(dialogViewUpdateForce)
        dialogUpdateForce = dialogBuilderUpdateForce.create()
        dialogUpdateForce.setCancelable(false)

        // Subscribe dialog
        val dialogBuilderSubscribe: AlertDialog.Builder =
            AlertDialog.Builder(this, R.style.MyDialogTheme)
        dialogViewSubscribe = View.inflate(this, R.layout.dialog_subscribe, null)
        dialogBuilderSubscribe.setView(dialogViewSubscribe)
        dialogSubscribe = dialogBuilderSubscribe.create()

        // Opens the shared handle only if no activity has opened it yet; a handle that exists but
        // was closed is replaced by a new one on the next check.
        if (db == null) {
            db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("ino.db"), null)
        }
        if (!db!!.isOpen) {
            db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("ino.db"), null)
        }
        // Foreign key enforcement is set on each open, and only on a writable handle.
        if (!db!!.isReadOnly) {
            db!!.setForeignKeyConstraintsEnabled(true)
        }

        helper = Helper(this)
        currency = Currency(this)
        // PrefHelper reads and writes these default preferences, so this must run before the
        // PrefHelper.contain call at the end of onCreate.
        PrefHelper.prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
        // Created once for the whole process since myPrefs lives in the companion object; later
        // activities reuse it.
        if (myPrefs == null) {
            myPrefs = SecurePreferences(this, "SECURE_PREFS_PASSWORD", "my_ino")
        }

        // The Play Store buttons in the three update dialogs open the store page built from this
        // app's own package name.
        dialogViewUpdateUser.findViewById<DrawMeButton>(R.id.btn_user_download_play)
            .setOnClickListener {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }
        dialogViewUpdateUser.findViewById<DrawMeButton>(R.id.btn_user_download_direct)
            .setOnClickListener {
                // If no app can handle the download link, startActivity throws and a long error
                // toast is shown instead of crashing.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/app.apk"))
                    startActivity(intent)
                } catch (e: java.lang.Exception) {
                    MDToast.makeText(
                        this,
                        "دانلود نسخه جدید با خطا مواجه شد. لطفا به وبسایت www.downloads.example مراجعه کنید.",
                        MDToast.LENGTH_LONG, MDToast.TYPE_ERROR
                    ).show()
                }
            }

        // Force update button
        dialogViewUpdateForce.findViewById<DrawMeButton>(R.id.btn_force_download_play)
            .setOnClickListener {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }
        dialogViewUpdateForce.findViewById<DrawMeButton>(R.id.btn_force_download_direct)
            .setOnClickListener {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/app.apk"))
                    startActivity(intent)
                } catch (e: java.lang.Exception) {
                    MDToast.makeText(
                        this,
                        "دانلود نسخه جدید با خطا مواجه شد. لطفا به وبسایت www.downloads.example مراجعه کنید.",
                        MDToast.LENGTH_LONG, MDToast.TYPE_ERROR
                    ).show()
                }
            }

        // Update dialog buttons
        dialogViewUpdate.findViewById<DrawMeButton>(R.id.btn_download_play).setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
        dialogViewUpdate.findViewById<DrawMeButton>(R.id.btn_download_direct).setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/app.apk"))
                startActivity(intent)
            } catch (e: java.lang.Exception) {
                MDToast.makeText(
                    this,
                    "دانلود نسخه جدید با خطا مواجه شد. لطفا به وبسایت www.downloads.example مراجعه کنید.",
                    MDToast.LENGTH_LONG, MDToast.TYPE_ERROR
                ).show()
            }
        }

        // Dialog buy subscription button
        dialogViewSubscribe.findViewById<DrawMeButton>(R.id.btn_buy_subscribe).setOnClickListener {
            // Opens FragmentActivity with the "FragmentName" extra set to "Subscribe", which that
            // activity uses to pick what to show.
            val intent = Intent(this@BaseActivity, FragmentActivity::class.java)
            intent.putExtra("FragmentName", "Subscribe")
            startActivity(intent)
        }

        // Update resources for Persian language, all layout in app are RTL always
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            updateResources()
        } else {
            updateResourcesLegacy()
        }

        // Writes the default pin list only when the "ssl" key is absent, so a value already stored
        // is never overwritten here; the JSON holds an "ssl" array of three sha256 entries.
        if (!PrefHelper.contain("ssl")) {
            val sslString = "{\"ssl\":[" +
                    "\"sha256/lTpuGAEAUBUsyPxQmOjlAMY2/W+yhkvy10kGNLkgx8c=\", " +
                    "\"sha256/S4AbJNGvyS57nzJwv8sPMUML8VHSqH1vbiBftdPcErI=\", " +
                    "\"sha256/qiYwp7YXsE0KKUureoyqpQFubb5gSDeoOoVxn6tmfrU=\"]}"
            PrefHelper.setVal("ssl", sslString)
        }
    }

    /**
     * Repeats the database checks from onCreate, so an activity coming back to the foreground gets
     * an open handle again even if another screen closed the shared one.
     */
    override fun onResume() {
        super.onResume()
        if (db == null) {
            db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("ino.db"), null)
        }
        if (!db!!.isOpen) {
            db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("ino.db"), null)
        }
        if (!db!!.isReadOnly) {
            db!!.setForeignKeyConstraintsEnabled(true)
        }
    }

    /**
     * Forwards every permission result as a broadcast with action "PERMISSION_RECEIVER" carrying
     * the request code, permission names and grant results, so a receiver registered for that
     * action can react without being this activity.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val intent = Intent("PERMISSION_RECEIVER")
        intent.putExtra("requestCode", requestCode)
        intent.putExtra("permissions", permissions)
        intent.putExtra("grantResults", grantResults)
        sendBroadcast(intent)
    }

    /**
     * These four methods differ only in the pattern string: each turns an epoch time in
     * milliseconds into a PersianDate and formats it with PersianDateFormat.
     */
    fun getSolarDate(time: Long): String {
        val date = PersianDate(time)
        val formatter = PersianDateFormat("Y/m/d")
        return formatter.format(date)
    }

    fun getSolarDateText(time: Long): String {
        val date = PersianDate(time)
        val formatter = PersianDateFormat("l j F Y")
        return formatter.format(date)
    }

    fun getSolarDateTextNoYear(time: Long): String {
        val date = PersianDate(time)
        val formatter = PersianDateFormat("l j F")
        return formatter.format(date)
    }

    fun getSolarDateTextShort(time: Long): String {
        val date = PersianDate(time)
        val formatter = PersianDateFormat("j F Y")
        return formatter.format(date)
    }

    // Error message text with custom font and size
    fun errorSpan(text: String): SpannableString {
        // Both spans cover the whole text, from 0 to its length: an absolute size of 11 dp
        // converted to pixels, and the light font loaded from assets on each call.
        val span = SpannableString(text)
        val fontName = "fonts/IRANSansMobileFaLight.ttf"
        val typeface = Typeface.createFromAsset(assets, fontName)
        val sizeInPx = dpToPx(11)
        span.setSpan(
            AbsoluteSizeSpan(sizeInPx),
            0,
            span.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        span.setSpan(CustomTypefaceSpan("", typeface), 0, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return span
    }

    /**
     * Runs the query on the shared handle and walks every row, so the result is column 0 of the
     * last row; with rows "a" and "b" it returns "b". A null handle or an empty result gives an
     * empty string.
     */
    fun stringForQuery(query: String): String {
        var cursor: Cursor? = null
        if (db != null) {
            cursor = db!!.rawQuery(query, null)
        }
        var stringResult = ""
        if (cursor != null) {
            if (cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        stringResult = cursor.getString(0)
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
        return stringResult
    }

    /**
     * Same walk as stringForQuery, returning column 0 of the last row as a Long, or 0 when the
     * handle is null or no row comes back.
     */
    fun longForQuery(query: String): Long {
        var cursor: Cursor? = null
        if (db != null) {
            cursor = db!!.rawQuery(query, null)
        }
        var longResult: Long = 0
        if (cursor != null) {
            if (cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        longResult = cursor.getLong(0)
                        cursor.moveToNext()
                    }
                }
            }
        }
        cursor?.close()
        return longResult
    }

    /**
     * Scales dp by the display density and rounds to the nearest integer with ties going to the
     * even value; at density 2.0, 11 dp gives 22 px, and at density 1.5 it gives 16.5, which
     * rounds to 16.
     */
    fun dpToPx(dp: Int): Int {
        val displayMetrics = resources.displayMetrics
        return round(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                displayMetrics
            )
        ).toInt()
    }

    /**
     * The JvmName annotations rename these property getters because their default JVM names would
     * clash with the getTime and getStatusBarHeight functions below.
     */
    val time: Long @JvmName("timeValue") get() = getTime()
    val statusBarHeight: Int @JvmName("statusBarHeightValue") get() = getStatusBarHeight()

    /**
     * Rebuilds today's solar date with hour, minute and second set to zero, so the result is the
     * epoch milliseconds of the start of the current day.
     */
    fun getTime(): Long {
        val persianDate = PersianDate()
        persianDate.initJalaliDate(persianDate.shYear, persianDate.shMonth, persianDate.shDay, 0, 0, 0)
        return persianDate.time!!
    }

    fun getStatusBarHeight(): Int {
        // Reads the height of the platform's status bar dimension resource, in pixels.
        val resourceId = this.resources.getIdentifier("status_bar_height", "dimen", "android")
        return this.resources.getDimensionPixelSize(resourceId)
    }

    /**
     * Only the value gets the light font; the title is concatenated in front of it unstyled.
     */
    fun getPrice(title: String, value: String): CharSequence {
        val formattedString = SpannableString(value)
        val fontName = "fonts/IRANSansMobileFaLight.ttf"
        val typeface = Typeface.createFromAsset(assets, fontName)
        formattedString.setSpan(
            CustomTypefaceSpan("", typeface),
            0,
            formattedString.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return TextUtils.concat(title, formattedString)
    }

    // A pinning failure is an error like any other: the pins stay the built-in ones, never taken
    // from the chain that failed them, and the caller shows the connection error
    fun sslCertificate(t: Throwable) {
    }

    // Update resources for Persian language, all layout in app are RTL always
    @TargetApi(Build.VERSION_CODES.N)
    private fun updateResources() {
        // Sets the JVM default locale to Persian and writes it, along with a matching layout
        // direction, into the resources configuration; both variants do this, and only the final
        // call that applies it differs.
        val locale = Locale("FA")
        Locale.setDefault(locale)

        val configuration = resources.configuration
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)

        createConfigurationContext(configuration)
    }

    // Update resources for Persian language, all layout in app are RTL always
    @Suppress("DEPRECATION")
    private fun updateResourcesLegacy() {
        val locale = Locale("FA")
        Locale.setDefault(locale)

        val configuration = resources.configuration
        configuration.locale = locale
        configuration.setLayoutDirection(locale)

        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    companion object {
        /**
         * The companion fields are static, shared by every instance of this class and its
         * subclasses for the life of the process.
         */
        const val DATABASE_VERSION = 5
        var db: SQLiteDatabase? = null
        var hasCall = false
        var myPrefs: SharedPreferences? = null
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with ViewPump so that inflation in every subclass passes through
        // its interceptors; a null context fails the non-null assertion and throws.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

}
