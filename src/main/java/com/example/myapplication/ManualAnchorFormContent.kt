/*
 * Renders a scrollable, editable form for a manually entered anchor: line name, mileage, features,
 * a direction choice, and then either live GPS readouts or typed latitude and longitude. The form
 * values come from formDelegate, and the language flag and GPS readings come from uiStateDelegate.
 * Both are read through State, so Compose recomposes when they change. Every edit copies the
 * current form with one field changed and passes it to viewModel.updateManualAnchorForm, so the
 * view model owns the form and this class only reflects it.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Holds no state of its own. The three constructor values are read again on each composition, so
 * the UI always follows whatever the two State objects currently hold.
 */
class ManualAnchorFormContent(
    private val viewModel: InspectorViewModel,
    private val formDelegate: State<ManualAnchorForm>,
    private val uiStateDelegate: State<InspectorState>,
) {
    /**
     * As an operator, invoke lets an instance be called like a composable function, for example
     * ManualAnchorFormContent(vm, form, state)().
     */
    @Composable
    operator fun invoke() {
        // Scrolling keeps the form usable when its height grows, because the GPS branch below can
        // add several rows of readouts.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // The field is fully controlled: it shows formDelegate.value only. If the view model
            // does not publish the copied form back through formDelegate, typed characters will
            // not appear.
            OutlinedTextField(
                value = formDelegate.value.lineName,
                onValueChange = { viewModel.updateManualAnchorForm(formDelegate.value.copy(lineName = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { LineNameLabel(uiStateDelegate)() },
                colors = techTextFieldColors(),
            )
            // The Decimal keyboard is only a hint, so mileage stays a raw String. Any pasted text
            // reaches the form unchanged, and no parsing or validation happens here.
            OutlinedTextField(
                value = formDelegate.value.mileage,
                onValueChange = { viewModel.updateManualAnchorForm(formDelegate.value.copy(mileage = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { MileageValueLabel(uiStateDelegate)() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                colors = techTextFieldColors(),
            )
            OutlinedTextField(
                value = formDelegate.value.features,
                onValueChange = { viewModel.updateManualAnchorForm(formDelegate.value.copy(features = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { FeaturesLabel(uiStateDelegate)() },
                colors = techTextFieldColors(),
            )
            Spacer(Modifier.height(16.dp))
            Text(
                Trans.direction(uiStateDelegate.value.isEnglish),
                color = techTextSecondary,
                fontSize = 12.sp,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A chip is selected by comparing the form's direction string with each literal. A
                // direction matching none of the three leaves every chip unselected. Tapping the
                // selected chip writes the same value again rather than clearing it.
                for (dir in listOf("上行", "下行", "单线")) {
                    FilterChip(
                        selected = formDelegate.value.direction == dir,
                        onClick = { viewModel.updateManualAnchorForm(formDelegate.value.copy(direction = dir)) },
                        label = { DirectionChipLabel(dir, uiStateDelegate)() },
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = formDelegate.value.useCurrentGps,
                    onCheckedChange = { viewModel.updateManualAnchorForm(formDelegate.value.copy(useCurrentGps = it)) },
                )
                Text(
                    Trans.useCurrentGps(uiStateDelegate.value.isEnglish),
                    color = techTextPrimary,
                    fontSize = 12.sp,
                )
            }
            // Only useCurrentGps changes when the box is toggled, so any typed manualLat and
            // manualLng values stay in the form while hidden and reappear when the box is
            // unchecked.
            if (!formDelegate.value.useCurrentGps) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Both coordinate fields use weight(1f), so they split the row's width evenly
                    // between them.
                    OutlinedTextField(
                        value = formDelegate.value.manualLat,
                        onValueChange = { viewModel.updateManualAnchorForm(formDelegate.value.copy(manualLat = it)) },
                        modifier = Modifier.weight(1f),
                        label = { LatitudeLabel(uiStateDelegate)() },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        colors = techTextFieldColors(),
                    )
                    OutlinedTextField(
                        value = formDelegate.value.manualLng,
                        onValueChange = { viewModel.updateManualAnchorForm(formDelegate.value.copy(manualLng = it)) },
                        modifier = Modifier.weight(1f),
                        label = { LongitudeLabel(uiStateDelegate)() },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        colors = techTextFieldColors(),
                    )
                }
            } else {
                // This block is purely a readout of uiStateDelegate. Nothing in it writes back to
                // the form.
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(
                        if (uiStateDelegate.value.isEnglish) "GPS METADATA:" else "GPS 信号质量参考:",
                        color = techAccent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // SpaceBetween spreads the three readouts across the full width. For example,
                    // an accuracy of 7.25 shows as "ACC: ±7.3m" in yellow, because it is not below
                    // 5 but is below 15. An accuracy of exactly 15.0 shows red.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            "SATS: " + uiStateDelegate.value.satelliteCount,
                            color = techTextPrimary,
                            fontSize = 10.sp,
                        )
                        // Locale.US forces a dot as the decimal separator whatever the device
                        // locale is. For example, a bestSnr of 23.456 is shown as "SNR: 23.5".
                        Text(
                            "SNR: " + String.format(Locale.US, "%.1f", uiStateDelegate.value.bestSnr),
                            color = techTextPrimary,
                            fontSize = 10.sp,
                        )
                        // Accuracy colour: green below 5 m, yellow below 15 m, red otherwise
                        Text(
                            "ACC: ±" + String.format(Locale.US, "%.1fm", uiStateDelegate.value.gpsAccuracy),
                            color = if (uiStateDelegate.value.gpsAccuracy < 5.0f) techNeonGreen
                            else if (uiStateDelegate.value.gpsAccuracy < 15.0f) techAlertYellow
                            else techAlertRed,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // isNotBlank hides the diagnostics row for an empty or whitespace-only
                    // message, so the row appears only when there is visible text.
                    if (uiStateDelegate.value.diagnosticMsg.isNotBlank()) {
                        Row(
                            modifier = Modifier.padding(top = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The icon is decorative, so its contentDescription is null. The red
                            // text beside it carries the message.
                            Icon(
                                Icons.Default.Dns,
                                contentDescription = null,
                                modifier = Modifier.size(10.dp),
                                tint = techAlertRed,
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                uiStateDelegate.value.diagnosticMsg,
                                color = techAlertRed,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Latitude and longitude are joined using their default string forms, without the
                // fixed one-decimal formatting applied to SNR and accuracy above.
                Text(
                    if (uiStateDelegate.value.isEnglish)
                        "Current: " + uiStateDelegate.value.latitude + ", " + uiStateDelegate.value.longitude
                    else
                        "当前位置: " + uiStateDelegate.value.latitude + ", " + uiStateDelegate.value.longitude,
                    color = techTextSecondary,
                    fontSize = 10.sp,
                )
            }
        }
    }
}
