/*
 * Reusable building blocks in the dark palette: a settings row, themed text fields, an empty-state
 * placeholder, two Canvas charts and a line picker dialog. MiniThresholdChart scales three bars to
 * the largest of them. InteractiveChart maps each value to a height between a bottom margin and a
 * top padding, and each index to the centre of its own slot. InteractiveChart only reports taps
 * through onPointSelected and highlights whatever selectedIndex says, so the caller owns the
 * selection and must pass the new index back. LineSelectionDialog shows translated names but hands
 * back the raw stored values.
 */
package com.example.myapplication

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A settings row: icon, title and subtitle, with optional trailing content (e.g. a value label). */
@Composable
fun TechSettingItem(
    title: String,
    subtitle: String,
    icon: @Composable () -> Unit,
    content: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the icon and the optional
        // trailing content, so long titles wrap instead of pushing the trailing content off the
        // row.
        Column(Modifier.weight(1f)) {
            Text(title, color = techTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = techTextSecondary, fontSize = 11.sp)
        }
        // Without trailing content, no extra spacer is added and the text column runs to the end
        // of the row.
        if (content != null) {
            Spacer(Modifier.width(8.dp))
            content()
        }
    }
}

/** Colours for outlined text fields on the dark background. */
@Composable
fun techTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = techTextPrimary,
    unfocusedTextColor = techTextPrimary,
    focusedBorderColor = techAccent,
    unfocusedBorderColor = techGridColor,
    focusedLabelColor = techAccent,
    unfocusedLabelColor = techTextSecondary,
    cursorColor = techAccent,
)

/** Small decimal text field used for fine numeric adjustments. */
@Composable
fun MicroAdjustTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
) {
    // The field does no parsing. Whatever the decimal keyboard yields goes to onValueChange as a
    // string, so turning it into a number and rejecting bad input is up to the caller.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label, fontSize = 11.sp) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        colors = techTextFieldColors(),
    )
}

/** Centered placeholder: content (usually an icon) above a message. */
@Composable
fun TechEmptyState(title: String, content: @Composable () -> Unit) {
    // The content, a spacer and the title are stacked and centred horizontally, with 24 dp of
    // space above and below.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        content()
        Spacer(Modifier.height(8.dp))
        Text(title, color = techTextSecondary, fontSize = 12.sp)
    }
}

/** Three bars for the horizontal L1..L3 thresholds of a vehicle, scaled to the L3 one. */
@Composable
fun MiniThresholdChart(config: VehicleConfig) {
    // The canvas has a fixed size of 36 × 24 dp, small enough to sit as trailing content in a
    // settings row.
    Canvas(Modifier.size(36.dp, 24.dp)) {
        val values = listOf(config.l1H, config.l2H, config.l3H)
        val colors = listOf(techNeonGreen, techAlertYellow, techAlertRed)
        // The largest threshold is drawn at full height. If none is above zero, 1f is used so the
        // division below stays defined.
        val max = values.maxOrNull()?.takeIf { it > 0f } ?: 1f
        // The width is split into five equal parts: bars go in parts 0, 2 and 4, with gaps at 1
        // and 3. For example, a width of 36 px gives barW = 7.2, with bars starting at x = 0, 14.4
        // and 28.8.
        val barW = size.width / 5f
        values.forEachIndexed { i, v ->
            val h = size.height * (v / max).coerceIn(0.05f, 1f)
            drawRect(
                color = colors[i],
                topLeft = Offset(barW * 2 * i, size.height - h),
                size = Size(barW, h),
            )
        }
    }
}

/**
 * Scrollable-width chart: one point per value, each centred in its own slot of width
 * width / count, so point i sits at i * pw + pw / 2 (the geometry CenterChartOnRecord scrolls
 * to). L2/L3 thresholds are dashed lines; the selected point is highlighted with its mileage text.
 * A tap selects the point whose slot holds the tap.
 */
@Composable
fun InteractiveChart(
    accData: List<Float>,
    mileData: List<String>,
    lineColor: Color,
    topPadding: Float,
    selectedIndex: Int,
    onPointSelected: (Int) -> Unit,
    modifier: Modifier,
    level2Threshold: Float,
    level3Threshold: Float,
) {
    // rememberUpdatedState lets the long-lived tap detector call the latest callback without
    // restarting the pointerInput block on every recomposition.
    val onSelect by rememberUpdatedState(onPointSelected)
    val measurer = rememberTextMeasurer()
    val count = accData.size
    Canvas(
        modifier.pointerInput(count) {
            detectTapGestures { tap ->
                if (count > 0) onSelect((tap.x / (size.width / count)).toInt().coerceIn(0, count - 1))
            }
        }
    ) {
        // 20 dp is kept free at the bottom for the baseline. The plot starts 16 dp below
        // topPadding, because the selected point's mileage label is drawn at topPadding.
        val bottom = size.height - 20.dp.toPx()
        val top = topPadding + 16.dp.toPx()
        // The scale top is the largest of the data maximum, 1.2 × L3 and 0.01. This keeps the L3
        // line at most 1/1.2 of the plot height, and an empty or all-zero series still divides by
        // a positive number. For example, a data maximum of 0.3 with L3 = 0.2 gives maxVal = 0.3,
        // since 0.24 is smaller.
        val maxVal = maxOf(accData.maxOrNull() ?: 0f, level3Threshold * 1.2f, 0.01f)
        // The clamp keeps negative values on the baseline. It also keeps an L2 threshold above
        // maxVal at the top edge instead of drawing it off the plot.
        fun yOf(v: Float) = bottom - (v / maxVal).coerceIn(0f, 1f) * (bottom - top)
        drawLine(techGridColor, Offset(0f, bottom), Offset(size.width, bottom), 1f)
        val dash = PathEffect.dashPathEffect(floatArrayOf(10f, 10f))
        // Index 0 is L2 and index 1 is L3, hence the label L${i + 2}. Each label sits at the left
        // edge, 8 sp above its dashed line.
        listOf(level2Threshold to techAlertOrange, level3Threshold to techAlertRed).forEachIndexed { i, (t, c) ->
            val y = yOf(t)
            drawLine(c, Offset(0f, y), Offset(size.width, y), 2f, pathEffect = dash)
            drawText(measurer, "L${i + 2}", Offset(4.dp.toPx(), y - 8.sp.toPx()), TextStyle(color = c, fontSize = 10.sp))
        }
        // The threshold lines are drawn even with no data; only the series and the selection need
        // points.
        if (count == 0) return@Canvas
        val pw = size.width / count
        // Each point sits at the centre of its slot. For example, a width of 300 with 3 points
        // gives pw = 100 and points at x = 50, 150 and 250.
        fun xOf(i: Int) = i * pw + pw / 2
        val path = Path()
        // One polyline runs through all points: moveTo starts it at the first point and lineTo
        // joins the rest.
        accData.forEachIndexed { i, v -> if (i == 0) path.moveTo(xOf(i), yOf(v)) else path.lineTo(xOf(i), yOf(v)) }
        drawPath(path, lineColor, style = Stroke(width = 2f))
        accData.forEachIndexed { i, v -> drawCircle(lineColor, 3.dp.toPx(), Offset(xOf(i), yOf(v))) }
        // An index outside the data, such as -1, draws no highlight.
        if (selectedIndex in 0 until count) {
            val x = xOf(selectedIndex)
            val y = yOf(accData[selectedIndex])
            drawLine(techTextSecondary, Offset(x, top), Offset(x, bottom), 1f)
            drawCircle(techAccent, 6.dp.toPx(), Offset(x, y))
            // If mileData has no entry for the index, the label is empty instead of an exception
            // being thrown.
            val label = mileData.getOrNull(selectedIndex).orEmpty()
            drawText(measurer, label, Offset(x + 6.dp.toPx(), topPadding), TextStyle(color = techAccent, fontSize = 10.sp))
        }
    }
}

/** Dialog listing the known lines as "line (direction)"; tapping a row reports the raw values. */
@Composable
fun LineSelectionDialog(
    title: String,
    availableLines: List<LineNameDirection>,
    isEnglish: Boolean,
    onDismiss: () -> Unit,
    onLineSelected: (String, String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = techCardBg,
        title = { Text(title, color = techTextPrimary, fontSize = 16.sp) },
        text = {
            Column(
                Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // An empty list shows the no-data text, and the loop below then draws no rows.
                if (availableLines.isEmpty()) {
                    Text(Trans.noData(isEnglish), color = techTextSecondary)
                }
                for (line in availableLines) {
                    // Tapping a row only calls onLineSelected and does not close the dialog;
                    // closing is left to the caller. Cancel just calls onDismiss.
                    Text(
                        Trans.formatLineName(line.lineName, isEnglish) + " (" +
                            Trans.formatDirection(line.lineDirection, isEnglish) + ")",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onLineSelected(line.lineName, line.lineDirection) }
                            .padding(vertical = 10.dp),
                        color = techAccent,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(Trans.cancel(isEnglish), color = techTextSecondary) }
        },
    )
}
