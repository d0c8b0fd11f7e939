/*
 * Builds the data and security settings panel as one column with two groups. The first group
 * exports or clears crash logs. The second, set in alert red, handles a factory reset. Each button
 * hands the Android context to a view-model call, except the reset button. That button only opens
 * a confirmation dialog, and the reset call comes from that dialog's confirm button. Labels switch
 * between English and Chinese on the isEnglish flag, which is read on every composition.
 */
package com.example.myapplication

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun DataSecuritySettings(uiState: State<InspectorState>, viewModel: InspectorViewModel, context: Context) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This item gets only a title, a subtitle and an icon, with no click handler, so it works
        // as a heading; the buttons in the row below do the actual work.
        TechSettingItem(
            title = if (uiState.value.isEnglish) "App Diagnostics" else "应用诊断与日志",
            subtitle = if (uiState.value.isEnglish) "Export logs for troubleshooting." else "导出运行日志以帮助开发者定位异常。",
            icon = SharedComposables.diagnosticsIcon,
        )

        // Both buttons use weight(1f), so they split the row width equally, with an 8 dp gap
        // between them.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The export button borders in the accent colour at half alpha, while the clear button
            // uses the plain grid colour, which makes export the stronger choice visually.
            OutlinedButton(
                onClick = { viewModel.exportCrashLogs(context) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, techAccent.copy(alpha = 0.5f)),
            ) {
                // The label helper is called with this, the button's RowScope, so its content is
                // laid out in the button's row.
                SettingsExportLabel(uiState)(this)
            }
            OutlinedButton(
                onClick = { viewModel.clearCrashLogs(context) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, techGridColor),
            ) {
                SettingsClearLabel(uiState)(this)
            }
        }

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 16.dp),
            color = techGridColor.copy(alpha = 0.5f),
        )
        // This heading separates the destructive reset below from the log actions above.
        Text(
            Trans.dangerZone(uiState.value.isEnglish),
            color = techAlertRed,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
        )

        TechSettingItem(
            title = if (uiState.value.isEnglish) "Factory Reset" else "清除所有数据",
            subtitle = if (uiState.value.isEnglish) "Permanently delete all records." else "清空所有检测历史、坐标库及授权。",
            icon = SharedComposables.factoryResetIcon,
        )

        // Confirmation dialog shown before wiping all data
        var showResetDialog by remember { mutableStateOf(false) }

        // A click here deletes nothing; it only sets the flag that shows the confirmation dialog.
        OutlinedButton(
            onClick = { showResetDialog = true },
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = techAlertRed),
            border = BorderStroke(1.dp, techAlertRed.copy(alpha = 0.5f)),
        ) {
            SettingsClearAllLabel(uiState)(this)
        }

        // The dialog exists only while the flag is true. Cancelling, dismissing and confirming all
        // set the flag back to false. The flag is held with remember, not rememberSaveable, so it
        // does not survive recreation of the activity.
        if (showResetDialog) {
            AlertDialog(
                onDismissRequest = { showResetDialog = false },
                containerColor = techCardBg,
                title = { FactoryResetTitle(uiState) },
                text = { FactoryResetText(uiState) },
                confirmButton = { FactoryResetConfirmButton(viewModel, context, uiState) { showResetDialog = false } },
                dismissButton = { FactoryResetCancelButton(uiState) { showResetDialog = false } },
            )
        }
    }
}
