/*
 * Makes sure a local SQLite database file at version 5 exists before the user moves on. onCreate
 * needs a stored API token, then initDatabase opens the file and branches on its version: older
 * files start downloadDatabase, newer ones show dialogUpdateUser, and an exact match goes to
 * nextActivity. downloadDatabase asks for storage permissions, fetches the whole database with
 * OkHttp, replaces the file and checks the new file's version. The retry button reruns
 * initDatabase, and the pending request is kept in call so onDestroy can cancel it.
 */
package com.finance.ino.user

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.MainActivity
import com.finance.ino.activity.StartActivity
import com.finance.ino.activity.UserActivity
import com.finance.ino.server.ApiClient
import com.finance.ino.utils.PermissionHandler
import com.finance.materialdesigntoast.MDToast
import io.requery.android.database.sqlite.SQLiteDatabase
import java.io.IOException
import kotlinx.android.synthetic.main.activity_download_data.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class DownloadDataActivity : BaseActivity() {

    /**
     * Read from the "user" preference and sent as the api_token query parameter of the download
     * URL.
     */
    var apiToken: String = ""
    /**
     * Pending download request, held so onDestroy can cancel it; it stays null until permission is
     * granted.
     */
    var call: Call? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_data)

        apiToken = myPrefs!!.getString("user", "")!!
        // Without a token the user is sent to UserActivity, and this screen closes before any
        // database work starts.
        if (apiToken.isBlank()) {
            startActivity(Intent(this, UserActivity::class.java))
            finish()
            return
        }

        initDatabase()

        // Retry reopens the file and checks its version again instead of downloading directly, so
        // a file that is already at version 5 is not fetched again.
        btn_retry.setOnClickListener {
            initDatabase()
        }
    }

    private fun initDatabase() {
        // Closes any handle left by an earlier attempt before opening the file again.
        db?.close()
        db = null

        val dbfile = getDatabasePath("ino.db")
        db = SQLiteDatabase.openOrCreateDatabase(dbfile.path, null)
        // This is the SQLite user_version, and a newly created empty file reports 0. For example,
        // 3 starts a download, 7 shows the update dialog and 5 goes straight on.
        val version = db!!.version
        if (version == 0 || version < 5) {
            downloadDatabase()
        } else if (version > 5) {
            dialogUpdateUser.show()
        } else if (version == 5) {
            nextActivity()
        }
    }

    private fun downloadDatabase() {
        // Progress shows and retry hides until one of the outcome paths below switches them back.
        linear_progress.visibility = View.VISIBLE
        btn_retry.visibility = View.GONE
        tv_title.text = "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062d\u0633\u0627\u0628 \u0634\u0645\u0627"
        val permissions = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val permissionHandler = PermissionHandler()
        permissionHandler.checkPermission(this, permissions, object : PermissionHandler.OnPermissionResponse {
            override fun onPermissionGranted() {
                // Sends version=5, the same number that initDatabase and the check after the
                // download compare against.
                val url = "${ApiClient.API_URL}download_database?api_token=$apiToken&version=5"
                val request = Request.Builder().url(url).build()

                call = ApiClient.getOkHttpClient.newCall(request)
                call!!.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // The exception goes to sslCertificate first. OkHttp delivers this
                        // callback off the main thread, so the view changes run through
                        // runOnUiThread.
                        sslCertificate(e)
                        runOnUiThread {
                            tv_title.text = "\u062e\u0637\u0627 \u062f\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a"
                            btn_retry.visibility = View.VISIBLE
                            linear_progress.visibility = View.GONE
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // An unsuccessful HTTP status hides the progress bar and shows the retry
                        // button.
                        if (response.isSuccessful) {
                            if (response.body != null) {
                                // The whole body is read into memory before the existing file is
                                // touched, so a read failure leaves the old database in place.
                                val bytes = try {
                                    response.body!!.bytes()
                                } catch (e: IOException) {
                                    runOnUiThread {
                                        tv_title.text = "\u062e\u0637\u0627 \u062f\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a"
                                        btn_retry.visibility = View.VISIBLE
                                        linear_progress.visibility = View.GONE
                                    }
                                    return
                                }
                                // The open handle is closed and the old file deleted before the
                                // new bytes are written to the same path.
                                db!!.close()
                                db = null
                                deleteDatabase("ino.db")

                                val outFile = getDatabasePath("ino.db")
                                outFile.writeBytes(bytes)

                                db = SQLiteDatabase.openOrCreateDatabase(outFile, null)
                                // Checks the downloaded file. Version 0 counts as a failure, a
                                // version above 5 shows the update dialog, and 1 through 5 are
                                // accepted.
                                val version = db!!.version
                                if (version == 0) {
                                    runOnUiThread {
                                        tv_title.text = "\u062e\u0637\u0627 \u062f\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a"
                                        btn_retry.visibility = View.VISIBLE
                                        linear_progress.visibility = View.GONE
                                    }
                                } else if (version > 5) {
                                    runOnUiThread { dialogUpdateUser.show() }
                                } else {
                                    // Empties tbl_Carts in the downloaded database before moving
                                    // on.
                                    db!!.execSQL("DELETE FROM `tbl_Carts`;")
                                    nextActivity()
                                }
                            } else {
                                runOnUiThread {
                                    tv_title.text = "\u062e\u0637\u0627 \u062f\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a"
                                    btn_retry.visibility = View.VISIBLE
                                    linear_progress.visibility = View.GONE
                                }
                            }
                        } else {
                            runOnUiThread {
                                tv_title.text = "\u062e\u0637\u0627 \u062f\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a"
                                btn_retry.visibility = View.VISIBLE
                                linear_progress.visibility = View.GONE
                            }
                        }
                    }
                })
            }

            // If the storage permissions are refused, the retry state is restored and a long error
            // toast is shown.
            override fun onPermissionDenied() {
                tv_title.text = "\u062e\u0637\u0627 \u062f\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a"
                btn_retry.visibility = View.VISIBLE
                linear_progress.visibility = View.GONE
                MDToast.makeText(this@DownloadDataActivity, "\u0628\u0631\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u0627\u06cc\u062f \u0628\u0647 \u0628\u0631\u0646\u0627\u0645\u0647 \u062f\u0633\u062a\u0631\u0633\u06cc \u0645\u062d\u0644 \u0630\u062e\u06cc\u0631\u0647 \u062f\u0627\u062f\u0647 \u0634\u0648\u062f", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops a pending download from replacing the file or starting another activity
        // after this screen is destroyed.
        if (call != null) call!!.cancel()
    }

    /**
     * Routes on the StartStep row of tbl_Preferences. Only the exact string "true" opens
     * MainActivity, and any other result opens StartActivity. Both branches finish this activity.
     */
    internal fun nextActivity() {
        val startStep = stringForQuery("SELECT `preference_value` FROM `tbl_Preferences` WHERE `preference_name` = 'StartStep';")
        if (startStep == "true") {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            startActivity(Intent(this, StartActivity::class.java))
            finish()
        }
    }

    /**
     * The empty override ignores Back, so this screen can only be left through the paths that call
     * finish.
     */
    override fun onBackPressed() { /* disable back button*/
    }
}
