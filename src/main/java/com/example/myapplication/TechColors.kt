package com.example.myapplication

import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

// Dark "tech" palette. Each colour is defined once; the lower-case names are the same values
// (their JVM getters are renamed, as both spellings would otherwise map to the same getter).
val TechDeepBlue = Color(0xFF0A1628)
val TechCardBg = Color(0xFF132238)
val TechAccent = Color(0xFF00E5FF)
val TechTextPrimary = Color(0xFFE6F1FF)
val TechTextSecondary = Color(0xFF8FA3BF)
val TechGridColor = Color(0xFF2A3F5A)
val TechAlertRed = Color(0xFFFF5252)
val TechAlertOrange = Color(0xFFFF9800)
val TechAlertYellow = Color(0xFFFFD740)
val TechNeonGreen = Color(0xFF00E676)

@get:JvmName("techDeepBlueAlias") val techDeepBlue = TechDeepBlue
@get:JvmName("techCardBgAlias") val techCardBg = TechCardBg
@get:JvmName("techAccentAlias") val techAccent = TechAccent
@get:JvmName("techTextPrimaryAlias") val techTextPrimary = TechTextPrimary
@get:JvmName("techTextSecondaryAlias") val techTextSecondary = TechTextSecondary
@get:JvmName("techGridColorAlias") val techGridColor = TechGridColor
@get:JvmName("techAlertRedAlias") val techAlertRed = TechAlertRed
@get:JvmName("techAlertOrangeAlias") val techAlertOrange = TechAlertOrange
@get:JvmName("techAlertYellowAlias") val techAlertYellow = TechAlertYellow
@get:JvmName("techNeonGreenAlias") val techNeonGreen = TechNeonGreen

// One dark scheme from the palette, so that text and dialogs that set no colour of their own stay readable.
val TechColorScheme = darkColorScheme(primary = TechAccent, onPrimary = TechDeepBlue, background = TechDeepBlue,
    onBackground = TechTextPrimary, surface = TechCardBg, surfaceContainerHigh = TechCardBg, onSurface = TechTextPrimary,
    onSurfaceVariant = TechTextSecondary)
