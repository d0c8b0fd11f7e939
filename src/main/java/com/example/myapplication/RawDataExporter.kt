/*
 * Exports one session's detection records to a CSV file. It reads them from the database in pages
 * of 1000 and writes one formatted line per record. When alertsOnly is set, rows whose alert level
 * is NORMAL or empty are left out. The mileage column uses the view model's formatMileage, and the
 * raw mileage value is repeated as the last column.
 */
package com.example.myapplication

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RawDataExporter(
    private val file: File,
    private val model: InspectorViewModel,
    private val id: Long,
    private val alertsOnly: Boolean
) {
    /**
     * The file is opened, and so truncated, before the first page is read. use closes it when the
     * loop ends or throws.
     */
    suspend fun export() {
        FileOutputStream(file).use { fos ->
            fos.write(byteArrayOf())
            fos.write("时间,里程,纬度,经度,时速(km/h),垂直加(Peak),水平加(Peak),综合峰值,等级,特征,线路名称,行别,车型,车次,是否推算,里程数值\n".toByteArray())
            var offset = 0
            val pageSize = 1000
            while (true) {
                // The database is looked up again for each page. If it is null, the loop stops and
                // the file keeps only the rows already written.
                val db = model.database ?: break
                val dao = db.detectionDao()
                val page = dao.getRecordsBySessionPaged(id, pageSize, offset)
                if (page.isEmpty()) break
                for (r in page) {
                    if (alertsOnly && (r.alertLevel == "NORMAL" || r.alertLevel == "")) continue
                    // Speed is multiplied by 3.6 to fill the km/h column, so a stored 10 becomes
                    // 36.0. A new SimpleDateFormat is built for every row.
                    val line = String.format(
                        Locale.US,
                        "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\n",
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(r.timestamp)),
                        csvEscape(model.formatMileage(r.mileageValue)),
                        r.latitude, r.longitude, r.speed * 3.6f,
                        r.verticalAcc, r.horizontalAcc, r.alertValue,
                        csvEscape(r.alertLevel), csvEscape(r.infrastructure),
                        csvEscape(r.lineName), csvEscape(r.lineDirection), csvEscape(r.vehicleType), csvEscape(r.trainNumber),
                        if (r.isEstimated) "是" else "",
                        r.mileageValue
                    )
                    fos.write(line.toByteArray())
                }
                // The offset advances by the full page size no matter how many rows the filter
                // skipped. With 2500 records, reads start at 0, 1000 and 2000, and the read at
                // 3000 returns an empty page that ends the loop.
                offset += pageSize
            }
        }
    }

    /**
     * Puts quotes around the value and doubles inner quotes; null becomes an empty field.
     */
    private fun csvEscape(s: String?): String {
        if (s == null) return ""
        return "\"${s.replace("\"", "\"\"")}\""
    }
}
