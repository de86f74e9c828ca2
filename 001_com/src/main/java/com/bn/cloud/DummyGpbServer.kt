/*
 * Replays recorded GPB traffic instead of contacting a server. loadDatabase reads rows from the
 * network table of a CloudLogStore database and pairs each response with an earlier request row of
 * the same id. It parses the response by command into a protobuf message and stores it in memory
 * under a file-name-style key. getCachedResponse rebuilds that key from a live ServiceRequest and
 * returns the stored message or null, so loadDatabase must run first. copyBooks copies a stored
 * book file from the app's external dummy_gpb/BOOKS directory into a caller's stream. Keys depend
 * only on command, version and a digest or prefix of the message, so requests agreeing on those
 * share one entry.
 */
package com.bn.cloud

import android.content.Context
import android.database.Cursor
import android.util.Log
import app.protocol.CloudLogStore
import com.bn.gpb.account.GpbAccount
import com.bn.gpb.account.GpbPurchase
import com.bn.gpb.device.GpbDevice
import com.bn.gpb.profile.GpbProfile
import com.bn.gpb.sync.SyncGPB
import com.google.protobuf.GeneratedMessageLite
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.security.MessageDigest

object DummyGpbServer {
    // Recorded responses keyed by their response file name
    private val responseCache = HashMap<String, GeneratedMessageLite<*, *>?>()

    /**
     * Resolves to <external files dir>/dummy_gpb/BOOKS/<filename>, creating BOOKS and its parents
     * on first use.
     */
    private fun getBooksFilePath(context: Context, filename: String): String {
        val dummyDataPath = "${context.getExternalFilesDir(null)}/dummy_gpb"
        val booksPath = "$dummyDataPath/BOOKS"
        if (!fileExists(booksPath))
            File(booksPath).mkdirs()

        return "$booksPath/$filename"
    }

    @JvmStatic
    @Throws(IOException::class)
    fun copyBooks(ctx: Context, fileName: String, fos: FileOutputStream): Boolean {
        // Only the last '/' segment is looked up, e.g. "a/b/c.epub" reads BOOKS/c.epub; the full
        // name is used just for logging.
        val src = fileName.lastPathSegment()
        val targetF = File(getBooksFilePath(ctx, src))

        Log.d("DummyGPBServer", "copyBooks: $src @ ${getBooksFilePath(ctx, src)} to $fileName")
        // Returns false without writing to fos when no stored copy exists; fos is never closed
        // here, so the caller keeps ownership.
        if (!targetF.exists())
            return false

        val fi = FileInputStream(targetF)
        val readCnt = fi.copyTo(fos)
        Log.d("DummyGPBServer", "copy $readCnt")
        fi.close()
        return true
    }

    @JvmStatic
    fun getCachedResponse(ctx: Context, request: ServiceRequest): GeneratedMessageLite<*, *>? {
        // Uses the same key derivation as loadDatabase, so a hit needs command, version and the
        // message-derived suffix to match a recorded request.
        val fKey = request.getResponseFileName()
        val msg = responseCache[fKey]
        Log.d("DummyGPBServer", "$request:$msg")
        return msg
    }

    private fun String.lastPathSegment(): String = this.split("/").last()

    private fun ServiceRequest.getResponseSuffix(): String {
        // Uppercase hex with two characters per byte, so rawData is twice as long as the message.
        val rawData = toHex(this.message())
        return when (this.command()) {
            "EndpointRegisterAccount" -> {
                // Registration keys are an MD5 of email followed by password, so other request
                // fields do not affect which response is found.
                val reg = GpbAccount.RegisterAccountDeviceRequestV1.parseFrom(this.message())
                toHex(
                    MessageDigest
                        .getInstance("MD5")
                        .digest("${reg.account.email}${reg.password}".toByteArray(Charset.defaultCharset()))
                )
            }
            "sync" -> {
                logSyncRequest(this)
                // Key is the first 10 hex chars (5 bytes) plus the hex length, e.g. a 40-byte
                // message gives "<10 chars>80"; messages under 5 bytes make substring throw, while
                // other commands use the first 6 hex chars (3 bytes).
                rawData.substring(0, 10) + rawData.length.toString()
            }
            else -> rawData.substring(0, 6)
        }
    }

    private fun ServiceRequest.getResponseFileName(): String {
        // For example, command "sync" at version 1 gives "syncV1", and with a non-empty message
        // the key becomes "syncV1-<suffix>".
        val prefix = "${this.command()}V${this.version()}"
        return if (this.message() != null && this.message().isNotEmpty()) {
            val suffix = this.getResponseSuffix()
            Log.d("DummyGPBServer", "getResponseFileName: suffix = $suffix")
            "$prefix-$suffix"
        } else {
            Log.d("DummyGPBServer", "getResponseFileName: null msg, return prefix = $prefix")
            prefix
        }
    }

    /**
     * Each supported command maps to its response parser. Unknown commands and null data yield
     * null, which loadDatabase still stores under the key.
     */
    private fun parseResponse(request: ServiceRequest, data: ByteArray?): GeneratedMessageLite<*, *>? =
        if (data != null) {
            when (request.command()) {
                // Auth
                "EndpointRegisterAccount" -> GpbAccount.RegisterAccountDeviceResponseV1.parseFrom(data)
                "EndpointGetPassPhrase" -> GpbDevice.EndpointGetPassPhraseResponseV1.parseFrom(data)
                "EndpointRegister" -> GpbDevice.DeviceAuthResponseV1.parseFrom(data)
                // Account
                "CreateAccountProfile" -> GpbProfile.CreateAccountProfileResponseV1.parseFrom(data)
                "GetPasswordInfo" -> GpbAccount.GetPasswordInfoResponseV1.parseFrom(data)
                "UnRegisterAccountDevice" -> GpbAccount.UnRegisterAccountDeviceResponseV1.parseFrom(data)
                // Purchase
                "GetAccountCCs" -> GpbPurchase.PaymentMethodsResponseV1.parseFrom(data)
                "CCHash" -> GpbPurchase.CCHashResponseV1.parseFrom(data)
                "CCMasterData" -> GpbPurchase.CCMasterDataResponseV1.parseFrom(data)
                "GetUrlsAndLicense" -> GpbPurchase.UrlsAndLicenseResponseV1.parseFrom(data)
                // Sync
                "sync" -> SyncGPB.SyncResponseV1.parseFrom(data)
                else -> {
                    Log.w("DummyGPBServer", "command ${request.command()} not support!")
                    null
                }
            }
        } else {
            Log.w("DummyGPBServer", "input byte array is null!")
            null
        }

    @JvmStatic
    fun loadDatabase(ctx: Context, dbPath: String) {
        if (!File(dbPath).exists()) {
            Log.d("DummyGPBServer", "Database $dbPath not found!")
            return
        }
        val database = CloudLogStore.DatabaseHelper(ctx.applicationContext, dbPath)
        val tableName = CloudLogStore.DatabaseHelper.TableName.Network.getTableName()

        val cursor: Cursor? = database.readableDatabase?.query(
            tableName,
            arrayOf(
                CloudLogStore.DatabaseHelper.NetworkColumn.RequestId.getColumnName(),
                CloudLogStore.DatabaseHelper.NetworkColumn.RequestCommand.getColumnName(),
                CloudLogStore.DatabaseHelper.NetworkColumn.RequestVersion.getColumnName(),
                CloudLogStore.DatabaseHelper.NetworkColumn.RequestMessage.getColumnName(),
                CloudLogStore.DatabaseHelper.NetworkColumn.Response.getColumnName()
            ),
            null, null, null, null,
            null, null
        )

        // Holds request rows by id until their response row is read; the query sets no ordering,
        // so a response is cached only if its request row came earlier in the cursor.
        val requestMap = HashMap<Int, ServiceRequest>()
        try {
        cursor?.also { si ->
            if (si.moveToFirst()) {
                do {
                    val reqId = si.getInt(0)
                    val command = si.getString(1)
                    val version = si.getString(2)
                    val reqMsg = si.getBlob(3)
                    val respMsg = si.getBlob(4)
                    Log.d("DummyGPBServer", "$reqId/$command/$version/$reqMsg/$respMsg")
                    // Any other row is treated as a request: a row with a command is remembered
                    // under its id, and a row with no command is only logged.
                    if (respMsg != null && requestMap.containsKey(reqId)) {
                        responseCache[requestMap[reqId]!!.getResponseFileName()] = parseResponse(requestMap[reqId]!!, respMsg)
                    } else {
                        if (command != null) {
                            // A null version defaults to 1; the remaining constructor arguments
                            // are fixed and do not enter the key.
                            val service = ServiceRequest(
                                ServiceRequest.ServiceType.GPB,
                                command,
                                if (version != null) version.toInt() else 1,
                                reqMsg,
                                30L,
                                ServiceRequest.RequestPriority.DEFAULT
                            )
                            requestMap[reqId] = service
                        } else {
                            Log.d("DummyGPBServer", "$reqId:Error?")
                        }
                    }
                } while (si.moveToNext())
            }
        }
        } finally {
            // Runs in finally, so the cursor and helper are released even if parsing a row throws.
            cursor?.close()
            database.close()
        }
    }

    private fun fileExists(filePath: String): Boolean = File(filePath).exists()

    private fun logSyncRequest(syncRequest: ServiceRequest) {
        // Guards the parse below, which assumes the message bytes are a SyncRequestV1.
        if ("sync" != syncRequest.command()) {
            Log.e("DummyGPBServer", "It's ${syncRequest.command()}, NOT a SYNC COMMAND")
            return
        }
        Log.d("DummyGPBServer", "syncCommand: ${syncRequest.command()}V${syncRequest.version()}")
        val msg = SyncGPB.SyncRequestV1.parseFrom(syncRequest.message())

        val builder = StringBuilder()
        builder.append("$msg Information:\n")
        builder.append("category count = ${msg.categoryCount}\n")
        msg.categoryList.also {
            it.forEach { cat ->
                builder.append("${cat.categoryType} / ${cat.continuationRequired}\n")
            }
        }
        builder.append("initialSync = ${msg.initialSync}, itmesCount = ${msg.itemsCount}\n")
        msg.itemsList.also { list ->
            list.forEach { item ->
                builder.append(item)
            }
        }
        Log.d("DummyGPBServer", builder.toString())
    }

    /**
     * Each byte becomes two uppercase hex digits; negative bytes still print two digits, e.g. -1
     * gives "FF".
     */
    fun toHex(ba: ByteArray): String {
        val hexString = StringBuilder()
        ba.forEach {
            hexString.append(String.format("%02X", it))
        }
        return hexString.toString()
    }
}
