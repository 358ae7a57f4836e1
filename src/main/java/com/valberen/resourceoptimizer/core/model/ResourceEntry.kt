/*
 * Serializable record naming one resource and the file where it appears.
 */
package com.valberen.resourceoptimizer.core.model

import kotlinx.serialization.Serializable

/**
 * When line or type is missing from decoded input, it becomes null or UNKNOWN.
 */
@Serializable
data class ResourceEntry(
    val name: String,
    val file: String,
    val line: Int? = null,
    val type: ResourceType = ResourceType.UNKNOWN,
)
