/*
 * Removes unused resources listed as ResourceEntry items under projectRoot and reports what was or
 * would be removed. clean groups entries by file path; files holding string entries have matching
 * XML elements cut from their text, and any other file is deleted whole. When autoClean is false
 * nothing on disk changes, but every entry that would be removed is still counted as succeeded and
 * its size as freed. The returned CleanResult can be passed to printSummary for console output.
 */
package com.valberen.resourceoptimizer.core.cleaner

import com.valberen.resourceoptimizer.core.model.ResourceEntry
import com.valberen.resourceoptimizer.core.model.ResourceType
import java.io.File

class ResourceCleaner(
    private val projectRoot: File,
    val autoClean: Boolean = false
) {
    
    /**
     * attempted counts input entries, not files; succeeded holds either a bare file path or "path
     * -> string:name" for removed string elements.
     */
    data class CleanResult(
        val mode: String,
        val attempted: Int,
        val succeeded: List<String>,
        val failed: List<FailedEntry>,
        val totalFreedKb: Double
    ) {
        data class FailedEntry(
            val path: String,
            val reason: String
        )
    }
    
    fun clean(resources: List<ResourceEntry>): CleanResult {
        val succeeded = mutableListOf<String>()
        val failed = mutableListOf<CleanResult.FailedEntry>()
        var totalFreedKb = 0.0
        
        // Group resources by file so we don't process the same file multiple times
        val groupedByFile = resources.groupBy { it.file }
        
        // Each key is a path relative to projectRoot, and every entry in the group shares the same
        // outcome unless it is a string entry.
        for ((relativeFilePath, fileEntries) in groupedByFile) {
            val file = File(projectRoot, relativeFilePath)
            
            // A missing file fails every entry grouped under it with the same reason.
            if (!file.exists()) {
                fileEntries.forEach {
                    failed.add(CleanResult.FailedEntry(it.file, "File not found"))
                }
                continue
            }
            
            // One string entry is enough to send the whole group down the XML path, so non-string
            // entries in that file are also matched by name as string elements.
            val isXmlInline = fileEntries.any { it.type == ResourceType.STRING }
            
            if (isXmlInline) {
                // XML fragment removal logic
                try {
                    val unusedNames = fileEntries.map { it.name }
                    val (cleanedNames, bytesSaved) = cleanXmlStrings(file, unusedNames)
                    
                    // Only the names whose element was found succeed; the rest fail.
                    val (found, missing) = fileEntries.partition { it.name in cleanedNames }
                    found.forEach { succeeded.add("${it.file} -> string:${it.name}") }
                    // bytesSaved is a difference in String length, i.e. characters, divided by
                    // 1024 to give the KB figure.
                    totalFreedKb += bytesSaved / 1024.0
                    missing.forEach { failed.add(CleanResult.FailedEntry(it.file, "Could not find XML element for string '${it.name}'")) }
                } catch (e: Exception) {
                    fileEntries.forEach { failed.add(CleanResult.FailedEntry(it.file, e.message ?: "Error modifying XML file")) }
                }
            } else {
                // File deletion logic
                val sizeKb = file.length() / 1024.0
                
                // Dry run: entries are reported as succeeded and their size added to the total
                // without touching the file.
                if (!autoClean) {
                    fileEntries.forEach { succeeded.add(it.file) }
                    totalFreedKb += sizeKb
                    continue
                }
                
                try {
                    if (file.delete()) {
                        fileEntries.forEach { succeeded.add(it.file) }
                        totalFreedKb += sizeKb
                    } else {
                        fileEntries.forEach { failed.add(CleanResult.FailedEntry(it.file, "Delete returned false")) }
                    }
                } catch (e: SecurityException) {
                    fileEntries.forEach { failed.add(CleanResult.FailedEntry(it.file, "Permission denied: ${e.message}")) }
                } catch (e: Exception) {
                    fileEntries.forEach { failed.add(CleanResult.FailedEntry(it.file, e.message ?: "Unknown error")) }
                }
            }
        }
        
        return CleanResult(
            mode = if (autoClean) "AutoClean: Enabled" else "AutoClean: Disabled",
            attempted = resources.size,
            succeeded = succeeded,
            failed = failed,
            totalFreedKb = totalFreedKb
        )
    }
    
    /**
     * Returns the names whose element was found and the character count removed, applying edits in
     * order so each regex runs on already-trimmed text.
     */
    private fun cleanXmlStrings(file: File, unusedNames: List<String>): Pair<List<String>, Long> {
        if (!file.exists()) return Pair(emptyList(), 0L)
        
        val originalContent = file.readText()
        var updatedContent = originalContent
        val cleanedNames = mutableListOf<String>()
        
        for (name in unusedNames) {
            // Find <string name="name" ...>...</string> including preceding whitespace and trailing newline
            // Handles both standard elements and self-closing elements like <string name="x" translatable="false" />
            val regex = Regex("""[ \t]*<string\s+[^>]*name="$name"[^>]*?(?:>([\s\S]*?)</string>|/>)[ \t]*\r?\n?""")
            if (regex.containsMatchIn(updatedContent)) {
                // Replaces every match, so duplicate elements with the same name all go, yet the
                // name is listed only once.
                updatedContent = updatedContent.replace(regex, "")
                cleanedNames += name
            }
        }
        
        // For example, removing the 32-character line of four spaces, <string name="a">x</string>
        // and a newline gives 32.
        val bytesSaved = originalContent.length.toLong() - updatedContent.length
        
        // Without autoClean the edited text is discarded and only the names and size are returned.
        if (autoClean && cleanedNames.isNotEmpty()) {
            file.writeText(updatedContent)
        }
        
        return Pair(cleanedNames, bytesSaved)
    }
    
    fun printSummary(result: CleanResult) {
        println("═══════════════════════════════════════════════")
        println("  Resource Clean — ${result.mode}")
        println("═══════════════════════════════════════════════")
        println("  Attempted : ${result.attempted}")
        println("  Succeeded : ${result.succeeded.size}")
        println("  Failed    : ${result.failed.size}")
        println("  Freed     : ${"%.2f".format(result.totalFreedKb)} KB")
        
        // Dry-run detection relies on this exact text matching the mode string built in clean.
        if (result.mode == "AutoClean: Disabled") {
            println("")
            println("  ⚠  No files were deleted (AutoClean is disabled).")
            println("  ⚠  Re-run with autoClean=true to apply changes.")
        }
        
        println("═══════════════════════════════════════════════")
        
        if (result.failed.isNotEmpty()) {
            println("")
            println("Failed entries:")
            result.failed.forEach {
                println("  ✗ ${it.path} — ${it.reason}")
            }
        }
    }
}
