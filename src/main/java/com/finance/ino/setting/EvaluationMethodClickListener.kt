/*
 * Lets the user choose the warehouse evaluation method from a list dialog and saves it under
 * FinancialWarehouseEvaluationMethod. On success it reloads the preferences and updates both the
 * method label and its description text. The stored preference, not the tapped id, decides what
 * both views show. Nothing on screen changes when the server call fails.
 */
package com.finance.ino.setting

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.dialog.CustomListDialog
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.items.OptionItems
import com.finance.ino.server.CustomCallListener
import com.finance.ino.server.result.ResultTask
import retrofit2.Call

class EvaluationMethodClickListener(
    val fragment: GeneralSettingFragment,
    val rootView: View
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // As in the currency listener, nothing happens unless the "start" argument is true.
        if (!fragment.requireArguments().getBoolean("start", false))
            return

        // Ids 1 FIFO, 2 LIFO and 3 weighted average are sent as text and matched again below when
        // the result is shown.
        val options: ArrayList<OptionItems> = ArrayList()
        options.add(OptionItems(1, "FIFO"))
        options.add(OptionItems(2, "LIFO"))
        options.add(OptionItems(3, "میانگین موزون"))

        CustomListDialog(fragment.requireContext(), "روش ارزیابی انبار", options,
            object : CustomListDialog.OnDialogClickListener {

                override fun onDialogItemSelectClick(dialog: Dialog, id: Int) {
                    dialog.dismiss()
                    // The selected id is converted to its decimal text before sending, so picking
                    // LIFO stores "2".
                    val apiService: Call<ResultTask> = fragment.apiService.updatePreference(
                        BaseFragment.apiToken, 5, fragment.lastTaskId,
                        "FinancialWarehouseEvaluationMethod",
                        id.toString()
                    )
                    fragment.communicateServer!!.sendData(
                        apiService,
                        object : CustomCallListener {

                            override fun onResult(
                                success: Boolean,
                                error: String,
                                message: String
                            ) {
                                if (success) {
                                    fragment.getAllPreferences()

                                    // Method label: values other than "1" to "3" set an empty
                                    // string.
                                    rootView.findViewById<TextView>(R.id.tv_warehouse_evaluation_method).text =
                                        when (fragment.preference["FinancialWarehouseEvaluationMethod"]!! as String) {
                                            "1" -> "FIFO"
                                            "2" -> "LIFO"
                                            "3" -> "میانگین موزون"
                                            else -> ""
                                        }


                                    // The description is set only for "1", "2" or "3". This when
                                    // has no else branch, so for any other value the previous
                                    // description stays on screen. For example, a stored "2" shows
                                    // the LIFO description under the label.
                                    when (fragment.preference["FinancialWarehouseEvaluationMethod"]!! as String) {
                                        "1" ->
                                            rootView.findViewById<TextView>(R.id.tv_warehouse_evaluation_desc).text =
                                                "کالا ها به ترتیب تاریخ خرید از «اول به آخر» فروخته خواهند شد"
                                        "2" ->
                                            rootView.findViewById<TextView>(R.id.tv_warehouse_evaluation_desc).text =
                                                "کالا ها به ترتیب تاریخ خرید از «آخر به اول» فروخته خواهند شد"
                                        "3" ->
                                            rootView.findViewById<TextView>(R.id.tv_warehouse_evaluation_desc).text =
                                                "بهای تمام شده کالا براساس «میانگین جمع کل خرید ها» محاسبه خواهد شد"
                                    }
                                }
                            }

                        })
                }
            }).show()
    }

}
