/*
 * Handles the confirm click in the print dialog. It first asks for storage read and write
 * permission. Once permission is granted, it sets the fragment's printType from the checked radio
 * button (PDF gives 2, picture gives 5), then starts the fragment's asynchronous print and
 * dismisses the dialog. If neither button is checked, printType keeps its previous value. If
 * permission is denied, a long error toast is shown and the dialog stays open.
 */
package com.finance.ino.invoice.view

import android.Manifest
import android.view.View
import android.widget.RadioButton
import com.finance.ino.R
import com.finance.ino.utils.PermissionHandler
import com.finance.materialdesigntoast.MDToast

internal class PrintClickListener(private val fragment: InvoicePrintFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        val p = PermissionHandler()
        p.checkPermission(fragment.requireActivity(), arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), object : PermissionHandler.OnPermissionResponse {
            override fun onPermissionGranted() {
                val rbSend: RadioButton = fragment.dialogViewGet.findViewById(R.id.radio_pdf)
                if (rbSend.isChecked) {
                    // pdf
                    fragment.printType = 2
                } else {
                    val rbPrint: RadioButton = fragment.dialogViewGet.findViewById(R.id.radio_picture)
                    if (rbPrint.isChecked) {
                        // picture
                        fragment.printType = 5
                    }
                }
                // printType is set before this call so the print uses the chosen format.
                fragment.asyncPrint()
                fragment.dialogGet.dismiss()
            }

            override fun onPermissionDenied() {
                MDToast.makeText(fragment.context, "برای ذخیره فاکتور در حافظه داخلی باید به برنامه دسترسی محل ذخیره داده شود", MDToast.LENGTH_LONG, MDToast.TYPE_ERROR).show()
            }
        })
    }
}
