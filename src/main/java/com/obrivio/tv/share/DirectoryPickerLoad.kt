package com.obrivio.tv.share

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

// Load the household directory and fill the picker's "all people" list (unique
// by code, sorted by name), then render recents + all people via the shared
// renderer (no query yet). A directory failure leaves the lists empty.
suspend fun loadDirectoryPicker(
    allHomes: Ref.ObjectRef<List<ShareDirectory.Home>>,
    allPeople: Ref.ObjectRef<List<DirectoryPickerPerson>>,
    status: TextView,
    allRecents: List<ShareRecents.Recent>,
    results: LinearLayout,
    activity: Activity,
    onPick: (List<Pair<String, String>>) -> Unit,
    dialog: AlertDialog
) {
    val dir =
        try {
            ShareDirectory.search("")
        } catch (e: Throwable) {
            // On failure both lists stay empty and the picker still renders.
            emptyList<ShareDirectory.Home>()
        }
    // Set through the refs so the text watcher filters these loaded lists.
    allHomes.element = dir
    val people = mutableListOf<DirectoryPickerPerson>()
    for (h in dir) {
        for (u in h.users) people.add(DirectoryPickerPerson(u.name, u.code, h.name))
    }
    allPeople.element =
        people
            .distinctBy { it.code }
            .sortedBy { it.name.lowercase() }
    status.text = ""
    ShareSheet.showDirectoryPickerRender(results, activity, onPick, dialog, allPeople.element, allHomes.element, allRecents, false)
}
