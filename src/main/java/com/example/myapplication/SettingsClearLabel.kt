/*
 * Renders a small secondary-coloured clear label in English or Chinese. Reading uiState.value
 * inside the composable makes it recompose when the language flag changes.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

internal class SettingsClearLabel(
    private val uiState: State<InspectorState>,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(
            text = if (uiState.value.isEnglish) "CLEAR" else "清空",
            color = techTextSecondary,
            fontSize = 12.sp
        )
    }

}
