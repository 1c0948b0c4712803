/*
 * Reacts only after each edit, because beforeTextChanged and onTextChanged do nothing.
 * afterTextChanged normalizes the text, filters the people, homes and recents lists, and hands the
 * subsets to ShareSheet.showDirectoryPickerRender. The people and homes lists are read through Ref
 * holders on each keystroke, so the filter uses whatever the directory load last stored there.
 */
package com.obrivio.tv.share

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

// Live-filter the picker as the user types. Matches member name/code or home
// name/code, plus recents by name/code; a blank query restores the default
// (recents + all household members).
class DirectoryPickerTextWatcher(
    private val allPeople: Ref.ObjectRef<List<DirectoryPickerPerson>>,
    private val allHomes: Ref.ObjectRef<List<ShareDirectory.Home>>,
    private val allRecents: List<ShareRecents.Recent>,
    private val results: LinearLayout,
    private val activity: Activity,
    private val onPick: (List<Pair<String, String>>) -> Unit,
    private val dialog: AlertDialog
) : android.text.TextWatcher {

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Trimming and lowercasing once lets every contains check below match regardless of case;
        // a null Editable becomes an empty query.
        val q = s?.toString()?.trim()?.lowercase() ?: ""
        if (q.isBlank()) {
            ShareSheet.showDirectoryPickerRender(
                results,
                activity,
                onPick,
                dialog,
                allPeople.element,
                allHomes.element,
                allRecents,
                false
            )
            return
        }
        // A person matches on name, home name or code, so typing "smi" lists everyone in a home
        // named "Smith".
        val people =
            allPeople.element.filter {
                it.name.lowercase().contains(q) ||
                    it.homeName.lowercase().contains(q) ||
                    it.code.lowercase().contains(q)
            }
        // Homes are filtered on their own, by name or household code, apart from the people
        // filter.
        val homes =
            allHomes.element.filter {
                it.name.lowercase().contains(q) || it.householdCode.lowercase().contains(q)
            }
        val recents =
            allRecents.filter {
                it.name.lowercase().contains(q) || it.code.lowercase().contains(q)
            }
        // Passing filtering = true marks these lists as search results, unlike the false used for
        // a blank query.
        ShareSheet.showDirectoryPickerRender(
            results,
            activity,
            onPick,
            dialog,
            people,
            homes,
            recents,
            filtering = true
        )
    }
}
