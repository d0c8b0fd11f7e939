/*
 * Manages the mileage library. The top shows either the running mapping session with its live
 * point list, or a card that opens the start dialog. Below come the anchors section, library
 * import/export, maintenance buttons, the health summary and optimisation progress. Six view-model
 * flows feed the screen and every action calls back into the view model. One shared manual-anchor
 * form carries line, direction and mileage through the start, end and manual-anchor dialogs.
 * Dialogs are switched by flags in dialogState, except the import choice, which is driven by
 * pendingImport.
 */
package com.example.myapplication

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.ceil

/**
 * Library screen: mapping run or its start card, anchors, library file and upkeep
 * buttons, and the dialogs these open. The four line-selection dialogs are drawn by
 * MainContainerContent.
 */
@Composable
fun MappingScreen(viewModel: InspectorViewModel) {
    val uiState = viewModel.state.collectAsState()
    val dialogState = viewModel.dialogState.collectAsState()
    val form = viewModel.manualAnchorForm.collectAsState()
    val anchors = viewModel.anchors.collectAsState()
    val allAnchors = viewModel.allAnchors.collectAsState()
    val pendingImport = viewModel.pendingImport.collectAsState()
    val context = LocalContext.current
    val isEnglish = uiState.value.isEnglish
    val ds = dialogState.value

    // Reloads anchors on first composition and again whenever the selected line or direction
    // changes.
    LaunchedEffect(uiState.value.lineName, uiState.value.lineDirection) {
        viewModel.loadAnchors(uiState.value.lineName, uiState.value.lineDirection)
    }
    // A cancelled pick returns null and nothing is read. A chosen file goes to readLibraryFile,
    // and the import dialog at the end of this screen depends on pendingImport.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.readLibraryFile(context, it) }
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // --- mapping ---
        if (uiState.value.isMapping) {
            MappingScreenBody(uiState, viewModel, form, context)
            val points = uiState.value.mappingPoints
            // The lazy list sits inside a vertically scrolling Column, so it needs the 300 dp
            // height cap. A lazy list given unbounded height there throws at layout.
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp).padding(horizontal = 16.dp)) {
                // count, key and contentType are all built from the same points snapshot, so index
                // i refers to the same point in each.
                items(
                    count = points.size,
                    // Timestamps key the rows only while they are unique; duplicate keys would crash.
                    key = if (points.distinctBy { it.timestamp }.size == points.size) MappingItemKey({ p: MappingPoint -> p.timestamp }, points) else null,
                    contentType = MappingItemContentType(MappingPointsDefaultContentType, points)
                ) { i -> MappingPointItemContent(points, viewModel, uiState)(this, i) }
            }
        } else {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                color = techCardBg,
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, techGridColor)
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text(Trans.newMapping(isEnglish), color = techTextPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Text(Trans.mappingDesc(isEnglish), color = techTextSecondary, fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))
                    Button(
                        onClick = {
                            val line = uiState.value.lineName.takeIf { it != InspectorState().lineName } ?: ""
                            viewModel.updateManualAnchorForm(form.value.copy(lineName = line, direction = uiState.value.lineDirection, mileage = ""))
                            viewModel.showDialog(DialogType.START_MAPPING)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = techAccent)
                    ) { Text(Trans.startMapping(isEnglish), color = techDeepBlue, fontWeight = FontWeight.Bold) }
                }
            }
        }

        // --- anchors ---
        AnchorsSection(viewModel, form, uiState, anchors, context)()

        // --- library management ---
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(Trans.libraryManagement(isEnglish), color = techAccent, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { importLauncher.launch("*/*") }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(8.dp)) {
                    Text(Trans.importCsv(isEnglish), color = techAccent, fontSize = 12.sp)
                }
                OutlinedButton(onClick = { viewModel.showDialog(DialogType.EXPORT) }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(8.dp)) {
                    Text(Trans.exportCsv(isEnglish), color = techAccent, fontSize = 12.sp)
                }
            }
            // Shared by the full-width maintenance buttons below; the accent colours are applied
            // only to the filled ones.
            val libraryButton = Modifier.fillMaxWidth()
            val accent = ButtonDefaults.buttonColors(containerColor = techAccent)
            // These four buttons differ only in the DialogType they pass to selectLineFor.
            OutlinedButton(onClick = { viewModel.selectLineFor(context, DialogType.SELECT_LINE_FOR_CLEANUP) }, modifier = libraryButton, shape = RoundedCornerShape(8.dp)) {
                Text(Trans.autoClean(isEnglish), color = techAccent)
            }
            Button(onClick = { viewModel.selectLineFor(context, DialogType.SELECT_LINE_FOR_OPTIMIZE) }, modifier = libraryButton, shape = RoundedCornerShape(8.dp), colors = accent) {
                SmartOptimizeButtonContent(uiState)
            }
            Button(onClick = { viewModel.selectLineFor(context, DialogType.SELECT_LINE_FOR_ADVANCED_OPTIMIZE) }, modifier = libraryButton, shape = RoundedCornerShape(8.dp), colors = accent) {
                AdvancedTopologyButtonContent(uiState)
            }
            Button(onClick = { viewModel.selectLineFor(context, DialogType.SELECT_LINE_FOR_FUSION) }, modifier = libraryButton, shape = RoundedCornerShape(8.dp), colors = accent) {
                MultiRunFusionButtonContent(uiState)
            }
            // The summary line below reads libraryHealthSummary and isLibraryReliable from state.
            OutlinedButton(onClick = { viewModel.diagnoseLibraryHealth(context) }, modifier = libraryButton, shape = RoundedCornerShape(8.dp)) {
                Text(if (isEnglish) "HEALTH DIAGNOSIS" else "坐标库健康诊断", color = techNeonGreen)
            }
            // The summary turns red when the library is not marked reliable.
            Text(uiState.value.libraryHealthSummary, color = if (uiState.value.isLibraryReliable) techTextSecondary else techAlertRed, fontSize = 12.sp)
            // The progress bar and text appear only while isOptimizing is true. The bar is given
            // no progress value, so it runs indeterminate.
            if (uiState.value.isOptimizing) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = techAccent, trackColor = techGridColor)
                Text(uiState.value.optimizationProgress, color = techTextSecondary, fontSize = 11.sp)
            }
        }
    }

    // --- dialogs ---
    val cancelButton = @Composable { type: DialogType ->
        TextButton(onClick = { viewModel.dismissDialog(type) }) { Text(Trans.cancel(isEnglish), color = techTextSecondary) }
    }

    // The start dialog writes each keystroke straight into the shared form through
    // updateManualAnchorForm. StartMappingButton receives that same form state for the confirm
    // action.
    if (ds.showStartMapping) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissDialog(DialogType.START_MAPPING) },
            containerColor = techCardBg,
            title = { Text(Trans.newMapping(isEnglish)) },
            text = {
                Column {
                    OutlinedTextField(
                        value = form.value.lineName,
                        onValueChange = { viewModel.updateManualAnchorForm(form.value.copy(lineName = it)) },
                        label = { Text(Trans.lineNameMust(isEnglish)) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = techTextFieldColors()
                    )
                    OutlinedTextField(
                        value = form.value.mileage,
                        onValueChange = { viewModel.updateManualAnchorForm(form.value.copy(mileage = it)) },
                        label = { Text(if (isEnglish) "Start Mileage (km)" else "起点里程 (km)") },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        colors = techTextFieldColors()
                    )
                    Text(Trans.direction(isEnglish), color = techTextSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Stored direction values are the fixed Chinese words; formatDirection
                        // only changes the chip label.
                        for (dir in listOf("上行", "下行", "单线")) {
                            FilterChip(
                                selected = form.value.direction == dir,
                                onClick = { viewModel.updateManualAnchorForm(form.value.copy(direction = dir)) },
                                label = { Text(Trans.formatDirection(dir, isEnglish)) }
                            )
                        }
                    }
                }
            },
            confirmButton = { StartMappingButton(viewModel, context, form, uiState)() },
            dismissButton = { cancelButton(DialogType.START_MAPPING) }
        )
    }

    if (ds.showEndMapping) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissDialog(DialogType.END_MAPPING) },
            containerColor = techCardBg,
            title = { Text(if (isEnglish) "END MAPPING" else "结束采集") },
            text = {
                OutlinedTextField(
                    value = form.value.mileage,
                    onValueChange = { viewModel.updateManualAnchorForm(form.value.copy(mileage = it)) },
                    label = { Text(if (isEnglish) "End Mileage (km)" else "终点里程 (km)") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    colors = techTextFieldColors()
                )
            },
            confirmButton = {
                Button(onClick = { viewModel.endMapping(context, form.value.mileage.toDoubleOrNull()) }) { Text(Trans.finishCalibrate(isEnglish)) }
            },
            dismissButton = { cancelButton(DialogType.END_MAPPING) }
        )
    }

    // submitManualAnchor takes only the context, so it works from the form the view model already
    // holds through updateManualAnchorForm.
    if (ds.showManualAnchor) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissDialog(DialogType.MANUAL_ANCHOR) },
            containerColor = techCardBg,
            title = { Text(Trans.manualAnchor(isEnglish)) },
            text = { ManualAnchorFormContent(viewModel, form, uiState)() },
            confirmButton = { Button(onClick = { viewModel.submitManualAnchor(context) }) { InsertAnchorLabel(uiState)(this) } },
            dismissButton = { cancelButton(DialogType.MANUAL_ANCHOR) }
        )
    }

    // If both flags are set, the warning wins. With neither flag set, or without validation data,
    // no dialog is drawn.
    val validationType = when {
        ds.showWarnAnchorMileage -> DialogType.WARN_ANCHOR_MILEAGE
        ds.showConfirmAnchorMileage -> DialogType.CONFIRM_ANCHOR_MILEAGE
        else -> null
    }
    val validation = ds.anchorValidationData
    if (validationType != null && validation != null) {
        // The warning and the confirmation share one dialog. warn only changes the title and the
        // red colouring, and cancel dismisses whichever type is open.
        val warn = validationType == DialogType.WARN_ANCHOR_MILEAGE
        AlertDialog(
            onDismissRequest = { viewModel.dismissDialog(validationType) },
            containerColor = techCardBg,
            title = {
                Text(
                    if (warn) (if (isEnglish) "MILEAGE DEVIATION" else "里程偏差警告") else (if (isEnglish) "CONFIRM MILEAGE" else "确认锚点里程"),
                    color = if (warn) techAlertRed else techTextPrimary
                )
            },
            text = {
                Column {
                    // Shows the GPS-derived mileage beside the typed one so the two can be
                    // compared before confirmAnchorMileage runs.
                    Text((if (isEnglish) "GPS estimate: " else "GPS推算里程: ") + viewModel.formatMileage(validation.gpsMileage), color = techTextSecondary)
                    Text((if (isEnglish) "Your input: " else "输入里程: ") + viewModel.formatMileage(validation.userMileage), color = techTextPrimary, fontWeight = FontWeight.Bold)
                }
            },
            confirmButton = {
                Button(
                    onClick = { viewModel.confirmAnchorMileage(context) },
                    colors = ButtonDefaults.buttonColors(containerColor = if (warn) techAlertRed else techAccent)
                ) { Text(if (isEnglish) "CONFIRM" else "确认插入") }
            },
            dismissButton = { cancelButton(validationType) }
        )
    }

    // Query and page are remembered inside this branch, so they reset to empty and page 0 each
    // time the dialog opens.
    if (ds.showAllAnchors) {
        val query = remember { mutableStateOf("") }
        val currentPage = remember { mutableIntStateOf(0) }
        val pageSize = 10
        // Filters on lineName only, case-insensitively, after trimming the query. An empty query
        // matches every anchor.
        val filtered = allAnchors.value.filter { it.lineName.contains(query.value.trim(), ignoreCase = true) }
        // ceil gives the page count: 23 anchors make 3 pages, 20 make 2, and none make 0.
        val pageCount = ceil(filtered.size / pageSize.toDouble()).toInt()
        // Deleting anchors can shrink the list under the current page.
        LaunchedEffect(pageCount) { if (currentPage.intValue >= pageCount) currentPage.intValue = maxOf(pageCount - 1, 0) }
        // Clamped here as well, because the effect above only runs after this frame. For example,
        // with 21 anchors on page index 2, deleting one leaves 2 pages, so this frame draws index
        // 1 and the effect then stores it. With no anchors the page is 0 and the slice below is
        // empty.
        val page = currentPage.intValue.coerceIn(0, maxOf(pageCount - 1, 0))
        val pagedList = filtered.drop(page * pageSize).take(pageSize)
        AlertDialog(
            onDismissRequest = { viewModel.dismissDialog(DialogType.ALL_ANCHORS) },
            containerColor = techCardBg,
            title = { Text(Trans.libAnchors(isEnglish)) },
            text = {
                Column {
                    // Typing resets to the first page, so a narrower filter never starts beyond
                    // its last page.
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = { query.value = it; currentPage.intValue = 0 },
                        label = { Text(if (isEnglish) "Search line" else "搜索线路") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        colors = techTextFieldColors()
                    )
                    // PagedAnchorList receives both the full filtered list and the current
                    // ten-item slice, along with the page state.
                    PagedAnchorList(pageCount, filtered, pagedList, uiState, viewModel, currentPage)()
                }
            },
            confirmButton = {
                TextButton(onClick = { viewModel.dismissDialog(DialogType.ALL_ANCHORS) }) { Text(Trans.close(isEnglish), color = techAccent) }
            }
        )
    }

    // The pending anchor is destructured by position: the first component is ignored, the second
    // is the line name and the third the direction. With no pending anchor the body is empty.
    if (ds.showDeleteAnchorConfirm) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissDialog(DialogType.DELETE_ANCHOR_CONFIRM) },
            containerColor = techCardBg,
            title = { Text(Trans.confirmDelete(isEnglish)) },
            text = {
                ds.anchorToDelete?.let { (_, line, dir) ->
                    Text("${Trans.formatLineName(line, isEnglish)} ${Trans.formatDirection(dir, isEnglish)}", color = techTextPrimary)
                }
            },
            confirmButton = {
                Button(
                    onClick = { viewModel.deleteAnchor(context) },
                    colors = ButtonDefaults.buttonColors(containerColor = techAlertRed)
                ) { Text(Trans.delete(isEnglish)) }
            },
            dismissButton = { cancelButton(DialogType.DELETE_ANCHOR_CONFIRM) }
        )
    }

    // true is passed from the encrypted .ptd button and false from the plain CSV one. The only
    // dialog button is cancel.
    if (ds.showExport) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissDialog(DialogType.EXPORT) },
            containerColor = techCardBg,
            title = { Text(Trans.exportCsv(isEnglish)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { viewModel.exportLibrary(context, true) }, modifier = Modifier.fillMaxWidth()) {
                        Text(if (isEnglish) "ENCRYPTED (.ptd)" else "加密导出 (.ptd)")
                    }
                    OutlinedButton(onClick = { viewModel.exportLibrary(context, false) }, modifier = Modifier.fillMaxWidth()) {
                        Text(if (isEnglish) "PLAIN CSV" else "明文导出 (.csv)")
                    }
                }
            },
            confirmButton = { cancelButton(DialogType.EXPORT) }
        )
    }

    // Appears whenever pendingImport holds a library type and its points. Both cancel and a
    // dismiss request call cancelImport.
    pendingImport.value?.let { (type, points) ->
        AlertDialog(
            onDismissRequest = { viewModel.cancelImport() },
            containerColor = techCardBg,
            title = { Text(Trans.importLib(isEnglish)) },
            text = { Text(Trans.libType(type, isEnglish) + "\n" + Trans.points(points.size, isEnglish) + "\n" + Trans.importMode(isEnglish)) },
            confirmButton = {
                Row {
                    // The mode passed is always the Chinese word: importAndReport checks "覆盖".
                    TextButton(onClick = { viewModel.importLibrary(context, Trans.append(false)) }) { Text(Trans.append(isEnglish), color = techAccent) }
                    TextButton(onClick = { viewModel.importLibrary(context, Trans.replace(false)) }) { Text(Trans.replace(isEnglish), color = techAlertRed) }
                }
            },
            dismissButton = { TextButton(onClick = { viewModel.cancelImport() }) { Text(Trans.cancel(isEnglish), color = techTextSecondary) } }
        )
    }
}
