package com.obrivio.tv.ui.premium.vod
