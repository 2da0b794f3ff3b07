/*
 * Handles the confirm dialog for removing the business logo. On confirm it asks the server to
 * delete the logo. On success it deletes the locally stored logo file, hides the logo preview,
 * shows the logo button, reloads preferences and shows a success toast. Cancel only dismisses the
 * dialog.
 */
package com.finance.ino.setting

import android.app.Dialog
import android.util.Log
import android.view.View
import android.widget.RelativeLayout

import com.finance.drawme.DrawMeButton
import com.finance.ino.R
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.materialdesigntoast.MDToast

import java.io.File

class DeleteLogoDialogListener(
    private val host: DeleteConfirmClickListener
) : CustomErrorDialog.OnDialogClickListener {

    override fun onDialogDoneClick(dialog: Dialog) {
        dialog.dismiss()
        // The file name is read here, before getAllPreferences runs below, so it still holds the
        // logo being removed. The !! throws if there is no BusinessLogo entry.
        val logoName = host.fragment.preference["BusinessLogo"]!!
        val call = host.fragment.apiService.deleteBusinessLogo(
            BaseFragment.apiToken, 5, host.fragment.lastTaskId
        )
        host.fragment.communicateServer!!.sendData(
            call, object : CustomCallListener {
                override fun onResult(success: Boolean, error: String, message: String) {
                    if (success) {
                        // The logo file is looked for in the app's external "photo" directory. The
                        // !! throws if that storage is unavailable.
                        val logoFileDir = host.fragment.requireContext().getExternalFilesDir("photo")!!
                        val logoFile = File(logoFileDir.path + File.separator + logoName)
                        try {
                            // A failed delete is only logged, so the views and preferences below
                            // are still updated.
                            if (logoFile.exists()) logoFile.delete()
                        } catch (ex: Exception) {
                            Log.e("ino", "", ex)
                        }

                        val relLogo = host.rootView.findViewById<RelativeLayout>(R.id.rel_logo)
                        relLogo.visibility = View.GONE
                        val btnLogo = host.rootView.findViewById<DrawMeButton>(R.id.btn_logo)
                        btnLogo.visibility = View.VISIBLE

                        host.fragment.getAllPreferences()

                        MDToast.makeText(
                            host.fragment.context,
                            "لوگو کسب و کار با موفقیت حذف شد",
                            MDToast.LENGTH_SHORT,
                            MDToast.TYPE_SUCCESS
                        ).show()
                    }
                }
            }
        )
    }

    override fun onDialogCancelClick(dialog: Dialog) {
        dialog.dismiss()
    }

}
