/*
 * Serializable record of one group: a type, its file list, an optional hash and value, and a waste
 * estimate in KB defaulting to zero.
 */
package com.valberen.resourceoptimizer.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DuplicateGroup(
    val type: String,
    val hash: String? = null,
    val files: List<String>,
    val value: String? = null,
    val estimatedWasteKb: Double = 0.0
)
