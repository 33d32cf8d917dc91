package com.selvero.manfen.teacher

/** A priced package; preset 180/360-day packages are refundable, custom days are not. */
data class BillingQuote(val grade: String, val days: Int, val priceCents: Long, val preset: Boolean) {
    /**
     * Refundability follows preset alone. Days and price play no part in it.
     */
    val refundable get() = preset
}
