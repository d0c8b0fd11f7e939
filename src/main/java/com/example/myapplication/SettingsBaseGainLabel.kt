/*
 * Displays the state's base gain as bold monospace accent text, with two decimals and an x suffix;
 * for example, 1.5 shows as "1.50x".
 */
package com.example.myapplication

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import java.util.Locale

class SettingsBaseGainLabel(
    private val uiState: State<InspectorState>
) {
    @Composable
    operator fun invoke() {
        // Locale.US keeps a dot as decimal separator whatever the device locale.
        Text(
            String.format(Locale.US, "%.2fx", uiState.value.baseGain),
            color = techAccent,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}
