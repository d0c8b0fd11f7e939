/*
 * Renders the live mapping view from InspectorState and picks English or Chinese text from
 * isEnglish for each label. The screen only reads state, except for the end button. That button
 * first writes the current mileage into the manual anchor form through viewModel, then asks
 * viewModel to open the END_MAPPING dialog. The chip area is handed to MappingChips inside a
 * wrapping row, with the same viewModel, context and state.
 */
package com.example.myapplication

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Mapping-mode body: header with the line name, point-count ring, start mileage, valid-point
 * count, coverage bar, quick-mark chips and the end button. State is read through uiState.value
 * on each use, so every value comes from the current snapshot.
 */
@Composable
fun MappingScreenBody(
    uiState: State<InspectorState>,
    viewModel: InspectorViewModel,
    form: State<ManualAnchorForm>,
    context: Context,
) {
    Column(Modifier.padding(16.dp)) {
        // 状态栏
        Text(
            text = "${if (uiState.value.isEnglish) "MAPPING" else "测绘中"}: ${uiState.value.mappingLineName}",
            color = techAccent,
            fontWeight = FontWeight.ExtraBold
        )

        // 核心数据展示区
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 进度预览圈
            Box(modifier = Modifier.size(80.dp), contentAlignment = Alignment.Center) {
                // Ring progress is point count over 500, clamped to 0.1..1. With 0 points the ring
                // still shows a tenth, 250 points shows half, and 600 points stays full. The
                // lambda form reads the count when the indicator draws.
                CircularProgressIndicator(
                    progress = { (uiState.value.mappingPoints.size / 500f).coerceIn(0.1f, 1f) },
                    modifier = Modifier.fillMaxSize(),
                    color = techAccent,
                    strokeWidth = 6.dp,
                    trackColor = techGridColor
                )

                // This column is a child of the same Box as the ring, so the count and its unit
                // sit centred on top of it.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "${uiState.value.mappingPoints.size}",
                        color = techTextPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black
                    )
                    Text(
                        text = if (uiState.value.isEnglish) "PTS" else "点",
                        color = techTextSecondary,
                        fontSize = 10.sp
                    )
                }
            }

            // The ring takes a fixed 80dp and this gap takes 20dp. The weighted column after it
            // fills the rest of the row's width.
            Spacer(Modifier.width(20.dp))

            Column(Modifier.weight(1f)) {
                Text(
                    text = "${if (uiState.value.isEnglish) "Start" else "起点"}: K${uiState.value.mappingStartMileage}",
                    color = techTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // This count walks the whole point list on each recomposition and counts only
                // points whose isValid is true. It can therefore be lower than the number shown in
                // the ring.
                Text(
                    text = "${if (uiState.value.isEnglish) "Valid" else "有效点"}: ${uiState.value.mappingPoints.count { it.isValid }}",
                    color = techNeonGreen,
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(8.dp))
                // 实时覆盖进度条
                Text(
                    text = Trans.mileageCoverage(uiState.value.isEnglish),
                    color = techTextSecondary,
                    fontSize = 10.sp
                )
                // Coverage is mappingTotalDist divided by 5000, clamped to 0..1. For example, 2500
                // shows half and anything from 5000 up shows a full bar. Zero or a negative value
                // shows an empty bar.
                LinearProgressIndicator(
                    progress = { (uiState.value.mappingTotalDist.toFloat() / 5000f).coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    color = techAccent,
                    trackColor = techGridColor
                )
            }
        }

        // 快捷标记区
        Text(
            text = if (uiState.value.isEnglish) "QUICK MARK" else "特征点快速标记",
            modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
            color = techTextSecondary,
            fontSize = 11.sp
        )

        // FlowRow moves chips that don't fit onto the next line and keeps an 8dp horizontal gap
        // between them.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            MappingChips(viewModel, context, uiState)
        }

        // 结束按钮
        Button(
            onClick = {
                // Prefill the end-mapping form with the current mileage, if any
                val mileageText = if (uiState.value.mileageValue > 0.0) {
                    // Locale.US keeps a dot as the decimal separator whatever the device locale
                    // is. For example, 12.3456 becomes "12.346". A mileage of zero or below leaves
                    // the field blank. The form is copied with only mileage changed, and it is
                    // updated before showDialog so the dialog opens with the value already set.
                    String.format(Locale.US, "%.3f", uiState.value.mileageValue)
                } else {
                    ""
                }
                viewModel.updateManualAnchorForm(form.value.copy(mileage = mileageText))
                viewModel.showDialog(DialogType.END_MAPPING)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = techAlertOrange),
            shape = RoundedCornerShape(8.dp)
        ) {
            // FinishMappingLabel gets the state holder, not a snapshot, so it reads the state
            // itself.
            FinishMappingLabel(uiState)
        }
    }
}
