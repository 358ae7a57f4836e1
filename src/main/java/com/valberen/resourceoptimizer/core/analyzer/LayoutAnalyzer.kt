/*
 * Finds layout files that nothing references and records where the others are used. analyze names
 * each layout by its file name, then searches Kotlin and Java sources for R.layout references and
 * the other files for @layout references. Layouts with no hits are returned as unused, along with
 * a map from each used layout to its reference locations.
 */
package com.valberen.resourceoptimizer.core.analyzer

import com.valberen.resourceoptimizer.core.model.ResourceEntry
import com.valberen.resourceoptimizer.core.model.ResourceType
import com.valberen.resourceoptimizer.core.scanner.FileScanner
import com.valberen.resourceoptimizer.core.scanner.ProjectScanner

/**
 * Finds unused layout XML files.
 *
 * Detection patterns:
 *  - XML:  @layout/activity_main
 *  - Code: R.layout.activity_main  (Kotlin / Java)
 */
class LayoutAnalyzer(private val scanner: ProjectScanner) {

    /**
     * resourceMap keys look like "R.layout.<name>", and each value lists "relativePath:lineNumber"
     * entries. Unused layouts are absent from it.
     */
    data class AnalysisResult(
        val unusedLayouts: List<ResourceEntry>,
        val resourceMap: Map<String, List<String>>
    )

    fun analyze(): AnalysisResult {
        val declarations = collectDeclarations()
        if (declarations.isEmpty()) return AnalysisResult(emptyList(), emptyMap())

        val declaredNames = declarations.map { it.name }.toSet()
        val usageMap = buildUsageMap(declaredNames)

        /**
         * Layouts sharing a name across folders, such as layout and layout-land variants, share
         * one usage list, so they are reported as unused together.
         */
        val unused = declarations.filter { usageMap[it.name].isNullOrEmpty() }
        val cleanMap = usageMap.filterValues { it.isNotEmpty() }
            .mapKeys { "R.layout.${it.key}" }

        return AnalysisResult(unused, cleanMap)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Private helpers
    // ─────────────────────────────────────────────────────────────────────────

    private fun collectDeclarations(): List<ResourceEntry> =
        scanner.layoutFiles.map { file ->
            ResourceEntry(
                name = file.nameWithoutExtension,
                file = file.toRelativeString(scanner.projectRoot),
                type = ResourceType.LAYOUT
            )
        }

    private fun buildUsageMap(names: Set<String>): Map<String, List<String>> {
        // Seeding each declared name with an empty list means references to undeclared layouts are
        // ignored.
        val usages = names.associateWithTo(mutableMapOf()) { mutableListOf<String>() }
        val allFiles = scanner.sourceFiles + scanner.resourceXmlFiles

        allFiles.forEach { file ->
            val isCode = file.extension == "kt" || file.extension == "java"
            val pattern = if (isCode) CODE_LAYOUT_REGEX else XML_LAYOUT_REGEX

            val hits = FileScanner.findMatchingLines(file, pattern)
            val relPath = file.toRelativeString(scanner.projectRoot)

            hits.forEach { (lineNum, lineContent) ->
                pattern.findAll(lineContent).forEach { match ->
                    val name = match.groupValues[1]
                    if (name in usages) {
                        usages[name]!!.add("$relPath:$lineNum")
                    }
                }
            }
        }

        return usages
    }

    companion object {
        private val XML_LAYOUT_REGEX  = Regex("""@layout/([A-Za-z0-9_]+)""")
        private val CODE_LAYOUT_REGEX = Regex("""R\.layout\.([A-Za-z0-9_]+)""")
    }
}
