package com.valberen.resourceoptimizer.core.util

import java.io.File
import java.security.MessageDigest

import okio.HashingSink
import okio.blackholeSink
import okio.buffer
import okio.source

/**
 * Utility for computing file hashes and sizes.
 * Uses Okio for IO-efficient hashing.
 */
object FileHasher {

    /**
     * Returns the MD5 hex hash of a file's raw bytes.
     */
    fun md5(file: File): String {
        // A missing path or a directory yields an empty string instead of throwing.
        if (!file.exists() || !file.isFile) return ""
        // The blackhole sink discards the bytes, so only the digest built up by the HashingSink is
        // kept.
        val hashingSink = HashingSink.md5(blackholeSink())
        file.source().buffer().use { source ->
            hashingSink.buffer().use { it.writeAll(source) }
        }
        // The hash is read only after use{} has closed the buffer, which flushes the last buffered
        // bytes into the digest.
        return hashingSink.hash.hex()
    }

    /**
     * Returns the SHA-256 hex hash.
     */
    fun sha256(file: File): String {
        if (!file.exists() || !file.isFile) return ""
        val hashingSink = HashingSink.sha256(blackholeSink())
        file.source().buffer().use { source ->
            hashingSink.buffer().use { it.writeAll(source) }
        }
        return hashingSink.hash.hex()
    }

    /**
     * Returns the file size in kilobytes (KB).
     */
    fun fileSizeKb(file: File): Double {
        if (!file.exists()) return 0.0
        // Divides by 1024, so a 1536-byte file gives 1.5.
        return file.length() / 1024.0
    }

    /**
     * Returns a normalized content hash for text files.
     * Strips leading/trailing whitespace and normalizes line endings before hashing.
     */
    fun normalizedTextHash(file: File): String {
        if (!file.exists() || !file.isFile) return ""
        // "a\r\nb\n" and "a\nb" give the same hash, but a lone "\r" is left as it is.
        val normalized = file.readText().replace("\r\n", "\n").trim()
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(normalized.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
