/*
 * Top-level frame of the app. It holds a header with the app name and a language toggle, a
 * four-tab bottom bar, the body for the selected screen, and the start-up privacy and location
 * dialogs. The current screen is local state that starts on the monitor tab and is passed to
 * MainContainerContent, which draws inside the scaffold padding. Consent must come first: the
 * location rationale can only appear once hasConsented is true. It leads to the system permission
 * request, whose result re-checks permissions and starts listening if fine location was granted.
 */
package com.example.myapplication

import android.Manifest
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Root of the UI: top row with the app name and language switch, bottom bar for the four main
 * screens, the screen itself through MainContainerContent, and the start-up consent/permission
 * dialogs.
 */
@Composable
fun MainContainer(viewModel: InspectorViewModel, service: InspectorService?) {
    val context = LocalContext.current
    val uiState = viewModel.state.collectAsState()
    val dialogState = viewModel.dialogState.collectAsState()
    // Held with plain remember, so the selected tab returns to Detection if the activity is
    // recreated.
    val currentScreen = remember { mutableStateOf<Screen>(Screen.Detection) }
    val showRationale = remember { mutableStateOf(false) }
    val en = uiState.value.isEnglish

    // Permissions are re-checked whatever the user chose. Listening starts only when fine location
    // was granted; coarse location alone does not start it.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        viewModel.checkPermissions(context)
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) viewModel.startListening(context)
    }

    // Restarts the consent effect whenever consent or location permission changes, cancelling any
    // run still in progress.
    LaunchedEffect(uiState.value.hasConsented, uiState.value.hasLocationPermission) {
        DetectionConsentEffect(showRationale, viewModel, context, uiState)()
    }

    val tabs: List<Triple<String, ImageVector, Screen>> = listOf(
        Triple(Trans.monitor(en), Icons.Default.Speed, Screen.Detection),
        Triple(Trans.mapping(en), Icons.Default.Map, Screen.Library),
        Triple(Trans.ledger(en), Icons.Default.History, Screen.History),
        Triple(Trans.config(en), Icons.Default.Settings, Screen.Settings)
    )

    // techColorScheme applies to everything inside, including the consent and rationale dialogs.
    MaterialTheme(colorScheme = techColorScheme) {
        Scaffold(
            containerColor = techDeepBlue,
            topBar = {
                Row(
                    modifier = Modifier.fillMaxWidth().background(techDeepBlue).statusBarsPadding().padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(Trans.appName(en), color = techAccent, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // Flips isEnglish on a copy of the whole current state and passes that copy to
                    // updateSettings.
                    TextButton(onClick = { viewModel.updateSettings(context, uiState.value.copy(isEnglish = !uiState.value.isEnglish)) }) {
                        Text(if (en) "中" else "EN", color = techAccent, fontSize = 12.sp)
                    }
                }
            },
            bottomBar = {
                NavigationBar(containerColor = techCardBg) {
                    // Each tab holds a label, an icon and a target screen. Tapping a tab sets
                    // currentScreen directly, with no back stack involved.
                    for ((label, icon, screen) in tabs) {
                        val current = currentScreen.value
                        // History stays selected while one of its details is open.
                        val selected = current == screen || (screen == Screen.History && current is Screen.Detail)
                        NavigationBarItem(
                            selected = selected,
                            onClick = { currentScreen.value = screen },
                            icon = { Icon(icon, contentDescription = null) },
                            label = { Text(label, fontSize = 11.sp) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = techAccent, selectedTextColor = techAccent,
                                unselectedIconColor = techTextSecondary, unselectedTextColor = techTextSecondary,
                                indicatorColor = techGridColor
                            )
                        )
                    }
                }
            }
        ) { innerPadding ->
            MainContainerContent(viewModel, uiState, context, currentScreen, dialogState)(innerPadding)
        }

        // onDismissRequest does nothing, so back presses and outside taps cannot close this
        // dialog. The user must agree or refuse, and refusing finishes the activity when the
        // context is one.
        if (!uiState.value.hasConsented) {
            AlertDialog(
                onDismissRequest = {},
                containerColor = techCardBg,
                title = { Text(Trans.privacyTitle(en), color = techTextPrimary) },
                text = { Text(Trans.privacyMsg(en), color = techTextSecondary, fontSize = 13.sp) },
                confirmButton = { TextButton(onClick = { viewModel.agreePrivacy(context) }) { Text(Trans.agree(en), color = techAccent) } },
                dismissButton = { TextButton(onClick = { (context as? Activity)?.finish() }) { Text(Trans.refuse(en), color = techAlertRed) } }
            )
        } else if (showRationale.value) {
            // Drawn only after consent and only while showRationale is set. Dismissing just hides
            // it without asking for anything. Confirming hides it first, then requests fine and
            // coarse location together.
            AlertDialog(
                onDismissRequest = { showRationale.value = false },
                containerColor = techCardBg,
                title = { Text(Trans.permissionTitle(en), color = techTextPrimary) },
                text = { Text(Trans.locationRationale(en), color = techTextSecondary, fontSize = 13.sp) },
                confirmButton = {
                    TextButton(onClick = {
                        showRationale.value = false
                        permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                    }) { Text(Trans.gotIt(en), color = techAccent) }
                }
            )
        }
    }
}
