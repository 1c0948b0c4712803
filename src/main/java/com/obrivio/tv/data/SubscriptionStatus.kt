package com.obrivio.tv.data

/** Snapshot of the provider subscription: raw status string and expiry (epoch ms). */
data class SubscriptionStatus(val status: String, val expDateMs: Long)
