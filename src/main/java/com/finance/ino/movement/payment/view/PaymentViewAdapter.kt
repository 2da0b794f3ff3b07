/*
 * Binds a list of payment entries to a RecyclerView, picking a row layout for each entry's type
 * and filling it with names, amounts and cheque details. The init block registers each type with
 * its layout, and convert runs for every bound row, branching on the holder's view type. Source
 * names, bank branches and contact names come from the activity's helper, and amount text comes
 * from its currency formatter. Spent-cheque details and bank image names are read from the static
 * database on BaseActivity while a row binds, so the context must be a BaseActivity whose helper
 * and currency are already set.
 */
package com.finance.ino.movement.payment.view

import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.drawme.DrawMeTextView
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.items.PaymentItems

class PaymentViewAdapter(data: MutableList<PaymentItems>?, context: Context) : BaseMultiItemQuickAdapter<PaymentItems, BaseViewHolder>(data) {

    /**
     * Both cheque types share item_view_cheque; in convert they differ only in the colour strip
     * and in where their field values come from.
     */
    init {
        addItemType(PaymentItems.MONEY_TYPE, R.layout.item_view_money)
        addItemType(PaymentItems.BANK_TYPE, R.layout.item_view_bank)
        addItemType(PaymentItems.WALLET_TYPE, R.layout.item_view_wallet)
        addItemType(PaymentItems.CHEQUE_TYPE, R.layout.item_view_cheque)
        addItemType(PaymentItems.CHEQUE_SPEND_TYPE, R.layout.item_view_cheque)
        addItemType(PaymentItems.CONTACT_TYPE, R.layout.item_view_contact)
    }

    /**
     * The cast runs during construction, so a Context that is not a BaseActivity throws
     * ClassCastException before any row is bound.
     */
    private val baseActivity = context as BaseActivity

    /**
     * Rows are recycled, so where a branch hides a view it also sets it visible in the other case;
     * otherwise a reused view would keep the previous row's hidden state.
     */
    override fun convert(holder: BaseViewHolder, item: PaymentItems) {
        when (holder.itemViewType) {
            PaymentItems.MONEY_TYPE -> {//no bank
                holder.itemView.findViewById<TextView>(R.id.tv_money_name).text = baseActivity.helper!!.getSourceName(item.sourceId)
                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_money_price).text = "مبلغ : " +
                        baseActivity.currency!!.getMoneyText(item.price, true, false, false)
            }
            PaymentItems.BANK_TYPE -> {//bank
                holder.itemView.findViewById<TextView>(R.id.tv_bank_name).text = baseActivity.helper!!.getSourceName(item.sourceId)
                // A zero wage hides the wage line, but its text is still written, so a visible
                // line always shows this item's wage.
                if (item.wagePrice == 0L) holder.itemView.findViewById<TextView>(R.id.tv_bank_wage).visibility = View.GONE else
                    holder.itemView.findViewById<TextView>(R.id.tv_bank_wage).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_bank_wage).text = "کارمزد : " + baseActivity.currency!!.getMoneyText(item.wagePrice, false, false, false)
                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_bank_price).text = "مبلغ : " + baseActivity.currency!!.getMoneyText(item.price, true, false, false)
            }
            PaymentItems.WALLET_TYPE -> {//wallet
                holder.itemView.findViewById<TextView>(R.id.tv_wallet_name).text = baseActivity.helper!!.getSourceName(item.sourceId)
                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_wallet_price).text = "مبلغ : " +
                        baseActivity.currency!!.getMoneyText(item.price, true, false, false)
            }
            PaymentItems.CHEQUE_TYPE -> {//cheque
                // The fixed colour strip marks a written cheque; the spent-cheque branch sets a
                // different colour on the same layout.
                holder.itemView.findViewById<LinearLayout>(R.id.type_color).setBackgroundColor(Color.parseColor("#50AE55"))
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_no).text = "چک #" + item.chequeNo
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_date).text = baseActivity.getSolarDateTextShort(item.chequeDate)
                // The image name is looked up in tbl_Sources by the cheque's bank id and then
                // resolved to a drawable by name; getIdentifier returns 0 when no drawable has
                // that name, for example when getSourceImage returns an empty string.
                val resourceId = context.resources.getIdentifier(getSourceImage(item.chequeBankId), "drawable", context.packageName)
                holder.itemView.findViewById<ImageView>(R.id.img_cheque_logo).setImageResource(resourceId)
                // The branch is added in parentheses only when it is not blank, giving text such
                // as the bank name followed by " (branch)".
                if (baseActivity.helper!!.getBankBranch(item.chequeBankId).isBlank())
                    holder.itemView.findViewById<TextView>(R.id.tv_cheque_bank).text = baseActivity.helper!!.getSourceName(item.chequeBankId)
                else
                    holder.itemView.findViewById<TextView>(R.id.tv_cheque_bank).text = baseActivity.helper!!.getSourceName(item.chequeBankId) +
                            " (" + baseActivity.helper!!.getBankBranch(item.chequeBankId) + ")"
                // The payee is shown as the stored text, while the spent-cheque branch resolves a
                // contact id instead.
                holder.itemView.findViewById<TextView>(R.id.tv_cheque_contact).text = item.chequePayTo
                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_price).text = "مبلغ : " + baseActivity.currency!!.getMoneyText(item.price, true, false, false)
            }
            PaymentItems.CHEQUE_SPEND_TYPE -> {//spent cheque, details read from tbl_SubReceives
                holder.itemView.findViewById<LinearLayout>(R.id.type_color).setBackgroundColor(Color.parseColor("#a47ad9"))
                // Values come from the tbl_SubReceives row whose sub_Id equals spendChequeId, not
                // from the item itself; when several rows match, the loop rewrites the fields for
                // each, so the last row's values remain.
                val query = "SELECT * FROM `tbl_SubReceives` WHERE `sub_Id` = ${item.spendChequeId}"
                val cursor: Cursor? = BaseActivity.db?.rawQuery(query, null)
                // When the query returns no rows or the database is null, none of the cheque
                // fields are written.
                if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast) {
                        holder.itemView.findViewById<TextView>(R.id.tv_cheque_no).text = "خرج چک #" + cursor.getString(cursor.getColumnIndex("sub_ChequeNo"))
                        holder.itemView.findViewById<TextView>(R.id.tv_cheque_date).text = baseActivity.getSolarDateTextShort(cursor.getLong(cursor.getColumnIndex("sub_ChequeTime")))
                        // A blank bank name hides both the bank row and its divider view together.
                        if (cursor.getString(cursor.getColumnIndex("sub_ChequeBank")).isBlank()) {
                            holder.itemView.findViewById<LinearLayout>(R.id.linear_bank).visibility = View.GONE
                            holder.itemView.findViewById<View>(R.id.view_bank).visibility = View.GONE
                        } else {
                            holder.itemView.findViewById<LinearLayout>(R.id.linear_bank).visibility = View.VISIBLE
                            holder.itemView.findViewById<View>(R.id.view_bank).visibility = View.VISIBLE
                        }
                        if (cursor.getString(cursor.getColumnIndex("sub_ChequeBranch")).isBlank())
                            holder.itemView.findViewById<TextView>(R.id.tv_cheque_bank).text = cursor.getString(cursor.getColumnIndex("sub_ChequeBank"))
                        else
                            holder.itemView.findViewById<TextView>(R.id.tv_cheque_bank).text = cursor.getString(cursor.getColumnIndex("sub_ChequeBank")) +
                                    " (" + cursor.getString(cursor.getColumnIndex("sub_ChequeBranch")) + ")"
                        // A blank image name hides the logo; otherwise the name is resolved to a
                        // drawable the same way as for a written cheque, and the logo is made
                        // visible again.
                        if (cursor.getString(cursor.getColumnIndex("sub_ChequeBankImage")).isBlank()) {
                            holder.itemView.findViewById<ImageView>(R.id.img_cheque_logo).visibility = View.GONE
                        } else {
                            val resChequeId = context.resources.getIdentifier(cursor.getString(cursor.getColumnIndex("sub_ChequeBankImage")), "drawable", context.packageName)
                            holder.itemView.findViewById<ImageView>(R.id.img_cheque_logo).setImageResource(resChequeId)
                            holder.itemView.findViewById<ImageView>(R.id.img_cheque_logo).visibility = View.VISIBLE
                        }
                        // The contact name is looked up through the helper from the stored contact
                        // id.
                        holder.itemView.findViewById<TextView>(R.id.tv_cheque_contact).text = baseActivity.helper!!.getContactName(cursor.getLong(cursor.getColumnIndex("sub_ChequeContactId")))
                        holder.itemView.findViewById<DrawMeTextView>(R.id.tv_cheque_price).text = "مبلغ : " +
                                baseActivity.currency!!.getMoneyText(cursor.getLong(cursor.getColumnIndex("sub_Price")), true, false, false)
                        cursor.moveToNext()
                    }
                }
                // The safe call closes the cursor whenever the query produced one, whether or not
                // it found rows.
                cursor?.close()
            }
            PaymentItems.CONTACT_TYPE -> {//on contact
                holder.itemView.findViewById<TextView>(R.id.tv_contact_name).text = baseActivity.helper!!.getContactName(item.sourceId)
                // A blank reference hides the line, but its label text is still set underneath.
                if (item.reference.isBlank()) {
                    holder.itemView.findViewById<TextView>(R.id.tv_contact_reference).visibility = View.GONE
                } else
                    holder.itemView.findViewById<TextView>(R.id.tv_contact_reference).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_contact_reference).text = "ارجاع : " + item.reference
                holder.itemView.findViewById<DrawMeTextView>(R.id.tv_contact_price).text = "مبلغ : " + baseActivity.currency!!.getMoneyText(item.price, true, false, false)
            }
        }
    }

    /**
     * Returns the source_Image value for the tbl_Sources row with the given id, or an empty string
     * when the database is null or no row matches; if several rows match, the last one read wins.
     */
    private fun getSourceImage(id: Long): String {
        val query = "SELECT `source_Image` FROM `tbl_Sources` WHERE `source_Id` = $id"
        val cursor: Cursor? = BaseActivity.db?.rawQuery(query, null)
        var result = ""
        if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                result = cursor.getString(0)
                cursor.moveToNext()
            }
        }
        cursor?.close()
        return result
    }

}
