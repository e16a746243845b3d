/*
 * Copies one content URI into a file in a given directory and shows the input name, size, target
 * path, percentage progress and, when space is short, the remaining free space. newInstance stores
 * the URI and directory path in the arguments, onCreate reads them back, and onCreateView binds
 * the views, checks free space and starts the copy only when the target resolves inside the
 * directory. The copy runs on the IO dispatcher and switches to Main for every view update;
 * afterwards it checks the size, notifies an activity implementing CopyListener and dismisses
 * itself. onDestroyView cancels the copy job.
 */
package app.dialog2

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.R
import androidx.fragment.app.DialogFragment
import app.geo.Logger
import app.geo.FileUtils
import app.geo.UnitFormatter
import app.geo.getErrorMessage
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringRes
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.text.NumberFormat
import kotlin.math.roundToInt

class CopyFileDialog : DialogFragment() {

    companion object {
        /**
         * Used both for the read array and for the BufferedInputStream's internal buffer, so each
         * read returns at most 8192 bytes.
         */
        const val BUFFER_LIMIT: Int = 8192

        /**
         * The directory travels as an absolute path string; the keys "inUri" and "outDir" must
         * match the ones read in onCreate.
         */
        fun newInstance(uri: Uri, outDir: File): CopyFileDialog {
            return CopyFileDialog().apply {
                val extras = Bundle()
                extras.putParcelable("inUri", uri)
                extras.putString("outDir", outDir.absolutePath)
                arguments = extras
            }
        }
    }

    /**
     * Only a host activity implementing this is told about a finished copy; the dialog dismisses
     * itself either way.
     */
    interface CopyListener {
        fun onCopyDone()
    }

    private lateinit var tvInput: TextView
    private lateinit var tvOutput: TextView
    private lateinit var tvFileSize: TextView

    private lateinit var containerFreeSpace: View
    private lateinit var tvFreeSpace: TextView

    private lateinit var checkView: View
    private lateinit var progressBar: ProgressBar
    private lateinit var tvProgress: TextView

    private var inputUri: Uri? = null
    private var outputDir: File? = null
    private var copyJob: Job? = null

    private lateinit var cacheRoot: File
    /**
     * Set only when free space was under the limit at creation; updateFreeSpace does nothing while
     * it is false.
     */
    private var showFreeSpace: Boolean = false
    private val percentFormat = NumberFormat.getPercentInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_DayNight_Dialog_MinWidth)

        // Without arguments both fields stay null, so onCreateView fills no file fields and starts
        // no copy.
        if (arguments != null) {
            inputUri = arguments?.getParcelable("inUri")
            arguments?.getString("outDir")?.let { outputDir = File(it) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(LayoutIds.copyFileDialog, container, false)
        tvInput = v.findViewById(ResourceIds.tvInput)
        tvOutput = v.findViewById(ResourceIds.tvOutput)
        tvFileSize = v.findViewById(ResourceIds.tvFileSize)

        containerFreeSpace = v.findViewById(ResourceIds.containerFreeSpace)
        tvFreeSpace = v.findViewById(ResourceIds.tvFreeSpace)

        checkView = v.findViewById(ResourceIds.checkView)
        progressBar = v.findViewById(ResourceIds.progressBar)
        tvProgress = v.findViewById(ResourceIds.tvProgress)

        val ctx = requireContext()

        cacheRoot = AppHelper.getDataRootDir(ctx)

        try {
            val availableSpace = FileUtils.getAvailableSpace(cacheRoot)
            // the free space is only shown while less than 1 GB is left
            if (availableSpace < 1073741824L) {
                showFreeSpace = true
            } else {
                containerFreeSpace.visibility = View.GONE
            }
        } catch (e: IllegalArgumentException) {
            tvFreeSpace.text = e.getErrorMessage(ctx)
            Logger.logException(e)
        }

        inputUri?.let { uri ->
            val fileInfo = FileUtils.getFileInfo(ctx, uri)
            // When the provider returns no info, the name, size and output fields stay empty and
            // nothing is copied.
            if (fileInfo != null) {
                tvInput.text = fileInfo.name
                tvFileSize.text = UnitFormatter.formatByteSize(ctx, fileInfo.size)

                outputDir?.let { outDir ->
                    val outFile = File(outDir, fileInfo.name)
                    // The name comes from the provider, so it may contain path segments: with
                    // outDir /data/maps and name "../x" the canonical path is /data/x, the check
                    // fails, and no copy starts.
                    if (isInsideDir(outDir, outFile)) {
                        tvOutput.text = outFile.absolutePath

                        startCopy(ctx, uri, outFile, fileInfo.size)
                    }
                }
            }
        }

        return v
    }

    override fun onDestroyView() {
        copyJob?.cancel()
        super.onDestroyView()
    }

    /**
     * The separator is appended so that a sibling such as /data/maps2 does not pass as inside
     * /data/maps; the directory itself also fails, since its canonical path lacks the trailing
     * separator.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val dirPath = dir.canonicalPath
        val prefix = if (dirPath.endsWith(File.separator)) dirPath else dirPath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }

    private fun startCopy(ctx: Context, inUri: Uri, outFile: File, inLen: Long) {
        // lastUpdated starts at -1, so now minus -1 always exceeds 250 and the first chunk always
        // shows progress.
        val buf = ByteArray(BUFFER_LIMIT)
        var lastUpdated = -1L

        // The job is kept so onDestroyView can cancel it; each withContext switch checks for
        // cancellation, so a cancel takes effect at the next chunk at the latest.
        copyJob = CoroutineScope(Dispatchers.IO).launch {
            try {
            FileOutputStream(outFile).use { fos ->
                BufferedInputStream(ctx.contentResolver.openInputStream(inUri), BUFFER_LIMIT).use { bis ->
                    var len: Int
                    var totalRead = 0L

                    len = bis.read(buf)
                    while (len != -1) {
                        Logger.logDebug("len: $len")
                        fos.write(buf, 0, len)
                        totalRead += len

                        // lastUpdated is read and written only inside this Main block, so the
                        // throttle check never runs on the IO thread.
                        withContext(Dispatchers.Main) {
                            // progress is refreshed at most every 250 ms
                            val now = System.currentTimeMillis()
                            if (now - lastUpdated > 250) {
                                showProgress(ctx, totalRead, inLen)
                                lastUpdated = now
                            }
                        }

                        len = bis.read(buf)
                    }

                    withContext(Dispatchers.Main) {
                        showProgress(ctx, totalRead, inLen)

                        Toast.makeText(ctx, StringRes.copyDone, Toast.LENGTH_SHORT).show()
                    }

                    // the copy is confirmed when the output has the size of the input
                    val fileInfo = FileUtils.getFileInfo(ctx, inUri)
                    // The size is queried again from the provider and compared with the written
                    // file's length; on a mismatch the check mark stays hidden, but the listener
                    // call and dismissal below still happen.
                    if (fileInfo != null && outFile.exists() && fileInfo.size == outFile.length()) {
                        withContext(Dispatchers.Main) {
                            checkView.visibility = View.VISIBLE
                        }
                    }
                    // This coroutine is not a child of copyJob, so cancelling the copy does not
                    // stop it; the one-second delay leaves the check mark visible before the host
                    // is notified and the dialog closes.
                    GlobalScope.launch {
                        delay(1000)

                        val activity = activity
                        if (activity is CopyListener) {
                            withContext(Dispatchers.Main) {
                                activity.onCopyDone()
                            }
                        }
                        dialog?.dismiss()

                    }
                }
            }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation bypasses the handler below, which would log it,
                // delete the output and show an error toast.
                throw e
            } catch (e: Exception) {
                Logger.logException(e)
                // Any other failure removes the partly written file before the error message is
                // shown.
                outFile.delete()
                withContext(Dispatchers.Main) {
                    Toast.makeText(ctx, e.getErrorMessage(ctx), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showProgress(ctx: Context, totalRead: Long, inLen: Long) {
        // For 4096 of 8192 bytes this gives 0.5, so the bar gets 50 and the text shows 50% in the
        // locale's percent format.
        var perc = (totalRead.toDouble() / inLen.toDouble())
        // an empty input gives 0 / 0
        if (perc.isNaN()) perc = 0.0
        progressBar.progress = (perc * 100.0).roundToInt()
        tvProgress.text = percentFormat.format(perc)
        updateFreeSpace(ctx)
    }

    private fun updateFreeSpace(ctx: Context) {
        // Skips the disk query on every progress tick when at least 1 GB was free at creation.
        if (!showFreeSpace) return

        try {
            val availableSpace = FileUtils.getAvailableSpace(cacheRoot)
            tvFreeSpace.text = UnitFormatter.formatBytes(availableSpace).formatWithValue(ctx)
        } catch (e: Exception) {
            tvFreeSpace.text = e.getErrorMessage(ctx)
            Logger.logException(e)
        }
    }
}
