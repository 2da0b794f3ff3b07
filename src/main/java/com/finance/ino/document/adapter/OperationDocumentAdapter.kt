/*
 * Binds rows of a draggable list of document lines, each showing an account name and a signed
 * amount. Taps on the delete icon are sent through the base adapter's child click mechanism to
 * whatever listener the owner sets. When a detail is set, the row name joins the account name with
 * the detail name in a lighter font. The sign of price picks the colour strip and the label, and
 * the amount is always formatted as a positive number.
 */
package com.finance.ino.document.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.DraggableModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.DocumentAddItems
import com.finance.ino.utils.CustomTypefaceSpan
import kotlin.math.abs

class OperationDocumentAdapter(data: MutableList<DocumentAddItems>?, context: Context) : BaseQuickAdapter<DocumentAddItems, BaseViewHolder>(R.layout.item_operation_document, data), DraggableModule{

    /**
     * The context must be a BaseActivity: its helper resolves account and detail names, and its
     * currency formatter renders the amounts.
     */
    private val baseActivity: BaseActivity = context as BaseActivity

    init {
        addChildClickViewIds(R.id.img_delete)
    }

    override fun convert(holder: BaseViewHolder, item: DocumentAddItems) {
        val namount: CharSequence
        // A detail id above zero adds a second part: the account name, then " / ", then the detail
        // name. The light font, loaded from assets on each bind, is spanned over the full length
        // of the detail name.
        if (item.detailId>0){
            val typeTxt = SpannableString(baseActivity.helper!!.getDetailName(item.detailId, item.detailType))
            val customFont = Typeface.createFromAsset(context.assets, "fonts/IRANSansMobileFaLight.ttf")
            typeTxt.setSpan(CustomTypefaceSpan("", customFont), 0, typeTxt.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            namount = TextUtils.concat(baseActivity.helper!!.getAccountName(item.accountId), " / ", typeTxt)
        }else{
            namount = baseActivity.helper!!.getAccountName(item.accountId)
        }
        holder.getView<TextView>(R.id.tv_name).text = namount
        // A positive price binds as debit with a green strip, and a negative one binds as credit
        // with a red strip, using its absolute value; for example, -2500 shows 2500.
        when {
            item.price > 0 -> {
                val debit: Long = item.price
                holder.getView<View>(R.id.view_type).setBackgroundColor(ContextCompat.getColor(context, R.color.colorGreen))
                holder.getView<DrawMeTextView>(R.id.tv_price).text = "بدهکار : ${baseActivity.currency!!.getMoneyText(debit, true, false, false)}"
            }
            item.price < 0 -> {
                val credit: Long = abs(item.price)
                holder.getView<View>(R.id.view_type).setBackgroundColor(ContextCompat.getColor(context, R.color.colorRed))
                holder.getView<DrawMeTextView>(R.id.tv_price).text = "بستانکار : ${baseActivity.currency!!.getMoneyText(credit, true, false, false)}"
            }
        }
    }
}
