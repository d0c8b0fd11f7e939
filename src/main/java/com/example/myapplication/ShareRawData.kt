/*
 * Exports raw data for one id as a CSV in the app cache on the IO dispatcher, then offers it
 * through a share chooser; any exception shows a short failure toast instead.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun shareRawData(c: Context, id: Long, alertsOnly: Boolean, model: InspectorViewModel)
{
    try
    {
        // The _alerts suffix keeps alerts-only exports from overwriting the full export for the
        // same id.
        val file = File(c.cacheDir, "RawData_$id${if(alertsOnly) "_alerts" else ""}.csv")

        withContext(Dispatchers.IO) {

            RawDataExporter(file, model, id, alertsOnly).export()
        }

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(
                    c,
                    "${c.packageName}.fileprovider",
                    file
                )
            )
            // Grants the receiving app read access to the content URI, which it otherwise could
            // not open.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        c.startActivity(Intent.createChooser(intent, "Export"))

    }
    catch(e: Exception)
    {
        withContext(Dispatchers.Main){

            Toast.makeText(
                c,
                "导出失败",
                Toast.LENGTH_SHORT
            ).show()

        }

    }

}
