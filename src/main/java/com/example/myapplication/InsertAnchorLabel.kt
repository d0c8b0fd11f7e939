/*
 * Shows the localized insert-anchor caption as a Text, choosing the language from the current
 * isEnglish flag in the shared inspector state.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class InsertAnchorLabel(
    private val uiState: State<InspectorState>
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(text = Trans.insertAnchor(uiState.value.isEnglish))
    }
}
