/*
 * Lists recorded sessions by id, with each row loading its own summary. From here the user can
 * import a records file, open a session or delete one. The session ids come from
 * viewModel.historySessions, and tapping a row passes its id to onNavigateToDetail. Deleting takes
 * two steps: the row's icon passes the id to requestDeleteSession, then the confirmation dialog's
 * button calls deleteSession without an id.
 */
package com.example.myapplication

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** List of recorded sessions with import, open and delete. */
@Composable
fun HistoryScreen(viewModel: InspectorViewModel, onNavigateToDetail: (Long) -> Unit) {
    val context = LocalContext.current
    val uiState = viewModel.state.collectAsState()
    val dialogState = viewModel.dialogState.collectAsState()
    val sessions = viewModel.historySessions.collectAsState()
    val en = uiState.value.isEnglish
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.importRecords(context, uri)
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(Trans.ledgerTitle(en), color = techAccent, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = { picker.launch("*/*") }) { Text(Trans.importRecords(en), color = techAccent) }
        }
        // An empty list shows a centred no-data message filling the screen instead of the list.
        if (sessions.value.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(Trans.noData(en), color = techTextSecondary)
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by session id, so each row keeps its own loaded summary when the
                // list changes. Ids must be unique in the list, because LazyColumn throws on
                // duplicate keys.
                items(sessions.value, key = { it }) { id ->
                    HistorySessionRow(id, viewModel, en, onNavigateToDetail)
                }
            }
        }
    }

    if (dialogState.value.showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissDialog(DialogType.DELETE_CONFIRM) },
            containerColor = techCardBg,
            title = { Text(Trans.confirmDelete(en), color = techTextPrimary) },
            text = { Text(Trans.deleteMsg(en), color = techTextSecondary) },
            confirmButton = { TextButton(onClick = { viewModel.deleteSession(context) }) { Text(Trans.delete(en), color = techAlertRed) } },
            dismissButton = { TextButton(onClick = { viewModel.dismissDialog(DialogType.DELETE_CONFIRM) }) { Text(Trans.cancel(en), color = techTextSecondary) } }
        )
    }
}

/**
 * One card per session. It loads the session's first record and two counts, then shows the start
 * time, line and direction, record count and level-3 count.
 */
@Composable
private fun HistorySessionRow(id: Long, viewModel: InspectorViewModel, en: Boolean, onNavigateToDetail: (Long) -> Unit) {
    // Null until getSessionInfo returns, and reloaded if id changes. Until then the row shows the
    // id in place of the time, and zero for both counts.
    val info = produceState<Triple<DetectionRecord?, Int, Int>?>(null, id) { value = viewModel.getSessionInfo(id) }
    val first = info.value?.first
    // The first record's timestamp is read as epoch milliseconds and printed to the minute in the
    // default time zone. Without a first record, the raw id is shown instead.
    val time = first?.let { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(it.timestamp)) } ?: id.toString()
    Row(
        Modifier.fillMaxWidth().background(techCardBg, RoundedCornerShape(8.dp))
            .clickable { onNavigateToDetail(id) }.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(time, color = techTextPrimary, fontWeight = FontWeight.Bold)
            Text(
                "${Trans.formatLineName(first?.lineName ?: "", en)} ${Trans.formatDirection(first?.lineDirection, en)}",
                color = techAccent, fontSize = 12.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(Trans.recordsCount(info.value?.second ?: 0, en), color = techTextSecondary, fontSize = 11.sp)
                // The third value is shown as the level-3 count and turns red when it is above
                // zero.
                Text("L3: ${info.value?.third ?: 0}", color = if ((info.value?.third ?: 0) > 0) techAlertRed else techTextSecondary, fontSize = 11.sp)
            }
        }
        IconButton(onClick = { viewModel.requestDeleteSession(id) }) {
            Icon(Icons.Default.Delete, contentDescription = Trans.delete(en), tint = techAlertRed)
        }
    }
}
