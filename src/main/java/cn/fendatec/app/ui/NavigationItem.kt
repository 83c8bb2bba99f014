/*
 * Holds one navigation entry's label, icon, route and an isNative flag that defaults to false.
 */
package cn.fendatec.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class NavigationItem(
    val label: String,
    val icon: ImageVector,
    val route: String,
    val isNative: Boolean = false,
)
