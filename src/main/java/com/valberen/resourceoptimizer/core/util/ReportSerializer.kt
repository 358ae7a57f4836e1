/*
 * Converts a ResourceReport to and from pretty-printed JSON through one shared Json configuration.
 * Writing goes through toJson and an Okio sink. Reading from a file throws when the file is
 * missing, while fromJsonOrNull turns any decode failure into null.
 */
package com.valberen.resourceoptimizer.core.util

import com.valberen.resourceoptimizer.core.model.ResourceReport

import java.io.File

import kotlinx.serialization.json.Json

import okio.buffer
import okio.sink

/**
 * JSON serializer/deserializer for [ResourceReport].
 * Uses kotlinx.serialization (no reflection).
 */
object ReportSerializer {

    /**
     * ignoreUnknownKeys lets JSON with extra fields still decode. coerceInputValues replaces null
     * or unknown enum values for non-nullable fields that have defaults with those defaults.
     */
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    // ─── Serialize ────────────────────────────────────────────────────────────

    fun toJson(report: ResourceReport): String =
        json.encodeToString(ResourceReport.serializer(), report)

    fun writeToFile(report: ResourceReport, outputFile: File) {
        // Creates missing parent directories so opening the sink does not fail on a fresh path.
        outputFile.parentFile?.mkdirs()
        val jsonString = toJson(report)
        outputFile.sink().buffer().use { it.writeUtf8(jsonString) }
    }

    // ─── Deserialize ──────────────────────────────────────────────────────────

    fun fromFile(file: File): ResourceReport {
        if (!file.exists()) {
            throw IllegalArgumentException("Report file not found: ${file.absolutePath}")
        }
        return json.decodeFromString(
            ResourceReport.serializer(),
            file.readText(Charsets.UTF_8)
        )
    }

    /**
     * runCatching also swallows any other exception here, so callers get only null and no reason.
     */
    fun fromJsonOrNull(jsonString: String): ResourceReport? = runCatching {
        json.decodeFromString(ResourceReport.serializer(), jsonString)
    }.getOrNull()
}
