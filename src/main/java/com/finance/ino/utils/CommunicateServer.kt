/*
 * Sends a Retrofit call for a ResultTask while a blocking progress dialog is shown. It then routes
 * the server's status to the caller's listener, to toasts, to dialogs on the hosting BaseActivity,
 * or to a full sign-out. With most replies the server can send a JSON list of tasks, each carrying
 * SQL text, which insertTaskToTable runs against BaseActivity.db. It records the last task id
 * applied in tbl_Preferences, so later batches skip tasks up to that id. The shared flag
 * BaseActivity.hasCall is set while a request is in flight and cleared in both callbacks.
 */
package com.finance.ino.utils

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.activity.UserActivity
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.TaskItem
import com.finance.ino.server.result.ResultTask
import com.finance.materialdesigntoast.MDToast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommunicateServer(val activity: Activity, val apiToken: String) {

    /**
     * The activity must be a BaseActivity, or this cast throws; the dialogs, sslCertificate and
     * stringForQuery are all reached through it.
     */
    val baseActivity: BaseActivity = (activity as BaseActivity?)!!
    private val dialogViewProgress: View
    var progress: AlertDialog

    init {
        val dialogProgress = AlertDialog.Builder(activity, R.style.LoadingDialogTheme)
        dialogViewProgress= View.inflate(activity, R.layout.dialog_progress,null)
        dialogProgress.setView(dialogViewProgress)
        progress = dialogProgress.create()
        // Back and outside touches cannot cancel it, so the dialog stays up until a callback in
        // sendData dismisses it.
        progress.setCancelable(false)
        progress.setCanceledOnTouchOutside(false)
        dialogViewProgress.findViewById<TextView>(R.id.tv_progress).text= "لطفا شکیبا باشید ..."
    }




    fun sendData(userCall: Call<ResultTask>, listener: CustomCallListener) {

        BaseActivity.hasCall = true
        progress.show()
        // Enqueuing a clone lets the caller pass the same Call again, since a Retrofit Call can be
        // executed only once.
        userCall.clone().enqueue(object : Callback<ResultTask> {
            override fun onResponse(call: Call<ResultTask>, response: Response<ResultTask>) {
                BaseActivity.hasCall = false
                progress.dismiss()
                // A missing body, as Retrofit gives for a non-2xx reply, is reported as failure
                // with an empty status and message.
                if (response.body() == null) {
                    listener.onResult(false, "", "")
                    MDToast.makeText(this@CommunicateServer.activity, "خطا در دریافت اطلاعات", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                } else if (response.body()!!.status == "success") {
                    // On success the tasks are applied before the listener is told, so the
                    // listener already sees the updated database.
                    insertTaskToTable(response.body()!!.task)
                    listener.onResult(true, response.body()!!.status, response.body()!!.message)
                } else {
                    // For every other status the listener is told first, then any non-blank
                    // message is toasted, then the status picks further handling; most branches
                    // return early.
                    listener.onResult(false, response.body()!!.status, response.body()!!.message)
                    if (response.body()!!.message.isNotBlank()) {
                        MDToast.makeText(activity, response.body()!!.message, MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                    }
                    when (response.body()!!.status) {
                        "validate" -> {
                            insertTaskToTable(response.body()!!.task)
                            MDToast.makeText(activity, "به دلیل تغییرات ایجاد شده توسط کاربران حساب کاربری شما، انجام این عملیات امکان پذیر نیست. لطفا پس از بررسی مجددا تلاش کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                            return
                        }
                        "update" -> {
                            // An update status shows the dialog without applying any tasks.
                            baseActivity.dialogUpdateUser.show()
                            return
                        }
                        "post" -> {
                            insertTaskToTable(response.body()!!.task)
                            MDToast.makeText(activity, "اطلاعات ارسالی صحیح نیست", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
                            return
                        }
                        "user" -> {
                            // A user status clears the stored user, deletes the external files
                            // directory and the ino.db database, opens UserActivity and finishes
                            // this activity.
                            val editor = BaseActivity.myPrefs!!.edit()
                            editor.putString("user", "")
                            editor.apply()
                            val context = activity
                            context.getExternalFilesDir("")!!.deleteRecursively()
                            context.getDatabasePath("ino.db").delete()
                            val intent = Intent(activity, UserActivity::class.java)
                            activity.startActivity(intent)
                            activity.finish()
                            return
                        }
                        "subscribe" -> {
                            insertTaskToTable(response.body()!!.task)
                            baseActivity.dialogSubscribe.show()
                            return
                        }
                        "subscribe_free" -> {
                            insertTaskToTable(response.body()!!.task)
                            baseActivity.dialogSubscribe.show()
                            return
                        }
                        else -> {}

                    }
                    // Statuses not matched above still apply their tasks.
                    insertTaskToTable(response.body()!!.task)
                }
            }

            override fun onFailure(call: Call<ResultTask>, t: Throwable) {
                BaseActivity.hasCall = false
                listener.onResult(false, "", "")
                progress.dismiss()
                // Any transport failure is handed to sslCertificate before the connection toast is
                // shown.
                baseActivity.sslCertificate(t)
                MDToast.makeText(activity, "لطفا اتصال دستگاه به اینترنت را بررسی نمایید و مجددا تلاش کنید", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            }
        })
    }

    /**
     * Runs, in list order, each task whose taskVersion is 5 and whose id exceeds the stored
     * LastTaskId. Example: with a stored id of 10 and version-5 items 9, 11 and 12, tasks 11 and
     * 12 run and 12 is stored. The stored id becomes that of the last task run, which is the
     * largest only if the list is ascending. When nothing runs, taskId stays 0 and the preference
     * is left unchanged.
     */
    fun insertTaskToTable(task: String) {
        if (task.isNotBlank() && BaseActivity.db != null) {
            val arrayTaskItem = Gson().fromJson(task, object : TypeToken<List<TaskItem>>() {}.type) as List<TaskItem>
            // Read once before the loop, so every task in the batch is compared against the old
            // value, not against each other.
            val prevTaskId = lastTaskId
            var taskId: Long = 0
            if (arrayTaskItem.isNotEmpty()) {
                val count = arrayTaskItem.size
                for (i in 0 until count) {
                    if (arrayTaskItem[i].taskVersion == 5 && arrayTaskItem[i].taskId > prevTaskId) {
                        BaseActivity.db?.execSQL(arrayTaskItem[i].taskText)
                        taskId = arrayTaskItem[i].taskId
                    }
                }
            }
            if (taskId>0)
                BaseActivity.db?.execSQL("UPDATE `tbl_Preferences` SET `preference_value` = '$taskId' WHERE `preference_name` = 'LastTaskId';")
        }
    }

    /**
     * Parses the query's text as a Long; a non-numeric value makes toLong throw
     * NumberFormatException.
     */
    private val lastTaskId: Long
        get() = baseActivity.stringForQuery("SELECT `preference_value` FROM `tbl_Preferences` WHERE `preference_name` = 'LastTaskId';").toLong()


}
