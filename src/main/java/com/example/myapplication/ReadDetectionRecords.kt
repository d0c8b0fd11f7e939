/*
 * Parses a CSV file opened from a content URI and appends one DetectionRecord per usable row to
 * the caller's list. The header row is cleaned of a leading BOM and quotes, and each known column
 * name is looked up once. Each data row is then split by viewModel.parseCsvLine and read by those
 * indexes, with a default for any column that is missing. recs is changed in place, so the caller
 * reads it afterwards, for example to show a count.
 */
package com.example.myapplication

import android.content.Context
import android.net.Uri
import java.io.BufferedReader
import java.text.SimpleDateFormat
import java.util.Locale

fun Context.readDetectionRecords(
    uri: Uri,
    viewModel: InspectorViewModel,
    rawSessionId: Long,
    recs: MutableList<DetectionRecord>
) {
    // If openInputStream returns null, nothing is read and recs stays unchanged; use closes the
    // stream when reading ends.
    contentResolver.openInputStream(uri)?.use { `in` ->
        val reader = BufferedReader(`in`.reader())
        var first = reader.readLine()
        // 去掉 UTF-8 BOM
        if (first != null && first.startsWith("\uFEFF")) {
            first = first.substring(1)
        }

        // An empty file gives an empty header, so every index below is -1 and fallbacks apply.
        val header = first?.split(",")?.map { it.trim().replace("\"", "") } ?: emptyList()
        val idxTime = header.indexOf("时间")
        val idxLat = header.indexOf("纬度")
        val idxLon = header.indexOf("经度")
        val idxSpeed = header.indexOf("时速(km/h)")
        
        val idxPv = header.indexOf("垂直加(Peak)")
        val idxPh = header.indexOf("水平加(Peak)")
        val idxPeak = header.indexOf("综合峰值")
        val idxLevel = header.indexOf("等级")
        val idxFeature = header.indexOf("特征")
        val idxLine = header.indexOf("线路名称")
        val idxDir = header.indexOf("行别")
        val idxVeh = header.indexOf("车型")
        val idxTrain = header.indexOf("车次")
        val idxEst = header.indexOf("是否推算")
        val idxMileageValue = header.indexOf("里程数值")
        // indexOf needs an exact whole-name match, so this lookup does not collide with the
        // mileage value column above.
        val idxMileage = header.indexOf("里程")

        var line: String?
        while (reader.readLine().also { line = it } != null) {
            val cols = viewModel.parseCsvLine(line!!)
            // Rows with fewer than nine columns are skipped silently.
            if (cols.size >= 9) {
                try {
                    // A time that is absent or unparsable falls back to rawSessionId as the
                    // timestamp.
                    val ts = try {
                        // Without a time header, column 0 is used; latitude and longitude likewise
                        // fall back to columns 1 and 2.
                        val tStr = if (idxTime != -1) cols[idxTime] else cols[0]
                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                        sdf.parse(tStr)?.time ?: rawSessionId
                    } catch (e: Exception) {
                        rawSessionId
                    }
                    
                    val pv = if (idxPv != -1) cols[idxPv].toFloatOrNull() ?: 0f else 0f
                    val ph = if (idxPh != -1) cols[idxPh].toFloatOrNull() ?: 0f else 0f

                    // Any exception while building the record, such as an index past a short row's
                    // end, drops only that row.
                    recs.add(
                        DetectionRecord(
                            sessionId = rawSessionId,
                            timestamp = ts,
                            verticalAcc = pv,
                            horizontalAcc = ph,
                            latitude = (if (idxLat != -1) cols[idxLat] else cols[1]).toDoubleOrNull() ?: 0.0,
                            longitude = (if (idxLon != -1) cols[idxLon] else cols[2]).toDoubleOrNull() ?: 0.0,
                            speed = (if (idxSpeed != -1) cols[idxSpeed].toFloatOrNull() ?: 0f else 0f) / 3.6f,
                            alertLevel = if (idxLevel != -1) cols[idxLevel] else "NORMAL",
                            alertValue = if (idxPeak != -1) cols[idxPeak].toFloatOrNull() ?: 0f else 0f,
                            mileage = if (idxMileage != -1) cols[idxMileage] else "",
                            mileageValue = if (idxMileageValue != -1) cols[idxMileageValue].toDoubleOrNull() ?: 0.0 else 0.0,
                            isEstimated = if (idxEst != -1) cols[idxEst] == "是" else false,
                            infrastructure = if (idxFeature != -1) cols[idxFeature] else "",
                            lineName = if (idxLine != -1) cols[idxLine] else "",
                            vehicleType = if (idxVeh != -1) cols[idxVeh] else "",
                            trainNumber = if (idxTrain != -1) cols[idxTrain] else "",
                            lineDirection = if (idxDir != -1) cols[idxDir] else ""
                        )
                    )
                } catch (e: Exception) {
                }
            }
        }
    }
}
