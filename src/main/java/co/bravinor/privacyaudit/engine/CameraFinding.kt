package co.bravinor.privacyaudit.engine

/** A finding emitted by the camera and BLE scans. */
data class CameraFinding(
    val ruleId: String,
    val severity: String,
    val title: String,
    val detail: String,
    val category: String,
    val evidence: String,
)
