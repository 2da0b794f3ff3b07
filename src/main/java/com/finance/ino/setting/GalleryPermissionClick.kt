/*
 * When tapped, requests external storage read and write permissions through PermissionHandler.
 * GalleryPermissionResponse then either opens the image picker or shows a warning, depending on
 * the outcome.
 */
package com.finance.ino.setting

import android.Manifest
import android.view.View

import com.finance.ino.utils.PermissionHandler

class GalleryPermissionClick(
    val fragment: GeneralSettingFragment
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        PermissionHandler().checkPermission(
            fragment.requireActivity(), permissions, GalleryPermissionResponse(this)
        )
    }

}
