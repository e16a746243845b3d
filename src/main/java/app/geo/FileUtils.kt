/*
 * Gathers file helpers for copying, saving to the public Downloads folder, walking and deleting
 * directory trees, zipping, querying storage space, and resolving content Uris to names,
 * extensions or filesystem paths. Most helpers are stateless and can be called in any order. The
 * exception is deletedCount, which deleteWithProgress resets and deleteContents increments while
 * deleting. The delete-with-progress path first walks the tree through walkFiles and FileCounter
 * to get a total, then deletes it while reporting progress against that total. Uri helpers query
 * the ContentResolver first and fall back to parsing the Uri itself.
 */
package app.geo

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.StatFs
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.channels.FileChannel
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object FileUtils {

    /**
     * Characters that isValidFileName rejects and sanitizeFileName strips out.
     */
    private val INVALID_CHARS = charArrayOf('/', '\n', '\r', '\t', '\u0000', '`', '?', '*', '\\', '<', '>', '|', '\"', ':')

    /**
     * Used by listDirectories to keep only entries that are directories.
     */
    private val DIRECTORY_FILTER = FileFilter({ obj ->
        isDirectory(obj)
    })

    /**
     * Used by listFiles to keep only entries that are not directories, which includes special
     * files as well as regular ones.
     */
    private val FILE_FILTER = FileFilter({ obj ->
        isNotDirectory(obj)
    })


    /**
     * Выравнивание размера файла
     */
    fun alignToBlockSize(fSize: Long, bSize: Long): Long {
        // Integer division drops the remainder and one more block is added, e.g. fSize 5000 and
        // bSize 4096 give (1 + 1) * 4096 = 8192.
        return ((fSize / bSize).toInt() + 1) * bSize
    }

    /**
     * Both streams are closed by use, including the caller's inStream, and an existing destFile is
     * overwritten.
     */
    @Throws(IOException::class)
    fun copyStreamToFile(inStream: InputStream, destFile: File) {
        inStream.use { input ->
            java.io.FileOutputStream(destFile).use { out ->
                input.copyTo(out)
            }
        }
    }

    /**
     * Opens both streams here and hands their ownership to copyFileChannels, which closes them.
     */
    @Throws(IOException::class)
    fun copyFile(src: File, dest: File) {
        copyFileChannels(java.io.FileInputStream(src), java.io.FileOutputStream(dest))
    }

    /**
     * Copies from the start of src for its current size, then closes both channels and both
     * streams in finally, whether or not the transfer throws.
     */
    @Throws(IOException::class)
    fun copyFileChannels(src: java.io.FileInputStream, dest: java.io.FileOutputStream) {
        var inChannel: FileChannel? = null
        var outChannel: FileChannel? = null
        try {
            inChannel = src.channel
            outChannel = dest.channel
            inChannel?.transferTo(0, inChannel.size(), outChannel)
        } finally {
            // Each close runs in turn, but an exception from one close skips the closes after it.
            inChannel?.close()
            outChannel?.close()
            src.close()
            dest.close()
        }
    }

    /**
     * The copy keeps the source name inside destDir and replaces any file already there with that
     * name.
     */
    @Throws(IOException::class)
    fun copyFileToDir(src: File, destDir: File): File {
        // A destDir that is missing or is a plain file is rejected before any copy starts.
        if (!destDir.isDirectory || !destDir.exists()) throw IllegalArgumentException("destDir must be a directory and exist")
        val res = File(destDir, src.name)
        copyFile(src, res)
        return res
    }

    /**
     * Below Android 10 the file goes straight into the public Downloads directory and fPath is
     * ignored. From Android 10 it goes through MediaStore under Downloads/fPath.
     */
    @Throws(IOException::class)
    fun saveToDownloads(ctx: Context, file: File, fPath: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            copyToPublicDownloads(file)
        } else {
            // >= Android 10
            copyToMediaStore(ctx, file, fPath)
        }
    }

    /**
     * Inserts a pending Downloads row, writes the whole file into it, then clears the pending
     * flag. If insert returns null, nothing is written and no error is raised.
     */
    @Throws(IOException::class)
    private fun copyToMediaStore(context: Context, file: File, subDir: String) {
        val uri = android.provider.MediaStore.Downloads.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // For example, subDir "maps" gives the relative path "Download/maps" on a device whose
        // DIRECTORY_DOWNLOADS is "Download".
        val relativePath = Environment.DIRECTORY_DOWNLOADS + "/" + subDir
        val values = android.content.ContentValues().apply {
            put(
                android.provider.MediaStore.MediaColumns.DISPLAY_NAME,
                file.name
            )
            put(
                android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                relativePath
            )
            // IS_PENDING 1 keeps the item hidden from other apps until the bytes are written and
            // the flag is set back to 0 below.
            put(
                android.provider.MediaStore.MediaColumns.IS_PENDING,
                1
            )
        }
        val resolver = context.contentResolver
        // readBytes loads the entire source file into memory before it is written.
        resolver.insert(uri, values)?.let { downloadUri ->
            // Write file bytes to output stream
            resolver.openFileDescriptor(downloadUri, "w").use { parcelFileDescriptor ->
                ParcelFileDescriptor.AutoCloseOutputStream(
                    parcelFileDescriptor
                ).write(file.readBytes())
            }
            // Clearing the values first makes the update change only IS_PENDING and leaves the
            // name and path as inserted.
            values.clear()
            values.put(
                android.provider.MediaStore.MediaColumns.IS_PENDING,
                0
            )
            resolver.update(downloadUri, values, null, null)
        }
    }

    /**
     * Uses the legacy public directory, so it needs direct write access to shared storage.
     */
    @Throws(IOException::class)
    private fun copyToPublicDownloads(file: File) {
        val dir = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        copyFileToDir(file, dir)
    }


    /**
     * Shared progress counter for deleteWithProgress. It is reset at the start of each call and
     * incremented by deleteContents for each file it deletes.
     */
    private var deletedCount = 0

    /**
     * Callback for walkFiles that counts how many non-directory entries are delivered to it.
     */
    private class FileCounter : CancellableCallback.CancellableBase<File>() {

        private var count = 0

        override fun deliver(t: File) {
            count++
        }

        fun getCount(): Int {
            return count
        }
    }

    /**
     * Returns 0 for null or non-directory input, otherwise the number of non-directory entries at
     * any depth. Directories themselves are not counted.
     */
    private fun countFiles(file: File?): Int {
        return if (file != null && file.isDirectory) {
            val counter = FileCounter()
            walkFiles(file, counter)
            counter.getCount()
        } else {
            0
        }
    }

    /**
     * Depth-first walk that recurses into subdirectories and delivers every other entry to c.
     * Unreadable or empty directories are skipped. Cancellation is checked before each child, so a
     * cancel seen deep in the tree also stops each parent loop at its next child.
     */
    fun walkFiles(file: File?, c: CancellableCallback<File>) {
        if (file != null && file.isDirectory) {
            val children = file.listFiles()
            if (!children.isNullOrEmpty()) {
                for (child in children){
                    if (c.isCancelled) {
                        return
                    }
                    if (child.isDirectory && !c.isCancelled) {
                        walkFiles(child, c)
                    } else {
                        c.deliver(child)
                    }
                }
            }
        }
    }


    /**
     * Рекурсивное удаление директории вместе с содержимым
     *
     * @param file - Директория для удаления
     */
    fun deleteRecursively(file: File?) {
        // A plain file or null is ignored rather than deleted. Results of delete are not checked,
        // so a file that fails to delete leaves its directory in place.
        if (file == null || !file.isDirectory) return
        val entries = file.listFiles() ?: return
        for (entry in entries) {
            if (entry.isDirectory) {
                deleteRecursively(entry)
            } else {
                entry.delete()
            }
        }
        // The directory is deleted last because File.delete only removes empty directories.
        file.delete()
    }

    /**
     * With no job, this falls back to deleteRecursively without progress. Otherwise it counts
     * files first so progress can be reported as a fraction, e.g. three files give
     * onProgress(1,3), (2,3), (3,3).
     */
    fun deleteWithProgress(file: File?, job: CancellableJob?) {
        if (file == null || !file.isDirectory) return
        if (job == null) {
            deleteRecursively(file)
            return
        }
        // The total is taken before anything is deleted and covers files only, matching the
        // entries that deleteContents counts.
        @SuppressLint("DiscouragedApi") val count = countFiles(file)
        deletedCount = 0
        deleteContents(file, job, count)
    }

    /**
     * Deletes the tree bottom-up and reports progress after each file deletion, whether or not
     * that deletion succeeded.
     */
    private fun deleteContents(file: File, job: CancellableJob, totalEntries: Int) {
        // Cancellation is checked only on entering a directory. Files in a directory whose loop
        // has already started keep being deleted until a subdirectory call returns.
        if (job.isCancelled) return
        val children = file.listFiles()
        if (children != null) {
            for (child in children) {
                if (child.isDirectory) {
                    deleteContents(child, job, totalEntries)
                } else {
                    child.delete()
                    deletedCount++
                    job.onProgress(deletedCount, totalEntries)
                }
            }
        }
        // After a cancel this is still tried on the parent directories, but it fails while they
        // still hold entries.
        file.delete()
    }

    /**
     *
     * Упаковать файл в Zip выходящего потока
     *
     * @param zOut - поток zip функции
     * @param file - файл для упаковки
     * @param path - относительный путь внутри архива
     */
    @Throws(IOException::class)
    fun addToZip(zOut: ZipOutputStream, file: File, path: String? = null, level : Int = ZipOutputStream.DEFLATED) {
        // The entry name is path/name when path is given, else just the file name. Only the entry
        // is closed here; zOut stays open and remains the caller's to finish and close.
        FileInputStream(file).use { ins: InputStream ->
            zOut.putNextEntry(ZipEntry(if (path==null) file.name else "$path/${file.name}"))
            ins.copyTo(zOut)
            zOut.closeEntry()
        }
    }

    /**
     * Null yields 0. Otherwise the bytes available to the app on the filesystem holding the file.
     */
    fun getAvailableSpace(file: File?): Long {
        return when {
            file == null -> 0L

            else -> getAvailableBytes(file.absolutePath)
        }
    }

    /**
     * StatFs throws IllegalArgumentException for an invalid path, and it is not caught here.
     */
    @SuppressLint("NewApi")
    private fun getAvailableBytes(path: String): Long {
        return StatFs(path).availableBytes
    }

    /**
     * listFiles returns null for a non-directory or an I/O error, and that case becomes an empty
     * array.
     */
    fun listDirectories(startDir: File): Array<File> {
        return startDir.listFiles(DIRECTORY_FILTER) ?: emptyArray()
    }

    fun listFiles(startDir: File): Array<File> {
        return startDir.listFiles(FILE_FILTER) ?: emptyArray()
    }

    /**
     * Null input throws. A path StatFs rejects is logged and falls back to 8192 bytes.
     */
    fun getBlockSize(file: File?): Long {
        return file?.run {
            try {
                val stat = StatFs(file.absolutePath)
                stat.blockSizeLong.toInt().toLong()
            } catch (e: java.lang.IllegalArgumentException) {
                Logger.logError(e)
                8192L
            }

        } ?: throw IllegalArgumentException("Cache root must not be null")
    }


    /**
     * Extension of this file's name, following the rules of getExtension.
     */
    val File.extension get() = getExtension(this.name)
    /**
     * Returns text after the last dot: "a.tar.gz" gives "gz", ".nomedia" gives "nomedia", "name."
     * gives "" and "name" gives null.
     */
    fun getExtension(name: String?): String? {
        if (name == null) return null
        val dotPos = name.lastIndexOf('.')
        return when {
            dotPos == -1 -> null
            dotPos == name.length - 1 -> ""
            else -> name.substring(dotPos + 1)
        }
    }

    /**
     * Does not create the file itself. It only makes missing parent directories via
     * createDirectories and returns the File object.
     */
    fun getOrCreateFile(fRoot : File, fName : String, createNoMedia : Boolean) : File {
        val f = File(fRoot, fName)
        val parent = f.parentFile
        if (parent!=null && !parent.exists()) {
            createDirectories(fRoot, fName, createNoMedia)
        }
        return f
    }
    /**
     * Создание потенциально не существующих папок в имени файла
     *
     * @param root - папка, начиная с которой будет происходить дело
     * @param fPath - путь файла с именем
     * @param createNoMedia - создать файл .nomedia
     */
    fun createDirectories(root: File, fPath: String, createNoMedia : Boolean): Int {
        // Trailing empty segments are dropped, so "a/b/" becomes ["a","b"] and, because the last
        // segment is treated as the file name, only "a" is created.
        val fileDirs: Array<String> =
            fPath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val dir = StringBuilder()
        var result = 0
        try {
            // Every segment except the last is treated as a directory. For "a/b/c.txt" it makes
            // root/a and then root/a/b, one level at a time with mkdir.
            for (i in 0 until fileDirs.size + -1) {
                dir.append(fileDirs[i])
                val f = File(root, dir.toString())
                // Only directories newly created here are counted and get a .nomedia file.
                // Existing ones are left unchanged.
                if (!f.exists() && f.mkdir()) {
                    result++
                    if (createNoMedia) {
                        try {
                            val nomedia = File(f, ".nomedia")
                            if (!nomedia.exists()){
                                nomedia.createNewFile()
                            }
                        } catch (e: java.io.IOException) {
                            Logger.logError(e)
                        }
                    }
                }
                dir.append("/")
            }
        } catch (e: Exception) {
            // Any failure stops the loop, and the count of directories made so far is returned.
            Logger.logError(e)
        }
        return result
    }

    /**
     * When the query returns a row, the display name decides the result, even if it yields null.
     * The Uri path is used only when there is no cursor or no row.
     */
    fun getFileExtension(ctx: Context, uri: Uri): String? {
        val cursor: android.database.Cursor? =
            ctx.contentResolver.query(uri,  arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        cursor.use { c ->
            if (c != null && c.moveToFirst()) {
                val columnIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                return getExtension(c.getString(columnIndex))
            }
        }
        return getExtension(uri.path)
    }


    /**
     * Display name and size in bytes as reported by the content provider.
     */
    data class FileInfo(
        val name: String,
        val size: Long
    )

    /**
     * Запрашиваем имя и размер файла по Uri
     *
     * @param ctx - Контекст приложения
     * @param uri - Source Uri
     *
     * @return FileInfo при успехе, иначе - null
     */
    fun getFileInfo(ctx: Context, uri: Uri): FileInfo? {
        /**
         * Returns null when the query gives no cursor or no row, or when either column is missing
         * or unreadable. Errors are logged, not thrown.
         */
        val projection = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        var cursor: android.database.Cursor? = null

        try {
            cursor = ctx.contentResolver.query(uri, projection, null, null, null)
            if (cursor == null) return null

            return cursor.use {
                if (it.moveToFirst()) {
                    val nameColumnIndex = it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                    val fileName = it.getString(nameColumnIndex)

                    val sizeColumnIndex = it.getColumnIndexOrThrow(OpenableColumns.SIZE)
                    val fileSize = it.getLong(sizeColumnIndex)

                    FileInfo(fileName, fileSize)
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Logger.logError(e)
            return null
        }
    }

    /**
     * Извлекаем имя файла, понятное человеку.
     *
     * @param ctx Контекст приложения.
     * @param uri Uri для получения отображаемого имени файла.
     * @return Строка с оригинальным именем файла или `null`, если не удалось определить.
     */
    fun getDisplayName(ctx: Context, uri: Uri): String? {
        // Prefers the provider's DISPLAY_NAME. A missing or blank value falls back to the Uri's
        // last path segment, and null is returned when neither gives a name.
        var displayName: String? = null
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    try {
                        displayName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                    } catch (e: Exception) {
                        Logger.logError(e)
                    }
                }
            }
        if (!displayName.isNullOrBlank()) return displayName
        val fileNameFromUri = uri.getFileNameFromUri()
        return if (fileNameFromUri.isNullOrEmpty()) null else fileNameFromUri
    }

    /**
     * Splits on both separators, so "dir\\sub/name.txt" gives "name.txt" and a trailing separator
     * gives "".
     */
    fun getFileName(fileName: String): String {
        val list = fileName.split("/", "\\")
        return when {
            list.isEmpty() -> fileName
            else -> list[list.size - 1]
        }
    }

    /**
     * Maps a Uri to a filesystem path where possible and returns null otherwise. A non-document
     * Uri must have a scheme, or the !! below throws.
     */
    fun getFilePath(context: Context, uri: Uri): String? {
        var path: String? = null
        // DocumentProvider
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                val tokens: Array<String> =
                    docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                // A document id such as "primary:Download/a.pdf" maps under the external storage
                // directory. Ids for other volumes leave path null.
                val type = tokens[0]
                if ("primary".equals(type, ignoreCase = true)) {
                    path =
                        Environment.getExternalStorageDirectory().toString() + "/" + tokens[1]
                }
            } else if (isDownloadsDocument(uri)) {   // DownloadsProvider
                val id = DocumentsContract.getDocumentId(uri)
                val numericId = id.toLongOrNull()
                // A "raw:" id already holds the path, e.g. "raw:/storage/x.txt" gives
                // "/storage/x.txt".
                if (id.startsWith("raw:")) {
                    path = id.substring(4)
                } else if (numericId != null) {
                    // A numeric id is looked up in the public downloads provider. Any other id
                    // form leaves path null.
                    val contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"),
                        numericId
                    )
                    path = queryDataColumn(context, contentUri, null, null)
                }
            } else if (isMediaDocument(uri)) {   // MediaProvider
                val docId = DocumentsContract.getDocumentId(uri)
                val tokens: Array<String> =
                    docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                val type = tokens[0]
                var contentUri: Uri? = null
                // An id such as "image:42" selects the images collection and queries _id = 42.
                // Unknown types leave path null.
                when (type) {
                    "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
                path =
                    contentUri?.let { queryDataColumn(context, it, "_id=?", arrayOf(tokens[1])) }
            }
        } else {
            // MediaStore (and general)
            if ("content".equals(uri.scheme!!, ignoreCase = true)) {
                // Generic content Uris are resolved through their _data column. Schemes other than
                // content and file give null.
                path = queryDataColumn(context, uri, null, null)
            } else if ("file".equals(uri.scheme!!, ignoreCase = true)) {
                // File
                path = uri.path
            }
        }
        return path
    }

    /**
     * Requires a non-null Uri path. Everything up to and including "/raw:" is removed, so
     * "/document/raw:/sdcard/a.txt" becomes "/sdcard/a.txt". Null is returned when no such file
     * exists.
     */
    fun toFile(uri: Uri?): File? {
        if (uri == null) return null

        var path = uri.path!!
        val rawIndex = path.indexOf("/raw:")
        if (rawIndex != -1) {
            path = path.substring(rawIndex + 5)
        }
        val file = File(path)
        return if (file.exists()) file else null
    }

    /**
     * Valid names are returned unchanged. Otherwise each invalid character is removed, e.g.
     * "a:b?.txt" becomes "ab.txt".
     */
    fun sanitizeFileName(fileName: String): String {
        if (isValidFileName(fileName)) return fileName
        var n = fileName

        for (c in INVALID_CHARS) n = n.replace(c.toString() + "", "")
        return n
    }

    /**
     * canWrite alone is not enough, so this also creates and deletes a real temporary file in dir.
     * An IOException is logged and reported as not writable.
     */
    fun isWritable(dir: File): Boolean {
        if (!dir.canWrite()) return false
        try {
            val tmp =
                File.createTempFile(".writetest", null, dir)
            if (tmp.exists()) tmp.delete()
            return true
        } catch (e: IOException) {
            Logger.logError(e)
        }
        return false
    }

    // Функция для извлечения имени файла из Uri
    private fun Uri.getFileNameFromUri(): String? {
        // 1. Попробуем получить имя файла через LastPathSegment, если он перед нами
        this.lastPathSegment?.let { segment ->
            if (segment.isNullOrBlank()) return null

            // lastPathSegment is decoded, so an encoded id like "primary%3ADownload%2Fa.txt"
            // arrives as "primary:Download/a.txt" and is cut to "a.txt".
            var fileName = this.lastPathSegment ?: return null
            // 2. Если имя файла содержит разделитель '/', берем часть после него
            val slashIndex = fileName.lastIndexOf('/')
            if (slashIndex != -1) {
                fileName = fileName.substring(slashIndex + 1)
            }
            if (fileName.isNotBlank()) return fileName
        }
        return null
    }

    // Метод для проверки, является ли URI провайдером загрузок
    private fun isDownloadsDocument(uri: Uri): Boolean {
        // This helper and the two that follow identify the provider by its authority string alone.
        return "com.android.providers.downloads.documents" == uri.authority
    }

    // Метод для проверки, является ли URI внешним хранилищем
    private fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    // Метод для проверки, является ли URI медиапровайдером
    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    /**
     * Returns the _data column of the first matching row. A null cursor, no rows, or a missing
     * column (which is logged) gives null.
     */
    private fun queryDataColumn(
        context: Context, uri: Uri, selection: String?,
        selectionArgs: Array<String>?
    ): String? {
        val contentResolver = context.contentResolver

        val projection = arrayOf(MediaStore.Files.FileColumns.DATA)

        // Query the MediaStore
        contentResolver.query(uri, projection, selection, selectionArgs, null).use { cursor ->
            cursor?.let {
                if (cursor.moveToFirst()) {
                    try {
                        val column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
                        return cursor.getString(column_index)
                    } catch (e: Exception) {
                        Logger.logError(e)
                    }
                }
            }
        }
        return null
    }

    /**
     * Returns false as soon as any character from INVALID_CHARS occurs in the name.
     */
    private fun isValidFileName(fileName: String): Boolean {
        for (c in INVALID_CHARS) {
            if (fileName.indexOf(c) >= 0) return false
        }
        return true
    }

    private fun isNotDirectory(f: File): Boolean {
        return !f.isDirectory
    }

    private fun isDirectory(f: File): Boolean {
        return f.isDirectory
    }

}
