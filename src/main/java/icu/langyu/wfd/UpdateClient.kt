/*
 * Finds, downloads and installs app updates from a signed manifest. fetch reads the manifest,
 * passes it through UpdateTrust.verify with a bundled public key, checks the download URL, digest
 * and size, and returns an UpdateInfo only when the version is newer. download streams the APK
 * into the cache under the manifest size cap, then checks the digest and the package's name,
 * signers and version code, deleting the file if any step fails. install runs those checks again,
 * compares the version name, and asks for unknown-sources permission when it is missing.
 */
package icu.langyu.wfd

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object UpdateClient {
    /** The update host; the same "wfd.server" setting as AccountApi.SERVER_URL moves it. */
    val HOST: String get() = System.getProperty("wfd.server") ?: "https://updates.example"
    private val MANIFEST get() = "$HOST/version.json"
    /**
     * Redirects are not followed, so a 3xx reply fails the isSuccessful check instead of moving
     * the request to another host; the long read timeout leaves room for large APK bodies.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).connectTimeout(12, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).build()

    /**
     * Throws ApiException on a non-2xx reply and IllegalArgumentException when a require check
     * fails; returns null when the manifest version is not newer than current.
     */
    fun fetch(context: Context, current: String): UpdateInfo? = client.newCall(Request.Builder().url(MANIFEST).build()).execute().use { response ->
        if (!response.isSuccessful) throw ApiException("更新清单请求失败（HTTP ${response.code}）")
        val publicKey = context.resources.openRawResource(R.raw.update_public_key).bufferedReader().use { it.readText() }
        val manifest = UpdateTrust.verify(JSONObject(response.body?.string().orEmpty()), publicKey).getJSONObject("android")
        val version = manifest.getString("version")
        // An explicit url wins; a blank or missing url is built from HOST and file, with one
        // leading slash dropped, so file "/a.apk" becomes "$HOST/a.apk".
        val rawUrl = manifest.optString("url").ifBlank { "$HOST/${manifest.getString("file").removePrefix("/")}" }
        require(UpdateTrust.allowedDownload(rawUrl)) { "更新下载地址不受信任" }
        val digest = manifest.getString("sha256")
        val size = manifest.getLong("size")
        // The digest must be 64 hex characters (SHA-256) and the size must be between 1 byte and 1
        // GiB.
        require(digest.matches(Regex("[a-fA-F0-9]{64}")) && size > 0 && size <= 1_073_741_824L)
        // Equal versions count as not newer, so they also yield null.
        if (compare(version, current) <= 0) return@use null
        UpdateInfo(version, rawUrl, manifest.optString("notes", "有新版本可以安装"), digest, size)
    }

    fun download(context: Context, info: UpdateInfo, onProgress: (Long, Long) -> Unit): File {
        require(UpdateTrust.allowedDownload(info.url))
        // Every download writes to this one fixed path and overwrites any earlier update file.
        val file = File(context.cacheDir, "updates/update.apk")
        file.parentFile?.mkdirs()
        try {
            client.newCall(Request.Builder().url(info.url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IllegalArgumentException("更新下载失败")
                response.body?.byteStream()?.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(65_536)
                        var downloaded = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            // The check runs before the write, so the file never holds more bytes
                            // than the manifest allows; a short body passes this loop and is left
                            // to the checks that follow.
                            if (downloaded > info.size) throw IllegalArgumentException("更新安装包超过清单大小")
                            output.write(buffer, 0, read)
                            // Reports cumulative bytes against the manifest size, not the
                            // Content-Length.
                            onProgress(downloaded, info.size)
                        }
                    }
                } ?: throw IllegalStateException("更新内容为空")
            }
            UpdateTrust.verifyFile(file, info)
            verifyArchive(context, file)
            return file
        } catch (error: Exception) {
            // On any failure, including a failed check, the partial or rejected file is removed
            // before the error is rethrown.
            file.delete()
            throw error
        }
    }

    // Accepts only a package of this app, signed with the installed signers and with a higher version code.
    private fun verifyArchive(context: Context, file: File) {
        val packageManager = context.packageManager
        // API 28 and above read signing certificates; older releases fall back to the deprecated
        // signatures flag, in step with certificates().
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val archive = packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: throw IllegalStateException("安装包无法读取")
        val installed = packageManager.getPackageInfo(context.packageName, flags)
        if (archive.packageName != context.packageName) throw IllegalArgumentException("安装包包名不一致")
        val installedSigners = installed.certificates()
        // An empty installed set is rejected, so two empty sets cannot match; comparing sets
        // ignores the order of the signers.
        if (installedSigners.isEmpty() || installedSigners != archive.certificates()) throw IllegalArgumentException("安装包签名与当前应用不一致，拒绝安装")
        val archiveCode = if (Build.VERSION.SDK_INT >= 28) archive.longVersionCode else @Suppress("DEPRECATION") archive.versionCode.toLong()
        val installedCode = if (Build.VERSION.SDK_INT >= 28) installed.longVersionCode else @Suppress("DEPRECATION") installed.versionCode.toLong()
        // An equal version code is refused, as well as a lower one.
        if (archiveCode <= installedCode) throw IllegalArgumentException("安装包版本未递增")
    }

    private fun PackageInfo.certificates(): Set<String> {
        // Each signer is Base64-encoded, so the sets hold comparable strings.
        val signatures = if (Build.VERSION.SDK_INT >= 28) signingInfo?.apkContentsSigners.orEmpty() else @Suppress("DEPRECATION") this.signatures.orEmpty()
        return signatures.map { Base64.getEncoder().encodeToString(it.toByteArray()) }.toSet()
    }

    /**
     * The cached file may have changed since download, so digest and archive checks repeat here
     * before the installer starts.
     */
    fun install(context: Context, file: File, info: UpdateInfo) {
        UpdateTrust.verifyFile(file, info)
        verifyArchive(context, file)
        val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        // A null archive also fails, because its versionName then cannot equal the manifest
        // version.
        if (archive?.versionName != info.version) throw IllegalArgumentException("安装包版本与已验签清单不一致")
        // Without permission, the user is sent to this app's unknown-sources setting and the call
        // throws, so install has to be called again afterwards.
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            throw ApiException("请允许安装未知应用后再次点击更新；安装前会重新下载校验")
        }
        // The authority must match the app's FileProvider declaration; the read grant lets the
        // installer open the cached file.
        val uri = FileProvider.getUriForFile(context, "icu.langyu.wfd.fileprovider", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    /**
     * Compares dot-separated numbers: non-numeric parts count as 0 and missing parts pad with 0,
     * so "1.2" equals "1.2.0" and "1.10" is greater than "1.9".
     */
    private fun compare(a: String, b: String): Int {
        val left = a.split('.').map { it.toIntOrNull() ?: 0 }
        val right = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (index in 0 until maxOf(left.size, right.size)) {
            val result = left.getOrElse(index) { 0 }.compareTo(right.getOrElse(index) { 0 })
            if (result != 0) return result
        }
        return 0
    }
}
