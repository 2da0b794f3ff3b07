/*
 * Receives the warehouse type picked in the dialog opened by WarehouseTypeClick and sends it to
 * the server with updateWarehouseType. On success it reloads preferences and updates the warehouse
 * type label.
 */
package com.finance.ino.setting

import android.app.Dialog
import android.widget.TextView

import com.finance.ino.R
import com.finance.ino.dialog.CustomListDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener

class WarehouseTypeDialogListener(
    private val warehouseTypeClick: WarehouseTypeClick
) : CustomListDialog.OnDialogClickListener {

    override fun onDialogItemSelectClick(dialog: Dialog, id: Int) {
        // The dialog is dismissed before the request, so it closes whatever the server replies.
        dialog.dismiss()
        val call = warehouseTypeClick.fragment.apiService.updateWarehouseType(
            BaseFragment.apiToken,
            5,
            warehouseTypeClick.fragment.lastTaskId,
            id
        )
        warehouseTypeClick.fragment.communicateServer!!.sendData(call, object : CustomCallListener {
            override fun onResult(success: Boolean, error: String, message: String) {
                if (success) {
                    warehouseTypeClick.fragment.getAllPreferences()
                    val tvWarehouseType =
                        warehouseTypeClick.rootView.findViewById<TextView>(R.id.tv_warehouse_type)
                    // The label is taken from the cached FinancialWarehouseType, not from the
                    // picked id. "1" and "2" map to the same labels offered in the dialog, and any
                    // other value clears the text.
                    tvWarehouseType.text = when (warehouseTypeClick.fragment.preference["FinancialWarehouseType"]!!) {
                        "1" -> "دائمی"
                        "2" -> "ادواری"
                        else -> ""
                    }
                }
            }
        })
    }
}
