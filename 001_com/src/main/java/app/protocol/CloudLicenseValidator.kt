package app.protocol

import android.app.Activity
import android.app.AlertDialog
import com.bn.cloud.BnCloudRequest
import com.bn.cloud.GPBRequestHelper
import com.bn.cloud.ServiceUnavailableException
import com.bn.gpb.account.GpbPurchase
import com.bn.nook.model.product.Product
import com.google.protobuf.InvalidProtocolBufferException
import com.lorvoro.app.lib.R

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

    /**
     * Checks a downloaded title's license with the cloud: asks for the title's download details by
     * its locker delivery id (GetUrlsAndLicense) and shows whether the license that the cloud
     * issues (its MD5) is the one that the device recorded for the title. The title passes only
     * when both are known and equal; an error, a refusal or a missing record fails it.
     */
    @JvmStatic
    fun validate(activity: Activity, product: Product) {
        val ean = product.ean
        val recorded = product.getLicenseMD5(activity)
        val message = GpbPurchase.UrlsAndLicenseRequestV1.newBuilder().setDeliveryId(product.lockerDeliveryId).build()
        val request = BnCloudRequest(BnCloudRequest.Protocol.GPB, "GetUrlsAndLicense", "1",
            message.toByteArray(), 60, BnCloudRequest.Priority.HIGH)
        try {
            GPBRequestHelper(activity).submit(request) { status, payload, _ ->
                val issued = if (status.isOk && payload != null) {
                    try {
                        GpbPurchase.UrlsAndLicenseResponseV1.parseFrom(payload).md5LicenseFile
                    } catch (e: InvalidProtocolBufferException) {
                        null
                    }
                } else null
                val valid = !issued.isNullOrEmpty() && issued.equals(recorded, ignoreCase = true)
                val result = if (valid) "License of $ean is valid"
                    else "License of $ean is NOT valid (cloud: ${issued ?: status}, device: $recorded)"
                activity.runOnUiThread { showResult(activity, result) }
            }
        } catch (e: ServiceUnavailableException) {
            showResult(activity, "License of $ean is NOT valid (cloud service unavailable)")
        }
    }

    private fun showResult(activity: Activity, result: String) {
        if (!activity.isFinishing && !activity.isDestroyed) {
            AlertDialog.Builder(activity).setTitle(R.string.menu_validate_license).setMessage(result)
                .setPositiveButton(R.string.ok, null).show()
        }
    }
}
