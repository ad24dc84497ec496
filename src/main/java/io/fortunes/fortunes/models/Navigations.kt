/*
 * Serializable navigation model grouping item lists by screen placement with a shared context.
 */
package io.fortunes.fortunes.models

import kotlinx.serialization.Serializable

/**
 * Only context lacks a default, so decoding fails without it; leftNav alone is mutable.
 */
@Serializable
data class Navigations(
    var bottomNav: List<NavigationItem> = listOf(),
    var leftNav: MutableList<NavigationItem> = mutableListOf(),
    var rightNav: List<NavigationItem> = listOf(),
    var rightBottomNav: List<NavigationItem> = listOf(),
    var context: NavigationContext
)
