/*
 * Exposes on-device model download and text generation to the Capacitor web layer. The download
 * path goes through the Play asset pack manager: downloadModel queues its call in packWaiters,
 * fetch results and listener updates both go to onPackState, and that method emits
 * downloadProgress events and then settles every queued call together, either in its completion
 * branch or through failAll. Generation allows one session at a time through activeGenerate.
 * Engine loading, generation, unloading, deletion and model cleanup are queued on one
 * single-thread executor, so they run one after another in the order they were submitted.
 * Cancellation sets a per-session flag and asks the engine to stop, and the worker reads that flag
 * to choose between resolving and rejecting with CANCELLED.
 */
package com.lorvitia.studio

import android.util.Log
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.play.core.assetpacks.AssetPackException
import com.google.android.play.core.assetpacks.AssetPackManager
import com.google.android.play.core.assetpacks.AssetPackManagerFactory
import com.google.android.play.core.assetpacks.AssetPackState
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode
import com.google.android.play.core.assetpacks.model.AssetPackStatus
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

@CapacitorPlugin(name = "OnDeviceLlm")
class OnDeviceLlmPlugin : Plugin() {
    /**
     * Identifies one generate request; cancelled is written by whichever thread cancels and read
     * by the worker, hence atomic.
     */
    private class GenerateSession(val requestId: String) {
        val cancelled = AtomicBoolean(false)
    }

    /**
     * One thread means tasks run strictly in submission order, so a delete or unload submitted
     * during a generate waits for that generate to return before closing the engine.
     */
    private val inferenceExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Holds the running session or null; compareAndSet from null is the admission check for
     * generate.
     */
    private val activeGenerate = AtomicReference<GenerateSession?>(null)
    /**
     * Created on first use rather than at construction, which is when the plugin's context is
     * first read here.
     */
    private val packManager: AssetPackManager by lazy {
        AssetPackManagerFactory.getInstance(context)
    }
    /**
     * Every downloadModel call that is still waiting sits here until the download finishes, fails
     * or is cancelled, then all are settled at once; copy-on-write because Play callbacks, the
     * executor and plugin calls touch it from different threads.
     */
    private val packWaiters = CopyOnWriteArrayList<PluginCall>()
    private var listenerRegistered = false
    /**
     * These three are written by onPackState and failAll and read by statusPayload, possibly on
     * another thread, hence volatile; packTotal starts at the expected model size and changes only
     * when Play reports a positive total.
     */
    @Volatile private var packDownloading = false
    @Volatile private var packBytes = 0L
    @Volatile private var packTotal = OnDeviceModelManager.MODEL_SIZE_BYTES

    // Forwards every asset pack state update to onPackState.
    private val packListener = AssetPackStateUpdateListener { state -> onPackState(state) }

    /**
     * Merges the manager's status with this plugin's download state: downloading is reported only
     * while the model is not yet installed, partialBytes is 0 unless a download is active, and
     * expectedBytes falls back to the manager's figure only when packTotal is not positive.
     */
    private fun statusPayload(): JSObject {
        val s = OnDeviceModelManager.status(context)
        return JSObject().apply {
            put("supported", s.arm64Supported)
            put("availableAbis", JSArray(s.availableAbis))
            put("installed", s.installed)
            put("source", s.source)
            put("downloading", packDownloading && !s.installed)
            put("modelId", s.modelId)
            put("modelFile", s.modelFile)
            put("modelLabel", s.modelLabel)
            put("installedBytes", s.installedBytes)
            put("partialBytes", if (packDownloading) packBytes else 0L)
            put("expectedBytes", if (packTotal > 0) packTotal else s.expectedBytes)
            put("requiredFreeBytes", s.requiredFreeBytes)
            put("freeBytes", s.freeBytes)
            put("totalRamBytes", s.totalRamBytes)
            put("availableRamBytes", s.availableRamBytes)
            put("lowRamDevice", s.lowRamDevice)
            put("wifiConnected", s.wifiConnected)
            put("networkConnected", s.networkConnected)
        }
    }

    @PluginMethod
    fun modelInfo(call: PluginCall) {
        call.resolve(statusPayload())
    }

    /**
     * Cleanup runs on the executor, off the thread that loads the plugin, and any error is
     * swallowed so a failed cleanup cannot stop the plugin from loading.
     */
    override fun load() {
        super.load()
        inferenceExecutor.execute {
            try {
                OnDeviceModelManager.cleanupLocalIfPackReady(context)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * The flag keeps repeated downloadModel calls from registering the same listener more than
     * once; handleOnDestroy resets it after unregistering.
     */
    private fun ensureListener() {
        if (listenerRegistered) return
        packManager.registerListener(packListener)
        listenerRegistered = true
    }

    /**
     * An installed model resolves at once and a non-ARM64 device rejects with UNSUPPORTED;
     * otherwise the call is queued before fetch starts, so even a synchronous throw or an
     * immediate failure reaches it through failAll.
     */
    @PluginMethod
    fun downloadModel(call: PluginCall) {
        if (OnDeviceModelManager.isInstalled(context)) {
            call.resolve(statusPayload())
            return
        }
        if (!OnDeviceModelManager.isArm64Supported()) {
            call.reject("\uc774 \uae30\uae30(64\ube44\ud2b8 ARM \ubbf8\uc9c0\uc6d0)\uc5d0\uc11c\ub294 \ud3f0 AI \ubaa8\ub378\uc744 \uc2e4\ud589\ud560 \uc218 \uc5c6\uc5b4\uc694.", "UNSUPPORTED")
            return
        }
        packWaiters.add(call)
        try {
            ensureListener()
            packDownloading = true
            // The fetch result is routed through onPackState too, so a pack that is already
            // complete resolves the waiters without waiting for a listener update.
            packManager.fetch(listOf(OnDeviceModelManager.PACK_NAME))
                .addOnSuccessListener { result ->
                    val state = result.packStates()[OnDeviceModelManager.PACK_NAME]
                    if (state != null) onPackState(state)
                }
                .addOnFailureListener { e -> failAll(errorMessage(e), errorCode(e)) }
        } catch (e: Throwable) {
            failAll(errorMessage(e), errorCode(e))
        }
    }

    /**
     * Updates for other packs are ignored. A zero total from an early update keeps the previous
     * estimate. Example: 300 of 1200 bytes gives fraction 0.25.
     */
    private fun onPackState(state: AssetPackState) {
        if (state.name() != OnDeviceModelManager.PACK_NAME) return
        if (state.totalBytesToDownload() > 0) packTotal = state.totalBytesToDownload()
        packBytes = state.bytesDownloaded()
        when (state.status()) {
            AssetPackStatus.PENDING,
            AssetPackStatus.DOWNLOADING,
            AssetPackStatus.TRANSFERRING -> {
                packDownloading = true
                val progress = JSObject().apply {
                    put("downloadedBytes", packBytes)
                    put("totalBytes", packTotal)
                    put("fraction", if (packTotal > 0) packBytes.toDouble() / packTotal else 0.0)
                    put("transferring", state.status() == AssetPackStatus.TRANSFERRING)
                }
                notifyListeners("downloadProgress", progress)
            }
            // Cleanup and the status read are queued on the executor, behind any generate already
            // running. Each waiter resolves only if the fresh status reports installed; otherwise
            // it is rejected with DOWNLOAD_FAILED.
            AssetPackStatus.COMPLETED -> {
                packDownloading = false
                inferenceExecutor.execute {
                    try {
                        OnDeviceModelManager.cleanupLocalIfPackReady(context)
                    } catch (_: Throwable) {
                    }
                    val payload = statusPayload()
                    // The waiter list is copied and then cleared before the loop, so each waiter
                    // in the snapshot is settled once and later events find an empty list.
                    val waiters = packWaiters.toList()
                    packWaiters.clear()
                    for (c in waiters) {
                        if (payload.getBool("installed") == true) c.resolve(payload)
                        else c.reject("\ud3f0 AI \ubaa8\ub378 \ud30c\uc77c\uc744 \ud655\uc778\ud558\uc9c0 \ubabb\ud588\uc5b4\uc694. \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.", "DOWNLOAD_FAILED")
                    }
                }
            }
            AssetPackStatus.FAILED -> {
                failAll(packErrorMessage(state.errorCode()), "DOWNLOAD_FAILED")
            }
            AssetPackStatus.CANCELED -> {
                failAll("\ud3f0 AI \ubaa8\ub378 \ubc1b\uae30\ub97c \uc911\uc9c0\ud588\uc5b4\uc694.", "CANCELLED")
            }
            // Both statuses try to show the Play confirmation dialog when an activity is attached,
            // logging rather than throwing on failure, and both emit a progress event with
            // fraction 0 and waitingForWifi set to true.
            AssetPackStatus.WAITING_FOR_WIFI,
            AssetPackStatus.REQUIRES_USER_CONFIRMATION -> {
                val currentActivity = activity
                if (currentActivity != null) {
                    try {
                        packManager.showConfirmationDialog(currentActivity)
                    } catch (e: Throwable) {
                        Log.w(TAG, "confirmation dialog failed", e)
                    }
                }
                val waiting = JSObject().apply {
                    put("downloadedBytes", packBytes)
                    put("totalBytes", packTotal)
                    put("fraction", 0.0)
                    put("waitingForWifi", true)
                }
                notifyListeners("downloadProgress", waiting)
            }
        }
    }

    /**
     * Resets the downloading flag and rejects every queued call with the same message and code;
     * with no waiters it only resets the flag.
     */
    private fun failAll(message: String, code: String) {
        packDownloading = false
        val waiters = packWaiters.toList()
        packWaiters.clear()
        for (c in waiters) c.reject(message, code)
    }

    /**
     * Three Play availability errors map to PLAY_REQUIRED; every other AssetPackException, and any
     * other throwable, maps to DOWNLOAD_FAILED.
     */
    private fun errorCode(t: Throwable): String {
        if (t is AssetPackException) {
            if (t.errorCode == AssetPackErrorCode.API_NOT_AVAILABLE ||
                t.errorCode == AssetPackErrorCode.APP_UNAVAILABLE ||
                t.errorCode == AssetPackErrorCode.APP_NOT_OWNED
            ) return "PLAY_REQUIRED"
        }
        return "DOWNLOAD_FAILED"
    }

    /**
     * Pack exceptions get a code-specific message from packErrorMessage; any other throwable gets
     * one generic message.
     */
    private fun errorMessage(t: Throwable): String {
        if (t is AssetPackException) return packErrorMessage(t.errorCode)
        return "\ud3f0 AI \ubaa8\ub378\uc744 \ubc1b\uc9c0 \ubabb\ud588\uc5b4\uc694. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694."
    }

    /**
     * Codes without their own message fall into the last branch, which puts the numeric code into
     * the text.
     */
    private fun packErrorMessage(code: Int): String = when (code) {
        AssetPackErrorCode.APP_NOT_OWNED,
        AssetPackErrorCode.APP_UNAVAILABLE,
        AssetPackErrorCode.API_NOT_AVAILABLE ->
            "\ud3f0 AI \ubaa8\ub378\uc740 Google Play \uc2a4\ud1a0\uc5b4\uc5d0\uc11c \uc124\uce58\ud55c \uc571\uc5d0\uc11c\ub9cc \ubc1b\uc744 \uc218 \uc788\uc5b4\uc694."
        AssetPackErrorCode.INSUFFICIENT_STORAGE -> "\ud3f0 \uc800\uc7a5 \uacf5\uac04\uc774 \ubd80\uc871\ud574\uc694. \uc57d 1.5GB\ub97c \ube44\uc6b4 \ub4a4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694."
        AssetPackErrorCode.ACCESS_DENIED -> "Play \uc2a4\ud1a0\uc5b4\uac00 \ubaa8\ub378 \ubc1b\uae30\ub97c \ud5c8\uc6a9\ud558\uc9c0 \uc54a\uc558\uc5b4\uc694. Play \uc2a4\ud1a0\uc5b4 \ub85c\uadf8\uc778 \uc0c1\ud0dc\ub97c \ud655\uc778\ud574\uc8fc\uc138\uc694."
        AssetPackErrorCode.NETWORK_ERROR -> "\uc778\ud130\ub137 \uc5f0\uacb0\uc744 \ud655\uc778\ud55c \ub4a4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694."
        else -> "\ud3f0 AI \ubaa8\ub378\uc744 \ubc1b\uc9c0 \ubabb\ud588\uc5b4\uc694(\uc624\ub958 ${code}). \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694."
    }

    /**
     * Errors from cancel are ignored and the waiters are rejected with CANCELLED in any case,
     * while this call itself resolves with the current status. If Play later reports CANCELLED,
     * failAll runs again on an empty list.
     */
    @PluginMethod
    fun cancelDownload(call: PluginCall) {
        try {
            packManager.cancel(listOf(OnDeviceModelManager.PACK_NAME))
        } catch (_: Throwable) {
        }
        failAll("\ud3f0 AI \ubaa8\ub378 \ubc1b\uae30\ub97c \uc911\uc9c0\ud588\uc5b4\uc694.", "CANCELLED")
        call.resolve(statusPayload())
    }

    /**
     * The active session is taken out and flagged first, so a running generate rejects with
     * CANCELLED. The close and delete steps are queued on the executor, so they run only after
     * that generate returns.
     */
    @PluginMethod
    fun deleteModel(call: PluginCall) {
        activeGenerate.getAndSet(null)?.let {
            it.cancelled.set(true)
            OnDeviceLlmEngine.requestCancel()
        }
        inferenceExecutor.execute {
            try {
                OnDeviceLlmEngine.close()
                OnDeviceModelManager.deleteLocal(context)
                // The call resolves when removePack completes, whether or not the removal
                // succeeded; only a synchronous throw in this block rejects with DELETE_FAILED.
                packManager.removePack(OnDeviceModelManager.PACK_NAME)
                    .addOnCompleteListener { call.resolve(statusPayload()) }
            } catch (_: Throwable) {
                call.reject("\ubaa8\ub378 \uc0ad\uc81c \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc5b4\uc694.", "DELETE_FAILED")
            }
        }
    }

    /**
     * Checks run in a fixed order before any work is queued: request ID format, non-blank prompts,
     * user prompt length, installed model, then the busy check.
     */
    @PluginMethod
    fun generate(call: PluginCall) {
        val requestId = call.getString("requestId", "") ?: ""
        // The ID must be 8 to 64 letters, digits, underscores or hyphens; for example "abc" is too
        // short and "req_0001" passes.
        if (!requestId.matches(Regex("^[a-zA-Z0-9_-]{8,64}$"))) {
            call.reject("\ubd84\uc11d \uc694\uccad ID\ub97c \ud655\uc778\ud574\uc8fc\uc138\uc694.", "INVALID_REQUEST")
            return
        }
        val system = call.getString("systemPrompt", "") ?: ""
        val user = call.getString("userPrompt", "") ?: ""
        // maxTokens defaults to 768 and unloadAfter to true.
        val maxTokens = call.getInt("maxTokens", 768) ?: 768
        val unloadAfter = call.getBoolean("unloadAfter", true) ?: true
        if (system.isBlank() || user.isBlank()) {
            call.reject("\ud504\ub86c\ud504\ud2b8 \uc785\ub825\uc744 \ud655\uc778\ud574\uc8fc\uc138\uc694.", "INVALID_REQUEST")
            return
        }
        // The limit is 120,000 UTF-16 characters of the user prompt; the system prompt is not
        // length-checked here.
        if (user.length > 120_000) {
            call.reject("\ud55c \ubc88\uc5d0 \ucc98\ub9ac\ud560 \uc790\ub9c9 \ubd84\ub7c9\uc774 \ub108\ubb34 \ucee4\uc694.", "INVALID_REQUEST")
            return
        }
        if (!OnDeviceModelManager.isInstalled(context)) {
            call.reject("\ud3f0 AI \ubaa8\ub378\uc774 \uc544\uc9c1 \uc124\uce58\ub418\uc9c0 \uc54a\uc558\uc5b4\uc694. \ubaa8\ub378\uc744 \uc900\ube44\ud55c \ub4a4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.", "MODEL_NOT_INSTALLED")
            return
        }
        val session = GenerateSession(requestId)
        // Only one generation may run at a time.
        if (!activeGenerate.compareAndSet(null, session)) {
            call.reject("\ub2e4\ub978 \ud3f0 AI \uc791\uc5c5\uc774 \uc9c4\ud589 \uc911\uc774\uc5d0\uc694. \uc7a0\uc2dc\ub9cc \uae30\ub2e4\ub824\uc8fc\uc138\uc694.", "BUSY")
            return
        }
        // Taken before queuing, so every elapsedMs value also counts time spent waiting on the
        // executor.
        val startedAt = System.currentTimeMillis()
        inferenceExecutor.execute {
            try {
                val modelPath = OnDeviceModelManager.modelFile(context).absolutePath
                val loading = JSObject().apply {
                    put("requestId", requestId)
                    put("phase", "loading")
                    put("tokens", 0)
                    put("elapsedMs", System.currentTimeMillis() - startedAt)
                }
                // A loading event with zero tokens goes out before the engine call, so listeners
                // see activity while the model loads.
                notifyListeners("generateProgress", loading)
                // shouldCancel lets the engine poll the session flag; progress events stop as soon
                // as the flag is set.
                val text = OnDeviceLlmEngine.generateJson(
                    context,
                    modelPath,
                    system,
                    user,
                    maxTokens,
                    unloadAfter,
                    shouldCancel = { session.cancelled.get() },
                    onProgress = { tokens ->
                        if (!session.cancelled.get()) {
                            val payload = JSObject().apply {
                                put("requestId", requestId)
                                put("phase", "generating")
                                put("tokens", tokens)
                                put("elapsedMs", System.currentTimeMillis() - startedAt)
                            }
                            notifyListeners("generateProgress", payload)
                        }
                    },
                )
                // Checked after the engine returns, so text produced after a cancellation is
                // discarded and the call is rejected with CANCELLED.
                if (session.cancelled.get()) {
                    call.reject("\ud3f0 AI \ubd84\uc11d\uc744 \uc911\uc9c0\ud588\uc5b4\uc694.", "CANCELLED")
                    return@execute
                }
                call.resolve(
                    JSObject().apply {
                        put("requestId", requestId)
                        put("model", OnDeviceModelManager.MODEL_ID)
                        put("content", text)
                        put("elapsedMs", System.currentTimeMillis() - startedAt)
                    },
                )
            } catch (_: CancellationException) {
                call.reject("\ud3f0 AI \ubd84\uc11d\uc744 \uc911\uc9c0\ud588\uc5b4\uc694.", "CANCELLED")
            } catch (_: OutOfMemoryError) {
                // The engine is closed to release its memory before the call is rejected with
                // OUT_OF_MEMORY.
                OnDeviceLlmEngine.close()
                call.reject("\ud3f0 \uc2e4\ud589 \uba54\ubaa8\ub9ac\uac00 \ubd80\uc871\ud574\uc694. \uc2e4\ud589 \uc911\uc778 \ub2e4\ub978 \uc571\uc744 \ub2eb\uace0 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.", "OUT_OF_MEMORY")
            } catch (t: Throwable) {
                // An exception thrown after cancellation is reported as CANCELLED, and only
                // failures without a cancellation are logged.
                if (session.cancelled.get()) {
                    call.reject("\ud3f0 AI \ubd84\uc11d\uc744 \uc911\uc9c0\ud588\uc5b4\uc694.", "CANCELLED")
                } else {
                    Log.e(TAG, "generate failed", t)
                    call.reject("\ud3f0 AI \ucc98\ub9ac\ub97c \uc644\ub8cc\ud558\uc9c0 \ubabb\ud588\uc5b4\uc694. \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.", "INFERENCE_FAILED")
                }
            } finally {
                // Clears the slot only if it still holds this session, so a newer session admitted
                // after a cancel is left in place.
                activeGenerate.compareAndSet(session, null)
            }
        }
    }

    /**
     * An empty requestId cancels whatever is running, and a different ID leaves it running; the
     * call always resolves cancelled true, even when nothing matched.
     */
    @PluginMethod
    fun cancelGenerate(call: PluginCall) {
        val requestId = call.getString("requestId", "") ?: ""
        activeGenerate.get()?.let { session ->
            if (requestId.isEmpty() || session.requestId == requestId) {
                session.cancelled.set(true)
                OnDeviceLlmEngine.requestCancel()
                // The slot is freed at once, so a new generate can be admitted while the old
                // worker is still finishing; the new task then queues behind it on the executor.
                activeGenerate.compareAndSet(session, null)
            }
        }
        call.resolve(JSObject().put("cancelled", true))
    }

    /**
     * Queued on the executor, so unloading waits for any generate that is running or queued before
     * it.
     */
    @PluginMethod
    fun unload(call: PluginCall) {
        inferenceExecutor.execute {
            OnDeviceLlmEngine.close()
            call.resolve(JSObject().put("unloaded", true))
        }
    }

    /**
     * Unregisters the listener and flags any active session, then closes the engine on the calling
     * thread. shutdownNow interrupts the worker and drops queued tasks, so calls whose tasks were
     * still queued are never settled.
     */
    override fun handleOnDestroy() {
        if (listenerRegistered) {
            try {
                packManager.unregisterListener(packListener)
            } catch (_: Throwable) {
            }
            listenerRegistered = false
        }
        activeGenerate.getAndSet(null)?.let {
            it.cancelled.set(true)
            OnDeviceLlmEngine.requestCancel()
        }
        OnDeviceLlmEngine.close()
        inferenceExecutor.shutdownNow()
        super.handleOnDestroy()
    }

    companion object {
        private const val TAG = "OnDeviceLlmPlugin"
    }
}
