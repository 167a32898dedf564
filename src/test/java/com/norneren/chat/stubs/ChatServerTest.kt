package com.norneren.chat.stubs

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test

/** The chat server replacement over https://chat.example (hosts file, TLS, trust store). */
class ChatServerTest {
    companion object {
        @BeforeClass @JvmStatic fun start() = ChatServer.ensureStarted()
    }

    private val client = OkHttpClient()

    private fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> {
        val rb = Request.Builder().url("https://chat.example$path")
        token?.let { rb.header("Authorization", "Bearer $it") }
        if (body != null) rb.method(method, body.toString().toRequestBody("application/json".toMediaType()))
        client.newCall(rb.build()).execute().use { return it.code to JSONObject(it.body!!.string()) }
    }

    @Test fun loginRegisterAndMessages() {
        val (_, admin) = call("POST", "/api/auth/login", JSONObject().put("identifier", Seed.ADMIN_USERNAME).put("password", Seed.ADMIN_PASSWORD))
        val adminToken = admin.getString("token")
        assertEquals("ADMIN", call("GET", "/api/auth/me", token = adminToken).second.getJSONObject("user").getString("role"))
        val code = call("POST", "/api/referrals/generate", JSONObject(), adminToken).second.getString("code")
        val reg = JSONObject().put("referralCode", "NOPE").put("fullName", "Bea").put("password", "pw123456").put("acceptTerms", true)
        assertEquals(400 to "Invalid referral code", call("POST", "/api/auth/register", reg).let { it.first to it.second.getString("error") })
        val bea = call("POST", "/api/auth/register", reg.put("referralCode", code)).second
        val conv = call("POST", "/api/conversations/create", JSONObject().put("userId", bea.getJSONObject("user").getString("id")), adminToken)
            .second.getString("conversationId")
        call("POST", "/api/messages/send", JSONObject().put("conversationId", conv).put("type", "TEXT").put("content", "hi"), adminToken)
        val msgs = call("GET", "/api/conversations/messages?conversationId=$conv", token = bea.getString("token")).second.getJSONArray("messages")
        assertEquals("hi", msgs.getJSONObject(0).getString("content"))
        assertEquals(401, call("GET", "/api/auth/me", token = "bad").first)
    }
}
