/*
 * Lays out the multi-run fusion button face: a layers icon and a bold label, both tinted
 * techDeepBlue and separated by 8 dp inside the caller's row.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.MultiRunFusionButtonContent(
    uiState: State<InspectorState>) {
    // The null content description makes accessibility services skip the icon, so the text label
    // alone names the action.
    Icon(
        Icons.Default.Layers,
        null,
        modifier = Modifier.size(18.dp),
        tint = techDeepBlue
    )
    Spacer(Modifier.width(8.dp))
    Text(
        if (uiState.value.isEnglish) "MULTI-RUN FUSION" else "多行程数据融合",
        color = techDeepBlue,
        fontWeight = FontWeight.Bold
    )
}
