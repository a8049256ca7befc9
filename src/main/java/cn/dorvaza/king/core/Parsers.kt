/*
 * Turns raw OCR text into game values: a clock in seconds, a gold amount, an average team level,
 * and hero names resolved through a RulePack. The numeric parsers return null on text they cannot
 * read unambiguously.
 */
package cn.dorvaza.king.core

object Parsers {
    private val rosterOcrAliases = mapOf(
        "杨戳" to "杨戬",
        "大乙頁人" to "太乙真人",
        "大乙真人" to "太乙真人",
        "太乙頁人" to "太乙真人",
    )

    private val clockPattern = Regex("(?<![0-9])([0-9]{1,3})[:：]([0-5][0-9])(?![0-9])")

    /**
     * Repeats of the same time collapse, but two different times give null. For example "12:05"
     * gives 725, and anything past 14,400 seconds is rejected.
     */
    fun clock(text: String): Int? {
        val matches = clockPattern.findAll(text)
            .map { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }.distinct().toList()
        val seconds = matches.singleOrNull() ?: return null
        return seconds.takeIf { it <= 14_400 }
    }

    fun money(text: String): Int? {
        val compact = text.trim().replace(",", "").replace("，", "").replace("金币", "").trim()
        val match = Regex("^(\\d{1,6}(?:\\.\\d{1,2})?)\\s*([万wWkK]?)$").matchEntire(compact) ?: return null
        val multiplier = when (match.groupValues[2]) {
            "k", "K" -> 1_000
            "w", "W", "万" -> 10_000
            else -> 1
        }
        // BigDecimal keeps "1.5w" at exactly 15000. toInt drops any remaining fraction, so "12.34"
        // gives 12, and results above 999,999 give null.
        val value = (match.groupValues[1].toBigDecimal() * multiplier.toBigDecimal()).toInt()
        return value.takeIf { it in 0..999_999 }
    }

    fun teamLevels(text: String): Double? {
        val compact = text.trim()
            .replace("级", "")
            .replace("，", ",")
        // Only digits, commas and whitespace may remain. Exactly five levels, each in 1..15, are
        // required, so "4级，5,6 7 8" averages 6.0.
        if (!compact.matches(Regex("[0-9,\\s]+"))) return null
        val values = Regex("[0-9]+").findAll(compact)
            .map { it.value.toIntOrNull() ?: 0 }
            .toList()
        if (values.size != 5) return null
        if (values.any { it !in 1..15 }) return null
        return values.average()
    }

    fun roster(
        text: String,
        rules: RulePack,
        limit: Int = 5,
    ): List<String> {
        fun cleanOcrText(source: String): String = source
            .lines()
            .joinToString("\n") { line ->
                val condensed = line.filterNot(Char::isWhitespace)
                // A whole-line alias replaces the line only when its corrected name resolves in
                // the rule pack. Otherwise the line is kept as it was.
                rosterOcrAliases[condensed]?.takeIf { rules.resolveHero(it) != null } ?: line
            }
        val cleaned = cleanOcrText(text)
        val signature = cleaned.filterNot(Char::isWhitespace)
        val parts = cleaned.split(Regex("[\\s,，/|]+"))
        // Single-character names must match a whole token; longer names may
        // match anywhere in the whitespace-free text.
        val catalog = (rules.heroes.map { it.name } + rules.heroNames)
            .distinct()
            .sortedByDescending { it.length }
        val matches = catalog.filter { name ->
            if (name.length == 1) name in parts else name in signature
        }
        // Because names are tried longest first, the output follows name length rather than
        // position in the text. The limit is clamped to 1..20.
        return matches
            .mapNotNull { rules.resolveHero(it) }
            .distinct()
            .take(limit.coerceIn(1, 20))
    }
}
