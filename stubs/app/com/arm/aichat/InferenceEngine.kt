/*
 * Stand-in for the llama.cpp inference engine: it loads any readable file as a model and answers
 * a prompt by streaming the prompt's own words back, at most predictLength of them.
 */
package com.arm.aichat

import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow

class InferenceEngine internal constructor() {
    sealed class State {
        object Initialized : State()
        object ModelReady : State()
        class Error(val exception: Exception) : State()
    }

    private val current = MutableStateFlow<State>(State.Initialized)
    val state: StateFlow<State> = current

    fun loadModel(path: String) {
        val file = File(path)
        current.value = if (file.isFile && file.canRead()) State.ModelReady else State.Error(FileNotFoundException(path))
    }

    /** This engine answers from the user prompt alone. */
    fun setSystemPrompt(prompt: String) {
    }

    fun sendUserPrompt(prompt: String, predictLength: Int, keepHistory: Boolean, thinking: Boolean): Flow<String> = flow {
        check(current.value is State.ModelReady) { "model not loaded" }
        Regex("\\S+\\s*").findAll(prompt).take(predictLength).forEach { emit(it.value) }
    }

    fun cleanUp() {
        current.value = State.Initialized
    }
}
