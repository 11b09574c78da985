/*
 * Judges whether an email address is likely deliverable in stages: a syntax pattern, then a DNS
 * check for MX or A records on the domain, then an optional external verification service chosen
 * by name. verifyEmail runs these in order and stops at the first failure. A DNS failure counts as
 * invalid. In the external step, a blank key, an unknown service, an HTTP error, an empty body or
 * any exception counts as valid.
 */
package com.ixvotec.autocontact.util

import java.net.URLEncoder
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.Type

private val EMAIL_REGEX = Pattern.compile("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$")

fun syntaxOk(email: String): Boolean = EMAIL_REGEX.matcher(email.trim()).matches()

suspend fun mxOk(domain: String): Boolean = withContext(Dispatchers.IO) {
    try {
        // Resolvers are tried in turn, the last using the system's default servers. An exception
        // from one moves on to the next. While dnsjava's dns.server setting names a server,
        // SimpleResolver() asks it and no other resolver is tried.
        val resolvers = if (System.getProperty("dns.server") != null) listOf(SimpleResolver())
            else listOf(SimpleResolver("8.8.8.8"), SimpleResolver("1.1.1.1"), SimpleResolver())
        for (resolver in resolvers) {
            try {
                resolver.setTimeout(3)
                val mxLookup = Lookup(domain, Type.MX)
                mxLookup.setResolver(resolver)
                val mx = mxLookup.run()
                if (mxLookup.result == Lookup.SUCCESSFUL && mx != null && mx.isNotEmpty()) return@withContext true

                // A domain with no MX record still passes if it has an A record.
                val aLookup = Lookup(domain, Type.A)
                aLookup.setResolver(resolver)
                val a = aLookup.run()
                if (aLookup.result == Lookup.SUCCESSFUL && a != null && a.isNotEmpty()) return@withContext true
            } catch (e: Exception) { }
        }
        return@withContext false
    } catch (e: Exception) {
        return@withContext false
    }
}

// ====== 외부 API 검증 (서드파티) ======
private val httpClient = OkHttpClient()

suspend fun verifyExternalApi(email: String, apiKey: String, apiType: String): Boolean = withContext(Dispatchers.IO) {
    if (apiKey.isBlank()) return@withContext true // 키가 없으면 외부 검증 패스

    // 쿼리 파라미터는 URL 인코딩
    val encodedEmail = URLEncoder.encode(email, "UTF-8")
    val encodedKey = URLEncoder.encode(apiKey, "UTF-8")
    // An unrecognised apiType gives null, and the elvis operator then returns true, so the address
    // passes.
    val url = when (apiType) {
        "Hunter" -> "https://api.hunter.io/v2/email-verifier?email=${encodedEmail}&api_key=${encodedKey}"
        "Emailable" -> "https://api.emailable.com/v1/verify?email=${encodedEmail}&api_key=${encodedKey}"
        "ZeroBounce" -> "https://api.zerobounce.net/v2/validate?api_key=${encodedKey}&email=${encodedEmail}"
        "Kickbox" -> "https://api.kickbox.com/v2/verify?email=${encodedEmail}&apikey=${encodedKey}"
        "EmailListVerify" -> "https://apps.emaillistverify.com/api/verifyEmail?secret=${encodedKey}&email=${encodedEmail}"
        "Abstract" -> "https://emailvalidation.abstractapi.com/v1/?api_key=${encodedKey}&email=${encodedEmail}"
        else -> null
    } ?: return@withContext true

    try {
        val request = Request.Builder().url(url).build()
        // use closes the response. A non-2xx status or a missing body counts as valid.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use true
            val body = response.body?.string() ?: return@use true
            
            // This service replies in plain text rather than JSON, so it is checked before
            // parsing.
            if (apiType == "EmailListVerify") {
                return@use body.trim().lowercase() == "ok"
            }
            
            val json = JSONObject(body)
            
            // 서비스별 응답 필드로 유효 여부 판정
            when (apiType) {
                "Hunter" -> json.optJSONObject("data")?.optString("status") == "valid"
                "Emailable" -> json.optString("state") == "deliverable"
                "ZeroBounce" -> json.optString("status") == "valid"
                "Kickbox" -> json.optString("result") == "deliverable"
                "Abstract" -> json.optString("deliverability") == "DELIVERABLE"
                else -> true
            }
        }
    } catch (e: Exception) {
        true // API 오류 시 통과 처리(Fail-Open)
    }
}

suspend fun verifyEmail(email: String, useMx: Boolean = true, apiKey: String = "", apiType: String = ""): Boolean {
    val e = email.trim()
    if (e.isBlank()) return false
    if (!syntaxOk(e)) return false
    if (useMx) {
        val at = e.lastIndexOf("@")
        if (at <= 0 || at >= e.length - 1) return false
        val domain = e.substring(at + 1)
        if (!mxOk(domain)) return false
    }
    // MX 통과 후 외부 API 검증
    if (apiKey.isBlank()) return true
    // Passes the trimmed address, not the raw input.
    return verifyExternalApi(e, apiKey, apiType)
}
