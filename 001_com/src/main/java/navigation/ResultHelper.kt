/*
 * Unpacks a navigation result Bundle into a typed Result holding its destination Locator.
 */
package navigation

import android.os.Bundle
import androidx.core.os.BundleCompat
import locator.Locator

object ResultHelper {

    fun getClassName(): String {
        return ResultHelper::class.java.name
    }

    fun fromBundle(result: Bundle): Result {
        // A missing locator entry makes fromBundle throw rather than return.
        val locator: Locator = BundleCompat.getParcelable(result, "locator", Locator::class.java) ?: throw IllegalArgumentException("Required value was null.")

        return Result(locator)
    }

    data class Result(val destination: Locator)
}
