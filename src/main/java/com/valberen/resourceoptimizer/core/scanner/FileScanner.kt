package com.valberen.resourceoptimizer.core.scanner

import java.io.File
import okio.BufferedSource
import okio.buffer
import okio.source

/**
 * Thin file-level utilities built on Okio; every search streams the file line by line.
 */
object FileScanner {

    /** Returns every line in [file] that matches [pattern], with its 1-based line number. */
    fun findMatchingLines(file: File, pattern: Regex): List<Pair<Int, String>> {
        // A missing, unreadable or directory path returns an empty result instead of throwing.
        if (!file.exists() || !file.isFile || !file.canRead()) return emptyList()
        val results = mutableListOf<Pair<Int, String>>()
        file.source().buffer().use { source: BufferedSource ->
            var lineNumber = 0
            while (true) {
                // readUtf8Line returns null only at end of file, and a last line without a
                // trailing newline is still returned, so no line is skipped.
                val line = source.readUtf8Line() ?: break
                lineNumber++
                if (pattern.containsMatchIn(line)) {
                    // Every line read is counted, matching or not, so numbers stay 1-based file
                    // positions; the stored text is trimmed, dropping indentation.
                    results += lineNumber to line.trim()
                }
            }
        }
        return results
    }

    /** True if [pattern] matches anywhere in [file]. Stops at the first match. */
    fun containsPattern(file: File, pattern: Regex): Boolean {
        if (!file.exists() || !file.isFile || !file.canRead()) return false
        file.source().buffer().use { source: BufferedSource ->
            while (true) {
                val line = source.readUtf8Line() ?: break
                if (pattern.containsMatchIn(line)) return true
            }
        }
        return false
    }

    /** Extracts every distinct, non-blank capture-group-1 value that [pattern] finds in [file]. */
    fun extractCaptures(file: File, pattern: Regex): Set<String> {
        if (!file.exists() || !file.isFile || !file.canRead()) return emptySet()
        val captures = mutableSetOf<String>()
        file.source().buffer().use { source: BufferedSource ->
            while (true) {
                val line = source.readUtf8Line() ?: break
                // A pattern with no capture group adds nothing, and blank captures are dropped;
                // the set keeps one copy, so "R.string.a R.string.a" yields {"a"}.
                pattern.findAll(line).forEach { match ->
                    match.groupValues.getOrNull(1)?.takeIf { it.isNotBlank() }?.let(captures::add)
                }
            }
        }
        return captures
    }

    /** Reads the whole file as a list of lines. */
    fun readLines(file: File): List<String> {
        if (!file.exists() || !file.isFile || !file.canRead()) return emptyList()
        val lines = mutableListOf<String>()
        file.source().buffer().use { source: BufferedSource ->
            while (true) {
                val line = source.readUtf8Line() ?: break
                lines += line
            }
        }
        return lines
    }
}
