package com.obrivio.tv.guide

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import com.obrivio.tv.data.FollowRuleStore
import kotlin.math.max
import kotlin.math.min

/**
 * Строка одного канала TV Guide: все передачи рисуются напрямую на Canvas.
 *
 * Рисует:
 *  - Блоки передач с фоном и границами между ними
 *  - Accent-полосу слева у текущей передачи
 *  - Progress-бар текущей передачи
 *  - PPV-события и название события/канала в пустых слотах
 *  - Значок архива и точки записи/подписки справа сверху
 *  - Длительность, название и описание передачи
 *  - Линию текущего времени
 *  - Подсветку строки при фокусе канала
 */
class GuideProgramRowView(context: Context) : View(context) {

    // Параметры строки
    var streamId: String = ""
    var startTimeMs: Long = 0L
    var pxPerMin: Float = 0f
    var isHighlighted: Boolean = false
    var channelName: String = ""

    /** Индекс передачи в фокусе в списке передач канала (-1 = нет). */
    var focusedProgramIdx: Int = -1

    private val dm = context.resources.displayMetrics

    // Фон строки
    private val rowBgNormal = Paint().apply { color = Color.parseColor("#111128") }
    private val rowBgSelect = Paint().apply { color = Color.parseColor("#1E1E40") }   // highlighted row

    // Ячейки передач: прошедшие, текущая, будущие.
    // Текущая в выделенной строке — светлее.
    private val cellBgPast    = Paint().apply { color = Color.parseColor("#18182E") }
    private val cellBgNow     = Paint().apply { color = Color.parseColor("#1A3258") }
    private val cellBgFuture  = Paint().apply { color = Color.parseColor("#1C1C35") }
    private val cellBgSelNow  = Paint().apply { color = Color.parseColor("#1E3A6E") }
    // Гэпы (пустые слоты без EPG)
    private val gapBgPast     = Paint().apply { color = Color.parseColor("#111120") }
    private val gapBgFuture   = Paint().apply { color = Color.parseColor("#141425") }

    // Пустой слот с PPV-событием или названием события
    private val cellBgEvent   = Paint().apply { color = Color.parseColor("#1A2840") }

    // Границы ячеек
    private val borderPaint   = Paint().apply {
        color = Color.parseColor("#2C2C48")
        style = Paint.Style.STROKE
        strokeWidth = dm.density * 1f
    }
    // Границы гэпов
    private val gapBorderPaint = Paint().apply {
        color = Color.parseColor("#1E1E38")
        style = Paint.Style.STROKE
        strokeWidth = dm.density * 1f
    }

    // Полоса текущей передачи
    private val nowAccentPaint  = Paint().apply { color = Color.parseColor("#F0A500") }
    // Обводка всего блока передачи в фокусе — только контур, без замены фона
    private val focusBorderPaint = Paint().apply {
        color = Color.parseColor("#F0A500")  // тот же цвет что nowAccent
        style = Paint.Style.STROKE
        strokeWidth = dm.density * 3f  // толще borderPaint
    }
    // Progress-бар текущей передачи
    private val progressPaint   = Paint().apply { color = Color.parseColor("#0077CC") }
    private val nowLinePaint    = Paint().apply { color = Color.parseColor("#FF6B35"); strokeWidth = dm.density * 2f }

    // Текст
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#CCFFFFFF")
        textSize = dm.density * 12f
    }
    private val titlePaintDim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#88FFFFFF")
        textSize = dm.density * 12f
    }
    private val descPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#77FFFFFF")
        textSize = dm.density * 10f
    }
    private val durationPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#66FFFFFF")
        textSize = dm.density * 10f
        textAlign = Paint.Align.RIGHT
    }
    // Текущая передача — время выделено цветом
    private val durationPaintNow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#AAF0A500")
        textSize = dm.density * 10f
        textAlign = Paint.Align.RIGHT
    }
    // Название канала в пустом слоте — тусклее основного текста
    private val gapTitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#66FFFFFF")
        textSize = dm.density * 11f
        textSkewX = -0.1f
    }
    // Название события в пустом слоте
    private val titlePaintEvent = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E8A400")
        textSize = dm.density * 12f
    }
    private val dividerPaint = Paint().apply { color = Color.parseColor("#0A0A1A") }

    // Значок "есть архив"
    private val archivePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#99FFD84D")  // 60% alpha
        textSize = dm.density * 9f
        textAlign = Paint.Align.RIGHT
    }

    // Точки записи/подписки (мелкие, справа сверху блока)
    private val recordDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF3B30")
        style = Paint.Style.FILL
    }
    private val followDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4FA3FF")
        style = Paint.Style.FILL
    }

    // === Кэш состояния рекорда/follow для быстрой отрисовки ===
    companion object {
        // Ключи запланированных записей: "prog:<sid>:<startMs>"
        @Volatile private var recordKeys: Set<String> = emptySet()
        // Set нормализованных keys follow-правил
        @Volatile private var followedNorm: Set<String> = emptySet()
        // Set нормализованных keys follow-правил с record=true
        @Volatile private var followedRecordNorm: Set<String> = emptySet()
        // Время последнего обновления кэша (не чаще 1 раза в 2 секунды)
        @Volatile private var markerCacheAtMs: Long = 0L

        /** Ленивое обновление кэша маркеров записи/подписки, не чаще 1 раза в 2 секунды. */
        fun ensureMarkerCache(ctx: Context) {
            val now = SystemClock.elapsedRealtime()
            if (now - markerCacheAtMs < 2000) return
            // The timestamp is set before reading, so a failed read is not retried for 2 seconds
            // and calls made meanwhile keep the previous sets.
            markerCacheAtMs = now
            // Every key in the alarms preferences counts as a record key; any failure leaves an
            // empty set, so no record dots are drawn.
            recordKeys = runCatching {
                ctx.getSharedPreferences("hudson_manual_rec_alarms", Context.MODE_PRIVATE)
                    .all.keys.toHashSet()
            }.getOrDefault(emptySet())
            val all = runCatching { FollowRuleStore.all(ctx) }
                .getOrDefault(emptyList())
            followedNorm = all.map { it.key }.toHashSet()
            followedRecordNorm = all.filter { it.record }.map { it.key }.toHashSet()
        }

        fun invalidateMarkers() {
            // A zero timestamp makes the next ensureMarkerCache call reload both sets.
            markerCacheAtMs = 0L  // force refresh при следующем onDraw
        }
    }

    private fun willRecord(sid: String, startMs: Long, endMs: Long, title: String): Boolean {
        // Для прошедших программ маркер не показываем.
        val now = System.currentTimeMillis()
        // Only programs that have already ended are skipped; an endMs of 0 or below is not treated
        // as ended, so the marker can still appear.
        if (endMs in 1 until now) return false
        // Matches only if the key was built with exactly this stream id and program start, or if a
        // record-enabled follow rule has the same normalized title.
        return recordKeys.contains("prog:$sid:$startMs") ||
               followedRecordNorm.contains(FollowRuleStore.normalize(title))
    }
    private fun isFollowed(title: String): Boolean =
        followedNorm.contains(FollowRuleStore.normalize(title))

    private val minWidthDuration get() = dm.density * 40f  // Минимум для показа длительности
    private val minWidthDesc get() = dm.density * 150f     // Минимум для показа описания
    private val nowAccentWidth get() = dm.density * 3f     // Ширина цветной полосы текущей передачи

    // ─────────────────────────────────────────────────────────────────────────
    //  КЭШ ОТФИЛЬТРОВАННОГО СПИСКА — чтобы не фильтровать и не сортировать на каждом кадре
    // ─────────────────────────────────────────────────────────────────────────
    private var cachedFor: List<TvGuideEpgManager.GuideProgram>? = null
    private var cachedVisible: List<TvGuideEpgManager.GuideProgram>? = null
    private var cachedStartMs: Long = -1L
    private var cachedWidth:   Int   = -1
    private var cachedPxPerMin: Float = -1f
    private var cachedStreamId: String = ""

    override fun onDraw(canvas: Canvas) {
        // Until a scale and start time are set, nothing is drawn, not even the row background.
        if (pxPerMin <= 0f || startTimeMs == 0L) return

        // Ленивое обновление кэша маркеров (не чаще раза в 2 секунды)
        ensureMarkerCache(context)

        // Фон строки. Для выделенной — чуть светлее.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(),
            if (isHighlighted) rowBgSelect else rowBgNormal)

        val now = System.currentTimeMillis()
        val borderSize = dm.density * 1.5f
        val progressH = dm.density * 3f

        // Конец видимой зоны
        val visibleEndMs = startTimeMs + (width / pxPerMin * 60_000f).toLong()

        // ── Получаем данные EPG ──
        val rawProgs = TvGuideEpgManager.get(streamId)

        // ── PPV-события (пилюли) — только если EPG пуст ──
        val ppvEvents = if (rawProgs.isEmpty()) {
            // A parser failure or an empty result both fall back to rawProgs, which is empty here,
            // so the whole row becomes gap blocks.
            runCatching {
                PpvEventParser.pillsFor(channelName)
            }.getOrNull()?.takeIf { it.isNotEmpty() }
        } else null

        // The first pill drives the gap label; with no PPV list cur is null and the label comes
        // from the channel name.
        val cur: TvGuideEpgManager.GuideProgram? = ppvEvents?.firstOrNull()
        val progs: List<TvGuideEpgManager.GuideProgram> = ppvEvents ?: rawProgs
        val curVisible = cur != null && cur.endMs > startTimeMs && cur.startMs < visibleEndMs

        // Подпись и стиль пустых слотов
        val curLabel: String
        val isEvent: Boolean
        // When the PPV pill is on screen, curLabel stays empty, so gaps fall back to the channel
        // name in the plain gap style.
        if (cur != null && !curVisible) {
            // PPV-событие вне видимой зоны — его название показываем в пустых слотах.
            val descPart = cur.subTitle?.takeIf { it.isNotBlank() }?.let { " • $it" } ?: ""
            curLabel = (cur.title + descPart).trim()
            isEvent = true
        } else if (cur == null) {
            // Название события из channelName (если есть префикс "...: ").
            val evName = extractEventTitle(channelName)
            curLabel = evName
            // Only true when a ": " prefix was actually cut off and something remains, e.g. "BA /
            // VAL: Barcelona vs Valencia"; a name without ": " gives false.
            isEvent = evName != channelName.trim() && evName.isNotBlank()
        } else {
            curLabel = ""
            isEvent = false
        }

        // ── Кэшированный отфильтрованный и отсортированный список ──
        // Пересчёт только при смене списка, начала шкалы, ширины, масштаба или канала.
        var cachedVisible = this@GuideProgramRowView.cachedVisible
        // The list is compared by identity, so a new list instance from the manager triggers a
        // re-filter, while changes made inside the same list instance are not picked up until the
        // start, width, scale or channel changes.
        if (cachedVisible == null || cachedFor !== progs ||
            cachedStartMs != startTimeMs || cachedWidth != width ||
            cachedPxPerMin != pxPerMin || cachedStreamId != streamId) {
            cachedVisible = progs
                .filter { it.endMs > startTimeMs && it.startMs < visibleEndMs }
                .sortedBy { it.startMs }
            this@GuideProgramRowView.cachedVisible = cachedVisible
            cachedFor = progs
            cachedStartMs = startTimeMs
            cachedWidth = width
            cachedPxPerMin = pxPerMin
            cachedStreamId = streamId
        }

        /** Рисует блок для свободного временного разрыва между передачами.
         *  Подпись — название события или, если его нет, имя канала. */
        fun drawGapBlock(startMs: Long, endMs: Long) {
            val left   = max(0f, ((startMs - startTimeMs) / 60_000f * pxPerMin))
            val right  = min(width.toFloat(), ((endMs - startTimeMs) / 60_000f * pxPerMin))
            // Gaps narrower than 2 dp are skipped, matching the minimum width for program blocks.
            if (right - left < dm.density * 2) return
            val isPast = endMs <= now
            val bg = when {
                isEvent -> cellBgEvent
                isPast  -> gapBgPast
                else    -> gapBgFuture
            }
            val tp = if (isEvent) titlePaintEvent else gapTitlePaint
            val gapLabel = curLabel.ifBlank { channelName.trim() }
            rect.set(left + borderSize, borderSize, right - borderSize, height.toFloat() - borderSize)
            canvas.drawRect(rect, bg)
            canvas.drawRect(rect, gapBorderPaint)
            if (gapLabel.isNotBlank()) {
                val tx = left + borderSize + dm.density * 6f
                val ty = height / 2f + gapTitlePaint.textSize * 0.35f
                canvas.save()
                // Clipping keeps the label inside its own block instead of spilling into the next
                // one.
                canvas.clipRect(left + borderSize + dm.density * 4f, 0f,
                    right - borderSize - dm.density * 2f, height.toFloat())
                canvas.drawText(gapLabel, tx, ty, tp)
                canvas.restore()
            }
        }

        // ── Отрисовка блоков передач ──
        var lastEnd = startTimeMs

        // Подсвечиваем блок по startMs передачи в фокусе.
        val focusedProgStart: Long? = if (focusedProgramIdx >= 0)
            // focusedProgramIdx indexes the unfiltered list (PPV pills or raw EPG), not
            // cachedVisible, so the block is matched by start time; an index out of range gives
            // null and no outline.
            progs.getOrNull(focusedProgramIdx)?.startMs else null

        for (p in cachedVisible) {
            // Заполняем gap перед этой передачей
            if (p.startMs > lastEnd) drawGapBlock(lastEnd, p.startMs)

            val pStartX = ((p.startMs - startTimeMs) / 60_000f * pxPerMin)
            val pEndX   = ((p.endMs   - startTimeMs) / 60_000f * pxPerMin)
            val left    = max(0f, pStartX)
            val right   = min(width.toFloat(), pEndX)
            val pW      = right - left
            // Слишком узкий блок не рисуем
            if (pW >= dm.density * 2) {
                val isNow  = p.startMs <= now && p.endMs > now
                val isPast = p.endMs < now

                // ── Фон ячейки ──
                val bgP = when {
                    // Past is checked first, so only programs still running get the now colors.
                    isPast -> cellBgPast
                    isNow  -> if (isHighlighted) cellBgSelNow else cellBgNow
                    else   -> cellBgFuture
                }
                rect.set(left + borderSize, borderSize, right - borderSize, height.toFloat() - borderSize)
                canvas.drawRect(rect, bgP)
                canvas.drawRect(rect, borderPaint)

                // ── Обводка по всему блоку для передачи в фокусе ──
                if (focusedProgStart != null && p.startMs == focusedProgStart) {
                    // Drawn after the regular border, so the 3 dp outline covers it.
                    canvas.drawRect(rect, focusBorderPaint)
                }

                // ── Левая полоса текущей передачи ──
                if (isNow) {
                    // The accent stops above the progress bar so the two do not overlap.
                    canvas.drawRect(left + borderSize, borderSize,
                        left + borderSize + nowAccentWidth, height.toFloat() - borderSize - progressH,
                        nowAccentPaint)
                }

                // ── Progress-бар ──
                if (isNow) {
                    // The x position of the current time on the same
                    // scale as pStartX; the bar runs from the block start to that line, clamped
                    // inside the block.
                    val nowPosX = (now - startTimeMs) / 60_000f * pxPerMin
                    val pLeft   = max(left + borderSize, pStartX)
                    val pRight  = min(nowPosX, right - borderSize)
                    if (pRight > pLeft) {
                        canvas.drawRect(pLeft, height.toFloat() - borderSize - progressH,
                            pRight, height.toFloat() - borderSize, progressPaint)
                    }
                }

                // ── Текст ──
                val textLeft = if (isNow) nowAccentWidth + (left + borderSize) + dm.density * 4f
                               else dm.density * 6f + (left + borderSize)
                val textRight = right - borderSize - dm.density * 2f

                // Duration needs at least 40 dp of block width and the description at least 150
                // dp.
                val showDuration = pW >= minWidthDuration
                val showDesc     = pW >= minWidthDesc && p.description.isNotBlank()

                val baselineY = if (showDesc) {
                    // Вертикальный стек: title → desc
                    val contentH = height.toFloat() - progressH - borderSize * 2
                    val lineH    = dm.density * 3f
                    val totalH   = titlePaint.textSize + lineH + descPaint.textSize
                    // With density 1, height 60, borderSize 1.5 and progressH 3: contentH 54,
                    // totalH 25, so the title baseline is 1.5 + 14.5 + 12 = 28.
                    borderSize + (contentH - totalH) / 2f + titlePaint.textSize  // baseline первой строки
                } else {
                    // Только title — по центру
                    val contentH = height.toFloat() - progressH - borderSize * 2
                    // Same numbers with title only: 1.5 + (54 + 12) / 2 = 34.5.
                    borderSize + (contentH + titlePaint.textSize) / 2f
                }

                // Рисуем длительность (справа, на линии заголовка)
                if (showDuration) {
                    // Uses the full program length, not the visible part, so a block clipped at
                    // the left edge still shows its real duration.
                    val dur = formatDuration(p.endMs - p.startMs)
                    val durPaint = if (isNow) durationPaintNow else durationPaint
                    canvas.save()
                    canvas.clipRect(textLeft, 0f, textRight, height.toFloat())
                    canvas.drawText(dur, textRight, baselineY, durPaint)
                    canvas.restore()
                }

                // Рисуем заголовок
                val tp = if (isPast) titlePaintDim else titlePaint
                canvas.save()
                canvas.clipRect(textLeft, 0f, textRight, height.toFloat())
                canvas.drawText(p.title, textLeft, baselineY, tp)
                canvas.restore()

                // Рисуем описание под заголовком (если есть место)
                if (showDesc) {
                    val descBaseline = baselineY + dm.density * 3f + descPaint.textSize
                    // Переводы строк → пробелы, в начале убираем кавычки и пробелы
                    val clean = p.description
                        .replace('\n', ' ')
                        .trimStart('"', ' ')
                    // Long descriptions are cut to 80 characters plus an ellipsis; the clip below
                    // still trims anything wider than the block.
                    val desc = if (clean.length > 80) clean.take(80) + "…" else clean
                    canvas.save()
                    canvas.clipRect(textLeft, 0f, textRight, height.toFloat())
                    canvas.drawText(desc, textLeft, descBaseline, descPaint)
                    canvas.restore()
                }

                // ── Иконка "есть архив" — в правом-верхнем углу блока, мелко ──
                if (p.hasArchive && pW >= minWidthDuration) {
                    canvas.save()
                    canvas.clipRect(left, 0f, right - borderSize, height.toFloat())
                    val r = right - borderSize - dm.density * 4f
                    val b = borderSize + archivePaint.textSize + dm.density * 2f
                    canvas.drawText("⏮", r, b, archivePaint)
                    canvas.restore()
                }

                // ── Маркеры записи / подписки в правом-верхнем углу (рядом с архивом) ──
                if (pW >= minWidthDuration) {
                    val willRec = willRecord(streamId, p.startMs, p.endMs, p.title)
                    val followed = isFollowed(p.title)
                    if (willRec || followed) {
                        val r0 = dm.density * 3f
                        val cy = borderSize + r0 + dm.density * 3f
                        var cx = right - borderSize - dm.density * 5f
                        // Shifts the dots 13 dp left to leave room for the archive glyph.
                        if (p.hasArchive) cx -= dm.density * 13f  // сдвигаем влево от ⏮
                        if (willRec) {
                            canvas.drawCircle(cx, cy, r0, recordDotPaint)
                            // The follow dot sits left of the record dot with 2 × r0 + 5 dp
                            // spacing, 11 px at density 1.
                            cx -= (r0 * 2f + dm.density * 5f)
                        }
                        if (followed) canvas.drawCircle(cx, cy, r0, followDotPaint)
                    }
                }
            }

            // Taking the max keeps lastEnd from moving backwards when a shorter program overlaps a
            // longer one, which would otherwise draw a gap over the longer block.
            lastEnd = max(lastEnd, p.endMs)
        }

        // Заполняем остаток в конце (gap до конца видимой зоны).
        if (lastEnd < visibleEndMs) {
            // Fills empty time from the last program's end to the right edge.
            drawGapBlock(lastEnd, visibleEndMs)
        }

        // Линия текущего времени (поверх всего)
        val nowX = (now - startTimeMs) / 60_000f * pxPerMin
        // The line is drawn only when the current time falls inside the visible span.
        if (nowX in 0f..width.toFloat()) {
            canvas.drawLine(nowX, 0f, nowX, height.toFloat(), nowLinePaint)
        }

        // Разделитель строки (в самом конце)
        canvas.drawRect(0f, height - dm.density, width.toFloat(), height.toFloat(), dividerPaint)
    }

    /** Rect для переиспользования — избегаем аллокации на каждом фрейме */
    private val rect = RectF()

    /** Короткий формат длительности: "45m", "2h" или "1h 23m". */
    private fun formatDuration(durationMs: Long): String {
        // Integer division truncates, e.g. 89 seconds gives "1m", anything under a minute gives
        // "0m", and a negative span is clamped to 0.
        val totalMins = (durationMs / 60_000L).toInt().coerceAtLeast(0)
        val h = totalMins / 60
        val m = totalMins % 60
        return when {
            h == 0 -> "${m}m"
            m == 0 -> "${h}h"
            else   -> "${h}h ${m}m"
        }
    }

    /** Извлекает короткое название события из полного channelName.
     *  Например: "BA / VAL: Barcelona vs Valencia" → "Barcelona vs Valencia".
     *  Если нет разделителя ": " — возвращает обрезанное имя. */
    private fun extractEventTitle(name: String): String {
        if (name.isBlank()) return ""
        val colonIdx = name.indexOf(": ")
        // Only the first ": " splits, so "A: B: C" yields "B: C".
        return if (colonIdx >= 0) name.substring(colonIdx + 2).trim() else name.trim()
    }
}
