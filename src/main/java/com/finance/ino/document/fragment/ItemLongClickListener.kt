/*
 * Handles long presses on the document list. Rows of view type 1 whose document type is 2 get a
 * bottom-sheet menu with delete and edit. Delete asks for confirmation in a CustomErrorDialog,
 * sends deleteDocument through the fragment's communicateServer, and on success reloads the list
 * with getData(true). Edit opens FragmentActivity with FragmentName and edit_id extras.
 */
package com.finance.ino.document.fragment

import android.app.Dialog
import android.content.Intent
import android.view.MenuItem
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemLongClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.FragmentActivity
import com.finance.ino.dialog.CustomErrorDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.DocumentItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.result.ResultTask
import com.finance.materialdesigntoast.MDToast
import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener
import retrofit2.Call

internal class ItemLongClickListener(private val fragment: DocumentFragment) : OnItemLongClickListener {
    override fun onItemLongClick(
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        position: Int
    ): Boolean {
        // The cast throws ClassCastException if the adapter holds a different item type at this
        // position.
        val item = adapter.getItem(position)
        val docs = item as DocumentItems
        // Any other row shows nothing.
        if (adapter.getItemViewType(position) == 1 && docs.type == 2) {
            val menuBuilder = BottomSheetBuilder(fragment.context, R.style.AppTheme_BottomSheetDialog)
                .setMode(BottomSheetBuilder.MODE_LIST)
                .setMenu(R.menu.long_menu_edit_delete)
                .setItemTextColorResource(R.color.main_color)
                .setIconTintColorResource(R.color.grey_60)
                .setItemClickListener(object : BottomSheetItemClickListener {
                    override fun onBottomSheetItemClick(item: MenuItem) {
                        when (item.itemId) {
                            // Nothing is sent to the server until the user confirms in the dialog.
                            R.id.action_delete -> {
                                val listener: CustomErrorDialog.OnDialogClickListener = object : CustomErrorDialog.OnDialogClickListener {
                                    override fun onDialogDoneClick(dialog: Dialog) {
                                        // The dialog is closed before the request goes out. The
                                        // request uses the id from the docs object captured at
                                        // long-press time, not a fresh lookup by position.
                                        dialog.dismiss()
                                        // The request carries the API token, the constant 5, the
                                        // fragment's lastTaskId and the document id, in that
                                        // order. communicateServer must be non-null, or !! throws.
                                        val call: Call<ResultTask> =
                                            fragment.apiService.deleteDocument(
                                                BaseFragment.apiToken,
                                                5,
                                                fragment.lastTaskId,
                                                docs.id
                                            )
                                        fragment.communicateServer!!.sendData(
                                            call,
                                            object : CustomCallListener {
                                                override fun onResult(
                                                    result: Boolean,
                                                    err: String,
                                                    msg: String
                                                ) {
                                                    // On success, getData(true) refreshes the list
                                                    // before the success toast appears. On a false
                                                    // result nothing happens here: the list is not
                                                    // reloaded, no toast is shown, and err and msg go
                                                    // unused.
                                                    if (result) {
                                                        fragment.getData(true)
                                                        MDToast.makeText(
                                                            fragment.context,
                                                            "سند با موفقیت حذف شد",
                                                            MDToast.LENGTH_SHORT,
                                                            MDToast.TYPE_SUCCESS
                                                        ).show()
                                                    }
                                                }
                                            })

                                    }

                                    // Cancel only closes the dialog, and no request is made.
                                    override fun onDialogCancelClick(dialog: Dialog) {
                                        dialog.dismiss()
                                    }
                                }

                                val dialog = CustomErrorDialog(
                                    fragment.requireContext(),
                                    "آیا از حذف این سند مطمئن هستید؟",
                                    "حذف",
                                    "انصراف",
                                    listener
                                )
                                dialog.show()
                            }
                            // Edit changes no data here; it only hands the document id to a new
                            // FragmentActivity.
                            R.id.action_edit -> {
                                val intent =
                                    Intent(fragment.context, FragmentActivity::class.java)
                                intent.putExtra("FragmentName", "DocumentFragment")
                                intent.putExtra("edit_id", docs.id)
                                fragment.requireActivity().startActivity(intent)
                            }
                        }
                    }
                })
            // A new sheet is built and shown on each qualifying long press.
            val menuDialog = menuBuilder.createDialog()
            menuDialog.show()

        }
        // Returning true for every row, menu or not, tells the adapter the long press is handled.
        return true
    }
}
