/*
 * Shows a message dialog with two buttons: onCreate fills in the text from the constructor values
 * and passes each button press, along with the dialog itself, to the listener. Nothing here
 * dismisses the dialog, so closing it is the listener's job.
 */
package com.finance.ino.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import com.finance.ino.R
import kotlinx.android.synthetic.main.dialog_message_error.*

class CustomErrorDialog(context: Context, var message: String, var done: String, var cancel:String, private var myListener: OnDialogClickListener) : Dialog(context, R.style.MyDialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_message_error)
        tv_message.text = message
        btn_done.text = done
        btn_cancel.text = cancel

        btn_done.setOnClickListener { myListener.onDialogDoneClick(this) }
        btn_cancel.setOnClickListener { myListener.onDialogCancelClick(this) }
    }

    interface OnDialogClickListener {
        fun onDialogDoneClick(dialog: Dialog)
        fun onDialogCancelClick(dialog: Dialog)
    }
}
