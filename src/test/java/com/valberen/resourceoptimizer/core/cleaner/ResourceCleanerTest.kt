/*
 * Runs ResourceCleaner.clean in dry-run mode on a module holding one string element, one 1024-byte
 * drawable and one entry whose file does not exist. It then checks the reported result and that no
 * file changed on disk.
 */
package com.valberen.resourceoptimizer.core.cleaner

import com.valberen.resourceoptimizer.core.model.ResourceEntry
import com.valberen.resourceoptimizer.core.model.ResourceType
import com.valberen.resourceoptimizer.module
import com.valberen.resourceoptimizer.snapshot

import java.io.File

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ResourceCleanerTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `dry run reports what would go and a missing file fails`() {
        module(
            dir,
            "res/values/strings.xml" to "<resources>\n    <string name=\"old\">Old</string>\n</resources>\n",
            "res/drawable/icon.png" to "x".repeat(1024),
        )
        val before = snapshot(dir)
        val result = ResourceCleaner(dir).clean(listOf(
            ResourceEntry("old", "res/values/strings.xml", 2, ResourceType.STRING),
            ResourceEntry("icon", "res/drawable/icon.png", type = ResourceType.DRAWABLE),
            ResourceEntry("gone", "res/drawable/gone.png", type = ResourceType.DRAWABLE),
        ))

        // clean is called without turning autoClean on, so it reports itself disabled, which the
        // snapshot check below relies on.
        assertEquals("AutoClean: Disabled", result.mode)
        // A string entry is named as "path -> string:name", while a whole-file entry is named by
        // its path alone.
        assertEquals(listOf("res/values/strings.xml -> string:old", "res/drawable/icon.png"), result.succeeded)
        assertEquals(listOf(ResourceCleaner.CleanResult.FailedEntry("res/drawable/gone.png", "File not found")), result.failed)
        // The 1024 bytes of icon.png give 1.0. The 36 bytes are the string line that would be
        // removed: four spaces, the 31-character element and its newline. The missing file adds
        // nothing.
        assertEquals(1.0 + 36 / 1024.0, result.totalFreedKb)
        assertEquals(before, snapshot(dir))
    }
}
