/*
 * Fetches the category tree for both the adult and kids profiles from the cloud request service.
 * It stores the tree as a hand-built JSON string under the "categories" setting.
 * main_createRequest builds the GPB request and binder_parseResponse decodes the reply bytes.
 * main_processResponse passes the decoded response to one shared background thread, which
 * serializes and saves it. GetAllCategoryWorker connects to the service from WorkManager, runs one
 * executor, and re-enqueues itself as unique work one day later. The nested record classes and
 * toJsonObject build JSON by string concatenation, so callers must quote keys themselves.
 */
package com.lorvoro.cloudcall

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.settings.SettingsHelper
import com.bn.cloud.BnCloudRequest
import com.bn.cloud.CloudRequestService
import com.bn.gpb.assemble.GpbAssemble
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.util.ActivityHelper
import com.google.protobuf.InvalidProtocolBufferException
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class GetAllCategoryRequestExecutor(bncrSvcManager: CloudRequestService) :
    CloudRequestExecutor<GpbAssemble.CategoriesResponseV1>(bncrSvcManager) {
    /**
     * Keys are pre-quoted so that the maps, written by toJsonObject with ':' between key and value,
     * read as JSON. For example, {"12":{...}}. Key order is not preserved. A
     * null categoryInfo throws.
     */
    private fun buildCategoryMap(categoryInfo: GpbAssemble.CategoryInfoV1?): String {
        val categoryRecord = HashMap<String, String>()
        val allCategory = HashMap<String, String>()
        val topCategory = HashMap<String, String>()
        // The !! throws when categoryInfo or its list is null, for example a profile with no ebook
        // section. saveCategories then stops before anything is written to settings.
        for (category in (categoryInfo?.allCategoriesList)!!) {
            val children: List<String> = category.childrenList

            val categoryData1 = CategoryRecord(
                joinChildren(children),
                category.id,
                category.label,
                category.position,
                category.parent
            )
            // Entries are keyed by quoted id, so a repeated id overwrites the earlier record.
            allCategory.put("\"${category.id}\"", categoryData1.toString())
        }
        // categoryInfo is non-null here, because the !! above would already have thrown.
        for (category1 in categoryInfo.topCategoriesList) {
            val topRecord = TopCategoryRecord(category1.id, category1.label, category1.position)
            topCategory.put("\"${category1.id}\"", topRecord.toString())
        }
        categoryRecord.put("\"allCategories\"", toJsonObject(allCategory))
        categoryRecord.put("\"topCategories\"", toJsonObject(topCategory))
        return toJsonObject(categoryRecord)
    }

    /**
     * A null profile passes null into buildCategoryMap, which throws.
     */
    private fun buildProfileJson(profile: GpbAssemble.ProfileCategoryInfoV1?): String {
        val data = HashMap<String, String>()
        data.put("\"ebook\"", buildCategoryMap(profile?.ebook))
        data.put("\"audiobook\"", buildCategoryMap(profile?.audiobook))
        return toJsonObject(data)
    }

    /**
     * Nothing is escaped. For example, a map of "\"a\"" to "1" gives {"a":1}, and an empty map
     * gives "{}".
     */
    private fun toJsonObject(map: Map<String, String>): String {
        return map.entries.joinToString(", ", "{", "}") { "${it.key}:${it.value}" }
    }

    /**
     * The result goes inside the brackets written by CategoryRecord. For example, ["12","ab_c"]
     * becomes 12,"ab_c".
     */
    private fun joinChildren(children: List<String>): String {
        return children.joinToString(",") { child: String -> quoteChildId(child) }
    }

    /**
     * Only ids that contain an underscore are quoted. Other ids are inserted bare and read as JSON
     * numbers when they are all digits.
     */
    private fun quoteChildId(child: String): CharSequence {
        return if (child.contains("_")) "\"$child\"" else child
    }

    private fun saveCategories(response: GpbAssemble.CategoriesResponseV1?) {
        Log.d("GetAllCategoryRequestExecutor", "main_processResponse")
        val data = HashMap<String, String>()
        val data1 = HashMap<String, String>()
        // The !! throws on a null response. adult and kids are each built through
        // buildProfileJson, so a missing ebook or audiobook section in either one aborts the whole
        // save.
        data1.put("\"adult\"", buildProfileJson(response!!.adult))
        data1.put("\"kids\"", buildProfileJson(response.kids))
        data.put("\"data\"", toJsonObject(data1))
        // The setting is fully replaced, with the shape
        // {"data":{"adult":{"ebook":…,"audiobook":…},"kids":{…}}}.
        SettingsHelper.putString(
            NookApplication.getContext(),
            "categories",
            toJsonObject(data)
        )
    }

    override fun main_createRequest(): BnCloudRequest {
        Log.d("GetAllCategoryRequestExecutor", "main_createRequest")
        // ProfileTypeV1.BOTH asks for adult and kids data together, and saveCategories reads both.
        return BnCloudRequest(
            BnCloudRequest.Protocol.GPB,
            "GetAllCategory",
            1,
            GpbAssemble.CategoriesRequestV1.newBuilder()
                .setProfileType(GpbAssemble.ProfileTypeV1.BOTH)
                .build()
                .toByteArray(),
            60L,
            BnCloudRequest.Priority.HIGH
        )
    }

    override fun main_processError(error: CloudRequestError) {
        Log.d("GetAllCategoryRequestExecutor", "main_processError : $error")
    }

    // bytes -> CategoriesResponseV1
    @Throws(InvalidProtocolBufferException::class)
    override fun binder_parseResponse(bytes: ByteArray): GpbAssemble.CategoriesResponseV1 {
        Log.d("GetAllCategoryRequestExecutor", "Received Response")
        return GpbAssemble.CategoriesResponseV1.parseFrom(bytes)
    }

    override fun main_processResponse(response: GpbAssemble.CategoriesResponseV1?) {
        // All instances share one executor thread, so responses are saved one at a time in the
        // order they are handed over, off the calling thread.
        executor.execute(Runnable { this.saveCategories(response) })
    }

    private inner class CategoryRecord(
        private val childrenList: String,
        private val id: String,
        private val label: String,
        private val position: String,
        private val parent: String
    ) {
        override fun toString(): String {
            // Double quotes are removed from the label rather than escaped, so they cannot end the
            // JSON string early. The other fields are inserted unchanged, and position and parent
            // are written as JSON strings.
            return "{\"children\" : [" + childrenList + "],\"id\" : \"" + id + "\",\"label\" : \"" + label.replace(
                "\"",
                ""
            ) + "\",\"position\" :\"" + position + "\",\"parent\" :\"" + parent + "\"}"
        }
    }

    private inner class TopCategoryRecord(
        private val id: String,
        private val label: String,
        private val position: String
    ) {
        override fun toString(): String {
            // Same quoting rules as CategoryRecord, but without children or parent.
            return "{\"id\" :\"" + id + "\",\"label\" :\"" + label.replace(
                "\"",
                ""
            ) + "\",\"position\" :\"" + position + "\"}"
        }
    }

    class GetAllCategoryWorker(
        context: Context,
        workerParams: WorkerParameters
    ) : Worker(context, workerParams) {
        /**
         * Always returns success, even when connecting throws. Rescheduling happens only inside
         * the connection callback, so a failed connection ends the daily chain until scheduleDaily
         * is called again.
         */
        override fun doWork(): Result {
            Log.d("GetAllCategoryWorker", "GetAllCategoryWorker : doWork")
            try {
                CloudRequestService.connect(
                    applicationContext,
                    object : CloudRequestService.ServiceListener {
                        override fun onServiceConnectedBnCloudRequestSvc(cloudRequestManager: CloudRequestService) {
                            Log.d("GetAllCategoryWorker", "onServiceConnectedBnCloudRequestSvc")
                            GetAllCategoryRequestExecutor(cloudRequestManager).execute()
                            // The next run is scheduled as soon as the service connects, whatever
                            // the request's result turns out to be.
                            scheduleDaily(applicationContext, TimeUnit.DAYS.toMillis(1L))
                        }

                        override fun onServiceDisconnectedBnCloudRequestSvc() {
                        }
                    })
            } catch (e: Exception) {
                Log.e("GetAllCategoryWorker", "Exception while getting BnCloudRequestSvcManager", e)
            }
            return Result.success()
        }

        companion object {
            /**
             * Records the last and next request times in settings, then enqueues a delayed run
             * that needs a network connection. For example, a delay of 86,400,000 ms sets the next
             * time to now plus one day. REPLACE cancels any pending run under the same unique
             * name, so at most one is queued. A null context reaches WorkManager's !! and throws.
             */
            @JvmStatic
            fun scheduleDaily(context: Context?, delayInMs: Long) {
                Log.d(
                    "GetAllCategoryWorker",
                    "Schedule for  24 hrs : " + ActivityHelper.formatTime(delayInMs)
                )
                SettingsHelper.putLong(
                    context,
                    "getAllCategoryLastRequestedTime",
                    System.currentTimeMillis()
                )
                SettingsHelper.putLong(
                    context,
                    "getAllCategoryNextRequestedTime",
                    System.currentTimeMillis() + delayInMs
                )
                val constraints: Constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                val request = OneTimeWorkRequest.Builder(GetAllCategoryWorker::class.java).setInitialDelay(
                    delayInMs,
                    TimeUnit.MILLISECONDS
                )
                    .setConstraints(constraints)
                    .build()
                WorkManager.getInstance(context!!).enqueueUniqueWork(
                    "GetAllCategoryWorker", ExistingWorkPolicy.REPLACE,
                    request
                )
            }
        }
    }

    companion object {
        /**
         * Single thread shared across all executor instances; it is never shut down.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
