/*
 * Declares three content kinds as enum constants: MOVIE, SERIES and LIVE.
 */
package com.obrivio.tv.ui.fire

enum class FireContentType { MOVIE, SERIES, LIVE }
