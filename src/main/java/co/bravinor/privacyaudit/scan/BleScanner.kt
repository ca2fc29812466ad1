/*
 * Runs one time-boxed, passive BLE scan and returns deduplicated, capped device observations
 * together with a status that explains any early exit. scan checks the API level, the permission
 * and an in-flight flag, then resolves the manager, adapter and LE scanner, mapping each failure
 * to a status. A callback feeds each advertisement through record, which builds bounded fields,
 * expands them via extractBleAdvertisement and keeps the strongest RSSI per key in a concurrent
 * map. The calling thread blocks on a latch until the duration elapses or the scan fails, then
 * stops the scan and rechecks the adapter before reporting.
 */
package co.bravinor.privacyaudit.scan

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import co.bravinor.privacyaudit.engine.BleDevice
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Bounded BLE advertisement sweep that only observes nearby advertisements.
 */
class BleScanner(private val context: Context) {
    /**
     * Shared by every scan call on this instance: set by compareAndSet and cleared in the outer
     * finally, so only one sweep runs at a time.
     */
    private val scanInFlight = AtomicBoolean(false)

    /**
     * devices is non-empty only with COMPLETED; every other status is returned with an empty list.
     */
    data class BleSweepResult(
        val status: Status,
        val devices: List<BleDevice>,
    )

    enum class Status {
        COMPLETED,
        PERMISSION_NOT_GRANTED,
        BLUETOOTH_OFF,
        UNAVAILABLE,
    }

    /** Whether the runtime permission needed for scanning is granted. */
    fun hasScanPermission(): Boolean = hasScanPermission(context)

    /** Runs one capped BLE sweep. Returns immediately if the permission is absent. */
    @SuppressLint("MissingPermission")
    fun scan(durationMs: Long = 2_500L): BleSweepResult {
        // Scanning is only supported on API 31+, where BLUETOOTH_SCAN exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return BleSweepResult(Status.UNAVAILABLE, emptyList())
        }
        if (!hasScanPermission()) {
            return BleSweepResult(Status.PERMISSION_NOT_GRANTED, emptyList())
        }
        // A concurrent sweep gives up immediately instead of waiting.
        if (!scanInFlight.compareAndSet(false, true)) {
            return BleSweepResult(Status.UNAVAILABLE, emptyList())
        }

        // This outer try exists so its finally clears scanInFlight on every return below,
        // including those inside nested catch blocks.
        try {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: return BleSweepResult(Status.UNAVAILABLE, emptyList())
        // Adapter, isEnabled and bluetoothLeScanner are each wrapped so that a SecurityException
        // maps to PERMISSION_NOT_GRANTED, while a null adapter or scanner maps to UNAVAILABLE.
        val adapter = try {
            manager.adapter
        } catch (_: SecurityException) {
            return BleSweepResult(Status.PERMISSION_NOT_GRANTED, emptyList())
        } ?: return BleSweepResult(Status.UNAVAILABLE, emptyList())
        val enabled = try {
            adapter.isEnabled
        } catch (_: SecurityException) {
            return BleSweepResult(Status.PERMISSION_NOT_GRANTED, emptyList())
        }
        if (!enabled) return BleSweepResult(Status.BLUETOOTH_OFF, emptyList())
        val scanner = try {
            adapter.bluetoothLeScanner
        } catch (_: SecurityException) {
            return BleSweepResult(Status.PERMISSION_NOT_GRANTED, emptyList())
        } ?: return BleSweepResult(Status.UNAVAILABLE, emptyList())

        // seen is written from callback threads and read here after the scan stops. finished is
        // counted down only by onScanFailed, so a normal sweep always waits the full duration.
        val seen = ConcurrentHashMap<String, BleDevice>()
        val finished = CountDownLatch(1)
        val failed = AtomicBoolean(false)

        fun record(result: ScanResult?) {
            if (result == null) return
            // Checked before any parsing, and again per observation below, so no work is done once
            // the device cap is reached.
            if (seen.size >= MAX_OBSERVED_DEVICES) return
            val record = result.scanRecord ?: return
            // Only the first four manufacturer-data keys in index order are kept; an advertisement
            // carrying six company IDs yields the first four.
            val companyIds = record.manufacturerSpecificData?.let { sparse ->
                val bounded = sparse.size().coerceAtMost(MAX_COMPANY_IDS_PER_ADV)
                buildList(bounded) {
                    for (index in 0 until bounded) add(sparse.keyAt(index))
                }
            }.orEmpty()
            // Advertised UUIDs and service-data UUIDs share one set capped at 16, so duplicates
            // across both lists collapse and later entries are dropped once 16 are held.
            val serviceUuids = buildSet {
                record.serviceUuids?.forEach {
                    if (size < MAX_UUIDS_PER_ADV) add(it.uuid.toString())
                }
                record.serviceData?.keys?.forEach {
                    if (size < MAX_UUIDS_PER_ADV) add(it.uuid.toString())
                }
            }.toList()
            // A SecurityException while reading the address keeps the observation without an
            // address instead of discarding it.
            val address = try {
                result.device?.address
            } catch (_: SecurityException) {
                null
            }
            val observed = extractBleAdvertisement(
                address = address,
                name = record.deviceName,
                rssi = result.rssi,
                companyIds = companyIds,
                serviceUuids = serviceUuids,
            )
            observed.forEach { device ->
                if (seen.size >= MAX_OBSERVED_DEVICES) return
                // The key joins identity, company ID and services, e.g. "AA:BB|0x004c|" for
                // address AA:BB, company 0x004c and no services. Devices with no address and no
                // name share the "anon" prefix and merge unless their company or services differ.
                val key = "${device.address ?: device.mac ?: device.name ?: "anon"}|" +
                    "${device.companyId ?: "none"}|${device.serviceUuids.joinToString(",")}"
                // Keep the strongest representative for each key.
                seen.compute(key) { _, current ->
                    if (current == null || (device.rssi ?: -127) > (current.rssi ?: -127)) {
                        device
                    } else {
                        current
                    }
                }
            }
        }

        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                record(result)
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                results?.forEach(::record)
            }

            // Releasing the latch ends the wait at once; the failure is reported as UNAVAILABLE
            // only after stopScan has run.
            override fun onScanFailed(errorCode: Int) {
                failed.set(true)
                finished.countDown()
            }
        }

        // No ScanFilter: the sweep is intentionally broad.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // Clamp the sweep duration.
        val boundedDuration = durationMs.coerceIn(250L, 5_000L)
        // Duration was clamped to 250..5000 ms, so 100 becomes 250 and 10_000 becomes 5_000. A
        // null filter list scans everything; if startScan throws, no scan is running, so no stop
        // is attempted.
        try {
            scanner.startScan(null, settings, callback)
        } catch (_: SecurityException) {
            return BleSweepResult(Status.PERMISSION_NOT_GRANTED, emptyList())
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            return BleSweepResult(Status.UNAVAILABLE, emptyList())
        } catch (_: Exception) {
            return BleSweepResult(Status.UNAVAILABLE, emptyList())
        }
        try {
            // The boolean result is ignored because timing out is the normal end of a sweep. The
            // finally stops the scan on every path, including the early returns from these
            // catches.
            finished.await(boundedDuration, TimeUnit.MILLISECONDS)
        } catch (_: SecurityException) {
            return BleSweepResult(Status.PERMISSION_NOT_GRANTED, emptyList())
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            return BleSweepResult(Status.UNAVAILABLE, emptyList())
        } catch (_: Exception) {
            return BleSweepResult(Status.UNAVAILABLE, emptyList())
        } finally {
            try {
                scanner.stopScan(callback)
            } catch (_: Exception) {
                // Stop failures must not replace the sweep's result.
            }
        }

        // Any callback failure discards whatever was recorded before it.
        if (failed.get()) return BleSweepResult(Status.UNAVAILABLE, emptyList())
        // Bluetooth being switched off during the sweep reports BLUETOOTH_OFF and drops partial
        // results.
        val stillEnabled = try {
            adapter.isEnabled
        } catch (_: SecurityException) {
            return BleSweepResult(Status.PERMISSION_NOT_GRANTED, emptyList())
        }
        if (!stillEnabled) return BleSweepResult(Status.BLUETOOTH_OFF, emptyList())
        // Copies the values so the returned list no longer tracks the map.
        return BleSweepResult(Status.COMPLETED, seen.values.toList())
        } finally {
            scanInFlight.set(false)
        }
    }

    companion object {
        private const val MAX_COMPANY_IDS_PER_ADV = 4
        private const val MAX_UUIDS_PER_ADV = 16
        private const val MAX_OBSERVED_DEVICES = 256

        /**
         * Below API 31 this is null, which makes hasScanPermission return false for those
         * versions.
         */
        fun requiredRuntimePermission(sdkInt: Int = Build.VERSION.SDK_INT): String? =
            if (sdkInt >= Build.VERSION_CODES.S) {
                Manifest.permission.BLUETOOTH_SCAN
            } else {
                null
            }

        fun hasScanPermission(
            context: Context,
            sdkInt: Int = Build.VERSION.SDK_INT,
        ): Boolean {
            val permission = requiredRuntimePermission(sdkInt) ?: return false
            return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
        }

        /**
         * Turns one platform advertisement into bounded observations: one per
         * company ID, or a single one when there is none.
         */
        internal fun extractBleAdvertisement(
            address: String?,
            name: String?,
            rssi: Int,
            companyIds: List<Int>,
            serviceUuids: List<String>,
        ): List<BleDevice> {
            // Blank strings become null and long ones are cut, so "  " gives null and a
            // 40-character address keeps its first 32 characters.
            val safeAddress = address?.trim()?.takeIf(String::isNotEmpty)?.take(32)
            val safeName = name?.trim()?.takeIf(String::isNotEmpty)?.take(64)
            // UUIDs are lowercased with Locale.US and those over 40 characters are dropped; a
            // standard 36-character UUID string passes.
            val safeServices = serviceUuids
                .map { it.trim().lowercase(Locale.US) }
                .filter { it.isNotEmpty() && it.length <= 40 }
                .distinct()
                .take(MAX_UUIDS_PER_ADV)
            // Values outside the 16-bit range are dropped before deduplication and the cap of
            // four.
            val safeCompanyIds = companyIds
                .filter { it in 0..0xffff }
                .distinct()
                .take(MAX_COMPANY_IDS_PER_ADV)
            // Without a valid company ID, one observation still carries the name, services and
            // RSSI.
            if (safeCompanyIds.isEmpty()) {
                return listOf(
                    BleDevice(
                        address = safeAddress,
                        mac = safeAddress,
                        companyId = null,
                        serviceUuids = safeServices,
                        name = safeName,
                        rssi = rssi,
                    ),
                )
            }
            // Each company ID produces a separate device that repeats the same address, name,
            // services and RSSI; the ID is formatted as four lowercase hex digits, e.g. 76 becomes
            // "0x004c".
            return safeCompanyIds.map { companyId ->
                val hex = String.format(Locale.US, "0x%04x", companyId)
                BleDevice(
                    address = safeAddress,
                    mac = safeAddress,
                    companyId = hex,
                    serviceUuids = safeServices,
                    name = safeName,
                    rssi = rssi,
                )
            }
        }
    }
}
