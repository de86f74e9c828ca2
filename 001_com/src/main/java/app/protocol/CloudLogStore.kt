/*
 * Records cloud request and response traffic into a timestamped SQLite file under the app's
 * external files directory while recording mode is on, and can export those files to Downloads or
 * delete them. logRequest and logResponse check the recording mode and then pass the work to
 * runInExecutor, which runs it on one dedicated thread while the caller waits. On that thread,
 * saveRequest and saveResponse open the current database lazily and decode protobuf payloads with
 * handlers looked up by command and version or by sync category. Each call inserts one network
 * row, plus one sync_item row per item when the message is a sync request or response. deleteLogs
 * and exportDataBases run on the same thread and close the shared helper, so the next logged call
 * starts a new file.
 */
package app.protocol

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import app.protocol.CloudLogStore.DatabaseHelper.NetworkColumn
import app.protocol.CloudLogStore.DatabaseHelper.SyncItemColumn
import app.protocol.CloudLogStore.DatabaseHelper.TableName
import com.bn.cloud.CloudRecording
import com.bn.cloud.BnCloudRequest
import com.bn.gpb.GpbCommons
import com.bn.gpb.sync.SyncGPB
import com.bn.nook.util.ActivityHelper
import com.google.gson.Gson
import com.google.protobuf.MessageLite

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking

object CloudLogStore {

    /**
     * The path is passed as the database name, so each helper owns one log file; the schema
     * version is fixed at 1.
     */
    class  DatabaseHelper(context: Context?, path: String) : SQLiteOpenHelper(context, path, null, 1) {

        enum class TableName(val tableName: String) {
            Network("network"),
            SyncItem("sync_item")
        }

        /**
         * Declaration order is the column order in CREATE TABLE. Request and response rows share
         * this table, each filling only its own columns, and are linked through request_id.
         */
        enum class NetworkColumn(val columnName: String, val columnType: String) {
            Id("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
            Time("time", "INTEGER"),
            RequestId("request_id", "INTEGER"),
            RequestCommand("request_command", "TEXT"),
            RequestVersion("request_version", "TEXT"),
            RequestMessageJson("request_message_json", "TEXT"),
            RequestMessage("request_message", "BLOB"),
            RequestTimeout("request_timeout", "INTEGER"),
            RequestIdentifier("request_identifier", "TEXT"),
            ResponseJson("response_json", "TEXT"),
            Response("response", "BLOB"),
            ErrorCode("error_code", "INTEGER"),
            ErrorJson("error_json", "TEXT"),
            PlatformErrorJson("platform_error_json", "TEXT");

            val createStr get() = "$columnName $columnType"
        }

        /**
         * is_response holds 0 for items taken from a request and 1 for items from a response;
         * item_index is the item's position in the message's list.
         */
        enum class SyncItemColumn(val columnName: String, val columnType: String) {
            Id("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
            Time("time", "INTEGER"),
            RequestId("request_id", "INTEGER"),
            IsResponse("is_response", "INTEGER"),
            ItemIndex("item_index", "INTEGER"),
            Json("json", "TEXT"),
            Bytes("bytes", "BLOB");

            val createStr get() = "$columnName $columnType"
        }

        /**
         * Builds one statement per table, such as "CREATE TABLE IF NOT EXISTS network(_id INTEGER
         * PRIMARY KEY AUTOINCREMENT,time INTEGER,...);", with a comma before every column but the
         * first.
         */
        override fun onCreate(db: SQLiteDatabase?) {
            val builder = StringBuilder()

            builder.append("CREATE TABLE IF NOT EXISTS ${TableName.Network.tableName}(")
            NetworkColumn.values().forEachIndexed { index, column ->
                if (index > 0) {
                    builder.append(",")
                }
                builder.append(column.createStr)
            }
            builder.append(");")
            db?.execSQL(builder.toString())
            // Cleared so the second statement does not start with the first one's text.
            builder.clear()

            builder.append("CREATE TABLE IF NOT EXISTS ${TableName.SyncItem.tableName}(")
            SyncItemColumn.values().forEachIndexed { index, column ->
                if (index > 0) {
                    builder.append(",")
                }
                builder.append(column.createStr)
            }
            builder.append(");")
            db?.execSQL(builder.toString())
        }

        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            db?.execSQL("DROP TABLE ${TableName.Network.tableName}")
            db?.execSQL("DROP TABLE ${TableName.SyncItem.tableName}")
        }
    }

    /**
     * The helper for the file now being written; null means the next write creates a new
     * timestamped file. It is read and changed only inside blocks run through runInExecutor.
     */
    private var databaseHelper: DatabaseHelper? = null

    /**
     * A single thread serializes all database and file work, so inserts, deletes and exports never
     * overlap.
     */
    private val executorScope = Executors.newSingleThreadExecutor(LogThreadFactory()).asCoroutineDispatcher()
    private val gson = Gson()
    /**
     * The pattern yields a file-name-friendly stamp with milliseconds and zone offset.
     * SimpleDateFormat is not thread-safe, and here it is used only from openDatabase on the log
     * thread.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS_Z", Locale.US)

    /**
     * Both lookup maps are built once, when the object is first used, and are only read
     * afterwards.
     */
    private val handlersByKey = GpbCommand.commandsByKey()
    private val syncHandlersByCategory = SyncCategory.categoriesByType()

    /**
     * Creates an empty Downloads entry in the external MediaStore volume and returns its Uri for
     * the caller to fill. It returns null, after logging, both when insert throws and when it
     * returns null.
     */
    private fun insertToDownloads(resolver: ContentResolver, name: String, mimeType: String): Uri? {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)

        val uri = try {
            resolver.insert(MediaStore.Files.getContentUri("external"), values)
        } catch (ex: Exception) {
            Log.d("CloudLog", "insertToDownloadFolder: $ex")
            null
        }
        if (uri == null) {
            Log.d("CloudLog", "insertToDownloadFolder: could not insert file to download golder")
            return null
        }

        return uri
    }

    /**
     * With legacy storage the bytes go straight to the shared Download path and failures are only
     * logged. Otherwise the content goes through MediaStore, and a null context or a failed insert
     * returns silently. Mode "wt" opens for writing and truncates.
     */
    @SuppressLint("SdCardPath")
    fun writeToDownloads(context: Context?, name: String, mimeType: String, data: ByteArray) {
        if (ActivityHelper.isLegacyStorage()) {
            try {
                val file = File("/sdcard/Download/$name")
                file.writeBytes(data)
            } catch (ex: Exception) {
                Log.d("CloudLog", "copyToDownloadFolder: $ex")
            }
        } else {
            val res = context?.contentResolver ?: return
            val uri = insertToDownloads(res, name, mimeType) ?: return
            val output = res.openOutputStream(uri, "wt")
            output?.use {
                it.write(data)
                it.flush()
            }
        }
    }

    /**
     * Same storage split as writeToDownloads. In the legacy branch, File.copyTo without overwrite
     * throws when the target name already exists, and that is caught and logged.
     */
    @SuppressLint("SdCardPath")
    fun copyToDownloads(context: Context?, file: File, mimeType: String) {
        if (ActivityHelper.isLegacyStorage()) {
            try {
                val copiedFile = File("/sdcard/Download/${file.name}")
                file.copyTo(copiedFile)
            } catch (ex: Exception) {
                Log.d("CloudLog", "copyToDownloadFolder: $ex")
            }
        } else {
            val res = context?.contentResolver ?: return
            val uri = insertToDownloads(res, file.name, mimeType) ?: return
            val input = file.inputStream()
            input.use {
                // Returning here still closes the input stream, because the return happens inside
                // its use block.
                val output = res.openOutputStream(uri, "wt") ?: return
                output.use {
                    // Copies through a 1 MiB buffer until read signals end of stream with -1.
                    val buffer = ByteArray(1024 * 1024)
                    var read = input.read(buffer)
                    while (read > 0) {
                        output.write(buffer, 0, read)
                        read = input.read(buffer)
                    }
                    output.flush()
                }
            }
        }
    }

    /**
     * Closes the helper before removing the directory so no open database points at a deleted
     * file; the next logged call then creates a fresh file.
     */
    private fun deleteLogFiles(context: Context?) {
        databaseHelper?.close()
        databaseHelper = null
        val path = getLogDirectory(context)
        File(path ?: return).deleteRecursively()
    }

    @JvmStatic
    fun deleteLogs(context: Context?) {
        runInExecutor { deleteLogFiles(context) }
    }

    /**
     * Closing the helper first ends the current file before it is copied, and logging afterwards
     * starts a new one. Only names ending in ".db" are copied, so a side file such as
     * "cloudlog_x.db-journal" is skipped.
     */
    private fun exportDatabaseFiles(context: Context?) {
        databaseHelper?.close()
        databaseHelper = null
        val path = getLogDirectory(context)
        File(path ?: return).listFiles()?.forEach {
            if (it.isFile && it.path.endsWith(".db")) {
                copyToDownloads(context, it, "application/vnd.sqlite3")
            }
        }
    }

    @JvmStatic
    fun exportDataBases(context: Context?) {
        runInExecutor { exportDatabaseFiles(context) }
    }

    /**
     * Null stays null, so the matching column is left unbound and stored as NULL.
     */
    private fun toJson(message: Any?) : String? {
        return if (message != null) gson.toJson(message) else null
    }

    /**
     * Returns null when there is no request, no message bytes or no handler for the command and
     * version, or when the parser throws. The result feeds both the JSON column and the sync-item
     * check in saveRequest.
     */
    private fun parseRequest(serviceRequest: BnCloudRequest?): MessageLite? {
        if (serviceRequest == null) return null
        val requestData = serviceRequest.message() ?: return null
        val handler = findHandler(serviceRequest)
        if (handler == null) {
            Log.d("CloudLog", "parseRequestFrom ${serviceRequest.command()} ${serviceRequest.version()}: not supported")
            return null
        }
        return try {
            handler.parseRequest.invoke(requestData)
        } catch (ex: Exception) {
            Log.d("CloudLog", "parseRequestFrom ${serviceRequest.command()} ${serviceRequest.version()}: $ex")
            null
        }
    }

    /**
     * Same lookup as parseRequest, but it decodes the response bytes with the handler's response
     * parser.
     */
    private fun parseResponse(serviceRequest: BnCloudRequest?, responseData: ByteArray?) : MessageLite? {
        if (serviceRequest == null) return null
        if (responseData == null) return null
        val handler = findHandler(serviceRequest)
        if (handler == null) {
            Log.d("CloudLog", "parseResponseFrom ${serviceRequest.command()} ${serviceRequest.version()}: not supported")
            return null
        }
        return try {
            handler.parseResponse.invoke(responseData)
        } catch (ex: Exception) {
            Log.d("CloudLog", "parseResponseFrom ${serviceRequest.command()} ${serviceRequest.version()}: $ex")
            null
        }
    }

    /**
     * Error bytes are always decoded as GpbCommons.Error, whatever the command; the request is
     * used only in the log text.
     */
    private fun parseError(serviceRequest: BnCloudRequest?, errorData: ByteArray?) : MessageLite? {
        if (errorData == null) return null
        return try {
            GpbCommons.Error.parseFrom(errorData)
        } catch (ex: Exception) {
            Log.d("CloudLog", "parseErrorFrom ${serviceRequest?.command()} ${serviceRequest?.version()}: $ex")
            null
        }
    }

    /**
     * Decodes one sync item with the parser registered for its category, returning null when there
     * is no data, no handler or a parse failure.
     */
    private fun parseSyncItem(categoryType: SyncGPB.SyncCategoryType, itemData: ByteArray?) : MessageLite? {
        if (itemData == null) return null
        val handler = findSyncHandler(categoryType)
        if (handler == null) {
            Log.d("CloudLog", "parseSyncItemFrom ${categoryType}: not supported")
            return null
        }
        return try {
            handler.parseItem.invoke(itemData)
        } catch (ex: Exception) {
            Log.d("CloudLog", "parseSyncItemFrom $categoryType: $ex")
            null
        }
    }

    /**
     * Uses the first of the app's external files directories, for example "<dir>/cloudlog". It
     * returns null when there is no context or no such directory.
     */
    private fun getLogDirectory(context: Context?) : String? {
        val res = context?.applicationContext ?: return null
        val dirs = res.getExternalFilesDirs(null) ?: return null
        val firstDir = dirs.firstOrNull() ?: return null
        return "${firstDir.path}/cloudlog"
    }

    /**
     * Reuses the open helper when there is one; otherwise it names a new file such as
     * "<dir>/cloudlog_<stamp>.db". Calling writableDatabase opens the file, and on first open
     * onCreate builds the tables.
     */
    private fun openDatabase(context: Context?) : SQLiteDatabase? {
        if (databaseHelper != null) return databaseHelper!!.writableDatabase
        val path = getLogDirectory(context) ?: return null
        val time = dateFormat.format(Date())
        val fileName = "${path}/cloudlog_$time.db"
        Log.d("CloudLog", "getDatabase: create $fileName")
        databaseHelper = DatabaseHelper(context?.applicationContext, fileName)
        return databaseHelper!!.writableDatabase
    }

    /**
     * Uses the same key builder as the map, so a lookup matches only when both command and version
     * match.
     */
    private fun findHandler(request: BnCloudRequest?) : GpbCommand? {
        return if (request != null) handlersByKey[GpbCommand.buildKey(request.command(), request.version())] else null
    }

    private fun findSyncHandler(categoryType: SyncGPB.SyncCategoryType) : SyncCategory? {
        return syncHandlersByCategory[categoryType]
    }

    // Runs the block on the single log thread and waits until it has finished.
    private fun runInExecutor(block: () -> Unit) {
        // Failures inside the block are logged rather than thrown, so a logging error never
        // reaches the network caller. The caller's thread stays blocked until the block ends.
        try {
            runBlocking(executorScope) { block() }
        } catch (ex: Exception) {
            Log.d("CloudLog","runInExecutor: $ex")
        }
    }

    /**
     * Any value other than true maps to DISABLED.
     */
    @JvmStatic
    fun setRecording(context: Context?, isRecording: Boolean) {
        CloudRecording.setMode(context, if (isRecording) CloudRecording.Mode.RECORDING else CloudRecording.Mode.DISABLED)
    }

    @JvmStatic
    fun isRecording(context: Context?) : Boolean {
        return CloudRecording.getMode(context) == CloudRecording.Mode.RECORDING
    }

    /**
     * The mode is checked here to avoid blocking the caller when recording is off, and checked
     * again in saveRequest in case it changed meanwhile.
     */
    @JvmStatic
    fun logRequest(context: Context?, requestTime: Long, requestTag: Long, request: BnCloudRequest) {
        if (!isRecording(context)) return
        runInExecutor { saveRequest(context, request, requestTime, requestTag) }
    }

    @JvmStatic
    fun logResponse(context: Context?, responseTime: Long, requestTag: Long, serviceRequest: BnCloudRequest, responseData: ByteArray?,
        errorCode: Int, errorData: ByteArray?, platformError: MessageLite?) {
        if (!isRecording(context)) return
        runInExecutor { saveResponse(context, serviceRequest, responseData, responseTime, requestTag, errorCode, errorData, platformError) }
    }

    /**
     * Eight placeholders, bound by saveRequest in this exact order; the response columns of the
     * row stay NULL.
     */
    private val insertRequestSql = "INSERT INTO " +
            TableName.Network.tableName +
            " (" +
                NetworkColumn.Time.columnName + "," +
                NetworkColumn.RequestId.columnName + "," +
                NetworkColumn.RequestCommand.columnName + "," +
                NetworkColumn.RequestVersion.columnName + "," +
                NetworkColumn.RequestMessageJson.columnName + "," +
                NetworkColumn.RequestMessage.columnName + "," +
                NetworkColumn.RequestTimeout.columnName + "," +
                NetworkColumn.RequestIdentifier.columnName +
            ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)"

    /**
     * Writes the request row, then, for sync requests only, one row per item carrying the same
     * time and request_id so the rows can be joined.
     */
    private fun saveRequest(context: Context?, request: BnCloudRequest, requestTime: Long, requestTag: Long) {
        if (!isRecording(context)) return
        val database = openDatabase(context) ?: return
        val parsedMessage = parseRequest(request)
        // Bind positions are 1-based and advance once per column, in the order of
        // insertRequestSql.
        var i = 1;
        val insertRequest: SQLiteStatement = database.compileStatement(insertRequestSql)
        insertRequest.bindLong(i++, requestTime)
        insertRequest.bindLong(i++, requestTag)
        insertRequest.bindStringOrNull(i++, request.command())
        insertRequest.bindStringOrNull(i++, request.version())
        insertRequest.bindStringOrNull(i++, toJson(parsedMessage))
        insertRequest.bindBlobOrNull(i++, request.message())
        insertRequest.bindLong(i++, request.timeout().toLong())
        insertRequest.bindStringOrNull(i++, request.identifier())
        insertRequest.executeInsert()
        insertRequest.close()

        // Only a decoded SyncRequestV1 has items to split out; a null or other message stops after
        // the network row.
        if (parsedMessage !is SyncGPB.SyncRequestV1) return

        for ((index, item) in parsedMessage.itemsList.withIndex()) {
            val itemData = item.data.toByteArray()
            val parsedItem = parseSyncItem(item.categoryType, itemData)

            var c = 1
            val syncInsertRequest: SQLiteStatement = database.compileStatement(insertSyncItemSql)
            syncInsertRequest.bindLong(c++, requestTime)
            syncInsertRequest.bindLong(c++, requestTag)
            // 0 marks these item rows as coming from a request.
            syncInsertRequest.bindLong(c++, 0)
            syncInsertRequest.bindLong(c++, index.toLong())
            syncInsertRequest.bindStringOrNull(c++, toJson(parsedItem))
            syncInsertRequest.bindBlobOrNull(c++, itemData)
            syncInsertRequest.executeInsert()
            syncInsertRequest.close()
        }
    }

    /**
     * Seven placeholders, bound by saveResponse in this order; the request columns of the row stay
     * NULL.
     */
    private val insertResponseSql = "INSERT INTO " +
            TableName.Network.tableName +
            " (" +
                NetworkColumn.Time.columnName + "," +
                NetworkColumn.RequestId.columnName + "," +
                NetworkColumn.ResponseJson.columnName + "," +
                NetworkColumn.Response.columnName + "," +
                NetworkColumn.ErrorCode.columnName + "," +
                NetworkColumn.ErrorJson.columnName + "," +
                NetworkColumn.PlatformErrorJson.columnName +
            ") VALUES (?, ?, ?, ?, ?, ?, ?)"

    /**
     * Mirrors saveRequest for the response side, adding the error code, the decoded error and the
     * platform error as JSON.
     */
    private fun saveResponse(context: Context?, serviceRequest: BnCloudRequest, responseData: ByteArray?,
                             responseTime: Long, requestTag: Long, errorCode: Int, errorData: ByteArray?, platformError: MessageLite?) {
        if (!isRecording(context)) return
        val database = openDatabase(context) ?: return
        val parsedMessage = parseResponse(serviceRequest, responseData)
        var i = 1;
        val insertResponse: SQLiteStatement = database.compileStatement(insertResponseSql)
        insertResponse.bindLong(i++, responseTime)
        insertResponse.bindLong(i++, requestTag)
        insertResponse.bindStringOrNull(i++, toJson(parsedMessage))
        insertResponse.bindBlobOrNull(i++, responseData)
        insertResponse.bindLong(i++, errorCode.toLong())
        // Without error bytes, position 6 is left unbound and stored as NULL. The unconditional
        // increment below still moves i from 6 to 7, so the platform error always lands in its own
        // column.
        if (errorData != null) {
            val parsedError = parseError(serviceRequest, errorData)
            insertResponse.bindStringOrNull(i, toJson(parsedError))
        }
        i++
        insertResponse.bindStringOrNull(i++, toJson(platformError))
        insertResponse.executeInsert()
        insertResponse.close()

        // Only a decoded SyncResponseV1 produces item rows.
        if (parsedMessage !is SyncGPB.SyncResponseV1) return

        for ((index, item) in parsedMessage.itemsList.withIndex()) {
            val itemData = item.data.toByteArray()
            val parsedItem = parseSyncItem(item.categoryType, itemData)

            var c = 1
            val syncInsertRequest: SQLiteStatement = database.compileStatement(insertSyncItemSql)
            syncInsertRequest.bindLong(c++, responseTime)
            syncInsertRequest.bindLong(c++, requestTag)
            // 1 marks these item rows as coming from a response.
            syncInsertRequest.bindLong(c++, 1)
            syncInsertRequest.bindLong(c++, index.toLong())
            syncInsertRequest.bindStringOrNull(c++, toJson(parsedItem))
            syncInsertRequest.bindBlobOrNull(c++, itemData)
            syncInsertRequest.executeInsert()
            syncInsertRequest.close()
        }
    }

    /**
     * NetworkColumn.Time and SyncItemColumn.Time share the column name "time", so this targets the
     * sync_item time column.
     */
    private val insertSyncItemSql = "INSERT INTO " +
                    TableName.SyncItem.tableName +
                    " (" +
                    NetworkColumn.Time.columnName + "," +
                    SyncItemColumn.RequestId.columnName + "," +
                    SyncItemColumn.IsResponse.columnName + "," +
                    SyncItemColumn.ItemIndex.columnName + "," +
                    SyncItemColumn.Json.columnName + "," +
                    SyncItemColumn.Bytes.columnName +
                    ") VALUES (?, ?, ?, ?, ?, ?)"

    // A missing value leaves the parameter unbound, so it is stored as NULL.
    private fun SQLiteStatement.bindStringOrNull(index: Int, value: String?) {
        if (value != null) {
            bindString(index, value)
        }
    }

    private fun SQLiteStatement.bindBlobOrNull(index: Int, value: ByteArray?) {
        if (value != null) {
            bindBlob(index, value)
        }
    }

    /**
     * Gives the log thread the name "CloudLog" so it can be picked out in thread dumps.
     */
    private class LogThreadFactory : ThreadFactory {
        override fun newThread(runnable: Runnable?): Thread {
            return Thread(runnable, "CloudLog")
        }
    }
}
