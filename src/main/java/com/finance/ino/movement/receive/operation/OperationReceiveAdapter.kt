/*
 * Shows each payment part of a receive in a layout chosen by its type: cash, bank, wallet, cheque
 * or contact. Source and contact names come from baseActivity.helper, and amounts from
 * baseActivity.currency. Both are force-unwrapped, so they must be set before any row binds.
 * Optional fields such as wage, bank, logo and reference are shown or hidden on every bind.
 * Because holders are reused, each visibility branch sets both states. Each type has its own
 * delete button id, so one child-click listener can tell from the view id which kind of row was
 * tapped.
 */
package com.finance.ino.movement.receive.operation

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.ReceiveItems

class OperationReceiveAdapter(data: MutableList<ReceiveItems>, context: Context) :
    BaseMultiItemQuickAdapter<ReceiveItems, BaseViewHolder>(data) {
    /**
     * Throws ClassCastException if the context is not a BaseActivity.
     */
    private val baseActivity = context as BaseActivity

    init {
        addItemType(ReceiveItems.MONEY_TYPE, R.layout.item_operation_money)
        addItemType(ReceiveItems.BANK_TYPE, R.layout.item_operation_bank)
        addItemType(ReceiveItems.WALLET_TYPE, R.layout.item_operation_wallet)
        addItemType(ReceiveItems.CHEQUE_TYPE, R.layout.item_operation_cheque)
        addItemType(ReceiveItems.CONTACT_TYPE, R.layout.item_operation_contact)
        // Only these five ids raise child-click callbacks. A tap anywhere else inside a row is not
        // reported through the child-click listener.
        addChildClickViewIds(R.id.btn_money_delete, R.id.btn_bank_delete, R.id.btn_wallet_delete, R.id.btn_cheque_delete, R.id.btn_contact_delete)
    }

    override fun convert(holder: BaseViewHolder, item: ReceiveItems) {
        when (holder.itemViewType) {
            ReceiveItems.MONEY_TYPE -> {
                holder.itemView.findViewById<TextView>(R.id.tv_money_name).text = baseActivity.helper!!.getSourceName(item.sourceId)
                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_money_price).text = "مبلغ : ${baseActivity.currency!!.getMoneyText(item.price, true, false, false)}"
            }
            ReceiveItems.BANK_TYPE -> {
                holder.itemView.findViewById<TextView>(R.id.tv_bank_name).text = baseActivity.helper!!.getSourceName(item.sourceId)

                // A wage of exactly 0 hides the wage line. Any other value, negative included,
                // shows it.
                if (item.wagePrice == 0L)
                    holder.itemView.findViewById<TextView>(R.id.tv_bank_wage).visibility = View.GONE
                else
                    holder.itemView.findViewById<TextView>(R.id.tv_bank_wage).visibility = View.VISIBLE

                // The text is set even when the line is hidden. The wage is formatted with the
                // first flag false, unlike every price in this adapter, which passes true.
                holder.itemView.findViewById<TextView>(R.id.tv_bank_wage).text = "کارمزد : ${baseActivity.currency!!.getMoneyText(item.wagePrice, false, false, false)}"
                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_bank_price).text = "مبلغ : ${baseActivity.currency!!.getMoneyText(item.price, true, false, false)}"

            }
            ReceiveItems.WALLET_TYPE -> {
                holder.itemView.findViewById<TextView>(R.id.tv_wallet_name).text = baseActivity.helper!!.getSourceName(item.sourceId)
                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_wallet_price).text = "مبلغ : ${baseActivity.currency!!.getMoneyText(item.price, true, false, false)}"
            }
            ReceiveItems.CHEQUE_TYPE -> {
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_no).text = "چک #${item.chequeNo}"
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_date).text = baseActivity.getSolarDateTextShort(item.chequeDate)
                // This prefixed label does not last. The bank text is overwritten further down
                // with the bank name alone or with its branch.
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_bank).text = "بانک : ${item.chequeBank}"

                // A blank bank name hides both the bank row and its divider view, so no empty line
                // is left in the card.
                if (item.chequeBank.isBlank()) {
                    holder.itemView.findViewById<LinearLayout>(R.id.linear_bank).visibility = View.GONE
                    holder.itemView.findViewById<View>(R.id.view_bank).visibility = View.GONE
                } else {
                    holder.itemView.findViewById<LinearLayout>(R.id.linear_bank).visibility = View.VISIBLE
                    holder.itemView.findViewById<View>(R.id.view_bank).visibility = View.VISIBLE
                }

                if (item.chequeBankImg.isBlank())
                    holder.itemView.findViewById<ImageView>(R.id.img_cheque_logo).visibility = View.GONE
                else {
                    // The drawable is looked up by name at runtime. If no drawable has that name,
                    // getIdentifier returns 0, and setImageResource(0) leaves the logo empty while
                    // still marking it visible.
                    val img = context.resources.getIdentifier(item.chequeBankImg, "drawable", context.packageName)
                    holder.itemView.findViewById<ImageView>(R.id.img_cheque_logo).setImageResource(img)
                    holder.itemView.findViewById<ImageView>(R.id.img_cheque_logo).visibility = View.VISIBLE
                }

                // With bank "A" and branch "B", the text becomes "A (B)". With a blank branch it
                // is just "A".
                if (item.chequeBranch.isBlank())
                    holder.itemView.findViewById<TextView>(R.id.tv_cheque_bank).text = item.chequeBank
                else
                    holder.itemView.findViewById<TextView>(R.id.tv_cheque_bank).text = "${item.chequeBank} (${item.chequeBranch})"

                // The cheque's contact is looked up by chequeContactId, not by sourceId as the
                // other types do.
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_contact).text = baseActivity.helper!!.getContactName(item.chequeContactId)
                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_price).text = "مبلغ : ${baseActivity.currency!!.getMoneyText(item.price, true, false, false)}"

                // Disabled cheques can't be clicked or deleted
                if (item.disable) {
                    // Turning off clicks and focus on the card keeps a disabled cheque from
                    // reacting to taps on the card itself.
                    holder.itemView.findViewById<CardView>(R.id.card_cheque_index).isClickable = false
                    holder.itemView.findViewById<CardView>(R.id.card_cheque_index).isFocusable = false
                    holder.itemView.findViewById<ImageButton>(R.id.btn_cheque_delete).visibility = View.GONE
                } else {
                    holder.itemView.findViewById<ImageButton>(R.id.btn_cheque_delete).visibility = View.VISIBLE
                }


            }
            ReceiveItems.CONTACT_TYPE -> {
                // For contact rows, sourceId is passed to getContactName, so here it holds a
                // contact id rather than a source id.
                holder.itemView.findViewById<TextView>(R.id.tv_contact_name).text = baseActivity.helper!!.getContactName(item.sourceId)
                // A blank reference hides the reference line, and the label text is still written
                // below. Setting both visibility states keeps a reused holder from showing the
                // previous row's state.
                if (item.reference.isBlank())
                    holder.itemView.findViewById<TextView>(R.id.tv_contact_reference).visibility = View.GONE
                else
                    holder.itemView.findViewById<TextView>(R.id.tv_contact_reference).visibility = View.VISIBLE

                holder.itemView.findViewById<TextView>(R.id.tv_contact_reference).text = "ارجاع : ${item.reference}"
                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_contact_price).text = "مبلغ : ${baseActivity.currency!!.getMoneyText(item.price, true, false, false)}"
            }
        }
    }
}
