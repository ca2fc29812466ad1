/*
 * Groups a Bluetooth scan's counts, its detections and the resulting camera findings.
 */
package co.bravinor.privacyaudit.engine

data class BleScan(
    val bleDeviceCount: Int,
    val bleDetectionCount: Int,
    val detections: List<BleDetection>,
    val findings: List<CameraFinding>,
)
