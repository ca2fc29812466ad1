/*
 * Supplies two fixed notices stating that lens or IR detection and SDR-based RF sweeps are not
 * available in the app.
 */
package co.bravinor.privacyaudit.engine

/**
 * Disclosures for capabilities that are not implemented.
 */
object Phase2 {
    /**
     * The order is fixed: the visual-detection notice comes first and the RF notice second.
     */
    fun notices(): List<String> = listOf(
        "PHASE-2 (not implemented): this Android app has no visual lens/dome/IR detector. " +
            "Manual physical inspection may help but cannot certify a room is clear.",
        "PHASE-2 (not implemented): this Android app has no SDR driver or RF acquisition " +
            "adapter; plugging in a dongle does not enable an RF sweep. Compatible hardware, " +
            "adapter design and bench validation are required. Radio-silent or SD-card-only " +
            "recorders may emit no detectable RF and require physical inspection."
    )
}
