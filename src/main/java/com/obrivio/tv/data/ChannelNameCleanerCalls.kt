package com.obrivio.tv.data

// The callers name these cleaners as plain functions (cleanChannelName(name)); they run the
// String extensions of ChannelNameCleaner.kt.

fun cleanChannelName(name: String): String = name.cleanChannelName()

fun stripCountryPrefix(name: String): String = name.stripCountryPrefix()

fun stripQualityTags(name: String): String = name.stripQualityTags()
