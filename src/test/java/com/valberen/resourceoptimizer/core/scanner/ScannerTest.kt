/*
 * Checks which folders ProjectScanner reads in a standard module and in a bare one, and that a
 * module placed inside a folder named build still gives the same report. It also checks that
 * FileScanner.findMatchingLines numbers lines from 1.
 */
package com.valberen.resourceoptimizer.core.scanner

import com.valberen.resourceoptimizer.core.ResourceOptimizerEngine
import com.valberen.resourceoptimizer.module
import com.valberen.resourceoptimizer.sampleModule

import java.io.File

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ScannerTest {

    @TempDir
    lateinit var dir: File

    private fun names(files: List<File>) = files.map { it.name }.toSet()

    @Test
    fun `resource and source folders`() {
        // With src/main present, a res folder at the module root and sources outside src/main/java
        // and src/main/kotlin are both passed over.
        val standard = ProjectScanner(module(
            File(dir, "standard"),
            "src/main/res/layout/main.xml" to "<View/>",
            "res/layout/ignored.xml" to "<View/>",
            "src/main/java/A.java" to "",
            "src/main/kotlin/B.kt" to "",
            "src/C.kt" to "",
        ))
        assertEquals(setOf("main.xml"), names(standard.layoutFiles))
        assertEquals(setOf("A.java", "B.kt"), names(standard.sourceFiles))

        // Without src/main, the scanner takes res and src from the module root instead.
        val bare = ProjectScanner(module(File(dir, "bare"), "res/layout/main.xml" to "<View/>", "src/C.kt" to ""))
        assertEquals(setOf("main.xml"), names(bare.layoutFiles))
        assertEquals(setOf("C.kt"), names(bare.sourceFiles))
    }

    @Test
    fun `a module inside a build folder keeps its manifest and skips its own build output`() {
        val outside = ResourceOptimizerEngine(sampleModule(File(dir, "sample/app"))).analyze()
        // The module itself sits under dir/build, while the build and .gradle folders inside it
        // hold manifests that must be skipped.
        val inside = module(
            sampleModule(File(dir, "build/app")),
            "build/intermediates/AndroidManifest.xml" to "<manifest/>",
            ".gradle/AndroidManifest.xml" to "<manifest/>",
        )
        assertEquals(listOf(File(inside, "src/main/AndroidManifest.xml")),
            ProjectScanner(inside).resourceXmlFiles.filter { it.name == "AndroidManifest.xml" })

        val report = ResourceOptimizerEngine(inside).analyze()
        // generatedAt and projectPath are blanked because the time and the location differ; every
        // other field must equal the report from the copy analyzed outside build.
        assertEquals(outside.copy(generatedAt = "", projectPath = ""), report.copy(generatedAt = "", projectPath = ""))
    }

    @Test
    fun `matching lines are numbered from 1`() {
        val file = module(dir, "a.txt" to "a\nfoo\nb\n  foo").resolve("a.txt")
        assertEquals(listOf(2 to "foo", 4 to "foo"), FileScanner.findMatchingLines(file, Regex("foo")))
    }
}
