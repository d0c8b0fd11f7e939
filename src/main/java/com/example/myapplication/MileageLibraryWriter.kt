/*
 * Turns a list of mileage references into CSV text and saves it to the file, either encrypted
 * through SecurityUtils or as plain bytes. The text starts with a version marker line and a header
 * row, followed by one row per reference.
 */
package com.example.myapplication

import java.io.File

class MileageLibraryWriter(
    private val refs: List<MileageReference>,
    private val encrypted: Boolean,
    private val file: File,
    private val context: android.content.Context
) {
    fun write() {
        val content = StringBuilder()
        // The first line records InspectorDatabase.LIBRARY_FORMAT_VERSION ahead of the header row.
        content.append("#LIBRARY_FORMAT_VERSION=${InspectorDatabase.LIBRARY_FORMAT_VERSION}\n") // V4版本标记
        content.append("LineName,LineDirection,Latitude,Longitude,MileageValue,MileageText,Features,IsAnchor,CalibratedMileage\n")
        for (ref in refs) {
            // Text fields go through csvEscape, while coordinates and the mileage value are
            // written raw. Anchors become 1 or 0, and a null calibrated mileage leaves the last
            // column empty.
            content.append(csvEscape(ref.lineName)).append(",")
                .append(csvEscape(ref.lineDirection)).append(",")
                .append("${ref.latitude},${ref.longitude},${ref.mileageValue},")
                .append(csvEscape(ref.mileageText)).append(",")
                .append(csvEscape(ref.features)).append(",")
                .append(if (ref.isAnchor) "1" else "0").append(",")
                .append(ref.calibratedMileage ?: "")
                .append("\n")
        }
        // When encrypted, the whole text goes through SecurityUtils.encrypt, and writeText then
        // replaces any existing file content with the result.
        if (encrypted) {
            val encryptedContent = SecurityUtils.encrypt(context, content.toString())
            file.writeText(encryptedContent)
        } else {
            java.io.FileOutputStream(file).use { fos ->
                val bytes = content.toString().toByteArray()
                fos.write(byteArrayOf())
                fos.write(bytes)
            }
        }
    }

    /**
     * Wraps the value in double quotes and doubles any inner quotes, so a"b becomes "a""b". Null
     * yields an empty, unquoted field.
     */
    private fun csvEscape(s: String?): String {
        if (s == null) return ""
        return "\"${s.replace("\"", "\"\"")}\""
    }
}
