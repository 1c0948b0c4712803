package com.obrivio.tv.ui.tvbox

import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonParser
import com.obrivio.tv.R
import com.obrivio.tv.admin.SubscriptionCache
import com.obrivio.tv.data.AppPreferences
import com.obrivio.tv.data.ProviderReachability
import com.obrivio.tv.data.ProviderRepository
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Account screen: the primary login, a card per usable source, subscription status (cached first,
 * then live), per-provider subscription cards for secondaries, and device and app details.
 */
class AccountInfoActivity : AppCompatActivity() {

    private lateinit var providerUrl: TextView
    private lateinit var usernameView: TextView
    private lateinit var passwordView: TextView
    private lateinit var passwordToggle: TextView

    internal lateinit var subStatus: TextView
    internal lateinit var subExpiry: TextView
    private lateinit var subStatusLabel: TextView
    private lateinit var subConnections: TextView
    private lateinit var deviceModel: TextView
    private lateinit var deviceAndroid: TextView
    private lateinit var appVersion: TextView
    private lateinit var appBuild: TextView

    /**
     * This is reset to false on every bindStaticFields, along with the mask and the "Show" label.
     */
    private var passwordVisible = false

    private lateinit var subTrialRow: View

    private companion object

    /**
     * Renders a card per configured Xtream / M3U source that has
     * usable credentials, read from [ProviderRepository].
     */
    private fun renderSourceCards() {
        // A layout without this container skips the cards silently.
        val container = findViewById<LinearLayout>(R.id.accountSourcesContainer) ?: return
        // Clearing first lets the cards be rebuilt on every bind without duplicating rows.
        container.removeAllViews()
        // Only providers with usable credentials get a card.
        val allProviders = ProviderRepository.get(this).list()
        val providers = allProviders.filter { it.hasUsableCredentials() }
        val prefs = AppPreferences.get(this)
        android.util.Log.i(
            "AccountInfo",
            "renderSourceCards: list=${allProviders.size} usable=${providers.size} " +
                "primaryUser=${prefs.username.isNotBlank()} primaryPass=${prefs.password.isNotBlank()} " +
                "primaryUrl=${prefs.baseUrl.isNotBlank()}"
        )
        val countLabel = findViewById<TextView>(R.id.accountSourcesCountLabel)
        countLabel?.text = if (providers.isEmpty()) "SOURCES" else "SOURCES · ${providers.size}"
        if (providers.isEmpty()) {
            val empty = TextView(this).apply {
                text = "No sources yet — add one below."
                setTextColor(0xFF788699.toInt())
                textSize = 13f
                setPadding(
                    renderSourceCardsDp(4),
                    renderSourceCardsDp(6),
                    renderSourceCardsDp(4),
                    renderSourceCardsDp(6)
                )
            }
            container.addView(empty)
            return
        }
        // An unreadable reachability flag counts as reachable.
        val primaryReachable = runCatching {
            ProviderReachability.reachable
        }.getOrDefault(true)
        providers.forEach { provider ->
            val row = LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = ContextCompat.getDrawable(this.context, R.drawable.account_card_bg)
                setPadding(
                    renderSourceCardsDp(15),
                    renderSourceCardsDp(13),
                    renderSourceCardsDp(15),
                    renderSourceCardsDp(13)
                )
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = renderSourceCardsDp(10) }
            }
            val isPrimary = provider.isPrimary()
            // Amber dot only for an unreachable primary; green otherwise.
            val dotColor = if (isPrimary && !primaryReachable) 0xFFF2B34A.toInt() else 0xFF57C98A.toInt()
            val dot = View(this).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    renderSourceCardsDp(9),
                    renderSourceCardsDp(9)
                ).apply {
                    marginEnd = renderSourceCardsDp(12)
                }
                background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                    setColor(dotColor)
                }
            }
            row.addView(dot)
            val textColumn = LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            val rawName = provider.name.takeUnless { it.isBlank() }
            // A name that is blank after humanizing falls back to "Main Line" for the primary and
            // "Provider" for any other.
            val displayName = rawName?.let(::humanizeProviderName).orEmpty().ifBlank {
                if (isPrimary) "Main Line" else "Provider"
            }
            val nameView = TextView(this).apply {
                text = displayName
                setTextColor(0xFFEAF0F9.toInt())
                textSize = 15f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
            textColumn.addView(nameView)
            val isM3u = provider.type == com.obrivio.tv.data.Provider.Type.M3U
            val hostForTitle = runCatching {
                val raw = if (isM3u) provider.m3uUrl else provider.baseUrl
                java.net.URI(raw.trim()).host
            }.getOrNull()
            val typeLabel = TextView(this).apply {
                val tag = buildString {
                    if (isPrimary) append("PRIMARY · ")
                    append(if (isM3u) "M3U" else "XTREAM")
                }
                text = tag
                setTextColor(0xFF788699.toInt())
                textSize = 12f
                setPadding(0, renderSourceCardsDp(3), 0, 0)
            }
            textColumn.addView(typeLabel)
            if (isM3u) {
                textColumn.renderSourceCardsDetail(this, "Playlist", provider.m3uUrl)
            } else {
                textColumn.renderSourceCardsDetail(this, "URL", provider.baseUrl)
                textColumn.renderSourceCardsDetail(this, "User", provider.username)
            }
            row.addView(textColumn)
            container.addView(row)
        }
    }

    // ------------------------------------------------------------------ //
    //  Helpers
    // ------------------------------------------------------------------ //

    private fun android.content.Context.renderSourceCardsDp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    private fun LinearLayout.renderSourceCardsDetail(
        activity: AccountInfoActivity,
        label: String,
        value: String
    ) {
        addView(
            TextView(activity).apply {
                // A blank or whitespace-only value shows "—". Two lines with a middle ellipsis
                // keep both the scheme and the tail of a long URL visible.
                text = "$label  ${value.trim().ifBlank { "—" }}"
                setTextColor(0xFF9FB0C6.toInt())
                textSize = 12f
                setPadding(0, renderSourceCardsDp(4), 0, 0)
                setSingleLine(false)
                maxLines = 2
                ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
            }
        )
    }

    private fun bindStaticFields() {
        val prefs = AppPreferences.get(this)
        providerUrl.text = prefs.baseUrl.trim().ifBlank { "Not configured" }
        usernameView.text = prefs.username.trim().ifBlank { "—" }
        // The password is always masked on bind, and the flag and toggle label are reset with it
        // so the three stay in sync.
        passwordView.text = "••••••••"
        passwordVisible = false
        passwordToggle.text = "Show"
        // Wrapped so that a failure while building the cards does not stop the device and app
        // fields below from binding.
        runCatching { renderSourceCards() }
        // Trimming means that if both build fields are blank, the fallback label is used.
        val model = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        deviceModel.text = model.ifBlank { "Unknown device" }
        deviceAndroid.text = "Android ${Build.VERSION.RELEASE}"
        appVersion.text = "Version 11.1.8"
        appBuild.text = "Build 11228"
    }

    private fun bindCachedSubscription() {
        // Mode 0 is private. The file and keys are shared with fetchSubscriptionLive.
        val prefs = getSharedPreferences("sub_status_cache", 0)
        val cachedText = prefs.getString("status_text", null)
        val cachedState = prefs.getString("status_state", "unknown") ?: "unknown"
        // Only a previously cached text skips the "Checking…" placeholder.
        if (cachedText != null) {
            applySubscriptionUi(cachedText, cachedState)
        } else {
            subStatus.text = "Checking…"
            subExpiry.text = ""
            subStatusLabel.text = "Subscription"
        }
        bindConnectionsFromCache()
    }

    internal fun bindConnectionsFromCache() {
        val active = SubscriptionCache.activeConnections
        val max = SubscriptionCache.maxConnections
        // A max of zero or less shows "—". Otherwise the count is shown as "active / max active".
        subConnections.text = if (max > 0) "$active / $max active" else "—"
        // The trial row is shown only for trial accounts.
        val status = SubscriptionCache.status
        // The check is case-insensitive. A null status is treated as not a trial.
        val isTrial = status?.lowercase()?.contains("trial") == true
        subTrialRow.visibility = if (isTrial) View.VISIBLE else View.GONE
    }

    private fun fetchSubscriptionLive() {
        val prefs = AppPreferences.get(this)
        val base = prefs.baseUrl.trim()
        val user = prefs.username.trim()
        val pass = prefs.password.trim()
        // All three primary credentials are required. Without them, no request is made.
        if (base.isBlank() || user.isBlank() || pass.isBlank()) {
            subStatus.text = "Not configured"
            subExpiry.text = ""
            return
        }

        lifecycleScope.launch {
            // A null response leaves the screen showing the cached or "Checking…" text. So does
            // any parse failure caught below.
            val infoJson = withContext(Dispatchers.IO) { com.obrivio.tv.data.UpstreamProxy.getAccountInfo(base, user, pass) } ?: return@launch
            try {
                val info = JsonParser.parseString(infoJson).asJsonObject
                val userInfo = info.getAsJsonObject("user_info") ?: return@launch

                val authVal = getStr(userInfo, "auth")
                val status = getStr(userInfo, "status").uppercase()
                val expiryRaw = getStr(userInfo, "exp_date")
                val expiryDate = formatExpiry(expiryRaw)
                val isTrial = getStr(userInfo, "is_trial")
                val activeCon = getStr(userInfo, "active_cons")
                val maxCon = getStr(userInfo, "max_connections")
                val expSecs = expiryRaw.toLongOrNull() ?: 0L
                // exp_date is compared as Unix seconds, so the clock is reduced to seconds too.
                val nowSecs = System.currentTimeMillis() / 1000L

                // Persist the result so the next launch shows the last-known state.
                val prefsCache = getSharedPreferences("sub_status_cache", 0)
                // Branch order matters. A failed auth always wins. An ACTIVE status only counts
                // while the expiry is 0 (none) or still in the future. A non-numeric exp_date
                // parses to 0, so an ACTIVE account with it counts as active. With exp 1000 and
                // now 1_700_000_000, the third branch gives "inactive".
                val state = when {
                    authVal != "1" -> "inactive"
                    status == "ACTIVE" && (expSecs == 0L || expSecs > nowSecs) -> "active"
                    expSecs in 1..nowSecs -> "inactive"
                    status == "ACTIVE" && expiryDate.isBlank() -> "active"
                    else -> "inactive"
                }
                // A non-blank "last_update_ts" already in the cache is always reused, and the
                // server value is ignored. Only when nothing is stored is last_update read, and it
                // is kept only if it is epoch seconds above 1_700_000_000. Smaller or non-numeric
                // values give "Active".
                val updateText = runCatching { run {
                    // With no server_info block this returns "Active" without writing anything to
                    // the cache.
                    val opts = info.getAsJsonObject("server_info") ?: return@runCatching "Active"
                    val storedUpdate = prefsCache.getString("last_update_ts", "") ?: ""
                    opts.get("last_update").let { elem ->
                        if (elem != null && elem.isJsonPrimitive) {
                            storedUpdate.ifBlank {
                                val epochSecs = elem.asString.toLongOrNull()
                                val isEpoch = epochSecs != null && epochSecs > 1_700_000_000L
                                if (isEpoch) java.time.Instant.ofEpochSecond(epochSecs!!).toString() else "Active"
                            }
                        } else storedUpdate.ifBlank { "Active" }
                    }.also {
                        // Whatever string was chosen, "Active" included, is stored. Later fetches
                        // then return it unchanged.
                        prefsCache.edit()
                            .putString("last_update_ts", it)
                            .apply()
                    }
                }}.getOrDefault("Active")

                // These keys and the "sub_status_cache" file must match what
                // bindCachedSubscription reads. That is what makes the next launch show this
                // result before the network answers.
                prefsCache.edit()
                    .putString("status_text", updateText)
                    .putString("status_state", state)
                    .apply()
                // Re-render with the fresh values.
                subStatus.text = updateText
                when (state) {
                    "active" -> {
                        subStatus.setTextColor(0xFFEAE6E1.toInt())
                        subStatusLabel.text = "Registered Since"
                    }
                    "inactive" -> {
                        subStatus.setTextColor(0xFFFF8A80.toInt())
                        subStatusLabel.text = "Expired"
                    }
                    else -> {
                        subStatus.setTextColor(0xFFEAE6E1.toInt())
                        subStatusLabel.text = "Subscription"
                    }
                }
                subExpiry.text = when (state) {
                    "active" -> if (expiryDate.isNotBlank()) "Exp: $expiryDate" else "Reseller Account"
                    "inactive" -> if (expiryDate.isNotBlank()) "Exp: $expiryDate" else "Renew to continue streaming"
                    else -> "Could not verify"
                }

                // Raw server strings are shown as they are. Unlike bindConnectionsFromCache, there
                // is no "—" fallback here.
                subConnections.text = "$activeCon / $maxCon active"
                // Either is_trial == "1" or a status containing "TRIAL" shows the trial row.
                val isTrialLabel = isTrial == "1" || status.contains("TRIAL")
                subTrialRow.visibility = if (isTrialLabel) View.VISIBLE else View.GONE
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Fetches subscription info for every enabled secondary Xtream
     * provider and shows it in its own card.
     */
    private fun bindSecondaryProviderSubscriptions() {
        val container = findViewById<LinearLayout>(R.id.accountSubExtraProvidersContainer) ?: return
        container.removeAllViews()
        val secondaries = com.obrivio.tv.data.ProviderRepository.get(this)
            .list()
            // Only enabled non-primary Xtream rows with full credentials.
            .filter {
                // Only enabled, non-primary Xtream rows with all three credentials non-blank get a
                // subscription card.
                !it.isPrimary() &&
                it.enabled &&
                it.type == com.obrivio.tv.data.Provider.Type.XTREAM &&
                it.baseUrl.isNotBlank() &&
                it.username.isNotBlank() &&
                it.password.isNotBlank()
            }
        // With no secondaries, the whole container is hidden, not left empty.
        if (secondaries.isEmpty()) {
            container.visibility = android.view.View.GONE
            return
        }
        container.visibility = android.view.View.VISIBLE
        for (sec in secondaries) {
            // Fall back to a generic label when the name is blank.
            val displayName = sec.name.takeIf { it.isNotBlank() }
                ?.let(::humanizeProviderName)
                ?.ifBlank { "Secondary Provider" } ?: "Secondary Provider"
            // The card is added before the fetch, so it shows "Checking…" until its own coroutine
            // finishes. Each coroutine writes only to its own card, so the order of responses does
            // not matter.
            val card = inflateProviderCard(displayName)
            container.addView(card.root)
            lifecycleScope.launch {
                val infoJson = withContext(Dispatchers.IO) {
                    com.obrivio.tv.data.UpstreamProxy.getAccountInfo(
                        baseUrl = sec.baseUrl.trim(),
                        username = sec.username.trim(),
                        password = sec.password.trim()
                    )
                } ?: run {
                    // A null response marks only this card. The other secondaries keep loading.
                    card.status.text = "Could not verify"
                    return@launch
                }
                runCatching {
                    val obj = com.google.gson.JsonParser.parseString(infoJson).asJsonObject
                    val userInfo = obj.getAsJsonObject("user_info")
                    if (userInfo == null) {
                        card.status.text = "Could not verify"
                        // This return leaves the launch block from inside the inline runCatching,
                        // so the failure text stays.
                        return@launch
                    }
                    val authVal = getStr(userInfo, "auth")
                    val status = getStr(userInfo, "status").uppercase()
                    val expRaw = getStr(userInfo, "exp_date")
                    val maxCon = getStr(userInfo, "max_connections")
                    val activeCon = getStr(userInfo, "active_cons")
                    val isTrial = getStr(userInfo, "is_trial") == "1" || status.contains("TRIAL")
                    val expSecs = expRaw.toLongOrNull() ?: 0L
                    val nowSecs = System.currentTimeMillis() / 1000L
                    // Stricter than the primary check. There is no fallback branch, so anything
                    // other than auth "1", status ACTIVE and a zero or future expiry shows
                    // "Expired".
                    val isActive = authVal == "1" && status == "ACTIVE" &&
                        (expSecs == 0L || expSecs > nowSecs)
                    card.status.text = if (isActive) "Active" else "Expired"
                    card.status.setTextColor(
                        if (isActive) 0xFF53C07A.toInt() else 0xFFFF8A80.toInt()
                    )
                    card.detail.text = if (isActive) {
                        if (isTrial) {
                            "Trial — exp. ${formatExpiry(expRaw)}"
                        } else {
                            "Exp: ${formatExpiry(expRaw)}"
                        }
                    } else {
                        "Renew to continue streaming"
                    }
                    // A blank or "0" max hides the counter. For example, "1" and "2" give "1 / 2
                    // active".
                    card.connections.text = if (maxCon.isNotBlank() && maxCon != "0")
                        "$activeCon / $maxCon active"
                    else
                        "—"
                }.onFailure {
                    // Malformed response: mark the card as unverified.
                    card.status.text = "Could not verify"
                }
            }
        }
    }

    // ------------------------------------------------------------------ //
    //  Provider name helpers
    // ------------------------------------------------------------------ //

    /**
     * Cleans up admin-typed provider names by stripping trailing
     * separators (`_`, `-`, `.`, ` `) and applying brand-specific
     * casing on known vendors.
     */
    private fun humanizeProviderName(raw: String): String {
        // Whitespace is trimmed first, then trailing separators. "trex_ " becomes "trex", and then
        // "TRex". "My-Line--" becomes "My-Line".
        val trimmed = raw.trim().trimEnd('_', '-', '.', ' ')
        // An all-separator name such as "___" yields "", which lets callers fall back to their
        // default label.
        if (trimmed.isBlank()) return ""
        return when (trimmed.lowercase()) {
            "trex" -> "TRex"
            else -> trimmed
        }
    }

    // ------------------------------------------------------------------ //
    //  Provider card inflation
    // ------------------------------------------------------------------ //

    /** Builds a provider card: name label, status, detail line and
     *  connection counter. */
    private fun inflateProviderCard(providerName: String): ProviderCard {
        val ctx = this
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(ctx, R.drawable.account_card_bg)
            setPadding(dp(20), dp(20), dp(20), dp(20))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(12) }
        }
        val eyebrow = TextView(ctx).apply {
            text = providerName.uppercase(Locale.getDefault())
            setTextColor(0xFF4488FF.toInt())
            textSize = 10f
            letterSpacing = 0.1f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            // A freshly created TextView has no layout params yet, so the fallback creates them
            // before the margin is set.
            layoutParams = (layoutParams as? LinearLayout.LayoutParams
                ?: LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )).apply { bottomMargin = dp(8) }
        }
        root.addView(eyebrow)
        val status = TextView(ctx).apply {
            text = "Checking…"
            setTextColor(0x88FFFFFF.toInt())
            textSize = 22f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            layoutParams = (layoutParams as? LinearLayout.LayoutParams
                ?: LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )).apply { bottomMargin = dp(4) }
        }
        root.addView(status)
        val detail = TextView(ctx).apply {
            text = ""
            setTextColor(0x88FFFFFF.toInt())
            textSize = 13f
            layoutParams = (layoutParams as? LinearLayout.LayoutParams
                ?: LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )).apply { bottomMargin = dp(14) }
        }
        root.addView(detail)
        // Connection counter row.
        val connRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        val connLabel = TextView(ctx).apply {
            text = "Connections"
            setTextColor(0x55FFFFFF.toInt())
            textSize = 12f
            // A fixed 140dp label column with the value taking the remaining width keeps the
            // counters aligned across cards.
            layoutParams = LinearLayout.LayoutParams(dp(140), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val connValue = TextView(ctx).apply {
            text = "—"
            setTextColor(0xCCFFFFFF.toInt())
            textSize = 12f
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        connRow.addView(connLabel)
        connRow.addView(connValue)
        root.addView(connRow)

        // The returned references let the coroutine in bindSecondaryProviderSubscriptions update
        // the card after it has been added.
        return ProviderCard(root, status, detail, connValue)
    }
}
