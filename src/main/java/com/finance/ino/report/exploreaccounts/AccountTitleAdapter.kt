/*
 * Binds AccountTitleItems with two row layouts chosen by item type, and only main-type rows get
 * their name and point marker filled in.
 */
package com.finance.ino.report.exploreaccounts

import android.view.View
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.finance.ino.R
import com.finance.ino.items.AccountTitleItems
import kotlinx.android.synthetic.main.item_account_title.view.*

class AccountTitleAdapter(dataList: MutableList<AccountTitleItems>?) :
    BaseMultiItemQuickAdapter<AccountTitleItems, BaseViewHolder>(dataList) {
    init {
        addItemType(AccountTitleItems.MAIN_TYPE, R.layout.item_account_title)
        addItemType(AccountTitleItems.ICON_TYPE, R.layout.item_account_icon)
        // Taps on ll_main inside any row go to the adapter's child-click listener instead of the
        // whole-item click.
        addChildClickViewIds(R.id.ll_main)
    }

    override fun convert(holder: BaseViewHolder, item: AccountTitleItems) {
        when (holder.itemViewType) {
            AccountTitleItems.MAIN_TYPE -> {
                holder.itemView.tv_name.text = item.name
                // Only adapter position 1 hides tv_point; positions 0, 2 and later show it.
                if (holder.adapterPosition == 1)
                    holder.itemView.tv_point.visibility = View.GONE
                else
                    holder.itemView.tv_point.visibility = View.VISIBLE
            }
        }
    }
}
