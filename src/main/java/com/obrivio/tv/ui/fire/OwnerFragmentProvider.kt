/*
 * Function object that always returns the fragment it was constructed with.
 */
package com.obrivio.tv.ui.fire

import androidx.fragment.app.Fragment

private class OwnerFragmentProvider(private val fragment: Fragment) : () -> Fragment {
  override fun invoke(): Fragment = fragment
}
