/*
 * Declares five provider status values with no data or behavior.
 */
package com.obrivio.tv.ui.fire

enum class FireProviderStatus {
    ACTIVE,
    PROVIDER_ISSUE,
    OFFLINE,
    SETUP_REQUIRED,
    NOT_CONFIGURED
}
