/*
 * Holds one jurisdiction's surveillance and data-retention rules, built by fromJson from a JSON
 * object or by fromStream from a stream. Country names are normalised by normaliseKey before being
 * matched against SUPPORTED.
 */
package co.bravinor.privacyaudit.engine

import java.io.InputStream
import org.json.JSONObject

data class LegalProfile(
    val profileKey: String,
    val jurisdiction: String,
    val maxRetentionDays: Int,
    val signageRequired: Boolean,
    val rightsOfAccess: Boolean,
    val surveillanceNote: String,
    val hiddenCameraNote: String,
    val whoToContact: String
) {
    companion object {
        val SUPPORTED = listOf("spain", "uk", "sierra_leone")

        /**
         * A null country becomes an empty string; for example " Sierra-Leone " becomes
         * "sierra_leone", which is in SUPPORTED.
         */
        fun normaliseKey(country: String?): String =
            (country ?: "").trim().lowercase().replace(" ", "_").replace("-", "_")

        fun isSupported(country: String?): Boolean = normaliseKey(country) in SUPPORTED

        fun fromJson(json: String): LegalProfile {
            val o = JSONObject(json)
            // getString throws if profile_key or jurisdiction is absent, while the other fields
            // fall back to 0, false or an empty string.
            return LegalProfile(
                profileKey = o.getString("profile_key"),
                jurisdiction = o.getString("jurisdiction"),
                maxRetentionDays = o.optInt("max_retention_days", 0),
                signageRequired = o.optBoolean("signage_required", false),
                rightsOfAccess = o.optBoolean("rights_of_access", false),
                surveillanceNote = o.optString("surveillance_note", ""),
                hiddenCameraNote = o.optString("hidden_camera_note", ""),
                whoToContact = o.optString("who_to_contact", "")
            )
        }

        /**
         * use closes the reader, and with it the stream, once the text is read.
         */
        fun fromStream(input: InputStream): LegalProfile =
            fromJson(input.bufferedReader().use { it.readText() })
    }
}
