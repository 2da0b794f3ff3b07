/*
 * Function object, usable as a (ReceiveItems) -> Boolean, that is true only for CONTACT_TYPE
 * items.
 */
package com.finance.ino.movement.receive.operation

import com.finance.ino.items.ReceiveItems

object ItemTypeFivePredicate : (ReceiveItems) -> Boolean {
    override fun invoke(x: ReceiveItems): Boolean {
        return x.itemType == ReceiveItems.CONTACT_TYPE
    }
}
