/*
 * Function object returning the fragment captured at construction, on every call.
 */
package com.obrivio.tv.ui.fire

import androidx.fragment.app.Fragment

private class ViewModelFragmentProvider(private val fragment: Fragment) : () -> Fragment {
  override fun invoke(): Fragment = fragment
}
