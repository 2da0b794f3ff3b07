/*
 * Binds a contact list with two row kinds: contact rows showing name, formatted amount, pin and
 * hide markers and an initial-letter badge, and a total row showing a count, a hide toggle icon
 * and a filter button. The row kind comes from the item's type through addItemType. The total row
 * reads the fragment's hide and type fields at bind time, so the fragment must change them and
 * rebind for the icons to update. Clicks on the two total-row buttons are reported through the
 * adapter's child click listener.
 */
package com.finance.ino.choose.contact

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
import com.finance.ino.items.ContactItems
import com.finance.roundedimageview.RoundedImageView

class ContactChooseAdapter (data: MutableList<ContactItems>?, context: Context, private val fragment: ContactChooseFragment) :
    BaseMultiItemQuickAdapter<ContactItems, BaseViewHolder>(data) {

    /**
     * The constructor's context must be a BaseActivity, or this cast throws when the adapter is
     * built; its currency is needed to format amounts.
     */
    private val baseActivity: BaseActivity = context as BaseActivity

    init {
        addItemType(ContactItems.MAIN_TYPE,R.layout.item_contact)
        addItemType(ContactItems.TOTAL_TYPE,R.layout.item_total_item_hide)

        // Clicks on these two buttons go to the child click listener instead of the item click
        // listener.
        addChildClickViewIds(R.id.btn_filter,R.id.btn_hide_show)
    }

    override fun convert(holder: BaseViewHolder, item: ContactItems) {
        when (holder.itemViewType) {
            ContactItems.MAIN_TYPE -> {
                val tvName: TextView = holder.itemView.findViewById(R.id.tv_name)
                tvName.text = item.name

                val tvAmount: TextView = holder.itemView.findViewById(R.id.tv_amount)
                // currency must be non-null by the time any contact row is bound, since the !!
                // throws otherwise.
                tvAmount.text = baseActivity.currency!!.getMoneyText(
                    item.amount,
                    true,
                    false,
                    true
                )
                // Both branches set the pin icon and the card color because views are recycled; a
                // view that showed a pinned contact would otherwise keep the grey card when reused
                // for an unpinned one.
                if (item.pin == 1) {
                    val imgPin: ImageView = holder.itemView.findViewById(R.id.img_pin)
                    imgPin.visibility = View.VISIBLE
                    val cardView: CardView = holder.itemView.findViewById(R.id.card_main)
                    cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.grey_0))
                } else {
                    val imgPin: ImageView = holder.itemView.findViewById(R.id.img_pin)
                    imgPin.visibility = View.GONE
                    val cardView: CardView = holder.itemView.findViewById(R.id.card_main)
                    cardView.setCardBackgroundColor(Color.WHITE)
                }

                // The hide marker is likewise set in both cases, so a recycled view drops a stale
                // state.
                if (item.hide == 1) {
                    val imgHide: ImageView = holder.itemView.findViewById(R.id.img_hide)
                    imgHide.visibility = View.VISIBLE
                } else {
                    val imgHide: ImageView = holder.itemView.findViewById(R.id.img_hide)
                    imgHide.visibility = View.GONE
                }

                val generator: ColorGenerator = ColorGenerator.MATERIAL
                val color: Int = generator.getColor(item.name) // The color is derived from the contact name
                val imgIcon: RoundedImageView = holder.itemView.findViewById(R.id.img_icon)
                imgIcon.setBackgroundColor(color)

                val tvWord: TextView = holder.itemView.findViewById(R.id.tv_word)
                // The badge shows the name's first character in upper case, so a name starting
                // with b gets B.
                tvWord.text = item.name[0].uppercaseChar().toString()

            }
            ContactItems.TOTAL_TYPE -> {
                val tvTotalItem: TextView = holder.itemView.findViewById(R.id.tv_total_item)
                // itemCount includes this total row, so one is subtracted; with one total row and
                // seven contacts it shows 7.
                tvTotalItem.text = "${itemCount - 1} شخص"

                // The toggle icon follows the fragment's current hide flag, showing the
                // visibility-off icon while hide is true.
                if (fragment.hide) {
                    val imgChange: ImageButton = holder.itemView.findViewById(R.id.btn_hide_show)
                    imgChange.setImageDrawable(
                        AppCompatResources.getDrawable(
                            context,
                            R.drawable.ic_visibility_off_24dp
                        )
                    )
                } else {
                    val imgChange: ImageButton = holder.itemView.findViewById(R.id.btn_hide_show)
                    imgChange.setImageDrawable(
                        AppCompatResources.getDrawable(
                            context,
                            R.drawable.ic_visibility_24dp
                        )
                    )
                }

                // Only type 5 hides the filter button; other types leave it as the layout or an
                // earlier bind left it.
                if (fragment.type == 5) {
                    val imgChange : ImageButton = holder.itemView.findViewById(R.id.btn_filter)
                    imgChange.visibility = View.GONE
                }
            }
        }
    }

}
