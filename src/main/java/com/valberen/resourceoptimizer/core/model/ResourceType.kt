package com.valberen.resourceoptimizer.core.model

import kotlinx.serialization.Serializable

/**
 * High-level classification of an Android resource.
 */
@Serializable
enum class ResourceType { STRING, DRAWABLE, LAYOUT, COLOR, DIMENSION, RAW, UNKNOWN }
