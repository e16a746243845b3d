package app.geo

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.StringRes
import java.io.File

object SharedFileHelper {

    /**
     * Creates a [File] with the given [fileName] within the shared files folder.
     */
    fun createFile(ctx: Context, fileName: String): File = File(getSharedDir(ctx), fileName)

    /**
     * @return the [Uri] for the given [sharedFile]
     */
    fun getShareUri(ctx: Context, sharedFile: File): Uri {
        Logger.logMessage("file    : ${sharedFile.absolutePath}")
        // This authority must match the FileProvider declared for the shared files; otherwise
        // getUriForFile throws.
        val authority = "${ctx.getString(StringRes.fileProviderAuthority)}.SharedFilesProvider"
        val uri = FileProvider.getUriForFile(ctx, authority, sharedFile)
        Logger.logMessage("file uri: $uri")
        return uri
    }

    /**
     * @return the dir where to write files for sharing
     */
    fun getSharedDir(ctx: Context): File {
        // Files must sit in this folder, since it is the one exposed through the provider.
        return File(ctx.filesDir, "shared").also {
            if (!it.exists()) {
                // The result of mkdir is not checked; a failure shows up later when the file is
                // written.
                it.mkdir()
            }
        }
    }

    /**
     * Share the given [File] with the given [recipient] and [subject]. The correct [mimeType] is
     * automatically set.
     */
    fun shareFile(ctx: Context, attachment: File, recipient: String?, subject: String) {
        // The mime type comes from the file itself, so callers need not pass one.
        val mimeType = MimeTypes.mimeTypeOf(attachment)
        ShareUtils.shareStream(ctx, getShareUri(ctx, attachment), recipient, subject,
            null, mimeType)
    }

    /**
     * Share the given [File] with the given [recipient], [subject], [mailBody] and [mimeType].
     */
    fun shareFileWithBody(
        ctx: Context, file: File, recipient: String?, subject: String, mailBody: String,
        mimeType: String
    ) {
        ShareUtils.shareStream(ctx, getShareUri(ctx, file), recipient, subject, mailBody, mimeType)
    }

}
