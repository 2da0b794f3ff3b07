/*
 * Shows a dialog with one text field, set up by the positional feature array: 0 initial text
 * (String), 1 hint (String), 2 maximum length (Int), 3 input type (Int), 4 whether a value is
 * required (Boolean). A wrong type at any index throws a ClassCastException, and fewer than five
 * elements throws an index error. The done button validates only when the field is required, then
 * calls the listener with the dialog.
 */
package com.finance.ino.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.WindowManager
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.utils.custom.CustomEditText
import kotlinx.android.synthetic.main.dialog_message_input.*

class CustomInputDialog(private val _context: Context, var message: String, var done: String, var cancel:String, private var feature:Array<Any?>,private var myListener: OnDialogClickListener) : Dialog(_context, R.style.MyDialogTheme) {

    private var baseActivity:BaseActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_message_input)

        // The context must be a BaseActivity or this cast throws; validateText uses it to build
        // the error text.
        baseActivity = _context as BaseActivity
        txt_text.addTextChangedListener(CustomEditText(txt_text))

        txt_text.setText(feature[0] as String)
        txt_text.hint = "${feature[1] as String}"
        // Assigning a new array replaces any filters already on the field, so this length limit is
        // the only one.
        txt_text.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(feature[2] as Int))
        txt_text.inputType = feature[3] as Int

        tv_message.text = message
        btn_done.text = done
        btn_cancel.text = cancel

        // Makes the keyboard open as soon as the window appears.
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        txt_text.requestFocus()


        btn_done.setOnClickListener{

            // When feature[4] is false, validation is skipped and even empty text reaches the
            // listener.
            if (feature[4] as Boolean) {
                if (!validateText()) return@setOnClickListener
            }
            myListener.onDialogDoneClick(this)
        }
        btn_cancel.setOnClickListener { myListener.onDialogCancelClick(this) }
    }

    // Blank means empty or only whitespace, so "  " fails. The error is shown on the wrapping
    // input_text layout and cleared again on success.
    private fun validateText():Boolean {
        if ("${txt_text.text}".isBlank()) {
            input_text.error = baseActivity!!.errorSpan("پر کردن این فیلد الزامی است")
            txt_text.requestFocus()
            return false
        } else
            input_text.isErrorEnabled = false

        return true
    }

    interface OnDialogClickListener {
        fun onDialogDoneClick(dialog: Dialog)
        fun onDialogCancelClick(dialog: Dialog)
    }
}
