package co.bravinor.privacyaudit.engine

/** Result of classifying a set of LAN devices for cameras / recorders. */
data class CameraScan(
    val deviceCount: Int,
    val cameraCount: Int,
    val cameras: List<DeviceClassification>,
    val findings: List<CameraFinding>,
)
