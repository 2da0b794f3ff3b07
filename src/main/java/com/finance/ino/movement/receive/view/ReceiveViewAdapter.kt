/*
 * Binds a list of receive entries to five row layouts: cash, bank, wallet, cheque and contact. The
 * init block registers one layout per item type constant, and convert branches on the holder's
 * view type to fill that layout's views from a ReceiveItems entry. Source and contact names,
 * amounts and cheque dates come from the hosting BaseActivity's helper, currency and date methods.
 * Because row holders are recycled, every optional view has its visibility set in both directions
 * on each bind.
 */
package com.finance.ino.movement.receive.view

import android.content.Context
import android.view.View
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.ReceiveItems
import kotlinx.android.synthetic.main.item_view_bank.view.*
import kotlinx.android.synthetic.main.item_view_cheque.view.*
import kotlinx.android.synthetic.main.item_view_contact.view.*
import kotlinx.android.synthetic.main.item_view_money.view.*
import kotlinx.android.synthetic.main.item_view_wallet.view.*

class ReceiveViewAdapter(data: MutableList<ReceiveItems>?, context: Context) : BaseMultiItemQuickAdapter<ReceiveItems, BaseViewHolder>(data) {

    // Each type constant must be registered here so the adapter can inflate its layout; convert
    // then sees the same constant through holder.itemViewType.
    init {
        addItemType(ReceiveItems.MONEY_TYPE, R.layout.item_view_money)
        addItemType(ReceiveItems.BANK_TYPE, R.layout.item_view_bank)
        addItemType(ReceiveItems.WALLET_TYPE, R.layout.item_view_wallet)
        addItemType(ReceiveItems.CHEQUE_TYPE, R.layout.item_view_cheque)
        addItemType(ReceiveItems.CONTACT_TYPE, R.layout.item_view_contact)
    }

    // The context passed in must be a BaseActivity, or construction fails with a
    // ClassCastException.
    private val baseActivity: BaseActivity = context as BaseActivity

    override fun convert(holder: BaseViewHolder, item: ReceiveItems) {
        when (holder.itemViewType) {
            ReceiveItems.MONEY_TYPE -> {
                // The helper and currency properties are force-unwrapped on every bind, so both
                // must be set on the activity before rows are shown.
                holder.itemView.tv_money_name.text = baseActivity.helper!!.getSourceName(item.sourceId)
                holder.itemView.tv_money_price.text = "مبلغ : " + baseActivity.currency!!.getMoneyText(item.price, true, false, false)
            }
            ReceiveItems.BANK_TYPE -> {
                holder.itemView.tv_bank_name.text = baseActivity.helper!!.getSourceName(item.sourceId)
                // A recycled holder may carry GONE from an earlier row, so the wage view is set
                // visible again whenever the wage is not exactly zero.
                if (item.wagePrice == 0L) {
                    holder.itemView.tv_bank_wage.visibility = View.GONE
                } else {
                    holder.itemView.tv_bank_wage.visibility = View.VISIBLE
                }
                // The wage is formatted with false as its first flag, while every price in this
                // adapter passes true.
                holder.itemView.tv_bank_wage.text = "کارمزد : " + baseActivity.currency!!.getMoneyText(item.wagePrice, false, false, false)
                holder.itemView.tv_bank_price.text = "مبلغ : " + baseActivity.currency!!.getMoneyText(item.price, true, false, false)
            }
            ReceiveItems.WALLET_TYPE -> {
                holder.itemView.tv_wallet_name.text = baseActivity.helper!!.getSourceName(item.sourceId)
                holder.itemView.tv_wallet_price.text = "مبلغ : " + baseActivity.currency!!.getMoneyText(item.price, true, false, false)
            }
            ReceiveItems.CHEQUE_TYPE -> {
                holder.itemView.tv_cheque_no.text = "چک #${item.chequeNo}"
                holder.itemView.tv_cheque_date.text = baseActivity.getSolarDateTextShort(item.chequeDate)
                holder.itemView.tv_cheque_bank.text = "بانک : ${item.chequeBank}"
                // A blank bank name hides both the bank row and the view_bank view beside it.
                if (item.chequeBank.isBlank()) {
                    holder.itemView.linear_bank.visibility = View.GONE
                    holder.itemView.view_bank.visibility = View.GONE
                } else {
                    holder.itemView.linear_bank.visibility = View.VISIBLE
                    holder.itemView.view_bank.visibility = View.VISIBLE
                }
                if (item.chequeBankImg.isBlank()) {
                    holder.itemView.img_cheque_logo.visibility = View.GONE
                } else {
                    // The bank logo is a drawable looked up by its resource name
                    val r = context.resources
                    // getIdentifier returns 0 when no drawable has this name.
                    val id = r.getIdentifier(item.chequeBankImg, "drawable", context.packageName)
                    holder.itemView.img_cheque_logo.setImageResource(id)
                    holder.itemView.img_cheque_logo.visibility = View.VISIBLE
                }
                // With bank "A" and branch "B" the text becomes "A (B)". With a blank branch it is
                // just "A".
                if (item.chequeBranch.isBlank()) {
                    holder.itemView.tv_cheque_bank.text = "${item.chequeBank}"
                } else {
                    holder.itemView.tv_cheque_bank.text = "${item.chequeBank} (${item.chequeBranch})"
                }
                holder.itemView.tv_cheque_contact.text = baseActivity.helper!!.getContactName(item.chequeContactId)
                holder.itemView.tv_cheque_price.text = "مبلغ : " + baseActivity.currency!!.getMoneyText(item.price, true, false, false)
            }
            ReceiveItems.CONTACT_TYPE -> {
                // For contact rows, sourceId is looked up as a contact id rather than as a source.
                holder.itemView.tv_contact_name.text = baseActivity.helper!!.getContactName(item.sourceId)
                // The reference text is still assigned when the reference is blank, but the view
                // is then GONE.
                if (item.reference.isBlank()) {
                    holder.itemView.tv_contact_reference.visibility = View.GONE
                } else {
                    holder.itemView.tv_contact_reference.visibility = View.VISIBLE
                }
                holder.itemView.tv_contact_reference.text = "ارجاع : " + item.reference
                holder.itemView.tv_contact_price.text = "مبلغ : " + baseActivity.currency!!.getMoneyText(item.price, true, false, false)
            }
        }
    }

}
