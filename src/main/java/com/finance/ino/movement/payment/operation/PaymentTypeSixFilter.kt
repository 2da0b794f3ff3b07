/*
 * Accepts a PaymentItems only when its itemType equals PaymentItems.CONTACT_TYPE; usable wherever
 * a (PaymentItems) -> Boolean is expected.
 */
package com.finance.ino.movement.payment.operation

import com.finance.ino.items.PaymentItems

internal object PaymentTypeSixFilter : Function1<PaymentItems, Boolean> {
    override operator fun invoke(paymentItems: PaymentItems): Boolean {
        return paymentItems.itemType == PaymentItems.CONTACT_TYPE
    }
}
