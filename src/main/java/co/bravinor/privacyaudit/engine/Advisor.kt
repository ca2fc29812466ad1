/*
 * Turns a list of findings and an optional legal profile into an ordered list of plain-text next
 * steps. Categories and rule ids are first collapsed into sets, so duplicate findings add no extra
 * steps. Camera findings pull in the profile's hidden-camera note, contact and signage flag. Known
 * network rule ids add fixed warnings, and network evidence under a profile with access rights
 * adds a retention note. A closing privacy statement is always appended last.
 */
package co.bravinor.privacyaudit.engine

/**
 * Apply the [LegalProfile] to a verdict and return country-specific, stop-and-ask
 * next steps for the inspector.
 */
object Advisor {

    /** Minimal finding shape for advice — pick out what drives country steps. */
    data class Finding(val category: String?, val ruleId: String?)

    /**
     * Categories that count as network evidence by themselves; together with NET_RULES they decide
     * whether the retention step below is added.
     */
    private val NET_CATS = setOf("wifi", "exfil")
    /**
     * Rule ids that count as network evidence even when the finding's category is null or not in
     * NET_CATS. The BLE rule ids are not listed here, so they never trigger the retention step.
     */
    private val NET_RULES = setOf(
        "wifi.open", "wifi.evil_twin", "wifi.arp_spoof",
        "dns.rogue", "conn.known_bad", "conn.beaconing",
    )

    /**
     * Steps are appended in a fixed order: missing-profile notice, camera guidance, per-rule
     * warnings, retention note, empty-list note, privacy statement. Example: findings (camera,
     * null) and (null, wifi.open) with a null profile give four steps: the notice, the
     * unknown-country camera line, the open Wi-Fi warning and the statement.
     */
    fun advise(findings: List<Finding>, profile: LegalProfile?, country: String?): List<String> {
        val steps = mutableListOf<String>()
        val cats = findings.mapNotNull { it.category }.toSet()
        val rules = findings.mapNotNull { it.ruleId }.toSet()
        /**
         * Label for the bracketed prefixes, falling back from the profile's jurisdiction to the
         * raw country argument, then to a generic phrase.
         */
        val who = profile?.jurisdiction ?: country ?: "this jurisdiction"

        /**
         * A null profile does not end the run; later profile-based steps are skipped or replaced
         * with fallback wording.
         */
        if (profile == null) {
            steps += "No country profile for '${country ?: ""}'. Supported: " +
                LegalProfile.SUPPORTED.joinToString(", ") +
                ". Applying the most protective reading: assume covert recording of a private " +
                "space is unlawful, preserve any device in place, and involve local legal counsel " +
                "before acting."
        }

        val camera = "camera" in cats
        val networkish = cats.any { it in NET_CATS } || rules.any { it in NET_RULES }

        // Camera + recording paths — where hiddenCameraNote / whoToContact anchor the guidance.
        if (camera && profile != null) {
            steps += "[$who] A camera/recorder was detected. ${profile.hiddenCameraNote}"
            steps += "[$who] If this device is unexpected, do NOT unplug or move it — photograph " +
                "its position first (chain of custody). Who to contact: ${profile.whoToContact}"
            // Only reached in the known-profile camera branch, and only when the profile marks
            // signage as required.
            if (profile.signageRequired) steps += "[$who] Lawful surveillance here requires " +
                "visible signage and a stated purpose. A concealed camera with no signage is a red flag, not a compliant CCTV install."
        } else if (camera) {
            steps += "A camera/recorder was detected but the country is unknown — treat the " +
                "space as monitored and get local legal input before touching the device."
        }

        /**
         * Each rule id adds at most one warning however many findings carry it, because rules is a
         * set.
         */
        if ("wifi.evil_twin" in rules) steps += "Evil-twin access point detected: a second radio " +
            "is impersonating this Wi-Fi name. Disconnect, use a trusted cellular hotspot, and do " +
            "not enter credentials on this network — someone may be intercepting traffic."
        if ("wifi.open" in rules) steps += "This Wi-Fi is open/weakly encrypted. Assume anyone " +
            "nearby can read unencrypted traffic. Use the team VPN or a cellular hotspot for " +
            "anything sensitive; never handle client movements or credentials over it."
        if ("wifi.arp_spoof" in rules) steps += "Possible ARP spoofing: a device is positioning " +
            "itself between you and the router (man-in-the-middle). Leave this network for a trusted connection."
        if ("dns.rogue" in rules) steps += "DNS is being redirected on this network — a classic " +
            "way to push you to fake login pages. Do not trust site addresses here; switch networks."
        if ("conn.known_bad" in rules) steps += "A device is talking to a known-malicious server " +
            "(C2 / phishing / exfiltration). Isolate the affected device and preserve it for analysis."
        if ("conn.beaconing" in rules) steps += "Something is 'phoning home' at fixed intervals — " +
            "the signature of an implant checking in. Investigate which device and app before trusting this space."
        if ("ble.smart_glasses_detected" in rules) steps += "Possible smart-glasses BLE signature nearby: Bluetooth advertisements cannot prove who owns the device, exact distance, or whether any camera/microphone is recording. Do not confront bystanders based on a radio signature alone; move confidential discussions to a private room if needed."
        if ("ble.tracker_detected" in rules) steps += "Possible Bluetooth tracker signature nearby: check whether a colleague or guest carries a personal tag (AirTag / SmartTag / Tile) before inspecting bags or vehicles."

        /**
         * The == true comparison treats a null profile as false, so this step needs both a profile
         * and network evidence.
         */
        if (networkish && profile?.rightsOfAccess == true) {
            steps += "[$who] Footage retention here is capped at ~${profile.maxRetentionDays} days " +
                "and data subjects have access/erasure rights. ${profile.surveillanceNote}"
        }

        /**
         * Checked after every other step, so an empty list still gets the missing-profile notice
         * and the closing statement.
         */
        if (findings.isEmpty()) {
            steps += "No camera indicators were found among responding LAN devices. Hostile Wi-Fi " +
                "and traffic analysis were not run. Absence of a finding is not a guarantee — a " +
                "powered-off or cellular/SD-card camera has no network footprint (see the phase-2 " +
                "RF/SDR and lens-detection sweeps below)."
        }

        /**
         * Appended unconditionally, so the returned list is never empty.
         */
        steps += "Privacy contract: this audit ran locally on your phone. Only this verdict " +
            "exists — no raw scan, device list, or network name left the device."
        return steps
    }
}
