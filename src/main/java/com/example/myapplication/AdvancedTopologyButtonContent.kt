/*
 * Fills a row with an 18 dp tinted icon, an 8 dp gap and a bold label whose language follows
 * InspectorState.isEnglish. As a RowScope extension, it can only be called inside a row-scoped
 * lambda, such as a Material Button's content.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixNormal
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.AdvancedTopologyButtonContent(
    uiState: State<InspectorState>) {
    Icon(
        Icons.Default.AutoFixNormal,
        null,
        modifier = Modifier.size(18.dp),
        tint = techDeepBlue
    )
    Spacer(Modifier.width(8.dp))
    // Reading uiState.value during composition makes this label recompose whenever isEnglish
    // changes.
    Text(
        if (uiState.value.isEnglish) "ADVANCED TOPOLOGY (10+ RUNS)" else "高级几何拟合优化 (需10+采集)",
        color = techDeepBlue,
        fontWeight = FontWeight.Bold
    )
}
