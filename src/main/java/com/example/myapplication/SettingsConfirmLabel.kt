/*
 * Renders the confirm label, switching between English and Chinese text from the isEnglish flag of
 * the shared inspector state.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class SettingsConfirmLabel(
    private val uiState: State<InspectorState>,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(text = if (uiState.value.isEnglish) "YES" else "确认")
    }

}
