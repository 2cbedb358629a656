/*
 * Stand-in for the on-device llama.cpp engine binding, which no registry here serves. It hands
 * out an InferenceEngine that "runs" a model file by streaming the user prompt back word by word.
 */
package com.arm.aichat

import android.content.Context

object AiChat {
    fun getInferenceEngine(context: Context): InferenceEngine = InferenceEngine()
}
