package com.example.myapplication

import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

// Dark "tech" palette.
val techDeepBlue = Color(0xFF0A1628)
val techCardBg = Color(0xFF132238)
val techAccent = Color(0xFF00E5FF)
val techTextPrimary = Color(0xFFE6F1FF)
val techTextSecondary = Color(0xFF8FA3BF)
val techGridColor = Color(0xFF2A3F5A)
/**
 * Orange and red mark the L2 and L3 lines in InteractiveChart. MiniThresholdChart uses green,
 * yellow and red for L1..L3.
 */
val techAlertRed = Color(0xFFFF5252)
val techAlertOrange = Color(0xFFFF9800)
val techAlertYellow = Color(0xFFFFD740)
val techNeonGreen = Color(0xFF00E676)

// One dark scheme from the palette, so that text and dialogs that set no colour of their own stay readable.
val techColorScheme = darkColorScheme(primary = techAccent, onPrimary = techDeepBlue, background = techDeepBlue,
    onBackground = techTextPrimary, surface = techCardBg, surfaceContainerHigh = techCardBg, onSurface = techTextPrimary,
    onSurfaceVariant = techTextSecondary)
