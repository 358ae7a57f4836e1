/*
 * Checks that ReportSerializer writes a report to JSON and reads it back equal, and that it
 * refuses a missing file and malformed text. It also checks that FileHasher gives lowercase hex
 * digests, sizes in KB, and a text hash that ignores line endings.
 */
package com.valberen.resourceoptimizer.core.util

import com.valberen.resourceoptimizer.core.ResourceOptimizerEngine
import com.valberen.resourceoptimizer.module
import com.valberen.resourceoptimizer.sampleModule

import java.io.File

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class UtilTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `a written report reads back equal, and bad input is refused`() {
        val report = ResourceOptimizerEngine(sampleModule(dir)).analyze()
        val file = File(dir, "out/report.json")
        // The out folder does not exist before this call.
        ReportSerializer.writeToFile(report, file)

        assertEquals(report, ReportSerializer.fromFile(file))
        // A missing file raises IllegalArgumentException, whereas malformed JSON given to
        // fromJsonOrNull yields null instead.
        assertThrows<IllegalArgumentException> { ReportSerializer.fromFile(File(dir, "missing.json")) }
        assertNull(ReportSerializer.fromJsonOrNull("{ not json"))
    }

    @Test
    fun `hashes and sizes`() {
        module(dir, "abc" to "abc", "big" to "x".repeat(1536), "crlf" to "a\r\nb\n", "lf" to "a\nb", "other" to "a\nc")

        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileHasher.md5(File(dir, "abc")))
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", FileHasher.sha256(File(dir, "abc")))
        // 1536 bytes / 1024 = 1.5, kept as a fraction rather than rounded.
        assertEquals(1.5, FileHasher.fileSizeKb(File(dir, "big")))
        // CRLF with a trailing newline hashes like LF without one, yet one changed character, as
        // in "other", still changes the hash.
        assertEquals(FileHasher.normalizedTextHash(File(dir, "lf")), FileHasher.normalizedTextHash(File(dir, "crlf")))
        assertNotEquals(FileHasher.normalizedTextHash(File(dir, "lf")), FileHasher.normalizedTextHash(File(dir, "other")))
    }
}
