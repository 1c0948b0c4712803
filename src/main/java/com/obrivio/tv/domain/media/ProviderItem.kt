/*
 * An item from a provider, with string metadata that defaults to empty.
 */
package com.obrivio.tv.domain.media

data class ProviderItem(
    val id: String,
    val title: String,
    val type: MediaType,
    val providerMetadata: Map<String, String> = emptyMap()
)
