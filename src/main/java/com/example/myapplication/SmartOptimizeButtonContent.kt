/*
 * Renders the smart-optimize button face as an icon, an 8 dp spacer and a bold label in the
 * caller's row. The label picks English or Chinese text from InspectorState.isEnglish on each
 * composition.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.SmartOptimizeButtonContent(
    uiState: State<InspectorState>) {
    Icon(
        Icons.Default.AutoFixHigh,
        null,
        modifier = Modifier.size(18.dp),
        tint = techDeepBlue
    )
    // The 18 dp icon size and this 8 dp gap are the same values the other button contents use,
    // which keeps their layouts consistent.
    Spacer(Modifier.width(8.dp))
    Text(
        if (uiState.value.isEnglish) "SMART OPTIMIZE" else "智能拓扑优化",
        color = techDeepBlue,
        fontWeight = FontWeight.Bold
    )
}
