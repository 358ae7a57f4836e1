package com.valberen.resourceoptimizer.gradle

import javax.inject.Inject

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * DSL configuration extension for the Resource Optimizer plugin.
 *
 * Usage in build.gradle.kts:
 *
 * ```kotlin
 * resourceOptimizer {
 *     autoClean.set(true)
 * }
 * ```
 */
open class ResourceOptimizerExtension @Inject constructor(objects: ObjectFactory) {

    /**
     * If true, automatically deletes unused resources after analysis.
     * Default: false — analysis only, no deletions.
     */
    val autoClean: Property<Boolean> = objects.property(Boolean::class.java).convention(false)

    /** Optional override for report output directory. */
    var reportDir: String = "reports/resource-optimizer"
}
