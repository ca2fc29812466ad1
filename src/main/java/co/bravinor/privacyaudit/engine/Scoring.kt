package co.bravinor.privacyaudit.engine

object Scoring {
    val SEV_COST = mapOf("critical" to 25, "high" to 15, "medium" to 8, "low" to 3, "info" to 0)

    /**
     * Matching is case-sensitive: "Critical" or an unknown label costs 0.
     */
    fun cost(severity: String) = SEV_COST[severity] ?: 0

    /**
     * 0–100 posture + a categorical RISK BAND.
     *
     * Band rules:
     *  • ≥2 CRITICAL → "CRITICAL"
     *  • 1 CRITICAL  → at least "AT RISK" (promoted if the base tier would be milder)
     *  • else        → the standard 0–100 tier (SECURE ≥90, MONITOR ≥70, AT RISK ≥40, else CRITICAL)
     */
    fun score(severities: List<String>): Posture {
        // Clamped at 0: four criticals (100) or more still give 0. One critical, high and medium
        // cost 48, giving 52.
        val posture = maxOf(0, 100 - severities.sumOf { cost(it) })
        val base = when {
            posture >= 90 -> "SECURE"
            posture >= 70 -> "MONITOR"
            posture >= 40 -> "AT RISK"
            else -> "CRITICAL"
        }
        val crits = severities.count { it == "critical" }
        val band = when {
            crits >= 2 -> "CRITICAL"
            // One critical alone scores 75 ("MONITOR"), so it is promoted to "AT RISK".
            crits == 1 && base in listOf("SECURE", "MONITOR") -> "AT RISK"
            else -> base
        }
        return Posture(posture, band)
    }

    data class Posture(val posture: Int, val band: String)
}
