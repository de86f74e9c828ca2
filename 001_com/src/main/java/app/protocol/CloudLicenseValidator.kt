package app.protocol

/**
 * The switch of the cloud license check that the diagnostics screen turns on: while it is on, the
 * library offers to check a downloaded title's license with the cloud. It lasts while the process
 * runs.
 */
object CloudLicenseValidator {
    @Volatile
    private var enabled = false

    @JvmStatic
    fun getEnabled(): Boolean = enabled

    @JvmStatic
    fun setEnabled(value: Boolean) {
        enabled = value
    }
}
