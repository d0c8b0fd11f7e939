/*
 * Small Compose building blocks for the mapping and anchor screens. The label classes hold a
 * State<InspectorState> and read isEnglish only while composing, so switching language redraws
 * them. The go-to-page field and confirm button share pageInput, currentPage and showGoToPage with
 * the dialog that creates them: the field only stores raw text, and the button parses it, moves
 * the page and closes the dialog. The row composables display a MileageReference or MappingPoint.
 * The tap handlers are plain function objects that pass a captured index or reference to
 * InspectorViewModel.
 */
package com.example.myapplication

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Field labels of the manual anchor form (ManualAnchorFormContent).
class LineNameLabel(private val uiState: State<InspectorState>) {
    /**
     * Because uiState.value is read inside the composable rather than when the class is built, a
     * change to isEnglish recomposes the label; the other label classes here work the same way.
     */
    @Composable
    operator fun invoke() = Text(Trans.lineNameMust(uiState.value.isEnglish))
}

class MileageValueLabel(private val uiState: State<InspectorState>) {
    @Composable
    operator fun invoke() = Text(Trans.kmValueMust(uiState.value.isEnglish))
}

class FeaturesLabel(private val uiState: State<InspectorState>) {
    @Composable
    operator fun invoke() = Text(Trans.features(uiState.value.isEnglish))
}

/** Direction chip label; dir is the stored Chinese value. */
class DirectionChipLabel(private val dir: String, private val uiState: State<InspectorState>) {
    @Composable
    operator fun invoke() {
        // Only the three stored Chinese direction values are translated; any other string,
        // including an empty one, is shown exactly as stored.
        val en = uiState.value.isEnglish
        Text(
            when (dir) {
                "上行" -> Trans.upbound(en)
                "下行" -> Trans.downbound(en)
                "单线" -> Trans.singleline(en)
                else -> dir
            }
        )
    }
}

class LatitudeLabel(private val uiState: State<InspectorState>) {
    @Composable
    operator fun invoke() = Text(if (uiState.value.isEnglish) "Latitude" else "纬度")
}

class LongitudeLabel(private val uiState: State<InspectorState>) {
    @Composable
    operator fun invoke() = Text(if (uiState.value.isEnglish) "Longitude" else "经度")
}

/** Confirm button of the jump-to-page dialog: the typed 1-based page, clamped, becomes current. */
internal class GoToPageConfirmButton(
    private val pageCount: Int,
    private val pageInput: MutableState<String>,
    private val currentPage: MutableIntState,
    private val showGoToPage: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The dialog closes on every tap, even when the input is not a number and the page stays
        // unchanged.
        TextButton(onClick = {
            pageInput.value.trim().toIntOrNull()?.let {
                // Example: with pageCount 5, input "7" clamps to 5 and becomes index 4, and input
                // "0" clamps to 1 and becomes index 0. The maxOf keeps the range at 1..1 when
                // pageCount is 0, because coerceIn throws if its maximum is below its minimum.
                currentPage.intValue = it.coerceIn(1, maxOf(pageCount, 1)) - 1
            }
            showGoToPage.value = false
        }) { Text("OK", color = techAccent) }
    }
}

/** Page number field of the jump-to-page dialog. */
internal class GoToPageField(private val pageInput: MutableState<String>) {
    @Composable
    operator fun invoke() {
        // The text is kept unparsed here. The number keyboard is only a hint, so pageInput may
        // hold any characters until the confirm button checks them.
        OutlinedTextField(
            value = pageInput.value,
            onValueChange = { pageInput.value = it },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = techTextFieldColors(),
        )
    }
}

/** One anchor row: line and direction, mileage, features, coordinates and a delete button. */
class MappingItemDetail(
    private val viewModel: InspectorViewModel,
    private val ref: MileageReference,
    private val uiState: State<InspectorState>,
) {
    @Composable
    operator fun invoke() {
        val en = uiState.value.isEnglish
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    Trans.formatLineName(ref.lineName, en) + " " + Trans.formatDirection(ref.lineDirection, en),
                    color = techTextPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp
                )
                // An explicit mileageText wins; only when it is blank is the numeric mileageValue
                // formatted through the view model.
                Text(
                    ref.mileageText.ifBlank { viewModel.formatMileage(ref.mileageValue) },
                    color = techAccent,
                    fontSize = 12.sp
                )
                if (ref.features.isNotBlank()) {
                    Text(ref.features, color = techNeonGreen, fontSize = 11.sp)
                }
                // Locale.US keeps a dot as the decimal separator whatever the device locale is,
                // and six decimals are shown for each coordinate.
                Text(
                    String.format(Locale.US, "%.6f, %.6f", ref.latitude, ref.longitude),
                    color = techTextSecondary,
                    fontSize = 10.sp
                )
            }
            // The whole reference goes to the view model, so the deletion is not tied to this
            // row's position in the list.
            IconButton(onClick = { viewModel.requestDeleteAnchor(ref) }) {
                Icon(Icons.Default.Delete, contentDescription = Trans.delete(en), tint = techAlertRed)
            }
        }
    }
}

/** Tap on a mapping point: toggles its valid flag. */
class MappingPointSelect(private val viewModel: InspectorViewModel, private val index: Int) : () -> Unit {
    /**
     * The index is captured when the object is built, so it names the point at that position in
     * the list, not a particular point.
     */
    override fun invoke() = viewModel.toggleMappingPoint(index)
}

/** Long press on a mapping point: prefills the anchor form from it. */
class MappingPointAlternate(private val viewModel: InspectorViewModel, private val index: Int) : () -> Unit {
    override fun invoke() = viewModel.prefillAnchorFromPoint(index)
}

/** One mapping point: distance from start, coordinates, features and its valid flag. */
@Composable
fun MappingPointContent(point: MappingPoint) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Distance is rounded to whole metres with a leading plus, so 123.6 shows as "+124 m".
            Text(
                String.format(Locale.US, "+%.0f m", point.distFromStart),
                color = techTextPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp
            )
            Text(
                String.format(Locale.US, "%.6f, %.6f", point.lat, point.lng),
                color = techTextSecondary,
                fontSize = 10.sp
            )
            if (point.features.isNotBlank()) {
                Text(point.features, color = techNeonGreen, fontSize = 10.sp)
            }
        }
        Text(
            if (point.isValid) "VALID" else "INVALID",
            color = if (point.isValid) techNeonGreen else techAlertRed,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/** Quick-mark chips; the stored feature is always the Chinese name. */
@Composable
fun MappingChips(viewModel: InspectorViewModel, context: Context, uiState: State<InspectorState>) {
    val en = uiState.value.isEnglish
    // Each entry is a function reference taking the language flag. The stored feature always comes
    // from name(false), while the visible label uses the current flag; in English the chip reads
    // "Bridge" but marks the Chinese name.
    for (name in listOf(Trans::bridge, Trans::turnout, Trans::curve, Trans::tunnel)) {
        AssistChip(
            onClick = { viewModel.markMappingFeature(name(false)) },
            label = { Text(name(en), color = techTextPrimary) }
        )
    }
}

/**
 * Label for the button that ends mapping; like the start label below, it is rebuilt when the
 * language flag changes.
 */
@Composable
fun FinishMappingLabel(uiState: State<InspectorState>) {
    Text(Trans.finishCalibrate(uiState.value.isEnglish), fontWeight = FontWeight.Bold)
}

@Composable
fun StartMappingLabel(uiState: State<InspectorState>) {
    Text(Trans.startMapping(uiState.value.isEnglish), fontWeight = FontWeight.Bold)
}
