/*
 * When tapped, requests external storage read and write permissions and passes the result to
 * PrintPermissionResponse. Printing starts only if the permissions are granted.
 */
package com.finance.ino.invoice.cart

import android.Manifest
import android.view.View

import com.finance.ino.utils.PermissionHandler

class PrintButtonClickListener(val fragment: CartFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        val permissionArray = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        PermissionHandler().checkPermission(fragment.requireActivity(), permissionArray, PrintPermissionResponse(this))
    }
}
