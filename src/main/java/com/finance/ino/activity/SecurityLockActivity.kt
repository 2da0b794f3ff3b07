/*
 * Lock screen that takes a numeric passcode through on-screen digit buttons and routes the user
 * onward once it matches. The stored passcode is read from PrefHelper on create. The text watcher
 * compares the trimmed entry on every change once it reaches four characters. A match leads to
 * account setup, data download, an update dialog or the next screen, depending on the saved user
 * and the database version; a mismatch vibrates, shakes the field and clears it when the shake
 * ends. Touches on the field itself are swallowed, so input comes from buttonOnClick.
 */
package com.finance.ino.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.finance.ino.R
import com.finance.ino.user.DownloadDataActivity
import com.finance.ino.utils.LoginPasswordMask
import com.finance.ino.utils.PrefHelper
import kotlinx.android.synthetic.main.activity_security_lock.*

class SecurityLockActivity : BaseActivity() {

    // Expected passcode; "0" when none is stored.
    var password = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security_lock)

        password = PrefHelper.getStringVal("password", "0")
        // Pads the top bar down by the status bar height so it sits below the status bar.
        findViewById<View>(R.id.linear_top).setPadding(0, getStatusBarHeight(), 0, 0)

        txt_password!!.transformationMethod = LoginPasswordMask()
        txt_password!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Entries shorter than four characters are never checked.
                if (txt_password.text!!.length >= 4) {
                    val password1 = txt_password.text.toString()

                    // Example: with 1234 stored, typing 1234 goes on to routing, while typing 1235
                    // takes the vibrate and shake branch.
                    if (password1.trim { it <= ' ' } == password) {
                        val version = db!!.version

                        val user = myPrefs!!.getString("user", "")!!
                        // Routing order: a blank user goes first to UserActivity; then a version
                        // below 5 goes to DownloadDataActivity, a version above 5 shows
                        // dialogUpdateUser, and exactly 5 reaches nextActivity.
                        if (user.isBlank()) {
                            val intent = Intent(this@SecurityLockActivity, UserActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else if (version == 0 || version < 5) {
                            val intent = Intent(this@SecurityLockActivity, DownloadDataActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else if (version > 5) {
                            dialogUpdateUser.show()
                        } else {
                            nextActivity()
                        }
                    } else {
                        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        // VibrationEffect exists only from API 26; older devices use the
                        // duration-only call, and both vibrate for 100 ms.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            v.vibrate(VibrationEffect.createOneShot(100,VibrationEffect.DEFAULT_AMPLITUDE))
                        else
                            v.vibrate(100)
                        val anim = AnimationUtils.loadAnimation(this@SecurityLockActivity, R.anim.shake)
                        txt_password.startAnimation(anim)

                        anim.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation) {}
                            override fun onAnimationEnd(animation: Animation) {
                                // Clearing fires afterTextChanged again with empty text, which
                                // fails the length check and does nothing.
                                txt_password.text?.clear()
                            }
                            override fun onAnimationRepeat(animation: Animation) {}
                        })
                    }
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Returning true consumes every touch, so taps never reach the field itself.
        txt_password.setOnTouchListener { _, _ -> true }

        // A long press on backspace clears the whole entry; a short press is handled by the
        // btn_back_space case in buttonOnClick.
        btn_back_space.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                txt_password.text?.clear()
                return true
            }
        })

    }

    // Sends the user to StartActivity unless the "StartStep" preference is exactly "true", in
    // which case MainActivity opens; this screen finishes either way.
    fun nextActivity() {
        val start = helper!!.getPreferences("StartStep")
        if (start != "true") {
            startActivity(Intent(this@SecurityLockActivity, StartActivity::class.java))
            finish()
        } else {
            startActivity(Intent(this@SecurityLockActivity, MainActivity::class.java))
            finish()
        }
    }

    // Each append fires the text watcher, so the fourth digit triggers the passcode check.
    fun buttonOnClick(view: View) {
        when (view.id) {
            R.id.btn_1 -> txt_password.append("1")
            R.id.btn_2 -> txt_password.append("2")
            R.id.btn_3 -> txt_password.append("3")
            R.id.btn_4 -> txt_password.append("4")
            R.id.btn_5 -> txt_password.append("5")
            R.id.btn_6 -> txt_password.append("6")
            R.id.btn_7 -> txt_password.append("7")
            R.id.btn_8 -> txt_password.append("8")
            R.id.btn_9 -> txt_password.append("9")
            R.id.btn_0 -> txt_password.append("0")
            R.id.btn_back_space -> {
                val text = txt_password.text.toString()
                var newText = ""

                // Drops the last character; with one character or none, the field is cleared
                // instead.
                if (text.length > 1) {
                    newText = text.substring(0, text.length - 1)
                    txt_password.setText(newText)
                } else {
                    txt_password.text?.clear()
                }
            }
        }
    }

    // Closes the shared database and clears the reference before leaving.
    override fun onBackPressed() {
        db!!.close()
        db = null
        super.onBackPressed()
    }

}
