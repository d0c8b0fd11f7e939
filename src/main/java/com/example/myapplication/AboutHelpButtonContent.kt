/*
 * Lays out the content of the About and Help button inside the button's row: an 18 dp help icon,
 * an 8 dp gap, then a label. The label text depends on the current language flag.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.AboutHelpButtonContent(uiState: State<InspectorState>) {
    // The content description is null, so accessibility services announce only the label text that
    // follows, not the icon.
    Icon(Icons.AutoMirrored.Filled.HelpOutline, null, modifier = Modifier.size(18.dp), tint = techTextSecondary)
    Spacer(Modifier.width(8.dp))
    // Reading uiState.value here makes this content recompose when the language flag in the
    // inspector state changes.
    Text(Trans.aboutHelp(uiState.value.isEnglish), color = techTextSecondary)
}
