package com.obrivio.tv.ui.DVR

import com.obrivio.tv.data.XtreamChannel

/** One category with its channels, shown in the manual category picker. */
class ManualCategory(val id: String, val name: String, val channels: List<XtreamChannel>)
