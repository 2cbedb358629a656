package com.lorvitia.studio

import android.content.Context
import android.util.Log
import com.arm.aichat.AiChat
import com.arm.aichat.InferenceEngine
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * 온디바이스 LLM 엔진 싱글톤.
 * 시스템/유저 프롬프트로 생성한 출력에서 JSON 객체를 뽑아 반환.
 */
object OnDeviceLlmEngine {

    private const val TAG = "OnDeviceLlmEngine"

    @Volatile private var engine: InferenceEngine? = null
    @Volatile private var loadedPath: String = ""

    /** 생성 도중 외부에서 취소를 요청하기 위한 플래그 */
    private val cancelSignal = AtomicBoolean(false)

    @Synchronized
    private fun unloadInternal() {
        try {
            val cur = engine
            if (cur != null) {
                val s = cur.state.value
                if (s is InferenceEngine.State.ModelReady || s is InferenceEngine.State.Error) {
                    cur.cleanUp() // 로드된 상태나 에러 상태면 정리
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "cleanUp warning", e)
        } finally {
            // References are cleared even when cleanUp throws.
            engine = null
            loadedPath = ""
        }
    }

    /** 모델 로드(이미 같은 경로면 재사용). */
    @Synchronized
    @Throws(InterruptedException::class)
    fun ensureLoaded(ctx: Context, modelPath: String) {
        // An engine in any state other than ModelReady is reloaded, even for the same path.
        if (engine != null && loadedPath == modelPath && engine?.state?.value is InferenceEngine.State.ModelReady) {
            return
        }
        // 다른 모델이/이전 상태가 남아있으면 먼저 정리
        unloadInternal()
        val eng = AiChat.getInferenceEngine(ctx.applicationContext)
        runBlocking {
            // 사용 가능한 상태(Initialized/ModelReady) 또는 Error 가 될 때까지 대기
            withTimeout(120_000) {
                eng.state.first {
                    it is InferenceEngine.State.Initialized ||
                            it is InferenceEngine.State.ModelReady ||
                            it is InferenceEngine.State.Error
                }
            }
            // ModelReady 또는 Error 면 loadModel 전에 정리
            val cur = eng.state.value
            if (cur is InferenceEngine.State.ModelReady || cur is InferenceEngine.State.Error) {
                if (cur is InferenceEngine.State.Error) Log.w(TAG, "engine in Error, resetting before reload", cur.exception)
                eng.cleanUp()
            }
            eng.loadModel(modelPath)
        }
        engine = eng
        loadedPath = modelPath
        Log.i(TAG, "model loaded: $modelPath")
    }

    /** 스트리밍 출력에 붙는 콘트롤 토큰/<think> 블록 제거 */
    private fun cleanOutput(raw: String): String {
        var s = raw
        // 턴 종료/시작 콘트롤 토큰 이후는 잘라냄
        for (ctrl in listOf("<|im_end|>", "<|im_start|>")) {
            val i = s.indexOf(ctrl)
            // Everything from the first control token onward is dropped, whichever of the two
            // appears first.
            if (i >= 0) s = s.substring(0, i)
        }
        // <think>...</think> 블록 제거 후 남은 단독 태그 제거
        s = Regex("(?s)<think>.*?</think>").replace(s, "")
        s = s.replace("<think>", "").replace("</think>", "")
        return s.trim()
    }

    /** 출력에서 첫 '{' ~ 마지막 '}' 구간만 추출 */
    fun extractJsonObject(text: String): String {
        val s = cleanOutput(text)
        val start = s.indexOf('{')
        val end = s.lastIndexOf('}')
        // If no '{' comes before a '}', the cleaned text is returned unchanged. For example, ok
        // {"a":1} x yields {"a":1}.
        return if (start >= 0 && end > start) s.substring(start, end + 1) else s
    }

    /**
     * 시스템/유저 프롬프트로 생성을 실행하고 모델 출력(JSON 문자열)을 반환.
     * unloadAfter=true 이거나 취소된 경우 끝난 뒤 모델을 해제.
     */
    @Synchronized
    @Throws(InterruptedException::class)
    fun generateJson(
        ctx: Context,
        modelPath: String,
        systemPrompt: String,
        userPrompt: String,
        maxTokens: Int,
        unloadAfter: Boolean = true,
        shouldCancel: () -> Boolean = { false },
        onProgress: (tokenCount: Int) -> Unit = {}
    ): String {
        // A cancel requested before this call starts is discarded here. Only requests made during
        // the call take effect.
        cancelSignal.set(false)
        val checkCancel: () -> Unit = {
            if (cancelSignal.get() || shouldCancel()) throw CancellationException("CANCELLED")
        }
        try {
            checkCancel()
            ensureLoaded(ctx, modelPath)
            checkCancel()
            val eng = engine ?: throw IllegalStateException("폰 AI 모델이 준비되지 않았어요.")

            val sb = StringBuilder()
            var tokenCount = 0
            runBlocking {
                withTimeout(300_000) { // 최대 5분
                    eng.setSystemPrompt(systemPrompt)
                    checkCancel()
                    // The token budget is clamped to 64..2048. For example, 10 becomes 64 and 5000
                    // becomes 2048.
                    eng.sendUserPrompt(userPrompt, maxTokens.coerceIn(64, 2048), false, false)
                        .collect { token ->
                            checkCancel()
                            sb.append(token)
                            tokenCount++
                            if (tokenCount == 1 || tokenCount % 6 == 0) onProgress(tokenCount)
                        }
                }
            }
            checkCancel()
            // The stream reports only the first and every sixth token, so this final call gives
            // the exact count.
            onProgress(tokenCount)
            return extractJsonObject(sb.toString())
        } catch (e: Throwable) {
            // A withTimeout expiry is also a CancellationException, so timeouts are logged as
            // cancellations.
            if (e is CancellationException) Log.i(TAG, "generation cancelled") else Log.e(TAG, "generate failed", e)
            throw e
        } finally {
            // A cancelled run always unloads, even when unloadAfter is false, so the next call
            // reloads the model instead of reusing a half-finished session.
            if (unloadAfter || cancelSignal.get() || shouldCancel()) close()
        }
    }

    /** 진행 중 생성을 취소 요청 (다음 취소 검사에서 CancellationException 으로 중단) */
    fun requestCancel() { cancelSignal.set(true) }

    @Synchronized
    fun close() { unloadInternal() }
}
