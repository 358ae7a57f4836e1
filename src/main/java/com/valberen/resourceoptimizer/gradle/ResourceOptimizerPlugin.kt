package com.valberen.resourceoptimizer.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Entry-point for the Android Resource Optimizer Gradle plugin.
 *
 * Registers the `resourceOptimize` task and the `resourceOptimizer {}` DSL block.
 *
 * Example usage in the consuming project's build.gradle.kts:
 *
 * ```kotlin
 * // Optional DSL:
 * resourceOptimizer {
 *     autoClean.set(false)
 *     reportDir = "my-reports"
 * }
 * ```
 */
class ResourceOptimizerPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        // ── Register DSL extension ──────────────────────────────────────────
        val extension = project.extensions
            .create("resourceOptimizer", ResourceOptimizerExtension::class.java)

        // ── Register task ────────────────────────────────────────────────────
        project.tasks.register("resourceOptimize", ResourceOptimizerTask::class.java) { task ->
            task.group = "Resource Optimizer"
            task.description =
                "Analyses Android resources for unused items, duplicates, and size optimisation opportunities."

            // Wire task properties from DSL extension
            task.autoClean.set(extension.autoClean)
            // reportDir is a plain String, read when the task is configured, so later DSL
            // assignments are missed. autoClean stays lazy because a Property is passed. The path
            // resolves under the build directory, so "my-reports" becomes build/my-reports.
            task.reportDir.set(
                project.layout.buildDirectory.dir(extension.reportDir)
            )
            // This is the directory of the project the plugin is applied to, not the root build.
            task.projectRootDir.set(project.projectDir)
            task.projectFiles.from(project.fileTree(project.projectDir) { it.exclude("build/**", ".gradle/**") })
            // With autoClean the task deletes its own inputs, so neither an up-to-date check nor the
            // build cache may skip it.
            task.outputs.upToDateWhen { !task.autoClean.get() }
            task.outputs.cacheIf { !task.autoClean.get() }
        }

        // ── Log confirmation ─────────────────────────────────────────────────
        project.logger.info("[ResourceOptimizer] Plugin applied to '${project.name}'")
    }
}
