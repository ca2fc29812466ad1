package co.bravinor.privacyaudit.scan

import co.bravinor.privacyaudit.engine.LanDevice

internal object LastOctetKey : (LanDevice) -> Comparable<*> {
    override fun invoke(it: LanDevice) = it.ip?.substringAfterLast('.')?.toIntOrNull() ?: Int.MAX_VALUE
}
