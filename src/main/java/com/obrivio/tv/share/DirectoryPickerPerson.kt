/*
 * Holds one picker entry: a member's name and code, plus their home's name.
 */
package com.obrivio.tv.share

data class DirectoryPickerPerson(val name: String, val code: String, val homeName: String)
