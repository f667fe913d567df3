/*
 * Checks whether a reported platform name fits the user's chosen filter; any other choice falls
 * back to a case-insensitive substring test.
 */
package icu.langyu.wfd

object PlatformNames {
    fun matches(actual:String,chosen:String):Boolean=when(chosen){
        "douyin"->actual.contains("douyin",true)||actual.contains("")
        "kuaishou"->actual.contains("kuaishou",true)||actual.contains("")||actual.contains("",true)
        "twitter"->actual.contains("twitter",true)||actual.equals("",true)
        else->actual.contains(chosen,true)
    }
}
