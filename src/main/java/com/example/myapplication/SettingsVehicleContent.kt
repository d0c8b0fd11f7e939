/*
 * Draws one vehicle row in the settings list: a select button, the name with its three threshold
 * pairs, a small chart, an edit button and, for every vehicle but the built-in one, a delete
 * button. Selecting and deleting go through viewModel.updateSettings with a copy of the current
 * state. Editing only writes the vehicle into showEditVehicle, a MutableState shared with the
 * caller.
 */
package com.example.myapplication

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SettingsVehicleContent(
    private val viewModel: InspectorViewModel,
    private val context: Context,
    private val uiState: State<InspectorState>,
    private val config: VehicleConfig,
    private val isDefault: Boolean,
    private val showEditVehicle: MutableState<VehicleConfig?>,
) {
    @Composable
    operator fun invoke() {
        Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Makes this vehicle the active one
                IconButton(
                    onClick = {
                        viewModel.updateSettings(context, uiState.value.copy(defaultVehicleName = config.name))
                    }
                ) {
                    // The tint shows selection: accent for the default vehicle, secondary
                    // otherwise. Clicking still rewrites defaultVehicleName even when this vehicle
                    // is already the default.
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null,
                        tint = if (isDefault) techAccent else techTextSecondary
                    )
                }
                // weight(1f) gives the text column the width left after the fixed-size icons and
                // chart, so a long name is squeezed instead of pushing the buttons out of the row.
                Column(modifier = Modifier.weight(1f).padding(start = 4.dp)) {
                    Text(
                            text = config.name,
                            color = techTextPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    // Shows each level as its H/V pair. For example, l1H=30 and l1V=20 give
                    // "L1:30/20 L2:…". Monospace keeps the digits aligned from row to row.
                    Text(
                            text = "L1:${config.l1H}/${config.l1V} L2:${config.l2H}/${config.l2V} L3:${config.l3H}/${config.l3V}",
                            fontSize = 10.sp,
                            color = techTextSecondary,
                            fontFamily = FontFamily.Monospace
                        )
                }
                MiniThresholdChart(config)
                Spacer(modifier = Modifier.width(8.dp))
                // This only records which vehicle to edit; no settings change here.
                IconButton(onClick = { showEditVehicle.value = config }) {
                    Icon(imageVector = Icons.Default.Edit, contentDescription = null)
                }
                // The built-in default vehicle cannot be deleted
                if (config.name != "默认车型") {
                    // remove drops the first entry equal to config. The edited copy goes out in a
                    // new state copy, so the current list is never mutated in place.
                    IconButton(onClick = {
                        val newList = uiState.value.vehicleConfigs.toMutableList()
                        newList.remove(config)
                        viewModel.updateSettings(context, uiState.value.copy(vehicleConfigs = newList))
                    }) {
                        Icon(imageVector = Icons.Default.Delete, contentDescription = null)
                    }
                }
            }
    }

}
