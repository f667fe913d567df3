package icu.langyu.wfd

import java.io.File
import java.net.URI
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

/**
 * Checks an update before anything of it is trusted: the manifest's RSA signature, the host of
 * the download, then the size and SHA-256 of the downloaded file.
 */
object UpdateTrust {
    /** Returns the signed JSON of {"signed": text, "signature": Base64 SHA256withRSA of text}. */
    fun verify(manifest: JSONObject, publicKey: String): JSONObject {
        val signed = manifest.optString("signed")
        val der = Base64.getMimeDecoder().decode(publicKey.replace(Regex("-----[A-Z ]+-----"), ""))
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der)))
        verifier.update(signed.toByteArray(Charsets.UTF_8))
        val valid = runCatching { verifier.verify(Base64.getDecoder().decode(manifest.optString("signature"))) }.getOrDefault(false)
        if (signed.isBlank() || !valid) throw ApiException("更新清单签名无效")
        return JSONObject(signed)
    }

    /** Only the update host itself, with its own scheme and port, may serve the package. */
    fun allowedDownload(url: String): Boolean = runCatching {
        val target = URI(url)
        val host = URI(UpdateClient.HOST)
        target.scheme == host.scheme && target.host.equals(host.host, ignoreCase = true) && target.port == host.port && target.userInfo == null
    }.getOrDefault(false)

    fun verifyFile(file: File, info: UpdateInfo) {
        if (file.length() != info.size) throw IllegalArgumentException("更新安装包大小与清单不一致")
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
        }
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        if (!hex.equals(info.sha256, ignoreCase = true)) throw IllegalArgumentException("更新安装包 SHA-256 校验失败")
    }
}
