package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stateless composable lambdas shared by the screens. They see no language flag, so their texts
 * are symbols or carry both languages.
 */
object SharedComposables {
    // Previous-page button content of the paged anchor list.
    val previousPageLabel: @Composable RowScope.() -> Unit = { Text("<", color = techAccent) }

    // Title of the jump-to-page dialog.
    val goToPageTitle: @Composable () -> Unit = { Text("Go to page / 跳转页码", color = techTextPrimary) }

    // Next-page button content of the paged anchor list.
    val nextPageLabel: @Composable RowScope.() -> Unit = { Text(">", color = techAccent) }

    /**
     * contentDescription is null, so accessibility services announce nothing for these icons.
     * 40.dp makes this one larger than the row icons.
     */
    val emptyAnchorsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.LocationOff, null, modifier = Modifier.size(40.dp), tint = techTextSecondary)
    }

    val diagnosticsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.BugReport, null, tint = techAccent)
    }

    /**
     * Red matches the factory reset dialog's title and confirm text.
     */
    val factoryResetIcon: @Composable () -> Unit = {
        Icon(Icons.Default.DeleteForever, null, tint = techAlertRed)
    }
}
