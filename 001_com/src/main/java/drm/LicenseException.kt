/*
 * Defines license-related failures as Cause values with a message and an optional cause.
 */
package drm

import common.Cause

abstract class LicenseException(
    override val message: String,
    override val cause: Cause?
) : Cause {
    class LicenseCauseException(cause: Cause) : LicenseException("Exception using license", cause)
}
