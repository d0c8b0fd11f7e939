/*
 * Encrypts and decrypts text with AES-GCM, using a 16-byte key derived by SHA-256 from the app's
 * first signing certificate plus a fixed suffix. encrypt emits a prefix followed by Base64 of the
 * IV and the ciphertext with its tag. decrypt reverses that layout, trying the current key first
 * and then candidate keys built from package-name variants. processImportContent routes import
 * text: prefixed content goes through decrypt, and plain content passes only when isAdmin is true.
 */
package com.example.myapplication

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object SecurityUtils {
    private const val ALGORITHM = "AES/GCM/NoPadding"
    /**
     * 12 bytes is the usual GCM nonce size; the IV is stored in clear in front of the ciphertext
     * so decrypt can slice it back out.
     */
    private const val IV_LENGTH = 12 
    /**
     * Tag length in bits; decrypt divides by 8 to get the 16 tag bytes that GCM appends to the
     * ciphertext.
     */
    private const val TAG_LENGTH = 128 
    private const val MAGIC_PREFIX = "PTD_ENC_V2:"
    
    /**
     * Set only after a successful derivation, so the key from the catch path is never cached and
     * derivation is retried on the next call.
     */
    private var cachedKey: SecretKeySpec? = null

    /**
     * 签名指纹密钥锚定 (Self-Signature Fingerprinting)
     */
    private fun getSecretKey(context: Context): SecretKeySpec {
        if (cachedKey != null) return cachedKey!!
        
        return try {
            val packageName = context.packageName
            // From API 28 the signer is read with GET_SIGNING_CERTIFICATES, and API 33 needs the
            // PackageInfoFlags overload of getPackageInfo.
            val signatureStr = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                val packageInfo = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageInfo(
                        packageName,
                        android.content.pm.PackageManager.PackageInfoFlags.of(android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES.toLong())
                    )
                } else {
                    context.packageManager.getPackageInfo(
                        packageName,
                        android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
                    )
                }
                val signingInfo = packageInfo.signingInfo
                // Only the first certificate of the chosen array is used; if none is found the
                // empty string still goes into the hash, so a key is always produced.
                val signatures = if (signingInfo?.hasMultipleSigners() == true) {
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo?.signingCertificateHistory
                }
                signatures?.get(0)?.toCharsString() ?: ""
                } else {
                    @Suppress("DEPRECATION")
                    val packageInfo = context.packageManager.getPackageInfo(
                        packageName, 
                        android.content.pm.PackageManager.GET_SIGNATURES
                    )
                    @Suppress("DEPRECATION")
                    packageInfo.signatures?.get(0)?.toCharsString() ?: ""
                }
            
            // The suffix is appended before hashing; changing it changes every derived key and
            // leaves existing files readable by none of the keys.
            val suffix = "SALT_PLACEHOLDER".toCharArray()
            val sb = StringBuilder(signatureStr)
            for (c in suffix) {
                sb.append(c)
            }
            
            val sha256 = MessageDigest.getInstance("SHA-256")
            // SHA-256 yields 32 bytes and the first 16 are kept, giving an AES-128 key.
            val key = sha256.digest(sb.toString().toByteArray()).sliceArray(0 until 16)
            val finalKey = SecretKeySpec(key, "AES")
            cachedKey = finalKey
            finalKey
        } catch (e: Exception) {
            SecretKeySpec("PTD_FALLBACK_KEY_".toByteArray(), "AES")
        }
    }

    /**
     * 提取当前包的原始签名字符串
     */
    private fun getSignatureString(context: Context): String {
        // Same lookup as inside getSecretKey, but exceptions propagate here; getLegacyKeys catches
        // them.
        val packageName = context.packageName
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            val packageInfo = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    packageName,
                    android.content.pm.PackageManager.PackageInfoFlags.of(android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES.toLong())
                )
            } else {
                context.packageManager.getPackageInfo(
                    packageName,
                    android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
                )
            }
            val signingInfo = packageInfo.signingInfo
            val signatures = if (signingInfo?.hasMultipleSigners() == true) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo?.signingCertificateHistory
            }
            signatures?.get(0)?.toCharsString() ?: ""
        } else {
            @Suppress("DEPRECATION")
            val packageInfo = context.packageManager.getPackageInfo(
                packageName, 
                android.content.pm.PackageManager.GET_SIGNATURES
            )
            @Suppress("DEPRECATION")
            packageInfo.signatures?.get(0)?.toCharsString() ?: ""
        }
    }

    /**
     * 历史密钥生成逻辑：按不同可能的包名派生候选密钥，用于解密失败时的回退尝试。
     */
    private fun getLegacyKeys(context: Context): List<SecretKeySpec> {
        val keys = mutableListOf<SecretKeySpec>()
        try {
            val signatureStr = getSignatureString(context)
            val suffix = "SALT_PLACEHOLDER".toCharArray()
            
            // 构造历史上不同可能的包名
            val rawPackageName = context.packageName
            // Example: for "com.x.app.admin" the base is "com.x.app", the candidates are base,
            // base.admin, base.user and the real name, and distinct drops the repeated real name,
            // leaving 3 keys.
            val base = rawPackageName.removeSuffix(".admin").removeSuffix(".user")
            
            val possibleNames = listOf(
                base,
                base + ".admin",
                base + ".user",
                context.packageName
            ).distinct()
            
            for (pName in possibleNames) {
                // Legacy keys put the package name before the signature, while getSecretKey hashes
                // the signature alone, so no legacy key equals the current one unless the digests
                // collide.
                val sb = StringBuilder(pName).append(signatureStr)
                for (c in suffix) sb.append(c)
                val sha256 = MessageDigest.getInstance("SHA-256")
                val key = sha256.digest(sb.toString().toByteArray()).sliceArray(0 until 16)
                keys.add(SecretKeySpec(key, "AES"))
            }
        } catch (e: Exception) { }
        return keys
    }

    fun encrypt(context: Context, data: String): String {
        try {
            val cipher = Cipher.getInstance(ALGORITHM)
            val iv = ByteArray(IV_LENGTH)
            // A fresh random IV is drawn on each call; with GCM the same IV must not be reused
            // under the same key.
            SecureRandom().nextBytes(iv)
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(context), GCMParameterSpec(TAG_LENGTH, iv))
            val encrypted = cipher.doFinal(data.toByteArray(Charsets.UTF_8))
            // Example: a 5-byte UTF-8 input gives 12 IV + 5 + 16 tag = 33 bytes, which encode to
            // 44 Base64 characters after the prefix.
            return MAGIC_PREFIX + Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
        } catch (e: Exception) {
            throw RuntimeException("加密失败", e)
        }
    }

    fun decrypt(context: Context, encryptedData: String, isEn: Boolean = false): String {
        // Trimming and dropping a leading byte-order mark lets text saved by editors still match
        // the prefix check.
        val cleanData = encryptedData.trim().removePrefix("\uFEFF")
        val errorMsg = if (isEn) "Import failed. Invalid or corrupted file." else "导入失败：文件格式错误或已被损坏。"
        
        if (!isEncrypted(cleanData)) {
            throw IllegalArgumentException(errorMsg)
        }

        // Files of the older format carry the older "PTD_ENC:" prefix.
        val actualData = cleanData.removePrefix(MAGIC_PREFIX).removePrefix("PTD_ENC:")
        val combined = try {
            Base64.decode(actualData, Base64.NO_WRAP)
        } catch (e: Exception) {
            throw Exception(errorMsg)
        }
        
        // 28 bytes (12 IV + 16 tag) is the minimum; shorter input cannot hold a tag and is
        // rejected before any key is tried.
        if (combined.size < IV_LENGTH + TAG_LENGTH / 8) throw Exception(errorMsg)

        val iv = combined.sliceArray(0 until IV_LENGTH)
        // The ciphertext slice still ends with the tag, which doFinal verifies, so a wrong key
        // fails authentication instead of returning garbage.
        val ciphertext = combined.sliceArray(IV_LENGTH until combined.size)

        // 1. 尝试当前 16 字节版本
        val currentKey = getSecretKey(context)
        val result = tryDecrypt(iv, ciphertext, currentKey)
        if (result != null) return result

        // 2. 尝试各种历史版本（兼容性容灾）
        val legacyKeys = getLegacyKeys(context)
        for (lKey in legacyKeys) {
            val lResult = tryDecrypt(iv, ciphertext, lKey)
            if (lResult != null) return lResult
        }

        // Every failure is reported with the same localized message, whichever key or step failed.
        throw Exception(errorMsg)
    }

    /**
     * Returns null for any failure (wrong key, bad tag, bad parameters), so decrypt can move on to
     * the next candidate key.
     */
    private fun tryDecrypt(iv: ByteArray, ciphertext: ByteArray, key: SecretKeySpec): String? {
        return try {
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_LENGTH, iv))
            val decrypted = cipher.doFinal(ciphertext)
            String(decrypted, Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 导入管线保护：加密内容先解密，非管理员只能导入加密内容
     */
    fun processImportContent(context: Context, rawContent: String, isAdmin: Boolean, isEn: Boolean = false): String {
        val cleanContent = rawContent.trim().removePrefix("\uFEFF")
        
        // Encrypted content is always decrypted, for admins too; only plain content depends on
        // isAdmin.
        return if (isEncrypted(cleanContent)) {
            decrypt(context, cleanContent, isEn)
        } else {
            if (isAdmin) {
                cleanContent
            } else {
                val errorMsg = if (isEn) {
                    "Import failed. Please import an encrypted .ptd file."
                } else {
                    "导入失败：普通用户仅限导入加密的 .ptd 坐标库。"
                }
                throw Exception(errorMsg)
            }
        }
    }

    /**
     * Trims and strips the byte-order mark itself, so callers can pass raw text; both the current
     * and the older prefix count as encrypted.
     */
    fun isEncrypted(content: String): Boolean {
        val clean = content.trim().removePrefix("\uFEFF")
        return clean.startsWith(MAGIC_PREFIX) || clean.startsWith("PTD_ENC:")
    }
}
