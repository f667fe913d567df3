/*
 * Wraps a JSON-over-HTTP account service: every endpoint method builds a JSONObject, and post
 * sends it to SERVER_URL and returns the reply or throws ApiException with a user-facing message.
 * The session is an email plus a token. A remembered login lives in the email preference and the
 * TokenVault. A session that is not remembered lives only in the companion's transient fields,
 * which win whenever transientEmail is set. Account-scoped calls go through credentials, which
 * refuses to run once the active email no longer matches the account the caller captured.
 */
package icu.langyu.wfd

import android.content.Context
import android.os.Build
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class AccountApi(context: Context) {
private val vault = TokenVault(context.applicationContext)

/**
 * Only the "email" key is read here, and clearLocal wipes the whole file.
 */
private val prefs = context.getSharedPreferences("wfd_session", Context.MODE_PRIVATE)

/**
 * Redirects are off, so a redirect reply reaches post as a non-JSON body and fails there. bytes
 * turns redirects back on for its own copy of this client.
 */
private val client = OkHttpClient.Builder()

.followRedirects(false)

.connectTimeout(20, TimeUnit.SECONDS)

.readTimeout(45, TimeUnit.SECONDS)

.retryOnConnectionFailure(false)

.build()

private val jsonType = "application/json; charset=utf-8".toMediaType()

/**
 * A blank transient email falls through to the stored one. A set transient email hides the stored
 * one until clearLocal resets it.
 */
var email: String

get() = transientEmail.ifBlank { prefs.getString("email", "") ?: "" }

private set(value) = prefs.edit().putString("email", value).apply()

private val token: String

get() = if (transientEmail.isNotBlank()) transientToken else vault.read()

fun hasSession(): Boolean = email.isNotBlank() && token.isNotBlank()

/**
 * Transient fields are reset before commit, which writes the preference clear synchronously, so
 * that hasSession is false as soon as this returns.
 */
fun clearLocal() {

transientEmail = ""

transientToken = ""

prefs.edit().clear().commit()

}

fun sendCode(address: String) {

post("/v1/send_code", JSONObject().put("email", address), 40)

}

fun sendResetCode(address: String) {

post("/v1/send_reset_code", JSONObject().put("email", address), 40)

}

fun resetPassword(address: String, password: String, confirm: String, code: String) {

post(

"/v1/reset_password",

JSONObject().put("email", address).put("password", password)

.put("confirm", confirm).put("code", code),

40

)

// A reset password makes any saved session useless, so local state is dropped after the server
// accepts the reset.
clearLocal()

}

fun register(address: String, password: String, confirm: String, code: String) {

post(

"/v1/register",

JSONObject().put("email", address).put("password", password)

.put("confirm", confirm).put("code", code)

)

}

fun login(address: String, password: String, remember: Boolean): String {

val data = post(

"/v1/login",

JSONObject().put("email", address).put("password", password)

.put("device_label", "${Build.MANUFACTURER} ${Build.MODEL}")

.put("client", "android")

)

val normalized = data.optString("email", address).trim().lowercase()

val loginToken = data.optString("token")

if (loginToken.isBlank()) {

throw ApiException("登录响应缺少凭据，请重新登录")

}

// Remembering clears the transient fields so that the token getter falls back to vault.read(). If
// the save throws, nothing local has been changed yet.
if (remember) {

try {

vault.save(normalized, loginToken)

} catch (_: Exception) {

throw ApiException("无法用系统密钥安全保存登录，原记录已保留；可选择不记住登录")

}

transientToken = ""

transientEmail = ""

} else {

// Stored state is wiped before the transient pair is set, so a new session that is not remembered
// never mixes with an old saved email.
clearLocal()

transientToken = loginToken

transientEmail = normalized

}

return normalized

}

fun currentSession(): String {

if (!hasSession()) return ""

return try {

// The session call is made with the local pair. The caller gets the server-confirmed email, or ""
// when there is no session or the check fails.
val data = post("/v1/session", JSONObject().put("email", email).put("token", token))

data.optString("email", email).trim().lowercase()

} catch (error: ApiException) {

// Network failures keep the local session; any other rejection drops it

if (error.message.orEmpty().contains("无法连接").not()) clearLocal()

""

}

}

fun logout() {

// Email and token are captured before clearLocal blanks them, because the logout request still
// needs them. Server errors are swallowed, since local state is already gone.
val currentEmail = email

val currentToken = token

clearLocal()

if (currentEmail.isNotBlank() && currentToken.isNotBlank()) {

try {

post("/v1/logout", JSONObject().put("email", currentEmail).put("token", currentToken))

} catch (_: ApiException) {

}

}

}

fun watch(revision: Int): LiveProfile {

// The 35-second read timeout and the revision argument let the server hold this call open. The new
// revision comes back alongside the profile.
val data = post("/v1/watch", JSONObject().put("email", email).put("token", token).put("revision", revision), 35)

val profile = Profile(

data.optString("email", email), data.optString("created"),

data.optString("last_login"), data.optBoolean("disabled"),

data.optString("ban_reason"), data.optInt("points")

)

return LiveProfile(profile, data.optInt("revision"))

}

fun profile(): Profile {

val data = post("/v1/profile", JSONObject().put("email", email).put("token", token))

return Profile(

data.optString("email", email), data.optString("created"),

data.optString("last_login"), data.optBoolean("disabled"),

data.optString("ban_reason"), data.optInt("points")

)

}

fun changePassword(old: String, newPassword: String, confirm: String, account: String = email) {

val payload = credentials(account).put("old", old).put("new", newPassword).put("confirm", confirm)

post("/v1/change_password", payload)

}

/**
 * The balance after the change is returned, or 0 if the reply has no "points".
 */
fun spend(amount: Int = PARSE_COST): Int {

val data = post("/v1/spend", JSONObject().put("email", email).put("token", token).put("amount", amount))

return data.optInt("points")

}

fun refund(amount: Int = PARSE_COST): Int {

val data = post("/v1/refund", JSONObject().put("email", email).put("token", token).put("amount", amount))

return data.optInt("points")

}

fun confirm(): Int {

val data = post("/v1/confirm", JSONObject().put("email", email).put("token", token))

return data.optInt("points")

}

fun parse(url: String, requestId: String, account: String = email): JSONObject {

val payload = credentials(account).put("url", url).put("request_id", requestId)

// A 90-second read timeout is used, and acceptStatus lets a reply with "ok" false through when its
// status reports progress or failure.
return post("/v1/parse", payload, 90, true)

}

fun parseStatus(requestId: String, account: String = email): JSONObject {

val payload = credentials(account).put("request_id", requestId)

return post("/v1/parse_status", payload, acceptStatus = true)

}

fun transactions(

offset: Int = 0,

account: String = email,

from: Long? = null,

to: Long? = null,

reason: String = "",

requestId: String = ""

): JSONObject {

// The page size is fixed at 50. Filters are added only when given, so null bounds and blank
// strings send nothing.
val payload = credentials(account).put("offset", offset).put("limit", 50)

from?.let { payload.put("from", it) }

to?.let { payload.put("to", it) }

if (reason.isNotBlank()) payload.put("reason", reason)

if (requestId.isNotBlank()) payload.put("request_id", requestId)

return post("/v1/transactions", payload)

}

fun devices(account: String = email): JSONObject =

post("/v1/devices", credentials(account))

fun publicConfig(): JSONObject =

post("/v1/config", JSONObject())

fun favorites(account: String = email): JSONObject =

post("/v1/favorites/list", credentials(account))

fun saveFavorite(row: JSONObject, account: String = email): JSONObject =

post("/v1/favorites/save", credentials(account).put("row", row))

fun deleteFavorites(ids: List<String>, account: String = email): JSONObject =

post("/v1/favorites/delete", credentials(account).put("ids", JSONArray(ids)))

fun deleteAccount(password: String, account: String = email): JSONObject =

post("/v1/account/delete", credentials(account).put("password", password))

fun redeem(code: String, account: String = email): JSONObject =

post("/v1/redeem", credentials(account).put("code", code))

fun revokeDevice(id: String, account: String = email): JSONObject =

post("/v1/devices/revoke", credentials(account).put("device_id", id))

fun revokeOthers(account: String = email): JSONObject =

post("/v1/devices/revoke_others", credentials(account))

fun feedback(text: String, clientRequestId: String, requestId: String = "", account: String = email): JSONObject {

val payload = credentials(account).put("text", text).put("client_request_id", clientRequestId)

if (requestId.isNotBlank()) payload.put("request_id", requestId)

return post("/v1/feedback/create", payload)

}

fun feedbackList(offset: Int = 0, account: String = email): JSONObject =

post("/v1/feedback/list", credentials(account).put("offset", offset).put("limit", 20))

private fun credentials(account: String): JSONObject {

// Both sides are normalized before comparing, but the account string is sent exactly as the caller
// passed it. A stale account from before a switch, or a lost session, throws before any request is
// made.
if (AccountKeys.normalize(account) != AccountKeys.normalize(email) || !hasSession()) {

throw ApiException("账户已切换或登录失效")

}

return JSONObject().put("email", account).put("token", token)

}

fun mediaCall(url: String, from: Long = 0L): Call {

if (!hasSession()) throw ApiException("请先登录后再下载")

val body = JSONObject().put("email", email).put("token", token).put("url", url)

// The media relay takes the same email and token as the JSON endpoints. The caller executes the
// returned Call, or cancels it.
val request = Request.Builder().url("$SERVER_URL/v1/media")

.post(body.toString().toRequestBody(jsonType))

.header("Accept", "*/*")

// A resume asks the relay for the bytes from the partial file's length on.
.apply { if (from > 0) header("Range", "bytes=$from-") }

.build()

// Media streams get a 180-second read timeout. They keep the base client's setting of not
// following redirects.
val mediaClient = client.newBuilder()

.connectTimeout(20, TimeUnit.SECONDS)

.readTimeout(180, TimeUnit.SECONDS)

.build()

return mediaClient.newCall(request)

}

/**
 * The Response is returned open, and closing it is the caller's job.
 */
fun openMedia(url: String): Response {

val call = mediaCall(url)

return try {

call.execute()

} catch (_: Exception) {

throw ApiException("无法连接下载转发，请检查网络后再试")

}

}

/**
 * Fetches a small media file, such as a cover, straight from its host with the page's referer,
 * following redirects as a browser does.
 */
fun bytes(url: String, referer: String): ByteArray {

return try {

val request = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0")

.apply { if (referer.isNotBlank()) header("Referer", referer) }

.build()

client.newBuilder().followRedirects(true).build().newCall(request).execute().use { response ->

if (!response.isSuccessful) throw ApiException("媒体下载失败（HTTP ${response.code}）")

response.body?.bytes() ?: throw ApiException("媒体下载失败")

}

} catch (e: ApiException) {

throw e

} catch (_: Exception) {

throw ApiException("无法下载媒体，请检查网络后再试")

}

}

private fun post(path: String, body: JSONObject, timeout: Long = 20, acceptStatus: Boolean = false): JSONObject {

// The default 20 seconds reuses the shared client. Any other value derives a client with only the
// read timeout changed.
val callClient = if (timeout == 20L) client else client.newBuilder()

.readTimeout(timeout, TimeUnit.SECONDS).build()

val request = Request.Builder().url("$SERVER_URL$path")

.post(body.toString().toRequestBody(jsonType))

.header("Accept", "application/json")

.build()

return try {

// The body is parsed whatever the HTTP status, so the "ok" flag, not the status code, decides
// success. An empty body fails as JSON and ends up as the server-error message.
callClient.newCall(request).execute().use { response ->

val data = JSONObject(response.body?.string().orEmpty())

// Parse endpoints report progress through "status" instead of "ok"

val accepted = acceptStatus && data.optString("status") in setOf("processing", "refunded", "unknown", "failed")

if (!data.optBoolean("ok") && !accepted) {

throw ApiException(data.optString("message").ifBlank { "操作失败" })

}

data

}

} catch (e: ApiException) {

throw e

} catch (_: JSONException) {

throw ApiException("账户服务器返回异常")

} catch (_: Exception) {

// Any non-JSON failure (I/O, timeout, bad URL) maps to this message. currentSession looks for its
// wording to tell network loss from rejection.
throw ApiException("无法连接账户服务器，请检查网络后再试")

}

}

companion object {

/** The "wfd.server" system property points the app at another server, such as a local stand-in. */
val SERVER_URL: String get() = System.getProperty("wfd.server") ?: "https://account-server.example"

const val PARSE_COST = 5

@Volatile private var transientEmail = ""

@Volatile private var transientToken = ""

}

}
