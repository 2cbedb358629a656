/*
 * Finds a model file on the device and reports whether it is ready, checking a Play asset pack
 * copy first and then files in the app's private models directory. modelFile, isInstalled and
 * status all search the pack before local files, and a file counts only if it is a regular file
 * over 100,000,000 bytes. A partial download sits beside the expected server file name with a
 * ".part" suffix. status also reports storage, RAM and network state, and the cleanup methods
 * delete .gguf and .part files from the models directory.
 */
package com.lorvitia.studio

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import com.google.android.play.core.assetpacks.AssetPackManagerFactory
import java.io.File

object OnDeviceModelManager {
    private const val TAG = "OnDeviceModelManager"

    const val PACK_NAME = "ondevice_model"
    const val PACK_MODEL_PATH = "models/ondevice-model.gguf"
    const val SERVER_MODEL_FILE = "ondevice-model.gguf"
    const val MODEL_ID = "l2s-ondevice-v1"
    const val MODEL_LABEL = "lorvitia 폰 AI"
    const val MODEL_SIZE_BYTES = 1_274_396_384L
    const val REQUIRED_FREE_BYTES = 3_221_225_472L

    data class DeviceModelStatus(
        val availableAbis: List<String>,
        val arm64Supported: Boolean,
        val installed: Boolean,
        val source: String,
        val modelId: String,
        val modelFile: String,
        val modelLabel: String,
        val installedBytes: Long,
        val partialBytes: Long,
        val expectedBytes: Long,
        val requiredFreeBytes: Long,
        val freeBytes: Long,
        val totalRamBytes: Long,
        val availableRamBytes: Long,
        val lowRamDevice: Boolean,
        val wifiConnected: Boolean,
        val networkConnected: Boolean,
    )

    data class DownloadResult(
        val ok: Boolean,
        val error: String = "",
        val cancelled: Boolean = false,
        val downloadedBytes: Long = 0L,
        val totalBytes: Long = MODEL_SIZE_BYTES,
    )

    /**
     * The directory is created on every call, so callers always get an existing path, and the
     * result of mkdirs is not checked.
     */
    fun modelsDir(ctx: Context): File = File(ctx.filesDir, "models").also { it.mkdirs() }

    /**
     * The size floor treats a short copy as missing: a 50 MB file fails even though it exists.
     */
    private fun valid(f: File?) = f != null && f.exists() && f.isFile && f.length() > 100_000_000L

    /**
     * A missing pack location, a missing file, a file that fails the check or any thrown error all
     * give null, so callers fall back to local files.
     */
    fun packModelFile(ctx: Context): File? = try {
        AssetPackManagerFactory.getInstance(ctx)
            .getPackLocation(PACK_NAME)
            ?.assetsPath()
            ?.let { File(it, PACK_MODEL_PATH) }
            ?.takeIf { valid(it) }
    } catch (_: Throwable) {
        null
    }

    private fun localModelFile(ctx: Context): File? {
        val dir = modelsDir(ctx)
        val expected = File(dir, SERVER_MODEL_FILE).takeIf(::valid)
        if (expected != null) return expected
        // Any other valid .gguf is a fallback, and the first one listed wins; listFiles gives no
        // fixed order, so with several candidates the choice is not stable.
        return dir.listFiles()?.firstOrNull { it.name.endsWith(".gguf", true) && valid(it) }
    }

    /**
     * With no valid file this still returns the expected path, which may not exist, so isInstalled
     * checks it again with valid.
     */
    fun modelFile(ctx: Context): File = packModelFile(ctx) ?: localModelFile(ctx) ?: File(modelsDir(ctx), SERVER_MODEL_FILE)

    fun partialFile(ctx: Context): File = File(modelsDir(ctx), "$SERVER_MODEL_FILE.part")

    fun isArm64Supported(): Boolean = Build.SUPPORTED_ABIS.any { it == "arm64-v8a" }

    fun isInstalled(ctx: Context): Boolean = valid(modelFile(ctx))

    fun status(ctx: Context): DeviceModelStatus {
        val pack = packModelFile(ctx)
        // A pack copy takes precedence, and local files are searched only when there is none.
        val local = pack ?: localModelFile(ctx)
        val partial = partialFile(ctx)
        val dir = modelsDir(ctx)
        val activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memInfo = ActivityManager.MemoryInfo().also { activityManager?.getMemoryInfo(it) }
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetwork = cm?.activeNetwork
        val caps = activeNetwork?.let { cm.getNetworkCapabilities(it) }
        val installed = valid(local)
        val avail = Build.SUPPORTED_ABIS.toList()
        val arm64 = isArm64Supported()
        return DeviceModelStatus(
            availableAbis = avail, arm64Supported = arm64, installed = installed,
            source = when { pack != null -> "play"; installed -> "local"; else -> "none" },
            modelId = MODEL_ID, modelFile = if (installed) local!!.name else "",
            modelLabel = MODEL_LABEL, installedBytes = if (installed) local!!.length() else 0L,
            partialBytes = if (installed || !partial.exists()) 0L else partial.length(),
            expectedBytes = MODEL_SIZE_BYTES, requiredFreeBytes = REQUIRED_FREE_BYTES,
            freeBytes = dir.usableSpace, totalRamBytes = memInfo.totalMem,
            availableRamBytes = memInfo.availMem,
            lowRamDevice = activityManager?.isLowRamDevice == true || memInfo.totalMem in 1L..(5_200_000_000L - 1L),
            wifiConnected = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true || caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true,
            networkConnected = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
        )
    }

    fun deleteLocal(ctx: Context): Boolean = try {
        var ok = true
        modelsDir(ctx).listFiles()?.forEach {
            if (it.name.endsWith(".gguf", true) || it.name.endsWith(".part", true)) {
                // delete() runs before ok is tested, so each file is still tried after an earlier
                // failure, and the result is false if any deletion failed.
                if (it.exists()) ok = it.delete() && ok
            }
        }
        ok
    } catch (t: Throwable) {
        Log.e(TAG, "delete failed", t)
        false
    }

    fun cleanupLocalIfPackReady(ctx: Context): Int {
        // Nothing is deleted unless a valid pack copy exists.
        if (packModelFile(ctx) == null) return 0
        var removed = 0
        modelsDir(ctx).listFiles()?.forEach { file ->
            if (file.name.endsWith(".gguf", true) || file.name.endsWith(".part", true)) if (file.delete()) removed++
        }
        return removed
    }

    private fun cleanupObsoleteLocal(ctx: Context, keep: File) {
        modelsDir(ctx).listFiles()?.forEach { file ->
            val obsolete = file.name.endsWith(".gguf", true) || file.name.endsWith(".part", true)
            // Paths are compared in canonical form, so another spelling of the kept file's path
            // does not delete it.
            if (obsolete && file.canonicalPath != keep.canonicalPath) file.delete()
        }
    }
}
