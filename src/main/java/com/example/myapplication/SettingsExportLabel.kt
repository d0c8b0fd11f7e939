/*
 * Renders the accent-coloured 12 sp export label. Its language comes from uiState's isEnglish
 * flag, so the text follows the settings state without keeping any of its own.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

internal class SettingsExportLabel(
    private val uiState: State<InspectorState>,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(
            text = if (uiState.value.isEnglish) "EXPORT" else "导出日志",
            color = techAccent,
            fontSize = 12.sp
        )
    }

}
