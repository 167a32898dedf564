/*
 * Talks to the backend's chat, betting, auth, payment, update and chart PHP endpoints over one
 * shared OkHttp client, and turns their JSON replies into app models such as ChatMessage,
 * MatkaMarket, AuthResponse and GameRatesData. Every network method walks the same host order: the
 * remembered activeBase first, then the other candidateBases. It moves on only when an attempt
 * throws, and writes activeBase back on the first attempt that completes, so later calls start at
 * the host that last worked. Shared state lives in @Volatile fields: the preferred base, a failure
 * streak that getChatHistory and getConversations feed and getNextPollDelayMs turns into a polling
 * delay, and caches for markets, conversations, rates, support phone and user name. Read methods
 * fall back to those caches or to the built-in default lists, while write methods report problems
 * through Result or by throwing. All requests use blocking execute(), so they must not run on
 * Android's main thread.
 */
package com.norneren.chat.data

import android.util.Log
import com.norneren.chat.ui.MatkaMarket
import com.norneren.chat.ui.StagedBetItem
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * As a singleton object, its fields are shared by every caller in the process, so a host switch,
 * cache refresh or counted failure from one call is seen by all later calls on any thread.
 */
object ChatSyncBridge {
    // Candidate API bases, tried in order until one responds. The working host
    // is remembered in [activeBase] and tried first on every later request.
    private val candidateBases: List<String> = listOf(
        "https://api.backend.example/api",
        "https://api.backend.example/api"
    ).filter { it.isNotBlank() }.distinct()

    /**
     * activeBase starts at the first entry of candidateBases, and first() throws
     * NoSuchElementException during object initialisation if filtering left the list empty, so at
     * least one non-blank base must be listed. filter drops blank entries and distinct drops
     * repeats, so each host appears once in the per-call try order.
     */
    @Volatile
    private var activeBase: String = candidateBases.first()

    /**
     * Returns the base that last completed a request; it changes after a fallback host succeeds,
     * and before any request it is the first candidate.
     */
    fun getBaseUrl(): String = activeBase

    // Backoff for the periodic chat sync loops: after repeated failures polling
    // slows down (up to a cap) instead of retrying every few seconds.
    @Volatile
    private var syncFailureStreak: Int = 0

    /**
     * Within this object it is called by getChatHistory and getConversations after a fully parsed
     * reply; zeroing the streak makes the next getNextPollDelayMs return baseMs.
     */
    fun recordSyncSuccess() {
        syncFailureStreak = 0
    }

    /**
     * The streak stops at 6 although getNextPollDelayMs uses at most 5, so streaks of 5 and 6 give
     * the same delay; a null error logs its message as "null".
     */
    fun recordSyncFailure(error: Throwable? = null) {
        if (syncFailureStreak < 6) syncFailureStreak++
        Log.w("ChatSyncBridge", "Chat sync failure streak=$syncFailureStreak: ${error?.message}")
    }

    /**
     * Same effect as recordSyncSuccess without a request having succeeded: the next
     * getNextPollDelayMs returns baseMs again.
     */
    fun resetSyncBackoff() {
        syncFailureStreak = 0
    }

    /** Exponential backoff with jitter; healthy => baseMs, flaky => up to maxMs. */
    fun getNextPollDelayMs(baseMs: Long = 3_000L, maxMs: Long = 60_000L): Long {
        // Trace with the defaults: streak 1 gives 3,000*2 plus 0..1,000 jitter, so 6,000-7,000 ms;
        // streak 4 gives 48,000-49,000 ms; streak 5 gives over 96,000, which coerceIn clamps to
        // 60,000. The range 0..1_000 is inclusive, so the jitter can be exactly 1,000. coerceIn
        // throws IllegalArgumentException if baseMs exceeds maxMs, so callers must keep baseMs <=
        // maxMs.
        if (syncFailureStreak <= 0) return baseMs
        val exp = minOf(syncFailureStreak, 5)
        val multiplier = 1L shl exp // 2,4,8,16,32
        val jitter = (0..1_000).random()
        return (baseMs * multiplier + jitter).coerceIn(baseMs, maxMs)
    }

    // Shared HTTP client using the custom resolver plus the header and CDN interceptors.
    private val client: OkHttpClient = OkHttpClient.Builder()
        .dns(NorneRenDns.INSTANCE)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        // Adds the User-Agent and client headers to every request that lacks them.
        .addInterceptor { chain ->
            val original = chain.request()
            // OkHttp runs application interceptors in the order they were added, so these headers
            // are present before the CDN interceptor and the network see the request. Requests
            // that already set both headers, as getOpenMarkets does, pass through unchanged.
            val needsUa = original.header("User-Agent").isNullOrBlank()
            val needsClient = original.header("X-NorneRen-Client").isNullOrBlank()
            // A new Request is built only when at least one header is missing, because Request is
            // immutable; otherwise the original object goes on as it is.
            val request = if (needsUa || needsClient) {
                original.newBuilder().apply {
                    if (needsUa) header("User-Agent", "NORNEREN-Mobile/1.0.97 (Android; Linux; OkHttp)")
                    if (needsClient) header("X-NorneRen-Client", "ANDROID")
                }.build()
            } else original
            chain.proceed(request)
        }
        .addInterceptor(HostingerCdnInterceptor)
        .build()

    // 2. Fetch active open games from PHP Backend
    fun getOpenMarkets(): List<MatkaMarket> {
        // Two-tier fallback:
        //   Tier 1: chat_sync.php?action=get_open_markets (primary, rich payload)
        //   Tier 2: ajax/fetch_games.php (lightweight compat route)
        // We try each base in order and treat empty results as a failure so we keep
        // probing secondary hosts before falling back to the cached/default list.
        var lastError: Exception? = null
        // Each pass tries the rich chat_sync.php listing and, only if that yields no markets, the
        // fetch_games.php listing on the same base. A base where both tiers produce nothing is
        // turned into a failure by the IOException below, so the next base is probed. The first
        // non-empty list replaces cachedMarkets and is returned. If every base fails, the caller
        // gets cachedMarkets, or defaultMarkets when nothing was cached, so network and parse
        // errors never reach the caller, and this method never touches the sync backoff.
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                // Shared by both tiers: the fallback runs only while this is still empty. If a
                // parse error hits mid-array in tier 1, the entries added so far stay, and tier 2
                // is skipped.
                val markets = mutableListOf<MatkaMarket>()
                // This inner try keeps a tier-1 network error or malformed JSON from aborting the
                // pass, so control can still reach tier 2.
                try {
                    val request = Request.Builder()
                        .url("$base/chat_sync.php?action=get_open_markets")
                        .header("User-Agent", "NORNEREN-Mobile/1.0.97 (Android; Linux; OkHttp)")
                        .header("X-NorneRen-Client", "ANDROID")
                        .get()
                        .build()

                    // use closes the response even when parsing throws, so a failed attempt still
                    // releases its connection.
                    client.newCall(request).execute().use { response ->
                        val bodyString = response.body?.string() ?: ""
                        // A non-2xx status or a body that begins with "<" after trimming (an HTML
                        // page) is ignored silently, leaving markets empty so tier 2 runs.
                        if (response.isSuccessful && !bodyString.trimStart().startsWith("<")) {
                            val json = JSONObject(bodyString)
                            // return@use only leaves the use block; markets stays empty and the
                            // fallback runs.
                            val data = json.optJSONObject("data") ?: return@use
                            val marketsArray = data.optJSONArray("markets") ?: return@use
                            // optInt, optString and optBoolean substitute 0, empty text and false
                            // for missing keys, so an entry without game_id still becomes a market
                            // with id 0.
                            for (i in 0 until marketsArray.length()) {
                                val obj = marketsArray.getJSONObject(i)
                                markets.add(
                                    MatkaMarket(
                                        gameId = obj.optInt("game_id"),
                                        name = obj.optString("name"),
                                        isOpenAvailable = obj.optBoolean("is_open_available"),
                                        isCloseAvailable = obj.optBoolean("is_close_available"),
                                        openCountdownSeconds = obj.optInt("open_countdown_seconds"),
                                        closeCountdownSeconds = obj.optInt("close_countdown_seconds"),
                                        statusLabel = obj.optString("status_label")
                                    )
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w("ChatSyncBridge", "Primary get_open_markets failed: ${e.message}")
                }
                if (markets.isEmpty()) {
                    // Tier 2 fallback — host the same base, but hit fetch_games.php instead.
                    val fallbackUrl = if (base.endsWith("/api")) {
                        // Example: a base ending in /api becomes the same host followed by
                        // /ajax/fetch_games.php; removeSuffix removes only the trailing /api.
                        base.removeSuffix("/api") + "/ajax/fetch_games.php"
                    } else {
                        "$base/../ajax/fetch_games.php"
                    }
                    try {
                        // Unlike tier 1, this request sets no headers itself; the client
                        // interceptor adds the User-Agent and client headers.
                        val request = Request.Builder().url(fallbackUrl).get().build()
                        client.newCall(request).execute().use { response ->
                            val bodyString = response.body?.string() ?: ""
                            if (response.isSuccessful && !bodyString.trimStart().startsWith("<")) {
                                val json = JSONObject(bodyString)
                                val dataArray = json.optJSONArray("data") ?: return@use
                                for (i in 0 until dataArray.length()) {
                                    val obj = dataArray.getJSONObject(i)
                                    // A missing session defaults to "closed" and a missing
                                    // is_market_open to false, and either one makes both
                                    // availability flags false below.
                                    val session = obj.optString("session", "closed")
                                    val is_market_open = obj.optBoolean("is_market_open", false)
                                    // Availability trace: is_market_open true with session "both"
                                    // opens both sessions, "open" sets only isOpenAvailable and
                                    // "close" only isCloseAvailable; any other session, or
                                    // is_market_open false, gives false for both. This payload has
                                    // no countdowns, so fixed values of 3600 and 7200 seconds are
                                    // used. The name prefers display_name over name, and the label
                                    // falls back to Running or Closed from the open flag.
                                    markets.add(
                                        MatkaMarket(
                                            gameId = obj.optInt("id"),
                                            name = obj.optString("display_name", obj.optString("name")),
                                            isOpenAvailable = is_market_open && (session == "open" || session == "both"),
                                            isCloseAvailable = is_market_open && (session == "close" || session == "both"),
                                            openCountdownSeconds = 3600,
                                            closeCountdownSeconds = 7200,
                                            statusLabel = obj.optString("session_label", if (is_market_open) "Running" else "Closed")
                                        )
                                    )
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.w("ChatSyncBridge", "Fallback fetch_games.php failed: ${e.message}")
                    }
                }
                // Turning an empty result into an exception sends control to the catch below,
                // which logs and moves to the next base instead of accepting an empty list from
                // this one.
                if (markets.isEmpty()) {
                    throw IOException("No markets loaded from backend")
                }
                // Only reached with a non-empty list, so a host is remembered only when it
                // actually supplied markets.
                activeBase = base
                if (markets.isNotEmpty()) {
                    // The cache is replaced by this whole list. getCachedMarkets and
                    // getCachedOrDefaultMarkets read it, and calls that fail later return it.
                    cachedMarkets = markets
                    return markets
                }
                return cachedMarkets.ifEmpty { defaultMarkets() }
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        // Reached when every base threw; lastError holds only the last base's failure, and that is
        // what gets logged.
        Log.w("ChatSyncBridge", "getOpenMarkets failed: ${lastError?.message}, returning fallback")
        return cachedMarkets.ifEmpty { defaultMarkets() }
    }

    // 3. Fetch chat history and balance (defaults to user id 104)
    fun getChatHistory(userId: Int = 104, token: String = "USER_TOKEN_PLACEHOLDER", isAdmin: Boolean = false): Pair<Double, List<ChatMessage>> {
        // Returns the wallet balance paired with chat messages already mapped for display from the
        // given viewer's side. Any failure on a base (non-2xx status, HTML page, bad JSON) moves
        // to the next base. Only when every base has failed is the streak raised through
        // recordSyncFailure and the last error rethrown, which slows the caller's polling.
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val request = Request.Builder()
                    .url("$base/chat_sync.php?action=get_chat_history&user_id=$userId")
                    .header("Authorization", "Bearer $token")
                    .get()
                    .build()

                // use passes on the block's value; the return@use calls with a Pair are how the
                // early-exit cases produce their results.
                val result = client.newCall(request).execute().use { response ->
                    val bodyString = response.body?.string() ?: ""
                    // The message includes at most the first 120 characters of the body, which
                    // keeps long error pages out of the log and the exception text.
                    if (!response.isSuccessful) {
                        throw IOException("HTTP ${response.code} ${response.message}: ${bodyString.take(120)}")
                    }
                    // trimStart lets whitespace or newlines before an HTML tag still be caught, so
                    // such a body is never handed to JSONObject.
                    if (bodyString.trimStart().startsWith("<")) {
                        throw IOException("Server returned HTML page instead of JSON API response")
                    }
                    val json = JSONObject(bodyString)
                    // An absent data object is not an error: the call still counts as a successful
                    // sync below, with zero balance and no messages.
                    val data = json.optJSONObject("data") ?: return@use Pair(0.0, emptyList<ChatMessage>())

                    // Defaults to 0.0 when wallet_balance is missing or not numeric.
                    val wallet = data.optDouble("wallet_balance", 0.0)
                    val supportPhone = data.optString("support_phone")
                    // Blank values never overwrite the cached support phone or user name, so a
                    // reply that omits them keeps what an earlier call or updateProfile stored.
                    if (supportPhone.isNotBlank()) {
                        cachedSupportPhone = supportPhone
                    }
                    val syncedUsername = data.optString("username")
                    if (syncedUsername.isNotBlank()) {
                        cachedUserName = syncedUsername
                    }

                    // The balance is still returned when the messages array is missing.
                    val messagesArray = data.optJSONArray("messages") ?: return@use Pair(wallet, emptyList<ChatMessage>())
                    val messagesList = mutableListOf<ChatMessage>()

                    for (i in 0 until messagesArray.length()) {
                        val obj = messagesArray.getJSONObject(i)
                        val senderType = obj.optString("sender_type", "user")
                        // Ownership depends on the viewer. An admin viewer owns messages whose
                        // sender_type is admin, and a player owns those marked user, compared
                        // case-insensitively; a missing sender_type counts as user.
                        val isSelf = if (isAdmin) {
                            senderType.equals("admin", ignoreCase = true)
                        } else {
                            senderType.equals("user", ignoreCase = true)
                        }
                        // Uppercasing makes "bet_slip" and "BET_SLIP" both match the slip check
                        // below; a missing type becomes "TEXT".
                        val type = obj.optString("message_type", "text").uppercase()
                        var content = obj.optString("content")
                        val slipStatus = obj.optString("slip_status")
                        // A missing or JSON-null bet_slip_id, and any value of zero or below, all
                        // map to null; optInt also yields 0 for non-numeric text, so that becomes
                        // null too.
                        val serverSlipId = if (!obj.has("bet_slip_id") || obj.isNull("bet_slip_id")) {
                            null
                        } else {
                            obj.optInt("bet_slip_id").takeIf { it > 0 }
                        }
                        // Android's org.json optString turns a JSON null into the text "null", so
                        // that literal is filtered out along with blanks.
                        val safeBalanceAfter = obj.optString("safe_balance_after").takeIf { it.isNotBlank() && it != "null" }
                        val rawDeliveryStatus = obj.optString("delivery_status", "sent").lowercase()
                        // Only "delivered" and "read" count as delivered, and only "read" counts
                        // as seen; the default "sent" or any other value leaves both false.
                        val isDelivered = rawDeliveryStatus == "delivered" || rawDeliveryStatus == "read"

                        // Slip messages get a status line added to their text. Example:
                        // slip_status "Confirmed" with safe_balance_after "250.00" adds "\nStatus:
                        // GAME OK\nSafe Balance: ₹250.00" after the content. An unknown status
                        // such as "pending_approval" shows WAITING APPROVAL, and a blank status
                        // leaves the content unchanged.
                        if (type == "BET_SLIP" && slipStatus.isNotBlank()) {
                            val pretty = when (slipStatus.lowercase()) {
                                "confirmed" -> "GAME OK"
                                "rejected" -> "REJECTED BY BOOKIE"
                                "cancelled" -> "CANCELLED BY BOOKIE"
                                else -> "WAITING APPROVAL"
                            }
                            val safeBalanceText = safeBalanceAfter?.let { "\nSafe Balance: ₹$it" } ?: ""
                            content = "$content\nStatus: $pretty$safeBalanceText"
                        }

                        // The label depends only on sender_type, not on the viewer: every sender
                        // other than admin, including unknown types, shows as Player #userId
                        // unless it is the viewer's own message.
                        val senderLabel = if (senderType.equals("admin", ignoreCase = true)) "👑 Sri Hari Official Bookie" else "Player #$userId"

                        // The ids are built on the client. A message without an id becomes
                        // "msg-0"; an admin viewer files everything under the per-player
                        // conversation, and a player files everything under the shared bookie
                        // conversation.
                        val msg = ChatMessage(
                            id = "msg-${obj.optInt("id")}",
                            conversationId = if (isAdmin) "conv_user_${userId}_admin" else "conv_bookie_admin",
                            senderId = if (senderType.equals("admin", ignoreCase = true)) "admin_bookie" else "user_$userId",
                            senderName = if (isSelf) "You" else senderLabel,
                            type = type,
                            content = content,
                            createdAt = obj.optString("sent_at"),
                            mine = isSelf,
                            delivered = isDelivered,
                            seen = rawDeliveryStatus == "read",
                            betSlipId = serverSlipId,
                            slipStatus = slipStatus,
                            safeBalanceAfter = safeBalanceAfter
                        )
                        messagesList.add(msg)
                    }
                    Pair(wallet, messagesList)
                }
                // The host and the streak are updated only after the whole body has parsed, so a
                // reply that breaks mid-parse counts as a failure of that base.
                activeBase = base
                recordSyncSuccess()
                return result
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        val error = lastError ?: IllegalStateException("All API endpoints unreachable")
        recordSyncFailure(error)
        throw error
    }

    /**
     * Sends staged bet items as one slip and returns a ChatMessage built locally for the sender's
     * view. Every error, including a success:false reply, ends up as Result.failure from
     * runCatching. The rejection is thrown inside the per-base try, so it is handled like a
     * network failure: the slip is posted to the next base before the call gives up, and the
     * Result carries the last base's message.
     */
    fun createBetSlip(
        market: MatkaMarket,
        session: String,
        items: List<StagedBetItem>,
        userId: Int = 104,
        token: String = "USER_TOKEN_PLACEHOLDER"
    ): Result<ChatMessage> {
        return runCatching {
            var lastError: Exception? = null
            for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
                try {
                    // The items JSON is rebuilt on every pass, and an item with a blank digit2
                    // sends no digit2 key at all.
                    val itemsArray = JSONArray()
                    for (item in items) {
                        val itemJson = JSONObject()
                        itemJson.put("sub_game_id", item.subGameId)
                        itemJson.put("number", item.number)
                        if (item.digit2.isNotBlank()) {
                            itemJson.put("digit2", item.digit2)
                        }
                        itemJson.put("amount", item.amount)
                        itemsArray.put(itemJson)
                    }
                    // The whole items array travels as one form field of JSON text, alongside the
                    // user, game and session fields; userId also appears in the query string.
                    val form = FormBody.Builder()
                        .add("user_id", userId.toString())
                        .add("game_id", market.gameId.toString())
                        .add("session", session)
                        .add("items", itemsArray.toString())
                        .build()
                    val request = Request.Builder()
                        .url("$base/chat_sync.php?action=create_bet_slip&user_id=$userId")
                        .header("Authorization", "Bearer $token")
                        .post(form)
                        .build()
                    val message = client.newCall(request).execute().use { response ->
                        val bodyString = response.body?.string() ?: ""
                        // There is no status check here: the body is parsed whatever the HTTP
                        // code, so an error page that is not JSON throws JSONException and the
                        // next base is tried.
                        val json = JSONObject(bodyString)
                        if (!json.optBoolean("success")) {
                            throw IllegalStateException(json.optString("message", "Bet slip creation failed"))
                        }
                        // getJSONObject throws when data is missing, so a success reply without
                        // data still fails this base.
                        val data = json.getJSONObject("data")
                        // The message is built locally, not read back. The time is the device
                        // clock in ISO-8601 UTC from Instant.now(), the status starts as
                        // pending_approval (a value getChatHistory's mapping would label WAITING
                        // APPROVAL), and mine and delivered are both true.
                        ChatMessage(
                            id = "slip-${data.optInt("slip_id")}",
                            conversationId = "conv_bookie_admin",
                            senderId = "user_$userId",
                            senderName = "You",
                            type = "BET_SLIP",
                            content = data.optString("summary"),
                            createdAt = Instant.now().toString(),
                            mine = true,
                            delivered = true,
                            seen = false,
                            betSlipId = data.optInt("slip_id"),
                            slipStatus = "pending_approval"
                        )
                    }
                    activeBase = base
                    // return@runCatching hands the message out of the loop as the Result's success
                    // value.
                    return@runCatching message
                } catch (e: Exception) {
                    Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                    lastError = e
                    continue
                }
            }
            // Reached only when every base failed; throwing here lets runCatching turn the error
            // into Result.failure instead of passing it to the caller.
            throw lastError ?: IllegalStateException("All API endpoints unreachable")
        }
    }

    /**
     * Sends a player's text to the shared bookie conversation. As in createBetSlip, a
     * success:false reply is retried on the next base, and every failure returns as
     * Result.failure. The returned message echoes the given content, takes its time from the
     * device clock and starts undelivered; only its id comes from the server's message_id, and a
     * reply without data fails this base.
     */
    fun sendDirectMessage(content: String, userId: Int = 104, token: String = "USER_TOKEN_PLACEHOLDER"): Result<ChatMessage> {
        return runCatching {
            var lastError: Exception? = null
            for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
                try {
                    val form = FormBody.Builder()
                        .add("user_id", userId.toString())
                        .add("content", content)
                        .add("message_type", "text")
                        .build()
                    val request = Request.Builder()
                        .url("$base/chat_sync.php?action=send_message&user_id=$userId")
                        .header("Authorization", "Bearer $token")
                        .post(form)
                        .build()
                    val message = client.newCall(request).execute().use { response ->
                        val bodyString = response.body?.string() ?: ""
                        val json = JSONObject(bodyString)
                        if (!json.optBoolean("success")) {
                            throw IllegalStateException(json.optString("message", "Message sending failed"))
                        }
                        ChatMessage(
                            id = "msg-${json.getJSONObject("data").optInt("message_id")}",
                            conversationId = "conv_bookie_admin",
                            senderId = "user_$userId",
                            senderName = "You",
                            type = "TEXT",
                            content = content,
                            createdAt = Instant.now().toString(),
                            mine = true,
                            delivered = false,
                            seen = false
                        )
                    }
                    activeBase = base
                    return@runCatching message
                } catch (e: Exception) {
                    Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                    lastError = e
                    continue
                }
            }
            throw lastError ?: IllegalStateException("All API endpoints unreachable")
        }
    }

    /**
     * Fetches the admin inbox and maps each conversation row, with its optional latest pending
     * slip, into AdminConversation. A missing success flag counts as success, while an explicit
     * false is thrown as IOException and the next base is tried. Like getChatHistory it updates
     * the sync streak, recording a failure and rethrowing only after every base has failed.
     */
    fun getConversations(token: String = "ADMIN_TOKEN_PLACEHOLDER"): List<AdminConversation> {
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val request = Request.Builder()
                    .url("$base/chat_sync.php?action=get_conversations")
                    .header("Authorization", "Bearer $token")
                    .get()
                    .build()

                val result: List<AdminConversation> = client.newCall(request).execute().use { response ->
                    val bodyString = response.body?.string() ?: ""
                    if (!response.isSuccessful) {
                        throw IOException("HTTP ${response.code} ${response.message}: ${bodyString.take(120)}")
                    }
                    if (bodyString.trimStart().startsWith("<")) {
                        throw IOException("Server returned HTML page instead of JSON API response")
                    }
                    val json = JSONObject(bodyString)
                    if (!json.optBoolean("success", true)) {
                        throw IOException(json.optString("message", "Failed to fetch conversations"))
                    }
                    // Missing data or conversations returns the last cached list, which is empty
                    // if nothing was ever stored; the host still counts as working.
                    val data = json.optJSONObject("data")
                        ?: return@use cachedConversations.ifEmpty { emptyList<AdminConversation>() }
                    val conversationsArray = data.optJSONArray("conversations")
                        ?: return@use cachedConversations.ifEmpty { emptyList<AdminConversation>() }
                    val conversations = mutableListOf<AdminConversation>()
                    for (i in 0 until conversationsArray.length()) {
                        val obj = conversationsArray.getJSONObject(i)
                        // Rows without latest_pending_slip get a null slip; missing slip fields
                        // default to 0, empty text, 0.0 and "Matka".
                        val slip = obj.optJSONObject("latest_pending_slip")?.let { slipObj ->
                            AdminPendingSlip(
                                slipObj.optInt("id"),
                                slipObj.optString("slip_number"),
                                slipObj.optString("summary"),
                                slipObj.optDouble("total_amount", 0.0),
                                slipObj.optString("game_title", "Matka")
                            )
                        }
                        conversations.add(
                            AdminConversation(
                                obj.optInt("user_id"),
                                obj.optString("username", "Player"),
                                obj.optString("mobile_number", ""),
                                obj.optDouble("wallet_balance", 0.0),
                                obj.optInt("unread_count", 0),
                                obj.optInt("pending_slips_count", 0),
                                obj.optString("last_message", ""),
                                obj.optString("last_message_time", ""),
                                obj.optString("last_message_type", "text"),
                                slip
                            )
                        )
                    }
                    // An empty list is returned but does not replace the cache, so
                    // getCachedConversations keeps the last non-empty inbox.
                    if (conversations.isNotEmpty()) {
                        cachedConversations = conversations
                    }
                    conversations
                }
                activeBase = base
                recordSyncSuccess()
                return result
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        val error = lastError ?: IllegalStateException("All API endpoints unreachable")
        recordSyncFailure(error)
        throw error
    }

    /**
     * Sends an admin decision on a slip. The same action value goes out as both the action and
     * decision form fields, while the query string's action names the endpoint. Success yields
     * Result.success(true). A success:false reply is thrown inside the loop, so it is retried on
     * the next base and, if every base fails, returned as Result.failure with the last message.
     */
    fun actionBetSlip(slipId: Int, action: String, reason: String = "", token: String = "ADMIN_TOKEN_PLACEHOLDER"): Result<Boolean> {
        return runCatching {
            var lastError: Exception? = null
            for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
                try {
                    val form = FormBody.Builder()
                        .add("slip_id", slipId.toString())
                        .add("action", action)
                        .add("decision", action)
                        .add("reason", reason)
                        .build()
                    val request = Request.Builder()
                        .url("$base/chat_sync.php?action=action_bet_slip")
                        .header("Authorization", "Bearer $token")
                        .post(form)
                        .build()
                    client.newCall(request).execute().use { response ->
                        val bodyString = response.body?.string() ?: ""
                        val json = JSONObject(bodyString)
                        if (!json.optBoolean("success")) throw IllegalStateException(json.optString("message", "Action failed"))
                    }
                    activeBase = base
                    return@runCatching true
                } catch (e: Exception) {
                    Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                    lastError = e
                    continue
                }
            }
            throw lastError ?: IllegalStateException("All API endpoints unreachable")
        }
    }

    /**
     * Renames the user, sending the new name as both name and username. On success cachedUserName
     * takes the server's data.username, or newName when data or that key is missing. The call uses
     * blocking execute(), so marking it suspend does not move it off the calling thread.
     */
    suspend fun updateProfile(userId: Int, newName: String, token: String): Result<String> {
        return runCatching {
            var lastError: Exception? = null
            for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
                try {
                    val form = FormBody.Builder()
                        .add("user_id", userId.toString())
                        .add("name", newName)
                        .add("username", newName)
                        .build()
                    val request = Request.Builder()
                        .url("$base/chat_sync.php?action=update_profile")
                        .header("Authorization", "Bearer $token")
                        .post(form)
                        .build()
                    client.newCall(request).execute().use { response ->
                        val bodyString = response.body?.string() ?: ""
                        val json = JSONObject(bodyString)
                        if (!json.optBoolean("success")) throw IllegalStateException(json.optString("message", "Profile update failed"))
                        // optString with newName as its fallback covers a missing key, and the
                        // elvis operator covers a missing data object.
                        val updatedName = json.optJSONObject("data")?.optString("username", newName) ?: newName
                        cachedUserName = updatedName
                        activeBase = base
                        // This non-local return leaves both use and runCatching; use is inline, so
                        // the response is still closed first.
                        return@runCatching updatedName
                    }
                } catch (e: Exception) {
                    Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                    lastError = e
                    continue
                }
            }
            throw lastError ?: IllegalStateException("All API endpoints unreachable")
        }
    }

    /**
     * Sends an admin's text to one player. The message is tagged with the per-player conversation
     * id and the admin sender, and marked mine because the admin wrote it. Unlike
     * sendDirectMessage, it takes its time from the server's sent_at when present.
     */
    fun sendAdminMessage(userId: Int, content: String, token: String = "ADMIN_TOKEN_PLACEHOLDER"): Result<ChatMessage> {
        return runCatching {
            var lastError: Exception? = null
            for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
                try {
                    val form = FormBody.Builder()
                        .add("user_id", userId.toString())
                        .add("content", content)
                        .add("message_type", "text")
                        .build()
                    val request = Request.Builder()
                        .url("$base/chat_sync.php?action=send_message&user_id=$userId")
                        .header("Authorization", "Bearer $token")
                        .post(form)
                        .build()
                    val message = client.newCall(request).execute().use { response ->
                        val bodyString = response.body?.string() ?: ""
                        val json = JSONObject(bodyString)
                        if (!json.optBoolean("success")) {
                            throw IllegalStateException(json.optString("message", "Message sending failed"))
                        }
                        // A success reply without data throws here and sends the message to the
                        // next base.
                        val data = json.getJSONObject("data")
                        ChatMessage(
                            id = "msg-${data.optInt("message_id")}",
                            conversationId = "conv_user_${userId}_admin",
                            senderId = "admin_bookie",
                            senderName = "👑 Sri Hari Official Bookie",
                            type = "TEXT",
                            content = content,
                            createdAt = data.optString("sent_at", Instant.now().toString()),
                            mine = true,
                            delivered = false,
                            seen = false
                        )
                    }
                    activeBase = base
                    return@runCatching message
                } catch (e: Exception) {
                    Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                    lastError = e
                    continue
                }
            }
            throw lastError ?: IllegalStateException("All API endpoints unreachable")
        }
    }

    /**
     * Tells the server the admin has read a player's conversation. Any completed HTTP exchange
     * counts, whatever its status, because the response is closed unread. Only exceptions move to
     * the next base, and runCatching discards the final one, so the caller gets no signal either
     * way.
     */
    fun markConversationRead(userId: Int, token: String = "ADMIN_TOKEN_PLACEHOLDER") {
        // Best effort: failures are swallowed.
        runCatching {
            var lastError: Exception? = null
            for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
                try {
                    val request = Request.Builder()
                        .url("$base/chat_sync.php?action=mark_read&user_id=$userId")
                        .header("Authorization", "Bearer $token")
                        .get()
                        .build()
                    // close() frees the response and its connection; nothing from the body is
                    // needed.
                    client.newCall(request).execute().close()
                    activeBase = base
                    return@runCatching
                } catch (e: Exception) {
                    Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                    lastError = e
                    continue
                }
            }
            throw lastError ?: IllegalStateException("All API endpoints unreachable")
        }
    }

    /**
     * Support number shown to players. getChatHistory replaces it whenever the server sends a
     * non-blank support_phone; otherwise the built-in default stays.
     */
    @Volatile
    var cachedSupportPhone: String = "9000000000"

    /**
     * Empty until getChatHistory receives a non-blank username or updateProfile succeeds, so
     * callers must handle the empty value.
     */
    @Volatile
    var cachedUserName: String = ""

    // Markets from the last successful backend fetch.
    @Volatile
    private var cachedMarkets: List<MatkaMarket> = emptyList()

    /**
     * Last non-empty admin inbox from getConversations; it is returned by getCachedConversations
     * and used when a reply lacks the conversations data.
     */
    @Volatile
    private var cachedConversations: List<AdminConversation> = emptyList()
    /**
     * Plain reads of the caches that never start a request: getCachedMarkets may return an empty
     * list, where getCachedOrDefaultMarkets substitutes the defaults.
     */
    fun getCachedConversations(): List<AdminConversation> = cachedConversations
    fun getCachedMarkets(): List<MatkaMarket> = cachedMarkets
    fun getCachedOrDefaultMarkets(): List<MatkaMarket> =
        cachedMarkets.ifEmpty { defaultMarkets() }

    // Offline fallback market list, used when nothing has been cached yet.
    fun defaultMarkets(): List<MatkaMarket> = listOf(
        MatkaMarket(38, "KARNATAKA DAY", false, false, 0, 0, "Closed"),
        MatkaMarket(39, "MILAN MORNING", false, false, 0, 0, "Closed"),
        MatkaMarket(40, "SRIDEVI DAY", false, false, 0, 0, "Closed"),
        MatkaMarket(41, "TIME BAJAR DAY", false, false, 0, 0, "Closed"),
        MatkaMarket(42, "MADHUR DAY", false, false, 0, 0, "Closed"),
        MatkaMarket(43, "MILAN DAY", true, true, 3600, 7200, "Running"),
        MatkaMarket(44, "RAJDHANI DAY", true, true, 5400, 9000, "Running"),
        MatkaMarket(45, "SUPREME DAY", true, true, 7200, 10800, "Running"),
        MatkaMarket(46, "KALYAN", true, true, 9000, 14400, "Running"),
        MatkaMarket(52, "MILAN NIGHT", true, true, 21600, 27000, "Running"),
        MatkaMarket(53, "RAJDHANI NIGHT", true, true, 23400, 28800, "Running"),
        MatkaMarket(54, "KALYAN NIGHT", true, true, 25200, 30600, "Running"),
        MatkaMarket(55, "MAIN BAZAR", true, true, 27000, 32400, "Running")
    )

    /**
     * Offline rates. Each payout is ten times its rate, matching the payouts_for_10 object that
     * getGameRates reads, so sp 140.0 pairs with 1400. getGameRates also returns these when every
     * base throws and nothing is cached.
     */
    fun defaultGameRates(): GameRatesData = GameRatesData(
        ank = 10.0,
        jodi = 100.0,
        sp = 140.0,
        dp = 240.0,
        tp = 600.0,
        ankPayout = 100,
        jodiPayout = 1000,
        spPayout = 1400,
        dpPayout = 2400,
        tpPayout = 6000,
        rateCardText =
            "*\uD83D\uDCAF SHREE HARI ONLINE BOOK*\uD83D\uDCAF\n" +
                "*\uD83C\uDF41ANK 10= 100/-*\n" +
                "*\uD83C\uDF41JODI 10= 1000/-*\n" +
                "*\uD83C\uDF41S.P. 10= 1400/-*\n" +
                "*\uD83C\uDF41D.P. 10= 2400/-*\n" +
                "*\uD83C\uDF41T.P. 10=6000/-*"
    )

    /**
     * Null until getGameRates gets a reply with data; updateGameRates sets it back to null after a
     * successful save, so the next read fetches again.
     */
    @Volatile
    private var cachedRates: GameRatesData? = null

    /**
     * Generic form of the per-base loop: block receives each base in order, the first one that
     * returns without throwing becomes activeBase, and otherwise the last exception is rethrown.
     */
    private fun <T> withRetry(block: (String) -> T): T {
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val out = block(base)
                activeBase = base
                return out
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        throw lastError ?: IllegalStateException("All API endpoints unreachable")
    }

    /**
     * Asks whether a mobile number is registered. The HTTP status is not checked: any JSON reply
     * becomes an AuthResponse, with success and registered false when absent. Only a transport
     * error or a non-JSON body moves to the next base, and when every base fails, the last
     * exception reaches the caller.
     */
    fun checkMobile(mobile: String): AuthResponse {
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val form = FormBody.Builder()
                    .add("mobile", mobile)
                    .build()
                val request = Request.Builder()
                    .url("$base/auth.php?action=check_mobile")
                    .post(form)
                    .build()
                
                return client.newCall(request).execute().use { response ->
                    val bodyString = response.body?.string() ?: ""
                    val json = JSONObject(bodyString)
                    val success = json.optBoolean("success", false)
                    val data = json.optJSONObject("data")
                    // The fallback message depends on the parsed success flag and is used only
                    // when the server sends no message.
                    val message = json.optString("message", if (success) "Mobile checked" else "Failed to check mobile")
                    // Registered stays false both when data is absent and when data lacks the
                    // flag.
                    val isRegistered = data?.optBoolean("registered", false) ?: false
                    
                    // also runs after construction, so activeBase is recorded only once the reply
                    // has parsed into a result.
                    AuthResponse(
                        success = success,
                        message = message,
                        mobileNumber = mobile,
                        isRegistered = isRegistered
                    ).also { activeBase = base }
                }
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        throw lastError ?: IllegalStateException("All API endpoints unreachable")
    }

    /**
     * Requests an OTP for the given purpose, login by default. otpSent simply mirrors the success
     * flag, and a server refusal comes back as an AuthResponse with success false, not as an
     * exception.
     */
    fun sendOtp(mobile: String, purpose: String = "login"): AuthResponse {
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val form = FormBody.Builder()
                    .add("mobile", mobile)
                    .add("purpose", purpose)
                    .build()
                val request = Request.Builder()
                    .url("$base/auth.php?action=send_otp")
                    .post(form)
                    .build()
                
                return client.newCall(request).execute().use { response ->
                    val bodyString = response.body?.string() ?: ""
                    val json = JSONObject(bodyString)
                    val success = json.optBoolean("success", false)
                    AuthResponse(
                        success = success,
                        message = json.optString("message", if (success) "OTP Sent" else "Failed to send OTP"),
                        mobileNumber = mobile,
                        otpSent = success
                    ).also { activeBase = base }
                }
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        throw lastError ?: IllegalStateException("All API endpoints unreachable")
    }

    /**
     * Verifies the OTP and returns the session. When data is missing, token, userId, username and
     * mobileNumber are all null. When data exists without a token, the token is empty text, and a
     * user object without id gives userId 0. Balance falls back to 0.0 in every case.
     */
    fun verifyOtpAndLogin(mobile: String, otp: String, purpose: String = "login"): AuthResponse {
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val form = FormBody.Builder()
                    .add("mobile", mobile)
                    .add("otp", otp)
                    .add("purpose", purpose)
                    .build()
                val request = Request.Builder()
                    .url("$base/auth.php?action=verify_otp")
                    .post(form)
                    .build()
                
                return client.newCall(request).execute().use { response ->
                    val bodyString = response.body?.string() ?: ""
                    val json = JSONObject(bodyString)
                    val success = json.optBoolean("success", false)
                    val data = json.optJSONObject("data")
                    // mobileNumber falls back to the entered number only when a user object exists
                    // without mobile; with no user object it is null.
                    val user = data?.optJSONObject("user")
                    
                    AuthResponse(
                        success = success,
                        message = json.optString("message", if (success) "Login successful" else "Invalid OTP"),
                        token = data?.optString("token"),
                        userId = user?.optInt("id"),
                        username = user?.optString("name"),
                        mobileNumber = user?.optString("mobile", mobile),
                        balance = user?.optDouble("balance", 0.0) ?: 0.0
                    ).also { activeBase = base }
                }
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        throw lastError ?: IllegalStateException("All API endpoints unreachable")
    }

    /**
     * Logs in with an MPIN by posting mobile and mpin to the login action. The reply is mapped
     * exactly like verifyOtpAndLogin, with Invalid MPIN as the fallback failure text.
     */
    fun loginWithMpin(mobile: String, mpin: String): AuthResponse {
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val form = FormBody.Builder()
                    .add("mobile", mobile)
                    .add("mpin", mpin)
                    .build()
                val request = Request.Builder()
                    .url("$base/auth.php?action=login")
                    .post(form)
                    .build()

                return client.newCall(request).execute().use { response ->
                    val bodyString = response.body?.string() ?: ""
                    val json = JSONObject(bodyString)
                    val success = json.optBoolean("success", false)
                    val data = json.optJSONObject("data")
                    val user = data?.optJSONObject("user")

                    AuthResponse(
                        success = success,
                        message = json.optString("message", if (success) "Login successful" else "Invalid MPIN"),
                        token = data?.optString("token"),
                        userId = user?.optInt("id"),
                        username = user?.optString("name"),
                        mobileNumber = user?.optString("mobile", mobile),
                        balance = user?.optDouble("balance", 0.0) ?: 0.0
                    ).also { activeBase = base }
                }
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        throw lastError ?: IllegalStateException("All API endpoints unreachable")
    }

    /**
     * Creates an account from the name, MPIN and OTP in one request. The reply is mapped like
     * verifyOtpAndLogin, except that username falls back to the submitted name when the user
     * object lacks one.
     */
    fun registerUser(mobile: String, name: String, mpin: String, otp: String): AuthResponse {
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val form = FormBody.Builder()
                    .add("mobile", mobile)
                    .add("name", name)
                    .add("mpin", mpin)
                    .add("otp", otp)
                    .build()
                val request = Request.Builder()
                    .url("$base/auth.php?action=register")
                    .post(form)
                    .build()
                
                return client.newCall(request).execute().use { response ->
                    val bodyString = response.body?.string() ?: ""
                    val json = JSONObject(bodyString)
                    val success = json.optBoolean("success", false)
                    val data = json.optJSONObject("data")
                    val user = data?.optJSONObject("user")
                    
                    AuthResponse(
                        success = success,
                        message = json.optString("message", if (success) "Account created" else "Registration failed"),
                        token = data?.optString("token"),
                        userId = user?.optInt("id"),
                        username = user?.optString("name", name),
                        mobileNumber = user?.optString("mobile", mobile),
                        balance = user?.optDouble("balance", 0.0) ?: 0.0
                    ).also { activeBase = base }
                }
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        throw lastError ?: IllegalStateException("All API endpoints unreachable")
    }

    // --- Deposit System APIs ---

    fun getPaymentConfig(): PaymentConfig? {
        // Reads the deposit UPI details. A non-2xx status or missing data returns null at once and
        // still marks this base as working. Only exceptions move to the next base, and when every
        // base throws the result is also null, so null covers both outcomes. Missing fields take
        // built-in defaults, including a minimum deposit of 100.
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val request = Request.Builder()
                    .url("$base/chat_sync.php?action=get_payment_config")
                    .get()
                    .build()
                val result = client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    // A null body becomes empty text, which makes JSONObject throw and sends
                    // control to the next base.
                    val json = JSONObject(response.body?.string() ?: "")
                    val data = json.optJSONObject("data") ?: return@use null
                    val upiId = data.optString("upi_id", "merchant@upi")
                    val upiName = data.optString("upi_name", "SRI HARI")
                    val upiUri = data.optString("upi_uri")
                    val qrUrl = data.optString("qr_url")
                    val minDeposit = data.optInt("min_deposit", 100)
                    PaymentConfig(upiId, upiName, upiUri, qrUrl, minDeposit)
                }
                activeBase = base
                return result
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        return null
    }

    /**
     * Reports a deposit by amount and UTR number, identified by the bearer token instead of a user
     * id. Unlike the bet and message sends, a success:false reply is returned directly as
     * Result.failure and is not retried on another base; only exceptions move on. The amount goes
     * through Double.toString, so 500.0 is sent as "500.0".
     */
    fun submitDeposit(token: String, amount: Double, utrNumber: String, screenshotUrl: String = ""): Result<String> {
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val form = FormBody.Builder()
                    .add("amount", amount.toString())
                    .add("utr_number", utrNumber)
                    .add("screenshot_url", screenshotUrl)
                    .build()
                
                val request = Request.Builder()
                    .url("$base/chat_sync.php?action=submit_deposit")
                    .header("Authorization", "Bearer $token")
                    .post(form)
                    .build()
                
                val result = client.newCall(request).execute().use { response ->
                    val bodyString = response.body?.string() ?: ""
                    val json = JSONObject(bodyString)
                    if (json.optBoolean("success", false)) {
                        Result.success(json.optString("message", "Deposit submitted"))
                    } else {
                        Result.failure(Exception(json.optString("message", "Failed to submit deposit")))
                    }
                }
                activeBase = base
                return result
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        return Result.failure(lastError ?: IllegalStateException("All API endpoints unreachable"))
    }

    /**
     * Sends an admin's approval or rejection of a deposit. It follows submitDeposit's result
     * rules, giving Result.success(true) on success and the server's message, or a generic one, on
     * failure.
     */
    fun actionDeposit(token: String, depositId: Int, action: String, reason: String = ""): Result<Boolean> {
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val form = FormBody.Builder()
                    .add("deposit_id", depositId.toString())
                    .add("action", action)
                    .add("reason", reason)
                    .build()
                
                val request = Request.Builder()
                    .url("$base/chat_sync.php?action=action_deposit")
                    .header("Authorization", "Bearer $token")
                    .post(form)
                    .build()
                
                val result = client.newCall(request).execute().use { response ->
                    val bodyString = response.body?.string() ?: ""
                    val json = JSONObject(bodyString)
                    if (json.optBoolean("success", false)) {
                        Result.success(true)
                    } else {
                        Result.failure(Exception(json.optString("message", "Failed to action deposit")))
                    }
                }
                activeBase = base
                return result
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        return Result.failure(lastError ?: IllegalStateException("All API endpoints unreachable"))
    }

    // --- Withdrawal APIs ---

    fun getWithdrawalConfig(token: String? = null): WithdrawalConfig? {
        // Reads withdrawal windows, limits and any saved bank details. The bearer header is added
        // only for a non-blank token, so the call can also be made without one. Non-2xx or missing
        // data returns null without trying other bases, and null is also the answer when every
        // base throws.
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val requestBuilder = Request.Builder()
                    .url("$base/chat_sync.php?action=get_withdrawal_config")
                    .get()
                if (!token.isNullOrBlank()) requestBuilder.header("Authorization", "Bearer $token")
                val request = requestBuilder.build()
                val result = client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val json = JSONObject(response.body?.string() ?: "")
                    val data = json.optJSONObject("data") ?: return@use null

                    val savedBankDetails = mutableMapOf<String, String>()
                    // Every key of saved_bank_details is copied as text; an absent or empty object
                    // becomes null in the config.
                    data.optJSONObject("saved_bank_details")?.let { details ->
                        for (key in details.keys()) savedBankDetails[key] = details.optString(key)
                    }

                    // Missing keys take defaults: window closed, Sunday off true, minimum
                    // withdrawal 1000 and the fixed window times shown; a blank active_window
                    // becomes null.
                    WithdrawalConfig(
                        isWindowOpen = data.optBoolean("is_window_open", false),
                        activeWindow = data.optString("active_window").takeIf { it.isNotBlank() },
                        isSunday = data.optBoolean("is_sunday", false),
                        sundayOff = data.optBoolean("sunday_off", true),
                        morningWindow = data.optString("morning_window", "10:00 AM - 12:00 PM"),
                        eveningWindow = data.optString("evening_window", "07:00 PM - 08:00 PM"),
                        morningOpen = data.optString("morning_open", "10:00 AM"),
                        morningClose = data.optString("morning_close", "12:00 PM"),
                        eveningOpen = data.optString("evening_open", "07:00 PM"),
                        eveningClose = data.optString("evening_close", "08:00 PM"),
                        minWithdrawal = data.optInt("min_withdrawal", 1000),
                        notice = data.optString("notice"),
                        ruleText = data.optString("rule_text"),
                        savedBankDetails = savedBankDetails.takeIf { it.isNotEmpty() }
                    )
                }
                activeBase = base
                return result
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        return null
    }

    /**
     * Submits a withdrawal request with bank and UPI fields. Every field is sent each time, blank
     * ones as empty text. Results follow submitDeposit's rules: success:false returns
     * Result.failure at once, and exceptions move to the next base.
     */
    fun submitWithdrawal(
        token: String,
        amount: Double,
        mode: String,
        accNo: String,
        ifsc: String,
        holderName: String,
        bankName: String,
        phone: String,
        upiId: String = ""
    ): Result<String> {
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val form = FormBody.Builder()
                    .add("amount", amount.toString())
                    .add("mode", mode)
                    .add("account_number", accNo)
                    .add("ifsc_code", ifsc)
                    .add("account_holder_name", holderName)
                    .add("bank_name", bankName)
                    .add("phone_number", phone)
                    .add("upi_id", upiId)
                    .build()

                val request = Request.Builder()
                    .url("$base/chat_sync.php?action=submit_withdrawal")
                    .header("Authorization", "Bearer $token")
                    .post(form)
                    .build()
                
                val result = client.newCall(request).execute().use { response ->
                    val bodyString = response.body?.string() ?: ""
                    val json = JSONObject(bodyString)
                    if (json.optBoolean("success", false)) {
                        Result.success(json.optString("message", "Withdrawal submitted"))
                    } else {
                        Result.failure(Exception(json.optString("message", "Failed to submit withdrawal")))
                    }
                }
                activeBase = base
                return result
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        return Result.failure(lastError ?: IllegalStateException("All API endpoints unreachable"))
    }

    /**
     * Sends an admin decision on a withdrawal, keyed by withdraw_id; the result rules match
     * actionDeposit.
     */
    fun actionWithdrawal(token: String, withdrawId: Int, action: String, reason: String = ""): Result<Boolean> {
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val form = FormBody.Builder()
                    .add("withdraw_id", withdrawId.toString())
                    .add("action", action)
                    .add("reason", reason)
                    .build()
                
                val request = Request.Builder()
                    .url("$base/chat_sync.php?action=action_withdrawal")
                    .header("Authorization", "Bearer $token")
                    .post(form)
                    .build()
                
                val result = client.newCall(request).execute().use { response ->
                    val bodyString = response.body?.string() ?: ""
                    val json = JSONObject(bodyString)
                    if (json.optBoolean("success", false)) {
                        Result.success(true)
                    } else {
                        Result.failure(Exception(json.optString("message", "Failed to action withdrawal")))
                    }
                }
                activeBase = base
                return result
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        return Result.failure(lastError ?: IllegalStateException("All API endpoints unreachable"))
    }

    // --- Dynamic Game Rates APIs ---
    fun getGameRates(): GameRatesData? {
        // Cached rates short-circuit the request until a saved update clears them.
        cachedRates?.let { return it }

        // Tries each base in turn. A non-2xx reply or one without data returns null and is not
        // cached, while a parsed reply is cached and returned. Only when every base throws does
        // the caller get cachedRates or, failing that, defaultGameRates.
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val request = Request.Builder()
                    .url("$base/chat_sync.php?action=get_game_rates")
                    .header("User-Agent", "NORNEREN-Mobile/1.0.97 (Android; Linux; OkHttp)")
                    .header("X-NorneRen-Client", "ANDROID")
                    .get()
                    .build()

                val result = client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val bodyString = response.body?.string() ?: ""
                    val json = JSONObject(bodyString)
                    val data = json.optJSONObject("data") ?: return@use null
                    // A missing rates or payouts_for_10 object, or a missing key inside one, falls
                    // back per field to the same numbers as defaultGameRates. rateCardText,
                    // however, becomes empty text, not the default card.
                    val rates = data.optJSONObject("rates")
                    val payouts = data.optJSONObject("payouts_for_10")

                    GameRatesData(
                        ank = rates?.optDouble("ank", 10.0) ?: 10.0,
                        jodi = rates?.optDouble("jodi", 100.0) ?: 100.0,
                        sp = rates?.optDouble("sp", 140.0) ?: 140.0,
                        dp = rates?.optDouble("dp", 240.0) ?: 240.0,
                        tp = rates?.optDouble("tp", 600.0) ?: 600.0,
                        ankPayout = payouts?.optInt("ank", 100) ?: 100,
                        jodiPayout = payouts?.optInt("jodi", 1000) ?: 1000,
                        spPayout = payouts?.optInt("sp", 1400) ?: 1400,
                        dpPayout = payouts?.optInt("dp", 2400) ?: 2400,
                        tpPayout = payouts?.optInt("tp", 6000) ?: 6000,
                        rateCardText = data.optString("rate_card_text")
                    )
                }
                // Only a parsed result is cached, so after a null answer the next call goes to the
                // network again.
                if (result != null) cachedRates = result
                activeBase = base
                return result
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        return cachedRates ?: defaultGameRates()
    }

    /**
     * Posts new rates. A saved update clears cachedRates, so getGameRates fetches the new ones.
     */
    fun updateGameRates(
        token: String,
        ank: Double,
        jodi: Double,
        sp: Double,
        dp: Double,
        tp: Double
    ): Result<Boolean> {
        // Sends the admin's five new rates; payouts are not sent. On success cachedRates is
        // cleared inside the response block, so the next getGameRates fetches fresh values, and
        // failures leave the cache as it was. Result rules match submitDeposit.
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val form = FormBody.Builder()
                    .add("ank", ank.toString())
                    .add("jodi", jodi.toString())
                    .add("sp", sp.toString())
                    .add("dp", dp.toString())
                    .add("tp", tp.toString())
                    .build()
                
                val request = Request.Builder()
                    .url("$base/chat_sync.php?action=update_game_rates")
                    .header("Authorization", "Bearer $token")
                    .post(form)
                    .build()
                
                val result = client.newCall(request).execute().use { response ->
                    val bodyString = response.body?.string() ?: ""
                    val json = JSONObject(bodyString)
                    if (json.optBoolean("success", false)) {
                        cachedRates = null
                        Result.success(true)
                    } else {
                        Result.failure(Exception(json.optString("message", "Failed to update rates")))
                    }
                }
                activeBase = base
                return result
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        return Result.failure(lastError ?: IllegalStateException("All API endpoints unreachable"))
    }

    // --- Dynamic Withdrawal Config APIs ---
    fun updateWithdrawalConfig(
        token: String,
        mOpen: String,
        mClose: String,
        eOpen: String,
        eClose: String,
        minWd: Int,
        sundayOff: Boolean,
        notice: String
    ): Result<Boolean> {
        // Sends the admin's new withdrawal windows, minimum and notice. sundayOff goes out as "1"
        // or "0" and the minimum as decimal text. Result rules match submitDeposit, and nothing is
        // cached locally, so getWithdrawalConfig picks up the change on its next call.
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val form = FormBody.Builder()
                    .add("morning_open", mOpen)
                    .add("morning_close", mClose)
                    .add("evening_open", eOpen)
                    .add("evening_close", eClose)
                    .add("min_withdrawal", minWd.toString())
                    .add("sunday_off", if (sundayOff) "1" else "0")
                    .add("notice", notice)
                    .build()
                
                val request = Request.Builder()
                    .url("$base/chat_sync.php?action=update_withdrawal_config")
                    .header("Authorization", "Bearer $token")
                    .post(form)
                    .build()
                
                val result = client.newCall(request).execute().use { response ->
                    val bodyString = response.body?.string() ?: ""
                    val json = JSONObject(bodyString)
                    if (json.optBoolean("success", false)) {
                        Result.success(true)
                    } else {
                        Result.failure(Exception(json.optString("message", "Failed to update withdrawal config")))
                    }
                }
                activeBase = base
                return result
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        return Result.failure(lastError ?: IllegalStateException("All API endpoints unreachable"))
    }

    // --- App auto-update ---
    //
    // GET app_update.php?action=check&package_name=...&version_code=N
    //   → { client_version_code, latest_version_code, latest_version_name,
    //       update_available, force_update, apk_url, notes, title }
    //
    // Returns `null` on any failure (offline, HTTP error, malformed JSON).
    fun checkAppUpdate(packageName: String, versionCode: Int): AppUpdateInfo? {
        // Asks the server whether a newer build exists, appending the package name and version
        // code to the query as given. Missing fields default to the client's own version code and
        // no update, so a sparse reply reads as up to date; non-2xx or missing data returns null.
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val url = "$base/app_update.php?action=check" +
                    "&package_name=" + packageName +
                    "&version_code=" + versionCode
                val request = Request.Builder().url(url).get().build()
                val result = client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val json = JSONObject(response.body?.string() ?: "")
                    val data = json.optJSONObject("data") ?: return@use null
                    AppUpdateInfo(
                        updateAvailable = data.optBoolean("update_available", false),
                        latestVersionCode = data.optInt("latest_version_code", versionCode),
                        latestVersionName = data.optString("latest_version_name", "1.0.0"),
                        forceUpdate = data.optBoolean("force_update", false),
                        apkUrl = data.optString("apk_url"),
                        title = data.optString("title"),
                        notes = data.optString("notes"),
                        clientVersionCode = data.optInt("client_version_code", versionCode)
                    )
                }
                activeBase = base
                return result
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        return null
    }

    // --- Public Chart Endpoints ---
    //
    // Fetches the { id, name, type, subtitle } rows for a chart tab.
    // Returns an empty list on any failure (offline, HTML error page, etc.).
    fun getChartsList(tab: String): List<ChartGameModel> {
        // Lists the chart games for a tab such as main, starline or gali. A non-2xx reply, an HTML
        // page, or a reply without data or games yields an empty list and still marks the base as
        // working; only exceptions try the next base.
        var lastError: Exception? = null
        for (base in listOf(activeBase) + candidateBases.filter { it != activeBase }) {
            try {
                val request = Request.Builder()
                    .url("$base/content.php?action=charts_list&tab=$tab")
                    .header("User-Agent", "NORNEREN-Mobile/1.0.97 (Android; Linux; OkHttp)")
                    .header("X-NorneRen-Client", "ANDROID")
                    .get()
                    .build()
                // An empty list from any of the early exits looks the same to the caller as a tab
                // with no games.
                val result = client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use emptyList<ChartGameModel>()
                    val bodyString = response.body?.string() ?: ""
                    if (bodyString.trimStart().startsWith("<")) return@use emptyList<ChartGameModel>()
                    val payload = JSONObject(bodyString).optJSONObject("data") ?: return@use emptyList<ChartGameModel>()
                    val gamesArray = payload.optJSONArray("games") ?: return@use emptyList<ChartGameModel>()
                    val list = mutableListOf<ChartGameModel>()
                    for (i in 0 until gamesArray.length()) {
                        val obj = gamesArray.getJSONObject(i)
                        // Each row's type defaults to the requested tab, and a missing id becomes
                        // 0.
                        list.add(
                            ChartGameModel(
                                id = obj.optInt("id"),
                                name = obj.optString("name"),
                                type = obj.optString("type", tab),
                                subtitle = obj.optString("subtitle")
                            )
                        )
                    }
                    list
                }
                activeBase = base
                return result
            } catch (e: Exception) {
                Log.w("ChatSyncBridge", "Request to $base failed: ${e.message}, trying next candidate base")
                lastError = e
                continue
            }
        }
        return emptyList()
    }

    // Static fallback chart list per tab; unknown tabs get the main list.
    fun defaultCharts(tab: String): List<ChartGameModel> = when (tab) {
        "starline" -> listOf(
            ChartGameModel(1, "STARLINE 10:00 AM", "starline", "10:00 AM"),
            ChartGameModel(2, "STARLINE 11:00 AM", "starline", "11:00 AM"),
            ChartGameModel(3, "STARLINE 12:00 PM", "starline", "12:00 PM"),
            ChartGameModel(4, "STARLINE 01:00 PM", "starline", "01:00 PM"),
            ChartGameModel(5, "STARLINE 02:00 PM", "starline", "02:00 PM"),
            ChartGameModel(6, "STARLINE 03:00 PM", "starline", "03:00 PM"),
            ChartGameModel(7, "STARLINE 04:00 PM", "starline", "04:00 PM"),
            ChartGameModel(8, "STARLINE 05:00 PM", "starline", "05:00 PM"),
            ChartGameModel(9, "STARLINE 06:00 PM", "starline", "06:00 PM"),
            ChartGameModel(10, "STARLINE 07:00 PM", "starline", "07:00 PM"),
            ChartGameModel(11, "STARLINE 08:00 PM", "starline", "08:00 PM"),
            ChartGameModel(12, "STARLINE 09:00 PM", "starline", "09:00 PM")
        )
        "gali" -> listOf(
            ChartGameModel(1, "DISAWAR", "gali", "05:00 AM"),
            ChartGameModel(2, "FARIDABAD", "gali", "06:00 PM"),
            ChartGameModel(3, "GAZIYABAD", "gali", "08:30 PM"),
            ChartGameModel(4, "GALI", "gali", "11:00 PM")
        )
        else -> listOf( // "main"
            ChartGameModel(45, "KALYAN", "main", "04:20 PM – 06:20 PM"),
            ChartGameModel(49, "MAIN BAZAR", "main", "09:40 PM – 12:05 AM"),
            ChartGameModel(43, "MILAN DAY", "main", "03:05 PM – 05:05 PM"),
            ChartGameModel(47, "MILAN NIGHT", "main", "09:00 PM – 11:00 PM"),
            ChartGameModel(44, "RAJDHANI DAY", "main", "03:15 PM – 05:15 PM"),
            ChartGameModel(48, "RAJDHANI NIGHT", "main", "09:35 PM – 11:45 PM"),
            ChartGameModel(41, "TIME BAJAR DAY", "main", "01:00 PM – 02:00 PM"),
            ChartGameModel(40, "SRIDEVI DAY", "main", "11:35 AM – 12:35 PM"),
            ChartGameModel(42, "MADHUR DAY", "main", "01:30 PM – 02:30 PM"),
            ChartGameModel(46, "MADHUR NIGHT", "main", "08:30 PM – 10:30 PM"),
            ChartGameModel(50, "SUPREME DAY", "main", "03:35 PM – 05:35 PM"),
            ChartGameModel(51, "SUPREME NIGHT", "main", "08:45 PM – 10:45 PM"),
            ChartGameModel(38, "KARNATAKA DAY", "main", "10:00 AM – 11:00 AM")
        )
    }
}
