/*
 * Parses a JSON document into the camera-vendor tables held by CameraDb. fromStream reads the
 * whole stream as text and hands it to fromJson, which builds each table in turn and passes them
 * all to the constructor. The vendors, camera_ports and rtsp_banner_markers sections are required,
 * and a missing one throws JSONException. The mDNS, SSDP and BLE tables are optional and default
 * to empty. OUI prefixes, markers and BLE identifiers are stored lowercased.
 */
package co.bravinor.privacyaudit.engine

import java.io.IOException
import java.io.InputStream
import org.json.JSONException
import org.json.JSONObject

/**
 * Camera-vendor database: vendor OUI prefixes, camera ports, banner markers, discovery match
 * tables and BLE tracker signatures, parsed from JSON.
 */
class CameraDb(
    val vendors: List<CameraVendor>,
    val cameraPorts: Set<Int>,
    val bannerMarkers: List<String>,
    val mdnsCameraServices: List<String> = emptyList(),
    val ssdpCameraMarkers: List<String> = emptyList(),
    val bleTrackerSignatures: List<BleTrackerSignature> = emptyList(),
) {
    companion object {

        @Throws(JSONException::class)
        fun fromJson(json: String): CameraDb {
            val root = JSONObject(json)
            val vendorsObj = root.getJSONObject("vendors")
            // Each key of the vendors object becomes the vendor id, and the list follows the order
            // in which keys() yields them.
            val vendors = vendorsObj.keys().asSequence().map { id ->
                val v = vendorsObj.getJSONObject(id)
                val ouis = v.getJSONArray("ouis")
                val list = (0 until ouis.length()).map { ouis.getString(it).lowercase() }
                CameraVendor(id, v.getString("label"), list)
            }.toList()

            val cameraPortsObj = root.getJSONObject("camera_ports")
            // Ports are the object's keys, not its values, so "554" becomes 554. A non-numeric key
            // throws NumberFormatException, which is not a JSONException.
            val cameraPorts = cameraPortsObj.keys().asSequence().map { it.toInt() }.toSet()

            val markers = root.getJSONArray("rtsp_banner_markers")
            val bannerMarkers = (0 until markers.length()).map { markers.getString(it).lowercase() }

            // Optional discovery match tables: when a key is missing the list simply stays empty,
            // while the sections above are required and fail the parse.
            val mdns = root.optJSONArray("mdns_camera_services")
                ?.let { arr -> (0 until arr.length()).map { arr.getString(it).lowercase() } }
                ?: emptyList()
            val ssdp = root.optJSONArray("ssdp_camera_markers")
                ?.let { arr -> (0 until arr.length()).map { arr.getString(it).lowercase() } }
                ?: emptyList()
            val ble = root.optJSONObject("ble_tracker_signatures")?.let { bleObj ->
                bleObj.keys().asSequence().map { id ->
                    val e = bleObj.getJSONObject(id)
                    // A missing company_id or service_uuid is stored as an empty string, while
                    // kind and label fall back to fixed defaults.
                    BleTrackerSignature(
                        id,
                        e.optString("company_id", "").lowercase(),
                        e.optString("service_uuid", "").lowercase(),
                        e.optString("kind", "tracker"),
                        e.optString("label", "BLE surveillance/tracking device"),
                    )
                }.toList()
            } ?: emptyList()

            // Arguments are positional, so their order must match the constructor parameters.
            return CameraDb(vendors, cameraPorts, bannerMarkers, mdns, ssdp, ble)
        }

        @Throws(IOException::class, JSONException::class)
        fun fromStream(input: InputStream): CameraDb {
            // use closes the reader, and with it the caller's stream, after the whole content is
            // read into memory.
            val text = input.bufferedReader().use { it.readText() }
            return fromJson(text)
        }
    }
}
