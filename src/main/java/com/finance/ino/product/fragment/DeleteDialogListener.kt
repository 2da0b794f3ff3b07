/*
 * Handles the two buttons of the product delete confirmation dialog. Confirm closes the dialog and
 * sends the delete request through the fragment's server helper. Only on success does it remove
 * the product's stored photo, reload the list with getData(true) and show a success toast. Cancel
 * only closes the dialog.
 */
package com.finance.ino.product.fragment

import android.app.Dialog
import android.util.Log
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.materialdesigntoast.MDToast
import java.io.File

class DeleteDialogListener(private val fragment: ProductFragment,private val id:Long,private val img:String) : CustomErrorDialog.OnDialogClickListener
{
    override fun onDialogDoneClick(dialog: Dialog)
    {
        dialog.dismiss()
        // The dialog is closed before the request is sent, so after a failed delete nothing is
        // left open and this listener shows no error.
        val call=fragment.apiService.deleteProduct(BaseFragment.apiToken,5, fragment.lastTaskId,id)
        fragment.communicateServer!!.sendData(call,object: CustomCallListener {
            override fun onResult(success: Boolean, error: String, message: String) {
                if (success)
                {

                    // A blank image name skips the photo step entirely.
                    if (img.isNotBlank())
                    {
                        val path = fragment.requireContext().getExternalFilesDir("photo/product")!!.path + File.separator + img
                        val file = File(path)
                        // Only the existence check and the delete are guarded, and a failure there
                        // is logged while the list still reloads.
                        try {
                            if (file.exists()) file.delete()

                        } catch (e: Exception) {
                            Log.e("ino", "", e)
                        }
                    }

                    fragment.getData(true)
                    val t= MDToast.makeText(fragment.context, "آیتم با موفقیت حذف شد", MDToast.LENGTH_SHORT,MDToast.TYPE_SUCCESS)
                    t.show()
                }
            }
        })
    }

    override fun onDialogCancelClick(dialog: Dialog)
    {
        dialog.dismiss()
    }

}
