/*
 * Shows the app version, the device ID with a copy button, the current licence state and a field
 * for entering an activation code. All displayed values come from viewModel.state and are read
 * into s on each recomposition. The typed code lives only in local remembered state. Tapping
 * ACTIVATE hands that code to viewModel.activateLicense and turns the result into a short toast.
 * Every label switches between English and Chinese on s.isEnglish.
 */
package com.example.myapplication

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** App info, device id, licence status and activation. */
@Composable
fun AboutScreen(onNavigateBack: () -> Unit, viewModel: InspectorViewModel) {
    val context = LocalContext.current
    val uiState = viewModel.state.collectAsState()
    val s = uiState.value
    val en = s.isEnglish
    // Held with remember rather than saved state, so the typed code is lost when the screen leaves
    // composition. Nothing here clears it after an activation attempt.
    val code = remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = onNavigateBack) { Text(if (en) "BACK" else "返回", color = techTextSecondary) }
        Text(Trans.appName(en), color = techAccent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("v" + s.appVersion, color = techTextSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(16.dp))

        Text(if (en) "DEVICE ID" else "设备码", color = techTextSecondary, fontSize = 11.sp)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(s.deviceID, color = techTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Copies the raw device ID as plain text under the clip label "deviceID". No toast or
            // other confirmation is shown.
            TextButton(onClick = {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("deviceID", s.deviceID))
            }) { Text(if (en) "COPY" else "复制", color = techAccent) }
        }
        Spacer(Modifier.height(12.dp))

        // Branch order matters: a permanent licence wins over a yearly one, and the trial line is
        // reached only when s.isAuthorized is false. A yearly licence shows its expiry. expiryTime
        // is read as epoch milliseconds and printed as a date in the device's default time zone
        // and locale.
        val status = when {
            s.isAuthorized && s.isPermanent -> Trans.authPermanent(en)
            s.isAuthorized -> Trans.authYearly(en) + " " + SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(s.expiryTime))
            s.isTrial -> if (en) "TRIAL: ${s.trialDaysRemaining} days left" else "试用期剩余 ${s.trialDaysRemaining} 天"
            else -> Trans.regPrompt(en)
        }
        // Colour follows the same precedence: green for any authorised licence, accent for a
        // trial, and red for the unregistered prompt.
        Text(status, color = if (s.isAuthorized) techNeonGreen else if (s.isTrial) techAccent else techAlertRed, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = code.value, onValueChange = { code.value = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text(Trans.authCode(en)) }, singleLine = true, colors = techTextFieldColors()
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = {
                val msg = when (viewModel.activateLicense(context, code.value)) {
                    is LicenseManager.LicenseResult.Success -> if (en) "Activated" else "激活成功"
                    LicenseManager.LicenseResult.DeviceMismatch -> if (en) "Code is for another device" else "激活码与本机不匹配"
                    LicenseManager.LicenseResult.Invalid -> if (en) "Invalid code" else "激活码无效"
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = techAccent)
        ) { Text(if (en) "ACTIVATE" else "激活", fontWeight = FontWeight.Bold) }
    }
}
