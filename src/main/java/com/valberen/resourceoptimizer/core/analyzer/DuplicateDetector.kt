/*
 * Reports two kinds of duplicate resources as DuplicateGroup results: drawable images whose MD5
 * content hashes match, and string resources whose normalised values match. detect runs the image
 * pass first and then the string pass, and joins their lists. Both passes read file lists from the
 * shared ProjectScanner and group entries in a map keyed by hash or by value.
 */
package com.valberen.resourceoptimizer.core.analyzer

import com.valberen.resourceoptimizer.core.model.DuplicateGroup
import com.valberen.resourceoptimizer.core.scanner.ProjectScanner
import com.valberen.resourceoptimizer.core.util.FileHasher
import java.io.File

/**
 * Detects:
 *  1. Duplicate drawable images  → identical byte content (MD5 hash)
 *  2. Duplicate string values    → same string value defined more than once
 */
class DuplicateDetector(private val scanner: ProjectScanner) {

    fun detect(): List<DuplicateGroup> {
        return detectImageDuplicates() + detectStringDuplicates()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 1. Image duplicates via MD5 hashing
    // ─────────────────────────────────────────────────────────────────────────

    private fun detectImageDuplicates(): List<DuplicateGroup> {
        // Extension matching ignores case, so "ICON.PNG" counts, while XML drawables are never
        // hashed.
        val imageFiles = scanner.drawableFiles.filter { file ->
            file.extension.lowercase() in IMAGE_EXTENSIONS
        }

        if (imageFiles.size < 2) return emptyList()

        val hashMap = mutableMapOf<String, MutableList<File>>()
        imageFiles.forEach { file ->
            val hash = FileHasher.md5(file)
            // Files whose hash comes back blank are left out of every group.
            if (hash.isNotBlank()) {
                hashMap.getOrPut(hash) { mutableListOf() }.add(file)
            }
        }

        // Only hashes shared by two or more files form a group, and groups follow the order in
        // which each hash first appeared.
        return hashMap
            .filter { it.value.size > 1 }
            .map { (hash, files) ->
                // Estimate savings = combined size of every copy except the first (kept)
                val wastedKb = files.drop(1).sumOf { FileHasher.fileSizeKb(it) }

                // Example: three identical 4 KB copies give estimatedWasteKb 8.0, because the
                // first file in scan order counts as the kept one.
                DuplicateGroup(
                    type       = "image",
                    hash       = hash,
                    files = files.map { it.toRelativeString(scanner.projectRoot) },
                    estimatedWasteKb = wastedKb
                )
            }

    }

    // ─────────────────────────────────────────────────────────────────────────
    // 2. String value duplicates
    // ─────────────────────────────────────────────────────────────────────────

    private fun detectStringDuplicates(): List<DuplicateGroup> {
        // name → value
        val stringMap = mutableMapOf<String, String>()

        // Each line is matched on its own, so only string elements that open and close on a single
        // line are found.
        scanner.valueFiles.filter { it.name.contains("string", true) }.forEach { file ->
            file.readLines().forEach { line ->
                val match = STRING_VALUE_REGEX.find(line.trim()) ?: return@forEach
                val name  = match.groupValues[1]
                val value = match.groupValues[2].trim()
                // Keyed by resource name, so the same name in a later file, such as another
                // locale, overwrites the earlier value and is not counted as a duplicate.
                stringMap[name] = value
            }
        }

        if (stringMap.size < 2) return emptyList()

        // Group by normalised string value
        val valueToNames = mutableMapOf<String, MutableList<String>>()
        stringMap.forEach { (name, value) ->
            val normVal = normalise(value)
            valueToNames.getOrPut(normVal) { mutableListOf() }.add(name)
        }

        // Each group reports the original, unnormalised text of its first name as its value.
        return valueToNames
            .filter { it.value.size > 1 }
            .map { (normVal, names) ->
                DuplicateGroup(
                    type = "string",
                    hash = null,
                    files = names.map { "res/values/strings.xml ($it)" },
                    value = stringMap[names.first()] ?: normVal,
                    estimatedWasteKb = 0.0
                )
            }
    }

    /**
     * Collapses runs of whitespace, lowercases and trims, so "Sign  In" and "sign in" fall into
     * one group.
     */
    private fun normalise(s: String): String =
        s.replace(Regex("\\s+"), " ").lowercase().trim()

    companion object {
        private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "webp", "gif", "bmp")
        private val STRING_VALUE_REGEX = Regex("""<string\s+[^>]*name="([^"]+)"[^>]*>(.*?)</string>""")
    }
}
