/*
 * Picasso target that writes a loaded bitmap to the given file as a JPEG at quality 100. Load
 * failures and placeholders are ignored.
 */
package com.finance.ino.setting

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.File
import java.io.FileOutputStream

class LogoFileTarget(
    private val logoFile: File
) : Target {

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        // FileOutputStream truncates the file, so any existing content at logoFile is replaced.
        val fos = FileOutputStream(logoFile)
        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        fos.flush()
        fos.close()
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

}
