/*
 * Function object that returns true only for receive items whose itemType is
 * ReceiveItems.CONTACT_TYPE.
 */
package com.finance.ino.movement.receive.operation

import com.finance.ino.items.ReceiveItems

object ItemTypeFiveFilter : (ReceiveItems) -> Boolean {
        override fun invoke(x: ReceiveItems): Boolean {
            return x.itemType == ReceiveItems.CONTACT_TYPE
        }
    }
