/*
 * Binds contact cards and a summary row, reading the owning ContactFragment's balanceDebit,
 * balanceCredit and hide flags at bind time. A change to those flags therefore appears only after
 * rows are rebound. Contact rows show a name, an amount whose label and sign depend on the active
 * balance filter, pin and hidden markers, and a coloured initial. The summary row shows a count, a
 * hide/show icon and a filter button. Taps on those two buttons are registered as child clicks and
 * reach whatever child-click listener is set on the adapter.
 */
package com.finance.ino.contact.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.activity.BaseActivity
import com.finance.ino.contact.fragment.ContactFragment
import com.finance.ino.items.ContactItems
import com.finance.roundedimageview.RoundedImageView
import kotlin.math.abs

class ContactAdapter(
    data: MutableList<ContactItems>?,
    context: Context,
    fragment: ContactFragment
) :
    BaseMultiItemQuickAdapter<ContactItems, BaseViewHolder>(data) {
    /**
     * Set by an `as` cast of the context, which throws ClassCastException unless it is a
     * BaseActivity.
     */
    private val baseActivity: BaseActivity?
    private val fragment: ContactFragment

    init {
        this.fragment = fragment
        baseActivity = context as BaseActivity
        addItemType(ContactItems.MAIN_TYPE, R.layout.item_contact)
        addItemType(ContactItems.TOTAL_TYPE, R.layout.item_total_item_hide)
        // Registers these ids so taps on the summary row's buttons are reported through the
        // adapter's child-click listener rather than as row clicks.
        addChildClickViewIds(R.id.btn_hide_show, R.id.btn_filter)
    }

    override fun convert(holder: BaseViewHolder, item: ContactItems) {
        when (holder.itemViewType) {
            ContactItems.MAIN_TYPE -> {
                holder.getView<TextView>(R.id.tv_name).text = item.name
                // Decimals are shown only when no balance filter is on.
                val showDecimal: Boolean =
                    !fragment.balanceDebit && !fragment.balanceCredit
                var moneyText: CharSequence
                // Debit is tested first, so it wins if both flags are set. Under a filter the sign
                // is dropped: amount -2500 shows the debit label followed by the formatted 2500.
                if (fragment.balanceDebit) {
                    moneyText = baseActivity!!.currency!!.getMoneyText(
                        abs(item.amount), true, false, showDecimal
                    )
                    holder.getView<TextView>(R.id.tv_amount).text =
                        "بدهی اولیه : $moneyText"
                } else if (fragment.balanceCredit) {
                    moneyText = baseActivity!!.currency!!.getMoneyText(
                        abs(item.amount), true, false, showDecimal
                    )
                    holder.getView<TextView>(R.id.tv_amount).text =
                        "طلب اولیه : $moneyText"
                } else {
                    // With no filter, the signed amount goes to the formatter unchanged, with no
                    // label.
                    moneyText = baseActivity!!.currency!!.getMoneyText(
                        item.amount, true, false, showDecimal
                    )
                    holder.getView<TextView>(R.id.tv_amount).text =
                        moneyText
                }
                // Only the value 1 counts as pinned; any other value gets the white card. Both
                // branches reset the pin icon and the background for recycled cards.
                if (item.pin == 1) {
                    holder.getView<ImageView>(R.id.img_pin).visibility = View.VISIBLE
                    holder.getView<CardView>(R.id.card_main)
                        .setCardBackgroundColor(
                            ContextCompat.getColor(
                                context,
                                R.color.grey_0
                            )
                        )
                } else {
                    holder.getView<ImageView>(R.id.img_pin).visibility = View.GONE
                    holder.getView<CardView>(R.id.card_main)
                        .setCardBackgroundColor(Color.WHITE)
                }
                // As with pin, only 1 shows the hidden marker.
                if (item.hide == 1) {
                    holder.getView<ImageView>(R.id.img_hide).visibility = View.VISIBLE
                } else {
                    holder.getView<ImageView>(R.id.img_hide).visibility = View.GONE
                }
                val generator: ColorGenerator = ColorGenerator.MATERIAL
                // The colour is chosen from the name, so rows with the same name always get the
                // same circle colour.
                val color: Int = generator.getColor(item.name)
                holder.getView<RoundedImageView>(R.id.img_icon).setBackgroundColor(color)
                // item.name must be non-empty, since indexing [0] throws on an empty string.
                holder.getView<TextView>(R.id.tv_word).text =
                    item.name[0].toUpperCase().toString()
            }
            ContactItems.TOTAL_TYPE -> {
                // Counts all adapter rows except one for the summary row: one summary row plus 12
                // contacts shows 12.
                holder.getView<TextView>(R.id.tv_total_item).text =
                    (itemCount - 1).toString() + " شخص"
                // The icon shows the fragment's current hide state: visibility-off while hide is
                // true, visibility otherwise.
                if (fragment.hide) {
                    holder.getView<ImageButton>(R.id.btn_hide_show)
                        .setImageDrawable(
                            AppCompatResources.getDrawable(
                                context,
                                R.drawable.ic_visibility_off_24dp
                            )
                        )
                } else {
                    holder.getView<ImageButton>(R.id.btn_hide_show)
                        .setImageDrawable(
                            AppCompatResources.getDrawable(
                                context,
                                R.drawable.ic_visibility_24dp
                            )
                        )
                }
                // The filter button is hidden while a filter is on and shown again otherwise, so
                // a recycled summary row does not stay hidden.
                if (fragment.balanceDebit || fragment.balanceCredit) {
                    holder.getView<ImageButton>(R.id.btn_filter).visibility = View.GONE
                } else {
                    holder.getView<ImageButton>(R.id.btn_filter).visibility = View.VISIBLE
                }
            }
        }
    }
}
