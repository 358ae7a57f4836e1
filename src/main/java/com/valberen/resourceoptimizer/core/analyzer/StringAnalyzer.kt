package com.valberen.resourceoptimizer.core.analyzer

import com.valberen.resourceoptimizer.core.model.ResourceEntry
import com.valberen.resourceoptimizer.core.model.ResourceType
import com.valberen.resourceoptimizer.core.scanner.FileScanner
import com.valberen.resourceoptimizer.core.scanner.ProjectScanner

/**
 * Analyzes @string resources to find unused declarations.
 *
 * Detection strategy:
 * 1. Parse <string> declarations from value files whose name contains "string".
 * 2. Search source files (.kt, .java) for R.string.X references.
 * 3. Search resource XMLs for @string/X references.
 * 4. Strings with ZERO references ANYWHERE are "unused".
 */
class StringAnalyzer(private val scanner: ProjectScanner) {

    /**
     * resourceMap keys look like "R.string.app_name". Each value lists "relativePath:line"
     * entries, one per match, e.g. ["res/layout/main.xml:12"].
     */
    data class AnalysisResult(
        val unusedStrings: List<ResourceEntry>,
        val resourceMap: Map<String, List<String>>
    )

    /**
     * DECLARATION_REGEX needs whitespace right after "<string", so "<string-array" lines never
     * match. A name attribute that is not the first attribute is missed too.
     */
    companion object {
        /**
         * Matches string declarations.
         *   <string name="app_name">
         */
        private val DECLARATION_REGEX = Regex(
            """<string\s+name="([^"]+)""""
        )

        /**
         * Standard XML/View usage.
         *   @string/app_name
         */
        private val XML_USAGE_REGEX = Regex(
            """@string/([A-Za-z0-9_]+)"""
        )

        /**
         * Kotlin / Java usage.
         *   R.string.app_name
         */
        private val CODE_USAGE_REGEX = Regex(
            """R\.string\.([A-Za-z0-9_]+)"""
        )

        /**
         * Jetpack Compose usage — stringResource(R.string.X)
         *   stringResource(R.string.app_name)
         *
         * Note: CODE_USAGE_REGEX already catches the inner R.string.X.
         */
        private val COMPOSE_USAGE_REGEX = Regex(
            """stringResource\s*\(\s*R\.string\.([A-Za-z0-9_]+)"""
        )
    }

    /**
     * Main entry point — returns both any unused strings and a map of
     * referenced strings to their usage locations.
     */
    fun analyze(): AnalysisResult {
        val declarations = collectDeclarations()
        // With no declarations, return before any source or resource file is read.
        if (declarations.isEmpty()) return AnalysisResult(emptyList(), emptyMap())
        
        // 1. Build the usage lists for every declared name
        val declaredNames = declarations.map { it.name }.toSet()
        val usageMap = buildUsageMap(declaredNames)
        
        // 2. Identify unused: Any declaration where the list of usages is empty
        val unused = declarations.filter { usageMap[it.name].isNullOrEmpty() }
        
        // 3. Keep only used names, keyed by their qualified R.string. reference
        val usedLocations = usageMap.filterValues { it.isNotEmpty() }
            .mapKeys { "R.string.${it.key}" }

        return AnalysisResult(unused, usedLocations)
    }

    /**
     * Step 1: Collect all string declarations across value files.
     *
     * Only value files whose name contains "string" (case-insensitive)
     * are searched for declarations.
     */
    private fun collectDeclarations(): List<ResourceEntry> {
        // Declarations in value files whose name lacks "string" are never collected.
        return scanner.valueFiles
            .filter { file ->
                file.name.contains("string", ignoreCase = true)
            }
            .flatMap { file ->
                FileScanner.findMatchingLines(file, DECLARATION_REGEX).mapNotNull { (lineNum, lineContent) ->
                    DECLARATION_REGEX.find(lineContent)?.let { match ->
                        ResourceEntry(
                            name = match.groupValues[1],
                            file = file.toRelativeString(scanner.projectRoot),
                            line = lineNum,
                            type = ResourceType.STRING
                        )
                    }
                }
            }
    }

    /**
     * Step 2: Build a usage map for every declared string.
     *
     * For each source / resource file we pick the right regex based on extension:
     * - .kt / .java → CODE_USAGE_REGEX  (requires R.string. prefix)
     * - everything else → XML_USAGE_REGEX (@string/ prefix)
     *
     * Records exact "path:line" for every hit.
     */
    private fun buildUsageMap(names: Set<String>): MutableMap<String, MutableList<String>> {
        // Every declared name starts with an empty list, so analyze() reads an unreferenced string
        // as an empty list rather than a missing key.
        val usages = names.associateWith { mutableListOf<String>() }.toMutableMap()
        val allFiles = scanner.sourceFiles + scanner.resourceXmlFiles
        
        allFiles.forEach { file ->
            val isCode = file.extension == "kt" || file.extension == "java"
            // Code files count only R.string.X and XML files only @string/X. An @string/ reference
            // inside a .kt file is therefore not counted.
            val pattern = if (isCode) CODE_USAGE_REGEX else XML_USAGE_REGEX
            // Matching is per line, so a reference split across two lines is never found.
            FileScanner.findMatchingLines(file, pattern).forEach { (lineNum, lineContent) ->
                // Pick up any string name referenced on this line
                val stringMatches = pattern.findAll(lineContent).map { it.groupValues[1] }.filter { it in usages }
                
                // For code files, also pick up Compose patterns
                val composeMatches = if (isCode) {
                    COMPOSE_USAGE_REGEX.findAll(lineContent).map { it.groupValues[1] }.filter { it in usages }
                } else {
                    emptySequence()
                }

                val allMatches = stringMatches + composeMatches
                val location = "${file.toRelativeString(scanner.projectRoot)}:$lineNum"
                
                // Each match appends one entry, so the same location can appear more than once for
                // a name.
                allMatches.forEach { name ->
                    usages[name]?.add(location)
                }
            }
        }
        return usages
    }
}
