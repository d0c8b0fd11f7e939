/*
 * Builds the scrolling settings screen from InspectorViewModel.state, collected as Compose state.
 * The screen passes that State object, not its value, into the section helpers. Vehicle editing is
 * driven by one nullable state: setting it to a VehicleConfig opens VehicleEditDialog, and setting
 * it back to null closes it. The dialog tells an edit from a new vehicle by looking the config up
 * in vehicleConfigs. On save it writes a copied InspectorState through updateSettings and leaves
 * the list itself unchanged.
 */
package com.example.myapplication

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Settings: sensor and algorithm, calibration, storage estimate, vehicles, diagnostics and
 * danger zone, then the About & Help button, which runs onNavigateBack.
 */
@Composable
fun SettingsScreen(viewModel: InspectorViewModel, onNavigateBack: () -> Unit) {
    // Holding the State wrapper lets the helper classes read the latest value when they recompose,
    // instead of a value captured at this point.
    val uiState = viewModel.state.collectAsState()
    val context = LocalContext.current
    val isEnglish = uiState.value.isEnglish
    // The vehicle being edited; null = no editor. A config not in the list is a new vehicle.
    val showEditVehicle = remember { mutableStateOf<VehicleConfig?>(null) }

    // The whole page scrolls as one column, so every section and dialog trigger below sits in a
    // single vertical flow.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
        SettingsSectionHeader(Trans.sensorAlgo(isEnglish))
        SensorAlgorithmSettings(viewModel, context, uiState)()
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            AnimatedContent(targetState = uiState.value.calibrationStep, label = "calibration") { step ->
                SettingsAnimatedContent(uiState, viewModel)(this, step)
            }
            // About 200 bytes per stored record, one record per sampling interval.
            val mb = String.format(Locale.US, "%.1f", 3600_000.0 / uiState.value.samplingInterval * 200 / 1_048_576)
            Text(Trans.storageEstimate(isEnglish, mb), color = techTextSecondary, fontSize = 11.sp, modifier = Modifier.padding(top = 12.dp))
        }

        SettingsSectionHeader(Trans.vehicles(isEnglish))
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            color = techCardBg,
            shape = RoundedCornerShape(12.dp)
        ) {
            Column {
                for (config in uiState.value.vehicleConfigs) {
                    // The default is matched by name alone, so two vehicles with the same name
                    // would both be marked default.
                    SettingsVehicleContent(viewModel, context, uiState, config, isDefault = config.name == uiState.value.defaultVehicleName, showEditVehicle)()
                }
            }
        }
        OutlinedButton(
            onClick = { showEditVehicle.value = with(uiState.value) { VehicleConfig("", l1H, l1V, l2H, l2V, l3H, l3V) } },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(8.dp)
        ) { Text(Trans.newVehicle(isEnglish), color = techAccent) }

        // The dialog exists in the composition only while the state is non-null. Save, Cancel and
        // dismiss all close it by setting the state to null.
        showEditVehicle.value?.let { VehicleEditDialog(viewModel, uiState, it, showEditVehicle) }

        SettingsSectionHeader(Trans.dataSecurity(isEnglish))
        DataSecuritySettings(uiState, viewModel, context)

        OutlinedButton(
            onClick = onNavigateBack,
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(8.dp)
        ) { AboutHelpButtonContent(uiState) }
    }
}

@Composable
private fun SettingsSectionHeader(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp),
        color = techAccent,
        fontSize = 11.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.sp
    )
}

/** Name and the six thresholds; a threshold that does not parse keeps its old value. */
@Composable
private fun VehicleEditDialog(
    viewModel: InspectorViewModel,
    uiState: State<InspectorState>,
    edit: VehicleConfig,
    showEditVehicle: MutableState<VehicleConfig?>
) {
    val context = LocalContext.current
    val isEnglish = uiState.value.isEnglish
    // This uses the equality of VehicleConfig against the current list. It only chooses the dialog
    // title; Save repeats the lookup against the state at click time.
    val index = uiState.value.vehicleConfigs.indexOf(edit)
    // Keyed on edit, so opening the dialog for another config resets the name and the six text
    // fields instead of keeping the previous entry.
    val name = remember(edit) { mutableStateOf(edit.name) }
    // The order l1H, l1V, l2H, l2V, l3H, l3V is shared by fields, labels and the save step;
    // changing it in one place misaligns the others.
    val old = listOf(edit.l1H, edit.l1V, edit.l2H, edit.l2V, edit.l3H, edit.l3V)
    val fields = remember(edit) { old.map { mutableStateOf(it.toString()) } }
    // Produces the six labels in the same order as old: L1 horizontal, L1 vertical, L2 horizontal
    // and so on.
    val labels = listOf(1, 2, 3).flatMap { l -> listOf("L$l ${Trans.hAccel(isEnglish)}", "L$l ${Trans.vAccel(isEnglish)}") }
    // On save, each field that fails toFloatOrNull falls back to the old value at the same index;
    // for example, "abc" in the first field keeps edit.l1H. The name is trimmed. An existing entry
    // is replaced in place, and a new one is appended. If the edited vehicle was the default, the
    // default name follows its new name.
    AlertDialog(
        onDismissRequest = { showEditVehicle.value = null },
        containerColor = techCardBg,
        title = { Text(if (index >= 0) Trans.editVehicle(isEnglish) else Trans.newVehicle(isEnglish)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text(if (isEnglish) "Name" else "车型名称") },
                    modifier = Modifier.fillMaxWidth(),
                    colors = techTextFieldColors()
                )
                for (row in 0 until 3) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Row r shows fields 2r and 2r+1; for example, row 1 shows indexes 2 and
                        // 3, which are l2H and l2V.
                        for (i in row * 2..row * 2 + 1) {
                            OutlinedTextField(
                                value = fields[i].value,
                                onValueChange = { fields[i].value = it },
                                label = { Text(labels[i]) },
                                modifier = Modifier.weight(1f),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                colors = techTextFieldColors()
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val state = uiState.value
                    val at = state.vehicleConfigs.indexOf(edit)
                    val v = fields.mapIndexed { i, f -> f.value.toFloatOrNull() ?: old[i] }
                    val updated = VehicleConfig(name.value.trim(), v[0], v[1], v[2], v[3], v[4], v[5])
                    val newList = state.vehicleConfigs.toMutableList()
                    if (at >= 0) newList[at] = updated else newList.add(updated)
                    // A renamed default vehicle stays the default.
                    val defaultName = if (at >= 0 && edit.name == state.defaultVehicleName) updated.name else state.defaultVehicleName
                    viewModel.updateSettings(context, state.copy(vehicleConfigs = newList, defaultVehicleName = defaultName))
                    showEditVehicle.value = null
                },
                enabled = name.value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = techAccent)
            ) { Text(Trans.save(isEnglish), color = techDeepBlue) }
        },
        dismissButton = {
            TextButton(onClick = { showEditVehicle.value = null }) { Text(Trans.cancel(isEnglish), color = techTextSecondary) }
        }
    )
}
