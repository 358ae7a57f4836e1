/*
 * Holds one analysis result as a serializable value: unused strings, drawables and layouts,
 * duplicate groups, a resource map, a savings estimate and run metadata, with two derived
 * summaries of the issue lists.
 */
package com.valberen.resourceoptimizer.core.model

import kotlinx.serialization.Serializable

/**
 * Complete result of an analysis run.
 */
@Serializable
data class ResourceReport(
    val unusedStrings: List<ResourceEntry>       = emptyList(),
    val unusedDrawables: List<ResourceEntry>     = emptyList(),
    val unusedLayouts: List<ResourceEntry>       = emptyList(),
    val duplicateResources: List<DuplicateGroup> = emptyList(),
    val resourceMap: Map<String, List<String>>   = emptyMap(),
    val estimatedSavingsKb: Long                 = 0L,
    val generatedAt: String                      = "",
    val projectPath: String                      = ""
) {
    /**
     * Is true exactly when totalIssues is zero.
     */
    val isClean: Boolean get() =
        unusedStrings.isEmpty()    &&
        unusedDrawables.isEmpty()  &&
        unusedLayouts.isEmpty()    &&
        duplicateResources.isEmpty()

    /**
     * Counts each duplicate group once, whatever its size; for example, 2 unused strings, 1 unused
     * layout and 3 groups give 6.
     */
    val totalIssues: Int get() =
        unusedStrings.size + unusedDrawables.size + unusedLayouts.size + duplicateResources.size
}
