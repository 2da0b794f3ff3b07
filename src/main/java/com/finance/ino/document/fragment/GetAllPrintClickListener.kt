/*
 * Starts a document print from the get-all dialog once storage read and write permissions are
 * granted, and shows an error toast when they are denied. On grant it copies the dialog's two
 * number fields and the staged dates onto the fragment. It then calls asyncPrint and closes the
 * dialog.
 */
package com.finance.ino.document.fragment

import android.Manifest
import android.view.View
import com.finance.ino.R
import com.finance.ino.utils.PermissionHandler
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.textfield.TextInputEditText

internal class GetAllPrintClickListener(private val fragment: DocumentFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val permissionHandler = PermissionHandler()
        permissionHandler.checkPermission(fragment.requireActivity(), permissions, object : PermissionHandler.OnPermissionResponse {
            override fun onPermissionGranted() {
                fragment.printType = 2
                // A blank field becomes 0; otherwise the trimmed text is parsed, so " 42 " gives
                // 42. Text that is not a whole number makes toLong throw.
                fragment.num1 =
                    (if (fragment.dialogViewGetAll.findViewById<TextInputEditText>(R.id.txt_docs_p_num1).text.toString()
                            .isBlank()
                    ) "0" else fragment.dialogViewGetAll.findViewById<TextInputEditText>(R.id.txt_docs_p_num1).text.toString()
                        .trim()).toLong()
                fragment.num2 =
                    (if (fragment.dialogViewGetAll.findViewById<TextInputEditText>(R.id.txt_docs_p_num2).text.toString()
                            .isBlank()
                    ) "0" else fragment.dialogViewGetAll.findViewById<TextInputEditText>(R.id.txt_docs_p_num2).text.toString()
                        .trim()).toLong()
                // The staged picker dates become date1 and date2 only here, and they are set
                // before asyncPrint is called.
                fragment.date1 = fragment.date1temp
                fragment.date2 = fragment.date2temp
                fragment.asyncPrint()
                // The dialog is dismissed after the print is started. On denial the dialog stays
                // open.
                fragment.dialogGetAll.dismiss()
            }

            override fun onPermissionDenied() {
                MDToast.makeText(
                    fragment.context,
                    "برای ذخیره اسناد در حافظه داخلی باید به برنامه دسترسی محل ذخیره داده شود",
                    MDToast.LENGTH_LONG,
                    MDToast.TYPE_ERROR
                ).show()
            }

        })
    }

}
