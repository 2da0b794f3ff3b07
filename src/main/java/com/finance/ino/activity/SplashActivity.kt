/*
 * Splash screen that waits one second and then routes the user. A stored passcode other than "0"
 * goes to SecurityLockActivity. Otherwise it applies the same user and database-version checks as
 * the lock screen before choosing the start or main screen. nextActivity reads the "StartStep"
 * flag through helper, or for versions up to 4 straight from tbl_Preferences with SQL.
 */
package com.finance.ino.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.preference.PreferenceManager
import com.finance.ino.R
import com.finance.ino.user.DownloadDataActivity

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Handler() binds to the looper of the thread running onCreate, so the delayed routing
        // runs on the UI thread.
        Handler().postDelayed({
            val version = db!!.version

            val password = PreferenceManager.getDefaultSharedPreferences(this@SplashActivity).getString("password", "0")

            if (password != "0") {
                val intent = Intent(this@SplashActivity, SecurityLockActivity::class.java)
                startActivity(intent)
                finish()
            } else{
                val user = myPrefs!!.getString("user", "")!!
                if (user.isBlank()) {
                    val intent = Intent(this@SplashActivity, UserActivity::class.java)
                    startActivity(intent)
                    finish()
                }else if (version == 0 || version < 5) {
                    val intent = Intent(this@SplashActivity,
                        DownloadDataActivity::class.java)
                    startActivity(intent)
                    finish()
                } else if (version > 5) {
                    dialogUpdateUser.show()
                } else {
                    nextActivity(version)
                }
            }

        }, 1000)


    }

    private fun nextActivity(version: Int) {
        // A null result from either path also counts as not "true" and leads to StartActivity.
        val start: String?

        if (version > 4) {
            start = helper!!.getPreferences("StartStep")
        } else {
            val query = "SELECT `preferences_value` FROM `tbl_Preferences` " +
                    "WHERE `preferences_name` = 'StartStep';"
            start = stringForQuery(query)
        }

        if (start != "true") {
            startActivity(Intent(this@SplashActivity, StartActivity::class.java))
            finish()
        } else {
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            finish()
        }
    }

}
