/*
 * Turns pasted share text into checked, deduplicated links to single works on Douyin, Kuaishou and
 * X, and turns a JSON parse response into a ParseResult. batch drives the input path: it pulls out
 * every http(s) URL, checks each with workLinkError (which uses allowed, isTwitter and statusId),
 * and keeps one link per canonical form. decode builds MediaItem trees recursively, and referer
 * picks a request Referer for each platform.
 */
package icu.langyu.wfd

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

object Parser {
    private val hosts=listOf("douyin.com","iesdouyin.com","kuaishou.com","gifshow.com","chenzhongtech.com","","twitter.com","","fxtwitter.com","vxtwitter.com","")
    private val twitter=listOf("twitter.com","","fxtwitter.com","vxtwitter.com","")
    private val urlRe=Regex("https?://[^\\s<>\"']+",RegexOption.IGNORE_CASE)
    private fun clean(s:String)=s.trimEnd(*charArrayOf())
    fun extractUrl(text:String)=urlRe.find(Regex("").replace(text,""))?.value?.let(::clean) ?:text.trim()
    fun extractUrls(text:String)=urlRe.findAll(text).map{clean(it.value)}.toList()
    /**
     * A name matches exactly or as a parent domain, so "m.douyin.com" matches "douyin.com" but
     * "notdouyin.com" does not, because the suffix must start with a dot.
     */
    private fun hostIs(host:String,names:List<String>)=names.any{host==it||host.endsWith(".$it")}
    /**
     * Text that does not parse gives null, which the == true test turns into false; links that
     * carry a user name or password are refused.
     */
    fun allowed(url:String)=url.toHttpUrlOrNull()?.let{hostIs(it.host,hosts)&&it.username.isEmpty()&&it.password.isEmpty()}==true
    fun isTwitter(url:String)=url.toHttpUrlOrNull()?.let{hostIs(it.host,twitter)}==true
    fun statusId(url:String)=if(isTwitter(url))Regex("/status/(\\d+)").find(url.toHttpUrlOrNull()?.encodedPath.orEmpty())?.groupValues?.get(1).orEmpty() else ""
    /**
     * Gives the first failing check's message for the user, or null when the link looks like one
     * work; the Douyin user-page test runs before allowed so it gets its own message.
     */
    fun workLinkError(url:String):String?{
        val u=url.toHttpUrlOrNull()?:return "没有识别到有效链接"
        val path=u.pathSegments
        if(hostIs(u.host,listOf("douyin.com","iesdouyin.com"))&&path.any{it.equals("user",true)})return "仅支持抖音作品链接，不支持用户主页，请分享具体作品"
        if(!allowed(url))return "目前只支持抖音、快手和 X 的具体作品链接"
        if(isTwitter(url))return if(statusId(url).isBlank())"请粘贴一条 X 帖子链接，不支持主页" else null
        val bad=setOf("profile","user","users","live","search")
        if(path.any{it.lowercase() in bad})return "请分享具体作品，不支持主页、直播或搜索页"
        if(path.all{it.isBlank()})return "请分享具体作品，不支持主页、直播或搜索页"
        val work=path.any{it.lowercase() in setOf("video","note","photo","short-video","","","")}||u.host.startsWith("")||u.host.startsWith("")||hostIs(u.host,listOf("chenzhongtech.com"))
        return if(work)null else "请使用具体作品或作品分享短链接，不支持主页"
    }
    fun canonical(url:String):String{
        val u=url.toHttpUrlOrNull()?:return url.trim()
        // Every X-family host becomes x.com/i/status/<id>, so copies of one post from different
        // mirror hosts collapse into one.
        statusId(url).takeIf{it.isNotBlank()}?.let{return "https://x.com/i/status/$it"}
        val path=u.pathSegments.filter{it.isNotBlank()}
        if(hostIs(u.host,listOf("douyin.com","iesdouyin.com"))){
            path.indexOfFirst{it=="video"||it=="note"}.takeIf{it>=0&&it+1<path.size}?.let{return "https://www.douyin.com/video/${path[it+1]}"}
            u.queryParameter("modal_id")?.takeIf{it.matches(Regex(""))}?.let{return "https://www.douyin.com/video/$it"}
        }
        return "https://"+u.host.removePrefix("")+u.encodedPath.trimEnd(*charArrayOf())
    }
    fun batch(text:String):List<String>{
        // With no URL found, the whole trimmed text is checked as one link, so the call fails
        // instead of returning an empty list.
        val urls=extractUrls(text).ifEmpty{listOf(text.trim())}
        if(urls.size>100)throw ApiException("一次最多 100 条作品链接")
        // One bad link fails the whole batch with that link's message.
        urls.forEach{workLinkError(it)?.let{e->throw ApiException(e)}}
        // Keeps the first link as the user pasted it for each canonical form, not the canonical
        // string itself.
        return urls.distinctBy(::canonical)
    }
    fun referer(platform:String,pageUrl:String)=when{
        platform.contains("douyin",true)||platform.contains("")->"https://www.douyin.com/"
        platform.contains("kuaishou",true)||platform.contains("")->"https://www.kuaishou.com/"
        isTwitter(pageUrl)->""
        else->pageUrl.toHttpUrlOrNull()?.let{"${it.scheme}://${it.host}/"} ?: ""
    }
    /**
     * Children come from "media", or from "pieces" if there is no "media". An item needs either
     * children or a parseable url, otherwise the whole decode fails.
     */
    private fun decodeMedia(o:JSONObject):MediaItem{
        val nested=o.optJSONArray("media")?:o.optJSONArray("pieces")
        val pieces=if(nested==null)emptyList() else (0 until nested.length()).map{decodeMedia(nested.getJSONObject(it))}
        val url=o.optString("url")
        if(pieces.isEmpty()&&url.toHttpUrlOrNull()==null)throw ApiException("解析结果包含无效媒体地址")
        return MediaItem(o.optString("type","video"),url,o.optString("cover"),pieces,o.optString("title"))
    }
    /**
     * The page URL falls back from "page_url" to "pageUrl" and then to the source link.
     */
    fun decode(data:JSONObject,source:String):ParseResult{
        val a=data.optJSONArray("items")?:throw ApiException("")
        val items=(0 until a.length()).map{decodeMedia(a.getJSONObject(it))}
        if(items.isEmpty())throw ApiException("没有可下载的媒体")
        return ParseResult(data.optString("title",""),data.optString("platform"),data.optString("author"),data.optString("cover"),data.optString("avatar"),items,data.optString("page_url").ifBlank{data.optString("pageUrl").ifBlank{source}},source)
    }
}
