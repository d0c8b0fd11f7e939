/*
 * Checks a license code shaped HEADER-SIGNATURE against the current device. The header selects a
 * permanent or yearly type. That type text is hashed with a fixed salt, the device id and the
 * package name. The first eight hex digits of the SHA-256 must equal the signature. The result is
 * Success with an expiry, DeviceMismatch or Invalid.
 */
package com.example.myapplication

import java.security.MessageDigest
import java.util.Calendar

object LicenseManager {
    private const val SECRET_SALT = "YOUR_SECRET_SALT"
    private const val PACKAGE_NAME = "com.example.myapplication"

    sealed class LicenseResult {
        data class Success(val type: String, val expiryTime: Long) : LicenseResult()
        object DeviceMismatch : LicenseResult()
        object Invalid : LicenseResult()
    }

    fun verifyLicense(licenseCode: String, currentDeviceId: String): LicenseResult {
        try {
            // Trimming and uppercasing lets lowercase input match the uppercased expected
            // signature.
            val cleanCode = licenseCode.trim().uppercase()
            val parts = cleanCode.split("-")
            if (parts.size != 2) return LicenseResult.Invalid
            
            val timeHeader = parts[0]
            val sig = parts[1]
            
            if (sig.length != 8) return LicenseResult.Invalid
            
            var type = ""
            var expiryTime = 0L
            var typeDesc = ""
            
            if (timeHeader == "PRM") {
                type = "PERM"
                typeDesc = "PERMANENT"
            } else if (timeHeader.startsWith("Y") && timeHeader.length == 5) {
                val yearStr = timeHeader.substring(1)
                // A header such as Y2025 gives year 2025, and a non-numeric tail is Invalid.
                val year = yearStr.toIntOrNull() ?: return LicenseResult.Invalid
                type = "YEAR"
                typeDesc = "YEARLY-$year"
            } else {
                return LicenseResult.Invalid
            }
            
            // Expected signature: first 8 hex chars of SHA-256 over type, salt, device id and package
            val data = "$typeDesc$SECRET_SALT$currentDeviceId$PACKAGE_NAME"
            val bytes = MessageDigest.getInstance("SHA-256").digest(data.toByteArray())
            val hex = bytes.joinToString("") { "%02x".format(it) }
            val expectedSig = hex.take(8).uppercase()
            
            // Any signature that does not match, including a mistyped one, is reported as
            // DeviceMismatch rather than Invalid.
            if (sig == expectedSig) {
                if (type == "YEAR") {
                    val year = typeDesc.substringAfter("YEARLY-").toInt()
                    val calendar = Calendar.getInstance()
                    // Yearly licenses expire at the last second of that year in the default time
                    // zone, while permanent ones keep an expiryTime of 0.
                    calendar.set(year, Calendar.DECEMBER, 31, 23, 59, 59)
                    expiryTime = calendar.timeInMillis
                }
                return LicenseResult.Success(type, expiryTime)
            } else {
                return LicenseResult.DeviceMismatch
            }
        } catch (e: Exception) {
            return LicenseResult.Invalid
        }
    }
}
