package com.obrivio.tv.data

import android.content.Context
import java.util.Locale

/**
 * Language + quality variants for a movie.
 *
 * Variants are the individual provider VOD items whose normalized movie key matches the
 * requested movie. Language and quality are detected purely from item names and
 * category names.
 */
object VodVariantResolver {
    data class Lang(val code: String, val label: String)
    val ENGLISH = Lang("en", "English")

    data class Variant(val item: VodItem, val lang: Lang, val is4k: Boolean) {
        val quality get() = if (is4k) "4K" else "HD"
    }

    private data class LangDef(val lang: Lang, val strong: Set<String>, val soft: Set<String>, val words: List<String>)

    private val LANG_DEFS = listOf(
        LangDef(Lang("fr", "Français"), setOf("VF", "VFF", "VFQ", "VOF", "TRUEFRENCH"), setOf("FR", "FRA"), listOf("french", "français", "francais")),
        LangDef(Lang("es", "Español"), setOf("LATINO", "CASTELLANO"), setOf("ES", "ESP"), listOf("spanish", "español", "espanol", "castellano")),
        LangDef(Lang("it", "Italiano"), emptySet(), setOf("ITA"), listOf("italian", "italiano")),
        LangDef(Lang("de", "Deutsch"), emptySet(), setOf("GER", "DEU"), listOf("german", "deutsch")),
        LangDef(Lang("pt", "Português"), emptySet(), setOf("POR"), listOf("portuguese", "portugues")),
        LangDef(Lang("tr", "Türkçe"), emptySet(), setOf("TUR"), listOf("turkish")),
        LangDef(Lang("ru", "Русский"), emptySet(), setOf("RUS"), listOf("russian")),
        LangDef(Lang("nl", "Nederlands"), emptySet(), setOf("NLD"), listOf("nederlands")),
    )

    // Leading provider tag in upper case, e.g. "FR | ", "[VF] ", "EN| ".
    private val PREFIX_TAG = Regex("^\\s*[|\\[]?\\s*([A-Z0-9][A-Z0-9+\\-.]{0,11})\\s*[|:\\-\u2013\u2014\\]]\\s+")
    // Subtitle markers disable the soft-code and word-based detection.
    private val SUB_MARKER = Regex("\\b(sub|subs|subbed|subtitle|subtitles|vostfr|vost|multisub)\\b", RegexOption.IGNORE_CASE)

    private fun tokensOf(s: String?): Set<String> =
        (s ?: "").split(Regex("[^A-Za-z0-9]+")).filter { it.isNotBlank() }.map { it.uppercase(Locale.ROOT) }.toSet()

    private fun detectLang(name: String, category: String?): Lang {
        // Only tokens from the first leading tag count for codes, so "FR" later in the title never
        // triggers a soft match.
        val tagTokens = tokensOf(PREFIX_TAG.find(name)?.groupValues?.getOrNull(1))
        val full = "$name ${category ?: ""}"
        val subbed = SUB_MARKER.containsMatchIn(full)
        // 1) Language-specific audio/prefix codes decide first (a VF item is the French
        //    version even if an incidental subtitle language is mentioned later).
        for (d in LANG_DEFS) if (tagTokens.any { it in d.strong }) return d.lang
        if (!subbed) {
            // 2) Generic region codes / language words only when it isn't a subbed item.
            for (d in LANG_DEFS) {
                if (tagTokens.any { it in d.soft }) return d.lang
                // Word matches are case-insensitive substrings of the name plus category, so the
                // first entry in LANG_DEFS wins when several match.
                if (d.words.any { full.contains(it, ignoreCase = true) }) return d.lang
            }
        }
        return ENGLISH
    }

    private fun searchTermFor(name: String): String {
        var s = name.trim()
        // Strips up to two stacked leading tags; for example, "FR | Movie (2019) 4K" becomes
        // "Movie" after the later steps.
        repeat(2) { s = PREFIX_TAG.replaceFirst(s, "") }
        s = s.replace(Regex("[(\\[][^)\\]]*[)\\]]"), " ")
        s = s.replace(Regex("\\b(4k|uhd|fhd|hd|sd|hevc|2160p?|1080p|720p|480p)\\b", RegexOption.IGNORE_CASE), " ")
        // Drops four-digit years from 1900 to 2099.
        s = s.replace(Regex("\\b(19|20)\\d{2}\\b"), " ")
        return s.replace(Regex("\\s+"), " ").trim()
    }

    fun movieVariants(ctx: Context, canonicalName: String): List<Variant> {
        // The normalized key has the form "base|suffix". Only items with the same base are
        // matched, and when both keys carry a suffix, the suffixes must agree too.
        val norm = MergedVodCatalog.normalizeMovieKey(canonicalName)
        if (norm.isBlank()) return emptyList()
        val targetName = norm.substringBefore("|")
        val targetYear = norm.substringAfter("|", "")
        if (targetName.isBlank()) return emptyList()
        val q = searchTermFor(canonicalName)
        if (q.isBlank()) return emptyList()
        // Database, search or category failures all yield an empty result rather than an
        // exception.
        val dao = runCatching { VodDatabase.get(ctx) }.getOrNull() ?: return emptyList()
        val matches = runCatching { dao.search("primary-xtream", "movies", q, 500) }.getOrDefault(emptyList())
        val byId = runCatching { dao.categories("primary-xtream", "movies").associate { it.id to it.name } }.getOrDefault(emptyMap())
        val variants = matches.mapNotNull { item ->
            val itemNorm = MergedVodCatalog.normalizeMovieKey(item.name)
            if (itemNorm.substringBefore("|") != targetName) return@mapNotNull null
            val year = itemNorm.substringAfter("|", "")
            // A blank suffix on either side counts as a match.
            if (targetYear.isNotBlank() && year.isNotBlank() && year != targetYear) return@mapNotNull null
            val cat = byId[item.categoryId]
            Variant(item, detectLang(item.name, cat), VodUrlResolver.looksFourK(item.name, cat))
        }
        // One entry per language and quality pair, keeping the first in search order that has a
        // playable URL, otherwise the group's first item.
        val grouped = variants.groupBy { it.lang.code to it.is4k }.values.map { group ->
            group.firstOrNull { it.item.playableUrl.isNotBlank() } ?: group.first()
        }
        // English sorts first because false orders before true, then the others by label, with 4K
        // ahead of HD within each language.
        return grouped.sortedWith(compareBy({ it.lang.code != "en" }, { it.lang.label }, { !it.is4k }))
    }

    // Classifiers that work on a single name without building full Variants.
    fun languageOf(name: String, category: String?): Lang = detectLang(name, category)
    fun is4kListing(name: String, category: String?): Boolean = VodUrlResolver.looksFourK(name, category)

    fun languagesOf(variants: List<Variant>): List<Lang> =
        variants.map { it.lang }.distinctBy { it.code }

    fun qualitiesFor(variants: List<Variant>, langCode: String): List<Variant> =
        variants.filter { it.lang.code == langCode }.distinctBy { it.is4k }

    fun pick(variants: List<Variant>, langCode: String, want4k: Boolean): Variant? {
        // An unknown language code falls back to all variants, and a missing quality falls back to
        // the first of them, so this is null only when the list is empty.
        val lang = variants.filter { it.lang.code == langCode }.ifEmpty { variants }
        return lang.firstOrNull { it.is4k == want4k } ?: lang.firstOrNull()
    }
}
