/*
 * Acts on the storage-permission result for printing. If granted, it sets the fragment's printType
 * from the checked radio button in dialogViewGet, starts asyncPrint and dismisses dialogGet. If
 * denied, it shows a long error toast.
 */
package com.finance.ino.invoice.cart

import android.widget.RadioButton

import com.finance.ino.R
import com.finance.ino.utils.PermissionHandler
import com.finance.materialdesigntoast.MDToast

class PrintPermissionResponse(private val listener: PrintButtonClickListener) : PermissionHandler.OnPermissionResponse {
    override fun onPermissionGranted() {
        // radio_pdf is checked first; if neither radio button is checked, printType keeps its
        // previous value.
        if (listener.fragment.dialogViewGet.findViewById<RadioButton>(R.id.radio_pdf).isChecked) listener.fragment.printType =
            2
        else if (listener.fragment.dialogViewGet.findViewById<RadioButton>(R.id.radio_picture).isChecked) listener.fragment.printType =
            5
        // printType is set before asyncPrint runs, so the print uses the current choice.
        listener.fragment.asyncPrint()
        listener.fragment.dialogGet.dismiss()
    }

    override fun onPermissionDenied() {
        MDToast.makeText(
            listener.fragment.context,
            "برای ذخیره فاکتور در حافظه داخلی باید به برنامه دسترسی محل ذخیره داده شود",
            MDToast.LENGTH_LONG, MDToast.TYPE_ERROR
        ).show()
    }

}
