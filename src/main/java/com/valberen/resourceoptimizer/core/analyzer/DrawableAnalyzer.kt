package com.valberen.resourceoptimizer.core.analyzer

import com.valberen.resourceoptimizer.core.model.ResourceEntry
import com.valberen.resourceoptimizer.core.model.ResourceType
import com.valberen.resourceoptimizer.core.scanner.FileScanner
import com.valberen.resourceoptimizer.core.scanner.ProjectScanner

/**
 * Detects unused drawable resources by scanning all source files and
 * resource XMLs for references.
 *
 * Supports:
 *   - XML references   (`@drawable/ic_*`, `@mipmap/ic_launcher`)
 *   - Code references  (`R.drawable.*`, `R.mipmap.*`)
 *   - Compose usages   (`painterResource(R.drawable.*)`)
 */
class DrawableAnalyzer(private val scanner: ProjectScanner) {

    // ---------------------------------------------------------------------------
    // Patterns for detecting drawable references in different file types:
    // ---------------------------------------------------------------------------

    /**
     * In XML files: `@drawable/name` or `@mipmap/name`
     * Group 1 = resource name
     */
    private val xmlDrawableRegex =
        Regex("""@(?:drawable|mipmap)/([A-Za-z0-9_]+)""")

    /**
     * In Kotlin/Java files: `R.drawable.name` or `R.mipmap.name`
     * Group 1 = resource name
     */
    private val codeDrawableRegex =
        Regex("""R\.(?:drawable|mipmap)\.([A-Za-z0-9_]+)""")

    /**
     * `painterResource(R.drawable.ic_foo)` — subset of codeDrawableRegex,
     * for Jetpack Compose usages.
     */
    private val composePainterRegex =
        Regex("""painterResource\s*\(\s*R\.(?:drawable|mipmap)\.([A-Za-z0-9_]+)""")

    // ---------------------------------------------------------------------------
    // Result model
    // ---------------------------------------------------------------------------

    data class AnalysisResult(
        val unusedDrawables: List<ResourceEntry>,
        val resourceMap: Map<String, List<String>>  // "R.drawable.name" → ["path:line" usages]
    )

    // ---------------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------------

    fun analyze(): AnalysisResult {
        val declared = collectDeclarations()
        // With no drawable files there is nothing to match, so source and XML files are never
        // read.
        if (declared.isEmpty()) return AnalysisResult(emptyList(), emptyMap())

        // Only names that exist as drawable files are tracked. References to any other name, such
        // as library drawables, are dropped.
        val usageMap = buildUsageMap(declared.map { it.name }.toSet())
        val unused = declared.filter { usageMap[it.name].isNullOrEmpty() }
        // Every key gets the R.drawable. prefix, even when the reference was @mipmap or R.mipmap.
        // Names with no usages are left out of the map.
        val resourceMap = usageMap
            .filterValues { it.isNotEmpty() }
            .mapKeys { "R.drawable.${it.key}" }

        return AnalysisResult(unused, resourceMap)
    }

    // ---------------------------------------------------------------------------
    // Internal helpers
    // ---------------------------------------------------------------------------

    /**
     * Builds a declaration entry for each drawable file found by the scanner. A nine-patch
     * `name.9.png` is referenced as `name`, so the `.9` is dropped too.
     */
    private fun collectDeclarations(): List<ResourceEntry> = scanner.drawableFiles.map { file ->
        ResourceEntry(
            name = file.nameWithoutExtension.removeSuffix(".9"),
            file = file.toRelativeString(scanner.projectRoot),
            type = ResourceType.DRAWABLE
        )
    }

    /**
     * Scans XML files and source files to build a map of:
     *   drawableName → list of "path:line" usages
     */
    private fun buildUsageMap(names: Set<String>): MutableMap<String, MutableList<String>> {
        // Each declared name starts with an empty list. The `in usageMap` filter below relies on
        // this to discard undeclared names, and analyze relies on it to report names with no
        // usages as unused.
        val usageMap = names.associateWithTo(mutableMapOf()) { mutableListOf<String>() }

        val allFiles = scanner.sourceFiles + scanner.resourceXmlFiles

        for (file in allFiles) {
            val ext = file.extension
            // The extension check is case-sensitive. Every file that is not .kt or .java is
            // scanned with the XML pattern.
            val isCode = ext == "kt" || ext == "java"
            val pattern = if (isCode) codeDrawableRegex else xmlDrawableRegex
            // Lines are pre-selected by this pattern. In code files, composePainterRegex therefore
            // only sees lines that codeDrawableRegex already matched.
            val matchingLines = FileScanner.findMatchingLines(file, pattern)

            for ((lineNum, lineText) in matchingLines) {
                val captured = pattern.findAll(lineText)
                    .map { it.groupValues[1] }
                val composeCaptures = if (isCode)
                    composePainterRegex.findAll(lineText).map { it.groupValues[1] }
                else emptySequence()

                (captured + composeCaptures)
                    .filter { it in usageMap }
                    .forEach { usageMap[it]?.add("${file.toRelativeString(scanner.projectRoot)}:$lineNum") }
            }
        }

        return usageMap
    }

    companion object {
        val BINARY_EXTENSIONS = setOf("png", "jpg", "jpeg", "webp", "gif", "bmp")
    }
}
