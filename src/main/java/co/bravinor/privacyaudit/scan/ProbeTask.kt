/*
 * Wraps one address probe as a Callable so an executor can run it. call passes every captured
 * argument unchanged to the scanner's probeAddress. The flag, counters, maps and device list are
 * held by reference, so all tasks built with the same objects read and update the same state.
 */
package co.bravinor.privacyaudit.scan

import co.bravinor.privacyaudit.engine.LanDevice
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** Runs one address probe on the scanner. */
internal class ProbeTask(
    private val scanner: LanScanner,
    private val address: String,
    private val services: Map<Int, List<String>>,
    private val ports: Map<String, MutableSet<Int>>,
    private val hostNames: Map<String, String?>,
    private val timeoutMs: Long,
    private val found: AtomicBoolean,
    private val pending: AtomicInteger,
    private val completed: AtomicInteger,
    private val targets: List<String>,
    private val onDevice: (LanDevice) -> Unit,
    private val devices: ArrayList<LanDevice>,
) : Callable<Unit> {
    /**
     * Returns Unit, and any exception from probeAddress passes out of call to its caller, such as
     * a Future.
     */
    override fun call() = scanner.probeAddress(
        address, services, ports, hostNames, timeoutMs, found, pending, completed, targets, onDevice, devices,
    )
}
