/*
 * Holds the app's light and dark palettes as top-level Compose Color values with no logic. Each
 * Color(Long) value is read as 0xAARRGGBB. Each of the 23 light entries has a dark entry with the
 * same role name and a Dark suffix, such as primaryLight and primaryDark.
 */
package cn.fendatec.app.ui.theme

import androidx.compose.ui.graphics.Color

// Primary
val primaryLight = Color(0xFF006A67)
/**
 * onPrimaryLight, onSecondaryLight, onTertiaryLight and onErrorLight hold the same value, but each
 * is a separate constant.
 */
val onPrimaryLight = Color(0xFFFFFFFF)
/**
 * This value also appears as onPrimaryContainerDark. The secondary, tertiary and error container
 * entries repeat across the two sets in the same way, so editing one of a pair leaves the other as
 * it was.
 */
val primaryContainerLight = Color(0xFF9CF1EB)
val onPrimaryContainerLight = Color(0xFF00201F)

// Secondary
val secondaryLight = Color(0xFF5E5B8C)
val onSecondaryLight = Color(0xFFFFFFFF)
val secondaryContainerLight = Color(0xFFE4DFFF)
val onSecondaryContainerLight = Color(0xFF1B193F)

// Tertiary
val tertiaryLight = Color(0xFF7A5900)
val onTertiaryLight = Color(0xFFFFFFFF)
val tertiaryContainerLight = Color(0xFFFFDEA1)
val onTertiaryContainerLight = Color(0xFF261900)

// Error
val errorLight = Color(0xFFBA1A1A)
val onErrorLight = Color(0xFFFFFFFF)
val errorContainerLight = Color(0xFFFFDAD6)
val onErrorContainerLight = Color(0xFF410002)

// Background
val backgroundLight = Color(0xFFF7FAF9)
val onBackgroundLight = Color(0xFF181C1B)

// Surface
val surfaceLight = Color(0xFFF7FAF9)
/**
 * surfaceLight repeats backgroundLight, and onSurfaceLight repeats onBackgroundLight.
 */
val onSurfaceLight = Color(0xFF181C1B)
val surfaceVariantLight = Color(0xFFDAE5E2)
/**
 * This value also appears as surfaceVariantDark.
 */
val onSurfaceVariantLight = Color(0xFF3F4947)

// Outline
val outlineLight = Color(0xFF6F7977)

// Primary (Dark)
val primaryDark = Color(0xFF80D5CF)
val onPrimaryDark = Color(0xFF003735)
val primaryContainerDark = Color(0xFF00504E)
val onPrimaryContainerDark = Color(0xFF9CF1EB)

// Secondary (Dark)
val secondaryDark = Color(0xFFC8C2FF)
val onSecondaryDark = Color(0xFF302D59)
val secondaryContainerDark = Color(0xFF464374)
val onSecondaryContainerDark = Color(0xFFE4DFFF)

// Tertiary (Dark)
val tertiaryDark = Color(0xFFF2C46D)
val onTertiaryDark = Color(0xFF402D00)
val tertiaryContainerDark = Color(0xFF5C4200)
val onTertiaryContainerDark = Color(0xFFFFDEA1)

// Error (Dark)
val errorDark = Color(0xFFFFB4AB)
val onErrorDark = Color(0xFF690005)
val errorContainerDark = Color(0xFF93000A)
val onErrorContainerDark = Color(0xFFFFDAD6)

// Background (Dark)
val backgroundDark = Color(0xFF101414)
val onBackgroundDark = Color(0xFFE0E3E1)

// Surface (Dark)
val surfaceDark = Color(0xFF101414)
/**
 * surfaceDark and onSurfaceDark repeat backgroundDark and onBackgroundDark.
 */
val onSurfaceDark = Color(0xFFE0E3E1)
val surfaceVariantDark = Color(0xFF3F4947)
val onSurfaceVariantDark = Color(0xFFBEC9C6)

// Outline (Dark)
val outlineDark = Color(0xFF899390)
