package com.obrivio.tv.ui.spark

import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.obrivio.tv.R
import com.obrivio.tv.ui.ProfilePickerActivity
import com.obrivio.tv.ui.ProfilesStore

class SparkHomeFragment : Fragment() {

    /**
     * Declaration order sets the rail order, and entries.first() is the tab that Down from the
     * chip and Up to the chip refer to.
     */
    private enum class SparkTab(val label: String) {
        HOME("Home"),
        MOVIES("Movies"),
        TV("TV Shows"),
        LIVE("Live TV"),
        MY_LIST("My List"),
        WATCH_PARTY("WatchParty"),
        SEARCH("Search"),
        SETTINGS("Settings")
    }

    private var selectedTab: SparkTab = SparkTab.HOME
    private var focusedTab: SparkTab? = null

    private lateinit var profileChip: View
    private lateinit var profileAvatar: ImageView
    private lateinit var profileName: TextView
    private lateinit var topTabs: LinearLayout
    private lateinit var rowsRecycler: RecyclerView
    private lateinit var settingsContainer: FrameLayout
    private lateinit var searchContainer: FrameLayout
    private lateinit var liveContainer: FrameLayout
    private lateinit var watchPartyContainer: FrameLayout

    private var searchFragment: SparkSearchFragment? = null

    private fun renderProfileChip() {
        val name = ProfilesStore.getActiveName(requireContext())
        // The name match ignores case. With no match, the active name is still shown and the
        // default avatar is used.
        val profile = ProfilesStore.getProfiles(requireContext()).firstOrNull { it.name.equals(name, ignoreCase = true) }
        profileName.text = profile?.name ?: name
        val customFile = profile?.let { ProfilesStore.resolveAvatarFile(requireContext(), it) }
        val fallbackRes = profile?.avatarRes ?: R.drawable.avatar_m_1

        if (customFile != null) {
            val loader = Coil.imageLoader(profileAvatar.context)
            val request = ImageRequest.Builder(profileAvatar.context)
                .data(customFile)
                .target(profileAvatar)
                .crossfade(true)
                .transformations(CircleCropTransformation())
                .error(fallbackRes)
                .fallback(fallbackRes)
                .build()
            loader.enqueue(request)
        } else {
            val loader = Coil.imageLoader(profileAvatar.context)
            val request = ImageRequest.Builder(profileAvatar.context)
                .data(fallbackRes)
                .target(profileAvatar)
                .transformations(CircleCropTransformation())
                .build()
            loader.enqueue(request)
        }
    }

    private fun setupRows() {
        val layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        rowsRecycler.layoutManager = layoutManager
        rowsRecycler.adapter = rowsAdapter
        rowsRecycler.itemAnimator = null
    }

    private fun setupProfileChip() {
        profileChip.isFocusable = true
        profileChip.isFocusableInTouchMode = true
        profileChip.setOnClickListener {
            startActivity(Intent(requireContext(), ProfilePickerActivity::class.java))
        }
        profileChip.setOnFocusChangeListener { view, hasFocus ->
            (view as? LinearLayout)?.setBackgroundResource(
                if (hasFocus) R.drawable.bg_spark_nav_focused else 0
            )
        }
        profileChip.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Right moves into the selected tab's content. With no search fragment nothing
                    // gains focus, but the key is still consumed.
                    when (selectedTab) {
                        SparkTab.LIVE -> liveContainer.requestFocus()
                        SparkTab.SETTINGS -> settingsContainer.requestFocus()
                        SparkTab.SEARCH -> searchFragment?.requestFocusOnInput()
                        SparkTab.WATCH_PARTY -> watchPartyContainer.requestFocus()
                        else -> rowsRecycler.requestFocus()
                    }
                    true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    focusTab(SparkTab.entries.first())
                    true
                }
                else -> false
            }
        }
    }

    private fun setupBackNavigation() {
        // Held in the closure, so each call to this method gets its own timer, shared by every
        // press on that callback.
        var confirmBackTileMs = 0L
        // Bound to the view lifecycle, so the callback is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // While the search area has focus and the keyboard is active, Back only hides the
                // keyboard.
                if (selectedTab == SparkTab.SEARCH && searchContainer.hasFocus()) {
                    val imm = ContextCompat.getSystemService(requireContext(), InputMethodManager::class.java)
                    if (imm?.isActive == true) {
                        imm.hideSoftInputFromWindow(requireView().windowToken, 0)
                        return
                    }
                }

                // Outside the content areas, a second Back within 2 s exits; otherwise focus returns to the profile chip
                if (!(rowsRecycler.hasFocus() || liveContainer.hasFocus() || settingsContainer.hasFocus() || searchContainer.hasFocus())) {
                    val now = SystemClock.elapsedRealtime()
                    if (now - confirmBackTileMs < 2000L) {
                        // Disabling this callback before re-dispatching lets the dispatcher skip
                        // it and run the next handler, rather than re-entering here.
                        isEnabled = false
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                        return
                    }
                    confirmBackTileMs = now
                    Toast.makeText(requireContext(), "Press Back again to exit", Toast.LENGTH_SHORT).show()
                    return
                }
                profileChip.requestFocus()
            }
        })
    }

    private fun setupTabs() {
        // Clears the rail so that calling this again doesn't add duplicate tabs.
        topTabs.removeAllViews()

        SparkTab.entries.forEach { tab ->
            val v = layoutInflater.inflate(R.layout.item_spark_top_tab, topTabs, false) as TextView
            v.text = tab.label
            v.isFocusable = true
            v.isFocusableInTouchMode = true
            v.isClickable = true

            v.setOnClickListener {
                selectTab(tab, triggerExternal = true)
            }

            v.setOnFocusChangeListener { _, hasFocus ->
                focusedTab = if (hasFocus) tab else {
                    // A tab losing focus clears the tracked tab only when it is the tracked one,
                    // so a loss event arriving after another tab's gain keeps the newer tab.
                    if (focusedTab == tab || focusedTab == null) null else focusedTab
                }
                renderRailChrome()
            }

            v.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Only the first tab sends Up to the profile chip. Other tabs return false
                        // and leave the move to default focus search.
                        if (tab == SparkTab.entries.first()) {
                            profileChip.requestFocus()
                            true
                        } else false
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        when (tab) {
                            SparkTab.LIVE -> {
                                selectTab(tab, triggerExternal = true)
                                liveContainer.requestFocus()
                            }
                            SparkTab.SETTINGS -> {
                                selectTab(tab, triggerExternal = true)
                                settingsContainer.requestFocus()
                            }
                            SparkTab.SEARCH -> {
                                // The first Right on an unselected Search tab only selects it and
                                // leaves focus on the tab. A second Right moves into the search
                                // input.
                                if (selectedTab == SparkTab.SEARCH) {
                                    searchFragment?.requestFocusOnInput()
                                } else {
                                    selectTab(tab, triggerExternal = false)
                                }
                            }
                            SparkTab.WATCH_PARTY -> {
                                selectTab(tab, triggerExternal = true)
                                watchPartyContainer.requestFocus()
                            }
                            else -> {
                                selectTab(tab, triggerExternal = true)
                                rowsRecycler.requestFocus()
                            }
                        }
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {
                        // Only Search consumes Center/Enter here. Other tabs return false so the
                        // click listener selects them with triggerExternal.
                        if (tab == SparkTab.SEARCH) {
                            selectTab(tab, triggerExternal = false)
                            true
                        } else false
                    }
                    else -> false
                }
            }

            topTabs.addView(v)
        }

        renderRailChrome()
        // Posted so focus is requested after the freshly added tabs are attached.
        topTabs.post { focusTab(selectedTab) }
    }

}
