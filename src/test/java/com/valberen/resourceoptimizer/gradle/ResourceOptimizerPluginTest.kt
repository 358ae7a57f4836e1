/*
 * Applies the plugin by its id through ProjectBuilder and checks its wiring, then runs the
 * resourceOptimize task on sample modules through runResourceOptimize. Each run reads the report
 * back from build/reports/resource-optimizer/report.json, or from build/<reportDir>. Snapshots of
 * src taken before and after the run show which files changed. Safe mode must leave src untouched,
 * while autoClean must delete unused files and strip unused string elements but keep the used
 * ones.
 */
package com.valberen.resourceoptimizer.gradle

import com.valberen.resourceoptimizer.core.util.ReportSerializer
import com.valberen.resourceoptimizer.module
import com.valberen.resourceoptimizer.sampleModule
import com.valberen.resourceoptimizer.snapshot

import java.io.File

import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ResourceOptimizerPluginTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `plugin id registers the extension and the task, whose inputs leave out build output`() {
        // A stale report is written under build so the input check below can show that build
        // output is not a task input.
        module(dir, "src/main/res/values/strings.xml" to "<resources/>", "build/reports/resource-optimizer/report.json" to "{}")
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("com.valberen.resourceoptimizer")
        val extension = project.extensions.getByType(ResourceOptimizerExtension::class.java)
        // autoClean stays off until a build script sets it.
        assertFalse(extension.autoClean.get())
        val task = project.tasks.getByName("resourceOptimize")
        assertEquals("Resource Optimizer", task.group)
        assertTrue(File(dir, "src/main/res/values/strings.xml") in task.inputs.files.files)
        assertFalse(File(dir, "build/reports/resource-optimizer/report.json") in task.inputs.files.files)
    }

    @Test
    fun `safe mode writes the report and changes no file`() {
        sampleModule(dir)
        // Only src is snapshotted, since the run writes its report under build.
        val before = snapshot(File(dir, "src"))
        runResourceOptimize(dir)

        val report = ReportSerializer.fromFile(File(dir, "build/reports/resource-optimizer/report.json"))
        assertEquals(setOf("greeting_copy", "old_title", "unused_flag"), report.unusedStrings.map { it.name }.toSet())
        assertEquals(setOf("photo_copy", "old_icon"), report.unusedDrawables.map { it.name }.toSet())
        assertEquals(listOf("unused_screen"), report.unusedLayouts.map { it.name })
        // One image group and one string group are expected, in that order.
        assertEquals(listOf("image", "string"), report.duplicateResources.map { it.type })
        assertEquals(before, snapshot(File(dir, "src")))
    }

    @Test
    fun `autoClean deletes unused files and removes unused string elements`() {
        sampleModule(dir)
        runResourceOptimize(dir, autoClean = true)

        val res = File(dir, "src/main/res")
        assertFalse(File(res, "drawable/photo_copy.png").exists())
        assertFalse(File(res, "drawable/old_icon.png").exists())
        assertFalse(File(res, "layout/unused_screen.xml").exists())
        // photo.png is referenced from activity_main and stays, while its duplicate photo_copy.png
        // is deleted.
        assertTrue(File(res, "drawable/photo.png").exists())
        // Both the element with a body and the self-closing one go; the used ones stay.
        val strings = File(res, "values/strings.xml").readText()
        // Names are checked with their quotes so that "greeting" cannot match inside
        // "greeting_copy".
        listOf("greeting_copy", "old_title", "unused_flag").forEach { assertFalse("\"$it\"" in strings, it) }
        listOf("app_name", "greeting").forEach { assertTrue("\"$it\"" in strings, it) }
    }

    @Test
    fun `reportDir puts the report under the build directory`() {
        sampleModule(dir)
        runResourceOptimize(dir, reportDir = "my-reports")
        // reportDir is resolved under the build folder, not under the module root.
        assertTrue(File(dir, "build/my-reports/report.json").isFile)
    }

    @Test
    fun `clean module gives a clean report and nothing is removed`() {
        // Every resource here is used: title from the layout, and the main layout from Main.kt.
        module(
            dir,
            "src/main/res/values/strings.xml" to """<string name="title">Title</string>""",
            "src/main/res/layout/main.xml" to """<TextView android:text="@string/title"/>""",
            "src/main/java/Main.kt" to "val layout = R.layout.main",
        )
        val before = snapshot(File(dir, "src"))
        runResourceOptimize(dir, autoClean = true)

        val report = ReportSerializer.fromFile(File(dir, "build/reports/resource-optimizer/report.json"))
        // Even with autoClean on, a clean report leaves every file under src unchanged.
        assertTrue(report.isClean)
        assertEquals(before, snapshot(File(dir, "src")))
    }
}
