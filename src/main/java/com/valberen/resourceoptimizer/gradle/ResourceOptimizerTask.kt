/*
 * Runs the resource analysis on the project root and writes the result to report.json in the
 * output directory. It then logs a summary and, when issues exist, passes the unused strings,
 * drawables and layouts to ResourceCleaner. projectRootDir is marked Internal, so only the
 * fingerprinted projectFiles and autoClean decide whether Gradle treats the task as up to date.
 * The report is written before any cleanup, so it always describes the project as it was before
 * deletion.
 */
package com.valberen.resourceoptimizer.gradle

import com.valberen.resourceoptimizer.core.ResourceOptimizerEngine
import com.valberen.resourceoptimizer.core.cleaner.ResourceCleaner
import com.valberen.resourceoptimizer.core.util.ReportSerializer

import java.io.File

import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

/**
 * The main Gradle task: `./gradlew resourceOptimize`
 *
 * Runs the full analysis pipeline, prints a human-readable summary
 * to the console, and writes a JSON report to the configured report directory.
 */
@CacheableTask
abstract class ResourceOptimizerTask : DefaultTask() {

    /**
     * The root directory of the Android project being analysed.
     */
    @get:Internal
    abstract val projectRootDir: DirectoryProperty

    /**
     * The files under [projectRootDir] that the analysis reads, without the build and .gradle
     * output, which holds this task's own report and other tasks' outputs.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val projectFiles: ConfigurableFileCollection

    /**
     * When true passes `autoClean = true` to the cleaner, enabling real deletion.
     */
    @get:Input
    abstract val autoClean: Property<Boolean>

    /**
     * Directory where `report.json` will be written.
     */
    @get:OutputDirectory
    abstract val reportDir: DirectoryProperty

    /**
     * The steps run in a fixed order: banner, analysis, writing the report, summary, then cleanup.
     */
    @TaskAction
    fun execute() {
        val rootFile = projectRootDir.get().asFile
        val outDir = reportDir.get().asFile
        // Makes sure the directory exists before report.json is resolved under it.
        outDir.mkdirs()

        // The file name is fixed, so each run overwrites the previous report.
        val reportFile = File(outDir, "report.json")

        logger.lifecycle("════════════════════════════════════════════")
        logger.lifecycle("  ⚙  Android Resource Optimizer")
        logger.lifecycle("════════════════════════════════════════════")
        // Reads autoClean at execution time, so the banner matches the flag the cleaner later
        // receives.
        logger.lifecycle("  Mode     : ${if (autoClean.get()) "AutoClean: Enabled (⚠ APPLY)" else "AutoClean: Disabled (safe)"}")
        logger.lifecycle("  Project  : ${rootFile.absolutePath}")
        logger.lifecycle("  Report   : ${reportFile.absolutePath}")
        logger.lifecycle("════════════════════════════════════════════")

        // ── Run the engine ─────────────────────────────────────────────────────
        val engine = ResourceOptimizerEngine(
            projectRoot = rootFile,
            logger = { msg -> logger.lifecycle("  $msg") }
        )

        // The engine's log lambda adds a two-space indent to its messages, so they line up with
        // this task's summary lines.
        val report = engine.analyze()

        // ── Write JSON report ──────────────────────────────────────────────────
        ReportSerializer.writeToFile(report, reportFile)

        // ── Console summary ────────────────────────────────────────────────────
        logger.lifecycle("")
        logger.lifecycle("  📊 RESULTS")
        logger.lifecycle("  ─────────────────────────────────────────")
        logger.lifecycle("  Unused strings   : ${report.unusedStrings.size}")
        logger.lifecycle("  Unused drawables : ${report.unusedDrawables.size}")
        logger.lifecycle("  Unused layouts   : ${report.unusedLayouts.size}")
        // Duplicate groups are only counted here. They never reach the cleaner below.
        logger.lifecycle("  Duplicate groups : ${report.duplicateResources.size}")
        logger.lifecycle("  Est. savings     : ${report.estimatedSavingsKb} KB")
        logger.lifecycle("  Total issues     : ${report.totalIssues}")
        logger.lifecycle("")

        // When the report is clean, no cleaner is created and nothing is deleted, whatever
        // autoClean says.
        if (report.isClean) {
            logger.lifecycle("  ✅ Project is clean — no issues found!")
        } else {
            logger.lifecycle("  ⚠  Issues detected. See full report:")
            logger.lifecycle("     file://${reportFile.absolutePath}")

            // ── Execute Cleanup ────────────────────────────────────────────────
            val cleaner = ResourceCleaner(rootFile, autoClean.get())
            // Concatenates the three lists in this order: strings, then drawables, then layouts.
            // If all three are empty but other issues exist, the cleanup block is skipped.
            val deletableResources = (report.unusedStrings + report.unusedDrawables + report.unusedLayouts)
            if (deletableResources.isNotEmpty()) {
                logger.lifecycle("")
                logger.lifecycle("  🧹 Executing Cleanup...")
                // Whether files are actually removed depends on the autoClean flag given to the
                // cleaner. With false, the result still reports attempted and succeeded counts.
                val cleanResult = cleaner.clean(deletableResources)
                logger.lifecycle("  ─────────────────────────────────────────")
                logger.lifecycle("  Mode      : ${cleanResult.mode}")
                logger.lifecycle("  Attempted : ${cleanResult.attempted} resource(s)")
                logger.lifecycle("  Succeeded : ${cleanResult.succeeded.size} resource(s) cleaned")
                if (cleanResult.failed.isNotEmpty()) {
                    // Each failure is listed on its own line with its path and reason, so a
                    // partial cleanup can be traced.
                    logger.lifecycle("  Failed    : ${cleanResult.failed.size} resource(s) failed")
                    cleanResult.failed.forEach { f ->
                        logger.lifecycle("    ✗ ${f.path} — ${f.reason}")
                    }
                }
                // Two decimals in the default locale, so 12.3456 prints as "12.35", or as "12,35"
                // under a comma locale.
                logger.lifecycle("  Freed     : ${"%.2f".format(cleanResult.totalFreedKb)} KB")
                // The safe-mode note appears only when the cleaner's mode text is exactly
                // "AutoClean: Disabled".
                if (cleanResult.mode == "AutoClean: Disabled") {
                    logger.lifecycle("  [Safe Mode] No modifications were actually applied.")
                }
            }
        }

        // This closing rule prints on every path, whether the project was clean or cleanup ran.
        logger.lifecycle("════════════════════════════════════════════")
    }
}
