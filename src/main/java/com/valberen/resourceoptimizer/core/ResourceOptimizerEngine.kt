package com.valberen.resourceoptimizer.core

import com.valberen.resourceoptimizer.core.analyzer.DrawableAnalyzer
import com.valberen.resourceoptimizer.core.analyzer.DuplicateDetector
import com.valberen.resourceoptimizer.core.analyzer.LayoutAnalyzer
import com.valberen.resourceoptimizer.core.analyzer.StringAnalyzer
import com.valberen.resourceoptimizer.core.model.ResourceReport
import com.valberen.resourceoptimizer.core.scanner.ProjectScanner
import com.valberen.resourceoptimizer.core.util.FileHasher
import java.io.File
import java.time.Instant

/**
 * Orchestrates all analyzers and produces a [ResourceReport].
 *
 * All analysis logic is delegated to the specialised analyzer classes.
 */
class ResourceOptimizerEngine(
    private val projectRoot: File,
    private val logger: (String) -> Unit = {}
) {
    /**
     * Executes the full analysis pipeline and returns a [ResourceReport].
     *
     * The pipeline runs analyzers in sequence:
     *   1. Collect project files (scanner)
     *   2. Detect unused strings
     *   3. Detect unused drawables
     *   4. Detect unused layouts
     *   5. Detect duplicate resources
     *   6. Assemble the report
     */
    fun analyze(): ResourceReport {
        logger("🔍 Starting Resource Optimizer analysis…")
        logger("   Project: ${projectRoot.absolutePath}")

        // One scanner is built here and shared by every analyzer, so all of them work from the
        // same file lists.
        val scanner = ProjectScanner(projectRoot)
        logger("   Source files  : ${scanner.sourceFiles.size}")
        logger("   Resource XMLs : ${scanner.resourceXmlFiles.size}")
        logger("   Drawables     : ${scanner.drawableFiles.size}")
        logger("   Layouts       : ${scanner.layoutFiles.size}")

        logger("📝 Analysing strings…")
        val stringResult = StringAnalyzer(scanner).analyze()
        logger("   Unused strings   : ${stringResult.unusedStrings.size}")

        logger("🖼  Analysing drawables…")
        val drawableResult = DrawableAnalyzer(scanner).analyze()
        logger("   Unused drawables : ${drawableResult.unusedDrawables.size}")

        logger("📐 Analysing layouts…")
        val layoutResult = LayoutAnalyzer(scanner).analyze()
        logger("   Unused layouts   : ${layoutResult.unusedLayouts.size}")

        logger("🔁 Detecting duplicates…")
        val duplicateGroups = DuplicateDetector(scanner).detect()
        logger("   Duplicate groups : ${duplicateGroups.size}")

        // Merge all resource maps for the JSON index
        val mergedMap = stringResult.resourceMap + drawableResult.resourceMap + layoutResult.resourceMap

        // Read actual on-disk sizes for unused drawables
        val unusedKb = drawableResult.unusedDrawables.sumOf { entry ->
            FileHasher.fileSizeKb(File(projectRoot, entry.file))
        }

        val duplicateKb = duplicateGroups.sumOf { it.estimatedWasteKb }

        // Unused-drawable sizes and duplicate waste are added together; the combined total is then
        // converted with toLong for the report.
        val savingsKb = (unusedKb + duplicateKb).toLong()
        logger("💾 Estimated savings : ${savingsKb} KB")

        logger("✅ Analysis complete.")

        return ResourceReport(
            unusedStrings    = stringResult.unusedStrings,
            unusedDrawables  = drawableResult.unusedDrawables,
            unusedLayouts    = layoutResult.unusedLayouts,
            duplicateResources = duplicateGroups,
            resourceMap      = mergedMap,
            estimatedSavingsKb = savingsKb,
            generatedAt      = Instant.now().toString(),
            projectPath      = projectRoot.absolutePath
        )
    }
}
