package com.obrivio.tv.ui.fire

/**
 * Access-ordered map that drops its least recently used entry once it holds more than 300.
 */
internal class MetadataSessionCache : LinkedHashMap<String, FireContentItem>(512, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, FireContentItem>?): Boolean = size > 300
}
