/*
 * Toggles the barcode scanner on each click, but only after the camera permission check passes.
 * The fragment's scanner flag records whether the camera is running. Each granted click flips the
 * flag, starting or stopping mScannerView and showing or hiding the content frame. A denied
 * permission shows an error toast and changes nothing.
 */
package com.finance.ino.product.fragment

import android.Manifest
import android.view.View
import android.widget.FrameLayout
import com.finance.ino.R
import com.finance.ino.utils.PermissionHandler
import com.finance.ino.utils.custom.ClearableEditText
import com.finance.materialdesigntoast.MDToast

class ScannerClick(private val fragment: ProductFragment,private val rootView: View) : View.OnClickListener {
    override fun onClick(view: View?) {
        PermissionHandler().checkPermission(
            fragment.requireActivity(),
            arrayOf(Manifest.permission.CAMERA),
            object : PermissionHandler.OnPermissionResponse {
                override fun onPermissionGranted() {
                    // If mScannerView is null, the safe calls skip the camera, but the flag and
                    // the frame visibility still switch.
                    if (fragment.scanner) {
                        fragment.mScannerView?.stopCamera()
                        rootView.findViewById<FrameLayout>(R.id.content_frame).visibility = View.GONE
                        fragment.scanner=false
                    }
                    else {
                        // The fragment is registered as the result handler before the camera
                        // starts, so scan results are delivered to it.
                        fragment.mScannerView?.setResultHandler(fragment)
                        fragment.mScannerView?.startCamera()

                        fragment.scanner= true
                        rootView.findViewById<FrameLayout>(R.id.content_frame).visibility = View.VISIBLE
                        fragment.hideSoftInput(rootView.findViewById<ClearableEditText>(R.id.txt_search))
                    }
                }
                // The scanner flag and views are left untouched here, so a later click asks for
                // permission again.
                override fun onPermissionDenied() {
                    val t = MDToast.makeText(
                        fragment.context,
                        "برای استفاده از بارکدخوان باید به برنامه دسترسی دوربین داده شود",
                        MDToast.LENGTH_LONG,
                        MDToast.TYPE_ERROR
                    )
                    t.show()
                }
            }
        )

    }
}
