/*
 * Keeps the home screen focus state in a ViewModel; null until assigned.
 */
package com.obrivio.tv.ui.fire

import androidx.lifecycle.ViewModel

class FireHomeStateViewModel : ViewModel() {
    var focusState: FireHomeFocusState? = null
}
