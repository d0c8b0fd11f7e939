/*
 * Displays the state's filter alpha as bold monospace accent text, rounded to two decimals; for
 * example, 0.3 shows as "0.30".
 */
package com.example.myapplication

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import java.util.Locale

class SettingsFilterAlphaLabel(
    private val uiState: State<InspectorState>
) {
    @Composable
    operator fun invoke() {
        // Locale.US keeps a dot as decimal separator whatever the device locale.
        Text(
            String.format(Locale.US, "%.2f", uiState.value.filterAlpha),
            color = techAccent,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}
