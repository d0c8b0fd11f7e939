/*
 * Reads a mileage library from a content URI, passes it through SecurityUtils processing with the
 * admin and language flags, and appends one MileageReference per usable CSV row to refs. Leading #
 * lines are scanned for a format version, and a version newer than the database supports aborts
 * with an exception. The next line is the header: its column names choose field positions, with
 * fixed positions used where a column is missing. Short or unparseable rows are skipped silently.
 */
package com.example.myapplication

import android.content.Context
import android.net.Uri
import java.io.BufferedReader
import java.io.StringReader

suspend fun importMileageLibraryContent(
    context: Context,
    uri: Uri,
    model: InspectorViewModel,
    refs: MutableList<MileageReference>
) {
    // An unreadable URI gives empty content instead of an error, and the bytes are decoded as
    // UTF-8.
    val content = context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
    val processed = SecurityUtils.processImportContent(context, content, model._state.value.isAdmin, model._state.value.isEnglish)

    BufferedReader(StringReader(processed)).use { reader ->
        var line = reader.readLine()

        var version = 0
        // Skip comments and extract version
        while (line != null && line.startsWith("#")) {
            // Only the last matching version comment counts; with none, the version stays 0 and
            // passes the check.
            val match = Regex("#LIBRARY_FORMAT_VERSION=(\\d+)").find(line)
            if (match != null) {
                version = match.groupValues[1].toInt()
            }
            line = reader.readLine()
        }

        if (version > InspectorDatabase.LIBRARY_FORMAT_VERSION) {
            throw Exception("Version Not Supported")
        }

        var headerLine = line
        // Strips a leading byte-order mark so that the first header name still matches.
        if (headerLine != null && headerLine.startsWith("\uFEFF")) {
            headerLine = headerLine.substring(1)
        }
        val headers = headerLine?.split(",")?.map { it.trim().replace("\"", "") } ?: emptyList()

        val idxLineName = headers.indexOf("LineName")
        val idxLineDirection = headers.indexOf("LineDirection")
        val idxLat = headers.indexOf("Latitude")
        val idxLng = headers.indexOf("Longitude")
        val idxMileageVal = headers.indexOf("MileageValue")
        val idxMileageText = headers.indexOf("MileageText")
        val idxFeatures = headers.indexOf("Features")
        val idxIsAnchor = headers.indexOf("IsAnchor")
        val idxCalMileage = headers.indexOf("CalibratedMileage")

        var nextLine = reader.readLine()
        while (nextLine != null) {
            val parts = model.parseCsvLine(nextLine)
            // Reading ahead before the size check keeps the loop moving when a row is skipped.
            nextLine = reader.readLine()
            if (parts.size < 5) continue
            try {
                // Without a direction column, a six-column header selects a fixed direction
                // string; otherwise column 1 is used.
                val dir = if (idxLineDirection != -1) parts[idxLineDirection] else if (headers.size == 6) "\u4e0b\u884c" else parts[1]
                var mValue = (if (idxMileageVal != -1) parts[idxMileageVal] else parts[4]).toDouble()
                var mCal = if (idxCalMileage != -1) parts[idxCalMileage].toDoubleOrNull() else null

                // Values above 5000 are divided by 1000, so 12345.0 becomes 12.345, and the
                // calibrated value is scaled the same way.
                if (mValue > 5000.0) {
                    mValue /= 1000.0
                    mCal = mCal?.div(1000.0)
                }

                val lineNameVal = if (idxLineName != -1) parts[idxLineName] else parts[0]
                // Unknown directions fall back to the down line
                val finalDir = if (dir in listOf("\u4e0a\u884c", "\u4e0b\u884c", "\u5355\u7ebf")) dir else "\u4e0b\u884c"

                // Mileage text falls back to column 5 and then to the formatted value; features
                // default to empty, and anchor is true only for "1".
                refs.add(
                    MileageReference(
                        lineName = lineNameVal,
                        lineDirection = finalDir,
                        latitude = (if (idxLat != -1) parts[idxLat] else parts[2]).toDouble(),
                        longitude = (if (idxLng != -1) parts[idxLng] else parts[3]).toDouble(),
                        mileageValue = mValue,
                        mileageText = if (idxMileageText != -1) parts[idxMileageText] else parts.getOrNull(5) ?: MileageUtils.formatMileage(mValue),
                        features = if (idxFeatures != -1) parts[idxFeatures] else "",
                        isAnchor = if (idxIsAnchor != -1) parts[idxIsAnchor] == "1" else false,
                        calibratedMileage = mCal
                    )
                )
            } catch (e: Exception) {}
        }
    }
}
