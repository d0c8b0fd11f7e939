/*
 * Renders the app's main body inside a padded Box. One screen is chosen from currentScreen, and
 * optional line-selection dialogs and a countdown overlay are drawn on top of it. Navigation works
 * by writing a new Screen into currentScreen from callbacks that are handed to each screen. A
 * dialog appears when its dialogState flag is set and is closed through viewModel.dismissDialog. A
 * Box draws later children above earlier ones, so the dialogs and the overlay always cover the
 * screen.
 */
package com.example.myapplication

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Keeps no state of its own, only references to the shared view model and state holders. Each
 * invocation reads their current values, so recomposition follows the state changes.
 */
class MainContainerContent(
    private val viewModel: InspectorViewModel,
    private val uiState: State<InspectorState>,
    private val context: Context,
    private val currentScreen: MutableState<Screen>,
    private val dialogState: State<DialogState>
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Box(modifier = Modifier.padding(innerPadding).background(techDeepBlue)) {
            // Binding the value to screen lets the smart cast expose sessionId in the Detail
            // branch.
            when (val screen = currentScreen.value) {
                is Screen.Detection -> {
                    // Back from Detection always leads to About, not to the previous screen. The
                    // lambda is remembered without keys, so it is created once while this branch
                    // stays in composition.
                    val onNavBack = remember { { currentScreen.value = Screen.About } }
                    DetectionScreen(
                        viewModel = viewModel,
                        onNavigateBack = onNavBack
                    )
                }
                is Screen.History -> {
                    // Tapping a history entry opens Detail with that session's id.
                    val onNavDetail = remember { { id: Long -> currentScreen.value = Screen.Detail(id) } }
                    HistoryScreen(
                        viewModel = viewModel, 
                        onNavigateToDetail = onNavDetail
                    )
                }
                is Screen.Detail -> {
                    // Detail's back always returns to History, whatever screen came before.
                    val onNavBack = remember { { currentScreen.value = Screen.History } }
                    DetailScreen(
                        sessionId = screen.sessionId, 
                        viewModel = viewModel, 
                        onNavigateBack = onNavBack
                    )
                }
                is Screen.Settings -> {
                    // Settings goes back to About, and About goes back to Settings when authorized
                    // or on trial, so these two pages lead to each other.
                    val onNavBack = remember { { currentScreen.value = Screen.About } }
                    SettingsScreen(viewModel, onNavigateBack = onNavBack)
                }
                is Screen.Library -> {
                    // Library gets no back callback, so it can only be left by some other code
                    // writing currentScreen.
                    MappingScreen(viewModel = viewModel)
                }
                is Screen.About -> {
                    // 已授权或试用中返回设置页，否则返回检测页
                    val onNavBack = remember(uiState) { {
                        // The state is read when the user clicks, not when the lambda is composed.
                        // Example: isAuthorized false and isTrial true gives Settings, and both
                        // false gives Detection. The remember key is the State object, not its
                        // value.
                        currentScreen.value = if (uiState.value.isAuthorized || uiState.value.isTrial) Screen.Settings else Screen.Detection
                    } }
                    AboutScreen(onNavigateBack = onNavBack, viewModel = viewModel)
                }
            }

            // --- 对话框层 ---
            if (dialogState.value.showSelectLineForCleanup) {
                LineSelectionDialog(
                    title = if (uiState.value.isEnglish) "Select Line for Auto Cleanup" else "选择线路 - 自动里程纠偏",
                    availableLines = dialogState.value.availableLines,
                    isEnglish = uiState.value.isEnglish,
                    onDismiss = remember(viewModel) { { viewModel.dismissDialog(DialogType.SELECT_LINE_FOR_CLEANUP) } },
                    onLineSelected = remember(viewModel, context) { { l, d -> viewModel.onLineSelectedForCleanup(context, l, d) } }
                )
            }
            
            if (dialogState.value.showSelectLineForOptimize) {
                LineSelectionDialog(
                    title = if (uiState.value.isEnglish) "Select Line for Smart Optimize" else "选择线路 - 智能拓扑优化",
                    availableLines = dialogState.value.availableLines,
                    isEnglish = uiState.value.isEnglish,
                    onDismiss = remember(viewModel) { { viewModel.dismissDialog(DialogType.SELECT_LINE_FOR_OPTIMIZE) } },
                    onLineSelected = remember(viewModel, context) { { l, d -> viewModel.onLineSelectedForOptimize(context, l, d) } }
                )
            }

            if (dialogState.value.showSelectLineForFusion) {
                LineSelectionDialog(
                    title = if (uiState.value.isEnglish) "Select Line for Multi-Run Fusion" else "选择线路 - 多行程数据融合",
                    availableLines = dialogState.value.availableLines,
                    isEnglish = uiState.value.isEnglish,
                    onDismiss = remember(viewModel) { { viewModel.dismissDialog(DialogType.SELECT_LINE_FOR_FUSION) } },
                    onLineSelected = remember(viewModel, context) { { l, d -> viewModel.onLineSelectedForFusion(context, l, d) } }
                )
            }

            // Advanced fitting reuses the optimize handler with isAdvancedRequest = true. It
            // differs from the smart-optimize dialog only in that flag, its title and its dismiss
            // type.
            if (dialogState.value.showSelectLineForAdvancedOptimize) {
                LineSelectionDialog(
                    title = if (uiState.value.isEnglish) "Select Line for Advanced Fitting" else "选择线路 - 高级几何拟合",
                    availableLines = dialogState.value.availableLines,
                    isEnglish = uiState.value.isEnglish,
                    onDismiss = remember(viewModel) { { viewModel.dismissDialog(DialogType.SELECT_LINE_FOR_ADVANCED_OPTIMIZE) } },
                    onLineSelected = remember(viewModel, context) { { l, d -> viewModel.onLineSelectedForOptimize(context, l, d, isAdvancedRequest = true) } }
                )
            }

            // A negative value means no countdown. Zero still shows the overlay, with "0" as the
            // number.
            if (uiState.value.startCountdown >= 0) {
                // The empty lambda is remembered, so the clickable modifier gets the same instance
                // on every recomposition.
                val consumeBlock = remember { {} } // 阻止点击穿透
                Box(
                    modifier = Modifier.fillMaxSize().background(Color.Black.copy(0.85f)).clickable(enabled = false, onClick = consumeBlock),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(text = Trans.placePhone(uiState.value.isEnglish), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(24.dp))
                        // The large number is startCountdown itself. The line below passes the
                        // same count to Trans.countdownStart.
                        Text(text = uiState.value.startCountdown.toString(), color = techAccent, fontSize = 80.sp, fontWeight = FontWeight.Black)
                        Spacer(Modifier.height(24.dp))
                        Text(text = Trans.countdownStart(uiState.value.startCountdown, uiState.value.isEnglish), color = techTextSecondary)
                    }
                }
            }
        }
    }
}
