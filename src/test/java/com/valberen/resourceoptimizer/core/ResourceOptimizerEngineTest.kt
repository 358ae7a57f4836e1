/*
 * Runs ResourceOptimizerEngine.analyze on small modules written into a JUnit temporary folder and
 * checks three parts of the report. The first is the resource map from each R-style key to the
 * "path:line" places that use it. The second is the unused strings, drawables and layouts, and the
 * third is the duplicate groups with the estimated savings. Each test first writes its files with
 * module or sampleModule and only then builds the engine on that root, so the engine always sees a
 * finished tree.
 */
package com.valberen.resourceoptimizer.core

import com.valberen.resourceoptimizer.module
import com.valberen.resourceoptimizer.sampleModule

import java.io.File

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ResourceOptimizerEngineTest {

    /**
     * JUnit injects a fresh empty folder for each test, so modules from different tests never mix.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `engine returns the resource map and the estimated savings`() {
        val report = ResourceOptimizerEngine(sampleModule(dir)).analyze()

        assertEquals(listOf("src/main/res/layout/activity_main.xml:2"), report.resourceMap["R.string.greeting"])
        // The manifest names @mipmap/ic_launcher, yet the expected key is R.drawable.ic_launcher,
        // so mipmap references are filed under drawable.
        assertEquals(listOf("src/main/AndroidManifest.xml:1"), report.resourceMap["R.drawable.ic_launcher"])
        assertEquals(listOf("src/main/java/com/example/MainActivity.kt:1"), report.resourceMap["R.layout.activity_main"])
        // Unused photo_copy and old_icon (5000 bytes) plus the duplicate copy of photo (3000 bytes).
        assertEquals(7L, report.estimatedSavingsKb)
    }

    @Test
    fun `each reference form marks its resource used`() {
        // There is one resource per reference form. s_xml, d_xml, d_nine and l_xml are used from
        // layout XML and m_xml from the manifest. The *_code names are used through R.type.name in
        // plain calls, the *_compose names inside stringResource and painterResource, and l_code
        // only by R.layout.l_code. d_nine.9.png is referenced as @drawable/d_nine, so its .9 part
        // has to be dropped from the name.
        module(
            dir,
            "src/main/AndroidManifest.xml" to """<application android:icon="@mipmap/m_xml"/>""",
            "src/main/res/values/strings.xml" to listOf("s_xml", "s_code", "s_compose", "s_unused")
                .joinToString("\n") { """<string name="$it">$it</string>""" },
            // Declarations outside a value file named *string* are not collected.
            "src/main/res/values/colors.xml" to """<string name="in_colors">x</string>""",
            "src/main/res/mipmap/m_xml.png" to "m",
            "src/main/res/drawable/d_xml.xml" to "<shape/>",
            "src/main/res/drawable/d_code.xml" to "<shape/>",
            "src/main/res/drawable/d_compose.xml" to "<shape/>",
            "src/main/res/drawable/d_unused.xml" to "<shape/>",
            "src/main/res/drawable/d_nine.9.png" to "n",
            "src/main/res/layout/l_xml.xml" to "<View/>",
            "src/main/res/layout/l_unused.xml" to "<View/>",
            "src/main/res/layout/l_code.xml" to """
                <include layout="@layout/l_xml"/>
                <TextView android:text="@string/s_xml" android:background="@drawable/d_xml" android:src="@drawable/d_nine"/>
            """.trimIndent(),
            "src/main/kotlin/Screen.kt" to """
                val text = getString(R.string.s_code) + stringResource(R.string.s_compose)
                val image = getDrawable(R.drawable.d_code) ?: painterResource(R.drawable.d_compose)
                val layout = R.layout.l_code
            """.trimIndent(),
        )
        val report = ResourceOptimizerEngine(dir).analyze()

        // in_colors is absent here, because a string declared in colors.xml is never collected and
        // so cannot be reported as unused.
        assertEquals(listOf("s_unused"), report.unusedStrings.map { it.name })
        assertEquals(listOf("d_unused"), report.unusedDrawables.map { it.name })
        assertEquals(listOf("l_unused"), report.unusedLayouts.map { it.name })
    }

    @Test
    fun `duplicates are images with the same MD5 and strings equal after normalising`() {
        // This module has no src/main, so its res folder sits at the module root.
        module(
            dir,
            "res/drawable/a.png" to "same",
            "res/drawable-hdpi/b.png" to "same",
            "res/drawable/c.png" to "other",
            "res/values/strings.xml" to """
                <string name="one">Hello  World</string>
                <string name="two"> hello world </string>
                <string name="three">Hello there</string>
            """.trimIndent(),
        )
        val groups = ResourceOptimizerEngine(dir).analyze().duplicateResources

        // a.png and b.png match even though they lie in different density folders; c.png has other
        // content and forms no group.
        assertEquals(listOf(setOf("res/drawable/a.png", "res/drawable-hdpi/b.png")),
            groups.filter { it.type == "image" }.map { it.files.toSet() })
        // "Hello  World" and " hello world " form one pair once case, surrounding spaces and
        // doubled spaces are evened out; "Hello there" stays alone.
        assertEquals(listOf(2), groups.filter { it.type == "string" }.map { it.files.size })
    }
}
