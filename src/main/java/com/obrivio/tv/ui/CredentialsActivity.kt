package com.obrivio.tv.ui

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obrivio.tv.R
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.MergedLiveCatalog
import com.obrivio.tv.data.MergedVodCatalog
import com.obrivio.tv.data.PerProviderLiveCache
import com.obrivio.tv.data.PerProviderVodCache
import com.obrivio.tv.data.Provider
import com.obrivio.tv.data.ProviderRepository
import com.obrivio.tv.device.DeviceCapability
import com.obrivio.tv.network.XtreamClient
import com.obrivio.tv.ui.remote.RemoteWarmupManager
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Credentials management screen.
 *
 * Holds the primary Xtream form (URL, username, password) and the list of
 * configured providers. Each provider row offers enable/live/VOD toggles,
 * reordering, edit, delete and a content browser. Additional providers are
 * added through a dialog that supports Xtream and M3U playlists.
 * All controls react to D-pad OK.
 */
class CredentialsActivity : AppCompatActivity() {

    // ── Shared UI ─────────────────────────────────────────────────────────────

    private lateinit var inputUsername: EditText
    private lateinit var inputPassword: EditText
    private lateinit var btnTogglePassword: TextView
    private lateinit var credStatusText: TextView
    private lateinit var btnSave: Button
    private lateinit var btnBack: Button
    private lateinit var btnAddProvider: Button

    private lateinit var prefs: AppPreferences
    internal lateinit var repo: ProviderRepository
    private var passwordVisible = false

    // ── Provider list UI ──────────────────────────────────────────────────────

    private lateinit var providerListContainer: LinearLayout
    private lateinit var providerListEmpty: TextView
    private lateinit var capacityHint: TextView

    private lateinit var inputBaseUrl: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credentials)
        prefs = AppPreferences.get(this)
        repo  = ProviderRepository.get(this)
        bindViews()
        loadCurrentCredentials()
        renderProviderList()
        renderCapacityHint()

        btnTogglePassword.setOnClickListener { togglePasswordVisibility() }
        btnBack.setOnClickListener { finish() }
        btnSave.setOnClickListener { onSavePressed() }
        btnAddProvider.setOnClickListener { showProviderDialog(editing = null) }

        // D-pad OK on the top-level buttons fires their click.
        val ctls = listOf<TextView>(btnSave, btnBack, btnTogglePassword, btnAddProvider)
        for (v in ctls) {
            v.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP && isDpadOk(keyCode)) {
                    v.performClick()
                    true
                } else false
            }
        }

        inputBaseUrl.requestFocus()
    }

    // ── Bind ──────────────────────────────────────────────────────────────────

    private fun bindViews() {
        inputBaseUrl     = findViewById(R.id.inputBaseUrl)
        inputUsername    = findViewById(R.id.inputUsername)
        inputPassword    = findViewById(R.id.inputPassword)
        btnTogglePassword = findViewById(R.id.btnTogglePassword)
        credStatusText   = findViewById(R.id.credStatusText)
        btnSave          = findViewById(R.id.btnSaveCredentials)
        btnBack          = findViewById(R.id.btnBackCredentials)
        providerListContainer = findViewById(R.id.providerListContainer)
        providerListEmpty = findViewById(R.id.providerListEmpty)
        capacityHint      = findViewById(R.id.capacityHint)

        btnAddProvider   = findViewById(R.id.btnAddProvider)
    }

    // ── Load current saved credentials ───────────────────────────────────────

    private fun loadCurrentCredentials() {
        inputBaseUrl.setText(prefs.baseUrl)
        inputUsername.setText(prefs.username)
        inputPassword.setText(prefs.password)
    }

    // ── Password toggle ───────────────────────────────────────────────────────

    private fun togglePasswordVisibility() {
        passwordVisible = !passwordVisible
        val inputType = if (passwordVisible) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        inputPassword.inputType = inputType
        btnTogglePassword.text = if (passwordVisible) "Hide" else "Show"
        inputPassword.setSelection(inputPassword.text.length)
    }

    // ── Save button pressed ───────────────────────────────────────────────────

    private fun onSavePressed() {
        val baseUrl  = inputBaseUrl.text.toString().trim()
        val username = inputUsername.text.toString().trim()
        val password = inputPassword.text.toString().trim()

        if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) {
            showStatus("Server URL, Username, and Password are all required.", isError = true)
            return
        }

        setUiBusy(true)
        showStatus("Verifying credentials…", isError = false)

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { XtreamClient.validateAndResolve(baseUrl, username, password) }
            }

            setUiBusy(false)

            result.fold(
                onSuccess = { validation ->
                    repo.updatePrimary(validation.resolvedUrl, username, password)
                    // A new primary URL changes the warmup targets.
                    RemoteWarmupManager.refreshNow(this@CredentialsActivity)
                    Toast.makeText(
                        this@CredentialsActivity,
                        if (validation.fellBack) "✓ Saved — switched to HTTP (provider's HTTPS isn't trusted)"
                        else "✓ Credentials saved — refreshing content",
                        Toast.LENGTH_SHORT,
                    ).show()
                    finish()
                },
                onFailure = { error ->
                    showStatus(
                        "✗  ${error.message?.takeIf { it.isNotBlank() } ?: "Connection failed — check URL and try again"}",
                        isError = true,
                    )
                },
            )
        }
    }

    // ── Utilities ─────────────────────────────────────────────────────────────

    private fun setUiBusy(busy: Boolean) {
        btnSave.isEnabled     = !busy
        btnBack.isEnabled     = !busy
        inputBaseUrl.isEnabled     = !busy
        inputUsername.isEnabled    = !busy
        inputPassword.isEnabled    = !busy
        btnTogglePassword.isEnabled = !busy
        btnSave.text = if (busy) "Verifying…" else "Verify & Save"
    }

    /**
     * Single status bar message. isError → red tint, else amber tint.
     */
    private fun showStatus(msg: String, isError: Boolean) {
        credStatusText.text = msg
        credStatusText.setTextColor(if (isError) 0xFFFF4444.toInt() else 0xFFF0A500.toInt())
        credStatusText.visibility = View.VISIBLE
    }

    private fun renderCapacityHint() {
        val cap = DeviceCapability.maxProviders(this)
        val active = repo.list().size
        capacityHint.text = "Active providers: $active / $cap recommended for this device"
    }

    /**
     * Re-render the full provider list. One item_provider_row is inflated
     * per provider; the primary row and the other rows are bound separately.
     */
    private fun renderProviderList() {
        providerListContainer.removeAllViews()
        val providers = repo.list()
        if (providers.isEmpty()) {
            providerListEmpty.visibility = View.VISIBLE
            return
        }
        providerListEmpty.visibility = View.GONE

        val inflater = LayoutInflater.from(this)
        val extras = providers.drop(1)  // the first entry is the primary
        for (p in providers) {
            val row = inflater.inflate(R.layout.item_provider_row,
                providerListContainer, /*attachToRoot=*/ false)
            if (p.isPrimary) {
                bindPrimaryRow(row, p)
            } else {
                val subIdx = extras.indexOfFirst { it.id == p.id }
                bindProviderRow(row, p, subIdx, extras.size)
            }
            providerListContainer.addView(row)
        }
    }

    private fun bindPrimaryRow(row: View, p: Provider) {
        val status    = row.findViewById<TextView>(R.id.providerStatusDot)
        val name      = row.findViewById<TextView>(R.id.providerName)
        val typeBadge = row.findViewById<TextView>(R.id.providerTypeBadge)
        val stats     = row.findViewById<TextView>(R.id.providerStats)
        val btnBrowse = row.findViewById<TextView>(R.id.providerBtnBrowse)
        val btnEna    = row.findViewById<TextView>(R.id.providerToggleEnabled)
        val btnLive   = row.findViewById<TextView>(R.id.providerToggleLive)
        val btnVod    = row.findViewById<TextView>(R.id.providerToggleVod)
        val btnUp     = row.findViewById<TextView>(R.id.providerBtnUp)
        val btnDown   = row.findViewById<TextView>(R.id.providerBtnDown)
        val btnEdit   = row.findViewById<TextView>(R.id.providerBtnEdit)
        val btnDel    = row.findViewById<TextView>(R.id.providerBtnDelete)

        status.setTextColor(if (p.lastSyncOk) 0xFF4CAF50.toInt() else 0xFFFF5252.toInt())
        val displayLabel = p.name.takeIf { it.isNotBlank() }
            ?: hostOf(p.baseUrl).takeIf { it.isNotBlank() }
            ?: "Primary"
        name.text = displayLabel
        typeBadge.text = "PRIMARY"
        typeBadge.setTextColor(0xFF4CAF50.toInt())

        // Enabled / Live / VOD toggles.
        applyToggleState(btnEna,  "ENABLED", p.enabled)
        applyToggleState(btnLive, "LIVE",    p.useForLive)
        applyToggleState(btnVod,  "VOD",     p.useForVod)
        btnEna.setOnClickListener  { repo.setEnabled(p.id, !p.enabled);     refresh() }
        btnLive.setOnClickListener { repo.setUseForLive(p.id, !p.useForLive); refresh() }
        btnVod.setOnClickListener  { repo.setUseForVod(p.id, !p.useForVod);   refresh() }
        attachDpadOk(btnEna, btnLive, btnVod)

        stats.text = "Counting…"
        lifecycleScope.launch { loadPrimaryStats(stats, this@CredentialsActivity, p) }

        btnBrowse.setOnClickListener {
            ProviderContentActivity.start(this, p.id, displayLabel)
        }

        // The primary row cannot be reordered or deleted: those buttons are
        // faded out and unfocusable.
        btnUp.alpha = 0.25f
        btnDown.alpha = 0.25f
        btnUp.isFocusable = false
        btnDown.isFocusable = false

        btnDel.alpha = 0.25f
        btnDel.isFocusable = false
        btnEdit.setOnClickListener { showProviderDialog(editing = p) }
        attachDpadOk(btnEdit, btnBrowse)
    }

    /**
     * Bind one non-primary provider row. [idx] is its position among the
     * non-primary providers, [total] their count.
     */
    private fun bindProviderRow(row: View, p: Provider, idx: Int, total: Int) {
        val status    = row.findViewById<TextView>(R.id.providerStatusDot)
        val name      = row.findViewById<TextView>(R.id.providerName)
        val typeBadge = row.findViewById<TextView>(R.id.providerTypeBadge)
        val stats     = row.findViewById<TextView>(R.id.providerStats)
        val btnBrowse = row.findViewById<TextView>(R.id.providerBtnBrowse)
        val btnEna    = row.findViewById<TextView>(R.id.providerToggleEnabled)
        val btnLive   = row.findViewById<TextView>(R.id.providerToggleLive)
        val btnVod    = row.findViewById<TextView>(R.id.providerToggleVod)
        val btnUp     = row.findViewById<TextView>(R.id.providerBtnUp)
        val btnDown   = row.findViewById<TextView>(R.id.providerBtnDown)
        val btnEdit   = row.findViewById<TextView>(R.id.providerBtnEdit)
        val btnDel    = row.findViewById<TextView>(R.id.providerBtnDelete)

        status.setTextColor(if (p.lastSyncOk) 0xFF4CAF50.toInt() else 0xFFFF5252.toInt())
        val displayLabel = p.name.takeIf { it.isNotBlank() } ?: when (p.type) {
            Provider.Type.XTREAM -> hostOf(p.baseUrl).takeIf { it.isNotBlank() } ?: "Provider ${idx + 2}"
            Provider.Type.M3U    -> hostOf(p.m3uUrl).takeIf { it.isNotBlank() } ?: "Provider ${idx + 2}"
        }
        name.text = displayLabel
        typeBadge.text = if (p.type == Provider.Type.XTREAM) "XTREAM" else "M3U"
        stats.text = "Counting…"
        lifecycleScope.launch { loadProviderStats(stats, this@CredentialsActivity, p) }

        applyToggleState(btnEna,  "ENABLED", p.enabled)
        applyToggleState(btnLive, "LIVE",    p.useForLive)
        applyToggleState(btnVod,  "VOD",     p.useForVod)
        btnEna.setOnClickListener  { repo.setEnabled(p.id, !p.enabled);     refresh() }
        btnLive.setOnClickListener { repo.setUseForLive(p.id, !p.useForLive); refresh() }
        btnVod.setOnClickListener  { repo.setUseForVod(p.id, !p.useForVod);   refresh() }
        attachDpadOk(btnEna, btnLive, btnVod)

        // Reorder — clamp at the list ends, visually de-emphasize disabled moves
        btnUp.alpha = if (idx == 0) 0.35f else 1f
        btnDown.alpha = if (idx == total - 1) 0.35f else 1f
        btnUp.setOnClickListener {
            if (idx > 0) { repo.reorderProvider(p.id, -1); refresh() }
        }
        btnDown.setOnClickListener {
            if (idx < total - 1) { repo.reorderProvider(p.id, 1); refresh() }
        }

        btnEdit.setOnClickListener { showProviderDialog(editing = p) }

        // Long-press on EDIT offers to promote this provider to primary,
        // behind a confirm dialog.
        btnEdit.setOnLongClickListener {
            promptMakePrimary(p)
            true // consume — no short-click fires
        }

        btnDel.setOnClickListener { confirmDelete(p) }
        btnBrowse.setOnClickListener {
            ProviderContentActivity.start(this, p.id, displayLabel)
        }
        attachDpadOk(btnUp, btnDown, btnEdit, btnDel, btnBrowse)
    }

    private fun applyToggleState(view: TextView, label: String, isOn: Boolean) {
        view.text = (if (isOn) "✓ " else "✗ ") + label
        view.setTextColor(if (isOn) 0xFFFFFFFF.toInt() else 0x66FFFFFF.toInt())
    }

    /**
     * Make D-pad OK (on key up) perform a click on each of [views].
     */
    private fun attachDpadOk(vararg views: View) {
        for (v in views) {
            v.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP && isDpadOk(keyCode)) {
                    v.performClick(); true
                } else false
            }
        }
    }

    private fun confirmDelete(p: Provider) {
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Remove provider?")
            .setMessage(
                "Delete ${p.name.ifBlank { "this provider" }}? " +
                    "Any content unique to it will disappear from your library."
            )
            .setPositiveButton("Delete") { _, _ ->
                repo.deleteProvider(p.id)
                refresh()
                // The deleted provider's URL leaves the warmup targets.
                RemoteWarmupManager.refreshNow(this)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ── Make primary ────────────────────────────────────────────────────

    private fun promptMakePrimary(p: Provider) {
        if (p.isPrimary) return
        if (p.type != Provider.Type.XTREAM) {
            Toast.makeText(this, "Only Xtream providers can be made primary.", Toast.LENGTH_SHORT).show()
            return
        }
        val label = p.name.ifBlank { hostOf(p.baseUrl).ifBlank { "this provider" } }
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Make this the primary provider?")
            .setMessage(
                "Swap $label into the primary slot? The current primary will be moved to this slot.\n\n" +
                    "VOD favorites stored against the current primary will need to re-sync under the new " +
                    "credentials. Active playback will restart on the new primary."
            )
            .setPositiveButton("Swap") { _, _ -> executeMakePrimary(p) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun executeMakePrimary(p: Provider) {
        val label = p.name.ifBlank { hostOf(p.baseUrl).ifBlank { "this provider" } }
        val dlg = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog)
            .setTitle("Switching primary provider")
            .setMessage("Switching to $label…")
            .setCancelable(false)
            .create()
        dlg.show()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { repo.makePrimary(p.id) }
            refreshContentAfterSwap(dlg) { phase -> dlg.setMessage(phase) }
            dlg.dismiss()
            refresh()
            Toast.makeText(
                this@CredentialsActivity,
                "✓ $label is now the primary provider",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    /**
     * After a primary swap: drop the primary's cached content, reload the
     * merged live, movie and series catalogs, then refresh the warmup targets.
     * Each step reports its phase through [onPhase] on the main thread; a
     * failing catalog reload is logged and does not stop the later steps.
     */
    internal suspend fun refreshContentAfterSwap(
        dlg: AlertDialog,
        onPhase: (String) -> Unit,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val activity = this@CredentialsActivity
        val primaryId = "primary-xtream"
        val liveCache = PerProviderLiveCache(activity)
        val vodCache = PerProviderVodCache(activity)

        runCatching {
            withContext(Dispatchers.Main) { onPhase("Clearing cached content…") }
            liveCache.clear(primaryId)
            vodCache.clear(primaryId, PerProviderVodCache.Mode.MOVIES)
            vodCache.clear(primaryId, PerProviderVodCache.Mode.SERIES)
        }

        runCatching {
            withContext(Dispatchers.Main) { onPhase("Loading live channels…") }
            MergedLiveCatalog.load(activity)
        }.onFailure { Log.w("CredsSwap", "live refresh failed: ${it.message}") }

        runCatching {
            withContext(Dispatchers.Main) { onPhase("Loading movies…") }
            MergedVodCatalog.load(activity, MergedVodCatalog.Mode.MOVIES)
        }.onFailure { Log.w("CredsSwap", "movies refresh failed: ${it.message}") }

        runCatching {
            withContext(Dispatchers.Main) { onPhase("Loading series…") }
            MergedVodCatalog.load(activity, MergedVodCatalog.Mode.SERIES)
        }.onFailure { Log.w("CredsSwap", "series refresh failed: ${it.message}") }

        runCatching {
            withContext(Dispatchers.Main) { onPhase("Finishing up…") }
            RemoteWarmupManager.refreshNow(activity)
        }
    }

    internal fun refresh() {
        renderProviderList()
        renderCapacityHint()
    }

    // ── Add / edit provider dialog ──────────────────────────────────────

    /**
     * Opens the add/edit dialog. When adding and the device is already at its
     * recommended provider count, a capacity warning is shown first.
     */
    private fun showProviderDialog(editing: Provider?) {
        if (editing == null) {
            val extras = repo.extraCount()
            if (extras >= DeviceCapability.maxProviders(this) - 1) {
                AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Device capacity warning")
                    .setMessage(
                        "${DeviceCapability.reason(this)}\n\n" +
                            "Adding more providers may impact stability and load times. Continue anyway?"
                    )
                    .setPositiveButton("Add anyway") { _, _ -> openProviderDialog(null) }
                    .setNegativeButton("Cancel", null)
                    .show()
                return
            }
        }
        openProviderDialog(editing)
    }

    private fun openProviderDialog(existing: Provider?) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_add_provider, null)
        val modeXtream   = view.findViewById<TextView>(R.id.dlgModeXtream)
        val modeM3u      = view.findViewById<TextView>(R.id.dlgModeM3u)
        val xtreamFields = view.findViewById<View>(R.id.dlgXtreamFields)
        val m3uFields    = view.findViewById<View>(R.id.dlgM3uFields)
        val inputName    = view.findViewById<EditText>(R.id.dlgInputName)
        val inputUrl     = view.findViewById<EditText>(R.id.dlgInputBaseUrl)
        val inputUser    = view.findViewById<EditText>(R.id.dlgInputUsername)
        val inputPass    = view.findViewById<EditText>(R.id.dlgInputPassword)
        val inputM3u     = view.findViewById<EditText>(R.id.dlgInputM3uUrl)
        val inputEpg     = view.findViewById<EditText>(R.id.dlgInputEpgUrl)
        val status       = view.findViewById<TextView>(R.id.dlgStatusText)

        var mode = existing?.type ?: Provider.Type.XTREAM
        if (existing != null) {
            inputName.setText(existing.name)
            inputUrl.setText(existing.baseUrl)
            inputUser.setText(existing.username)
            inputPass.setText(existing.password)
            inputM3u.setText(existing.m3uUrl)
            inputEpg.setText(existing.epgXmlUrl)
        }

        fun applyModeUi() {
            xtreamFields.visibility = if (mode == Provider.Type.XTREAM) View.VISIBLE else View.GONE
            m3uFields.visibility = if (mode == Provider.Type.M3U) View.VISIBLE else View.GONE
            modeXtream.alpha = if (mode == Provider.Type.XTREAM) 1f else 0.5f
            modeM3u.alpha = if (mode == Provider.Type.M3U) 1f else 0.5f
        }

        applyModeUi()
        modeXtream.setOnClickListener { mode = Provider.Type.XTREAM; applyModeUi() }
        modeM3u.setOnClickListener { mode = Provider.Type.M3U; applyModeUi() }
        attachDpadOk(modeXtream, modeM3u)

        val dialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(if (existing == null) "Add Provider" else "Edit Provider")
            .setView(view)
            .setPositiveButton("Verify & Save", null)
            .setNegativeButton("Cancel", null)
            .create()

        // The positive button is re-wired after show so a failed check keeps the dialog open.
        dialog.setOnShowListener {
            val btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            btnPositive.setOnClickListener {
                val label = inputName.text.toString().trim()
                when (mode) {
                    Provider.Type.XTREAM -> {
                        val url  = inputUrl.text.toString().trim()
                        val user = inputUser.text.toString().trim()
                        val pass = inputPass.text.toString().trim()
                        if (url.isNotBlank() && user.isNotBlank() && pass.isNotBlank()) {
                            btnPositive.isEnabled = false
                            showDialogStatus(status, "Verifying…", false)
                            lifecycleScope.launch {
                                val result = withContext(Dispatchers.IO) {
                                    runCatching { XtreamClient.validateAndResolve(url, user, pass) }
                                }
                                btnPositive.isEnabled = true
                                result.fold(
                                    onSuccess = { validation ->
                                        val updated = existing?.copy(
                                            name = label,
                                            type = Provider.Type.XTREAM,
                                            baseUrl = validation.resolvedUrl,
                                            username = user,
                                            password = pass,
                                        ) ?: Provider(
                                            name = label,
                                            type = Provider.Type.XTREAM,
                                            baseUrl = validation.resolvedUrl,
                                            username = user,
                                            password = pass,
                                        )
                                        saveProvider(existing, updated)
                                        dialog.dismiss()
                                    },
                                    onFailure = { error ->
                                        showDialogStatus(
                                            status,
                                            "✗  ${error.message?.takeIf { it.isNotBlank() } ?: "Connection failed"}",
                                            true,
                                        )
                                    },
                                )
                            }
                            return@setOnClickListener
                        }
                        showDialogStatus(status, "URL, username, and password are required.", true)
                    }
                    Provider.Type.M3U -> {
                        val m3uUrl = inputM3u.text.toString().trim()
                        val epgUrl = inputEpg.text.toString().trim()
                        if (m3uUrl.isBlank()) {
                            showDialogStatus(status, "M3U Playlist URL is required.", true)
                            return@setOnClickListener
                        }
                        btnPositive.isEnabled = false
                        showDialogStatus(status, "Checking playlist…", false)
                        lifecycleScope.launch {
                            val result = withContext(Dispatchers.IO) { validateM3uUrl(m3uUrl) }
                            btnPositive.isEnabled = true
                            result.fold(
                                onSuccess = {
                                    val updated = existing?.copy(
                                        name = label,
                                        type = Provider.Type.M3U,
                                        m3uUrl = m3uUrl,
                                        epgXmlUrl = epgUrl,
                                    ) ?: Provider(
                                        name = label,
                                        type = Provider.Type.M3U,
                                        m3uUrl = m3uUrl,
                                        epgXmlUrl = epgUrl,
                                    )
                                    saveProvider(existing, updated)
                                    dialog.dismiss()
                                },
                                onFailure = { error ->
                                    showDialogStatus(
                                        status,
                                        "✗  ${error.message?.takeIf { it.isNotBlank() } ?: "Playlist check failed"}",
                                        true,
                                    )
                                },
                            )
                        }
                    }
                }
            }
        }
        dialog.show()
    }

    internal fun saveProvider(existing: Provider?, updated: Provider) {
        if (existing == null) {
            repo.addProvider(updated)
        } else {
            repo.updateProvider(updated)
        }
        Toast.makeText(
            this,
            if (existing == null) "✓ Provider added" else "✓ Provider updated",
            Toast.LENGTH_SHORT,
        ).show()
        refresh()
        RemoteWarmupManager.refreshNow(this)
    }

    internal fun showDialogStatus(view: TextView, msg: String, isError: Boolean) {
        view.text = msg
        view.setTextColor(if (isError) 0xFFFF4444.toInt() else 0xFFF0A500.toInt())
        view.visibility = View.VISIBLE
    }

    /**
     * Fetches the playlist and checks that it answers 2xx and that its
     * first characters start with #EXTM3U.
     */
    private fun validateM3uUrl(url: String): Result<Unit> = runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", "StreamApp/M3U-Validator")
        try {
            val code = conn.responseCode
            check(code in 200..299) { "HTTP $code" }
            val head = conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                val buf = CharArray(2048)
                val read = reader.read(buf, 0, 2048)
                String(buf, 0, read.coerceAtLeast(0))
            }
            check(head.trimStart().startsWith("#EXTM3U")) { "Response did not start with #EXTM3U" }
        } finally {
            conn.disconnect()
        }
    }

    private fun hostOf(url: String): String =
        runCatching { URI(url).host ?: "" }.getOrDefault("")

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun isDpadOk(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
}
