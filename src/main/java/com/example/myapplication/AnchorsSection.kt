/*
 * Renders the inspector's anchors panel as a composable object. It shows an empty-state hint when
 * there are no anchors, a full-width button that opens the manual anchor dialog, and a row of two
 * buttons that list or share all anchors. Every value is read through Compose State objects during
 * composition, so changes to the form, the inspector state or the anchor list recompose the panel.
 * Clicks only call InspectorViewModel, which holds all state changes and shows the dialogs.
 */
package com.example.myapplication

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Implementing the composable function type lets an instance be used wherever a composable lambda
 * is expected. The constructor keeps State handles rather than plain values, so each invocation
 * reads the latest snapshot.
 */
class AnchorsSection(
    private val viewModel: InspectorViewModel,
    private val form: androidx.compose.runtime.State<ManualAnchorForm>,
    private val uiState: androidx.compose.runtime.State<InspectorState>,
    private val anchors: androidx.compose.runtime.State<List<MileageReference>>,
    private val context: android.content.Context
) : @androidx.compose.runtime.Composable () -> kotlin.Unit {

    @androidx.compose.runtime.Composable
    override operator fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The hint is shown above the buttons, not in place of them, so anchors can still be
            // inserted or shared when the list is empty.
            if (anchors.value.isEmpty()) {
                TechEmptyState(
                    title = Trans.noAnchorsGuide(uiState.value.isEnglish),
                    content = SharedComposables.emptyAnchorsIcon
                )
            }

            // The form is copied by position: the current line name and direction fill its first
            // two fields, and the next two are set to empty strings. This update runs before
            // showDialog, so the dialog opens on the refreshed form instead of values left over
            // from an earlier entry.
            Button(
                onClick = { viewModel.updateManualAnchorForm(form.value.copy(uiState.value.lineName, uiState.value.lineDirection, "", "")); viewModel.showDialog(DialogType.MANUAL_ANCHOR) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = techAccent)
            ) {
                Icon(Icons.Default.AddLocationAlt, null, tint = techDeepBlue)
                Spacer(Modifier.width(8.dp))
                // Unlike the other labels, this one is chosen inline from isEnglish instead of
                // through Trans.
                Text(if (uiState.value.isEnglish) "INSERT ANCHOR" else "插入高精锚点", color = techDeepBlue, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // loadAllAnchors is called before the dialog is shown, so loading has already been
                // requested when the list dialog opens.
                OutlinedButton(
                    onClick = { viewModel.loadAllAnchors(); viewModel.showDialog(DialogType.ALL_ANCHORS) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, techAccent.copy(alpha = 0.5f))
                ) {
                    Icon(Icons.AutoMirrored.Filled.List, null, modifier = Modifier.size(18.dp), tint = techAccent)
                    Spacer(Modifier.width(8.dp))
                    Text(Trans.allAnchors(uiState.value.isEnglish), color = techAccent, fontSize = 12.sp)
                }

                // The Android context is passed through to the view model for sharing; this
                // composable does no sharing itself.
                OutlinedButton(
                    onClick = { viewModel.shareAllLibraryAnchors(context) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, techNeonGreen.copy(alpha = 0.5f))
                ) {
                    Icon(Icons.Default.Share, null, modifier = Modifier.size(18.dp), tint = techNeonGreen)
                    Spacer(Modifier.width(8.dp))
                    Text(Trans.shareAnchors(uiState.value.isEnglish), color = techNeonGreen, fontSize = 12.sp)
                }
            }
        }
    }
}
