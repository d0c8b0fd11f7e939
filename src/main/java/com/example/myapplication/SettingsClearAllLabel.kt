/*
 * Renders the bold clear-all-data label, choosing English or Chinese text from the isEnglish flag
 * of the shared inspector state, re-read on each recomposition.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight

internal class SettingsClearAllLabel(
    private val uiState: State<InspectorState>,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(
            text = if (uiState.value.isEnglish) "CLEAR ALL DATA" else "立即执行清除",
            fontWeight = FontWeight.Bold
        )
    }

}
