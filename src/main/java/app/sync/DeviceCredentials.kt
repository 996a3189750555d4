/*
 * Holds a registration's id and secret; the generated equals and hashCode still compare both
 * fields.
 */
package app.sync

/** The id and secret of this phone's device registration. [toString] leaves the secret out. */
data class DeviceCredentials(@JvmField val deviceId: String, @JvmField val deviceSecret: String) {
    override fun toString(): String = "DeviceCredentials(deviceId=$deviceId)"
}
