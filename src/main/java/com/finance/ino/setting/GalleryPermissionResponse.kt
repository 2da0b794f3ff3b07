/*
 * Reacts to the storage permission check started by GalleryPermissionClick. If permission is
 * granted it opens the system image picker; if it is denied it shows a long error toast.
 */
package com.finance.ino.setting

import android.content.Intent
import android.provider.MediaStore

import com.finance.ino.utils.PermissionHandler
import com.finance.materialdesigntoast.MDToast

class GalleryPermissionResponse(
    private val host: GalleryPermissionClick
) : PermissionHandler.OnPermissionResponse {

    override fun onPermissionGranted() {
        val pickPhoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // The picked image comes back to the fragment's onActivityResult with the request code
        // requestGallery.
        host.fragment.startActivityForResult(pickPhoto, host.fragment.requestGallery)
    }

    override fun onPermissionDenied() {
        MDToast.makeText(
            host.fragment.context,
            "برای انتخاب عکس باید به برنامه دسترسی محل ذخیره داده شود",
            MDToast.LENGTH_LONG,
            MDToast.TYPE_ERROR
        ).show()
    }

}
