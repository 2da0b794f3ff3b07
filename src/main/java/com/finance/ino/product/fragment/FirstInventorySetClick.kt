/*
 * Saves an opening-inventory record from the opening-inventory dialog. It reads two numbers from
 * the dialog's views and multiplies them into a total. After validation it sends all three with
 * firstId through the fragment's server helper. On success it refreshes the list, shows a toast
 * and closes the dialog.
 */
package com.finance.ino.product.fragment

import android.view.View
import android.widget.TextView
import com.finance.ino.R
import com.finance.ino.fragment.BaseFragment
import com.finance.ino.server.CustomCallListener
import com.finance.materialdesigntoast.MDToast
import com.google.android.material.textfield.TextInputEditText
import kotlin.math.floor

class FirstInventorySetClick(private val fragment: ProductFragment) : View.OnClickListener
{
    override fun onClick(view: View?)
    {
        // A blank or non-numeric amount field becomes 0.0 before currency.getDecimalNumDouble
        // converts it.
        val price=fragment.baseActivity!!.currency!!.getDecimalNumDouble((if (fragment.dialogViewFirst.findViewById<TextInputEditText>(R.id.txt_amount).text.toString().isBlank()) "0" else fragment.dialogViewFirst.findViewById<TextInputEditText>(R.id.txt_amount).text.toString().trim()).toDoubleOrNull() ?: 0.0)

        // The price label shows the "set" placeholder until a price has been entered
        val count=(if (fragment.dialogViewFirst.findViewById<TextView>(R.id.tv_price).text.toString().trim()==fragment.getString(
                R.string.set
            )) "0" else fragment.dialogViewFirst.findViewById<TextView>(R.id.tv_price).text.toString().replace("\\D+".toRegex(), "")).trim().toLong()

        // The product is rounded down. For example, count 3 and price 2.5 give floor(7.5) = 7.
        val total=floor(count*price).toLong()

        // Both values are read before this check, but a failed validateAmount still stops before
        // any request.
        if (!fragment.validateAmount())
            return

        // A zero count ends with an error toast, so no record with a zero count is ever sent.
        if (count==0L)
        {
            val t= MDToast.makeText(fragment.context, "مبلغ را وارد کنید", MDToast.LENGTH_LONG,MDToast.TYPE_ERROR)
            t.show()
            return
        }
        val call=fragment.apiService.setFirstProductInventory(
            BaseFragment.apiToken, 5,fragment.lastTaskId,fragment.firstId, price, count, total)
        fragment.communicateServer!!.sendData(call,object: CustomCallListener {
            override fun onResult(success: Boolean, error: String, message: String) {
                if (success)
                {
                    fragment.getData(true)
                    val t= MDToast.makeText(fragment.context, "موجودی اولیه با موفقیت ثبت شد", MDToast.LENGTH_SHORT,MDToast.TYPE_SUCCESS)
                    t.show()

                    fragment.dialogFirst.dismiss()
                }
            }
        })
    }
}
