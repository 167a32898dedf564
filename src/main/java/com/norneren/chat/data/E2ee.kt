/*
 * Gives chat messages and media end-to-end encryption with EC P-256 key pairs kept in
 * SharedPreferences. activateUser records which user owns the keys, and every later key read goes
 * through activePrefs to that owner's file. ensure and recoverOrCreate create, restore, publish
 * and back up the key pairs; recovery backups are encrypted with a PBKDF2 key derived from the
 * password. Outgoing text and files get a fresh AES-256-GCM content key, which wrap encrypts for
 * each member under the ECDH secret of the sender's private key and that member's public key. open
 * reverses this by trying stored private keys against candidate sender keys, and
 * downloadAndDecryptMedia streams media through AES-GCM into a size-bounded cache.
 */
package com.norneren.chat.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyAgreement
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * End-to-end encryption.
 *  - Each user keeps ECDH P-256 key pairs on the device; the public keys are published to the server.
 *  - Every message gets a random AES key, wrapped for each member with an ECDH-derived key.
 *  - Keys live in SharedPreferences; encrypted key backups are protected by the user's password.
 */
object E2ee {
  /**
   * Besides legacy "public", "private" and "keyring" entries, this file holds the "owner",
   * "active_owner" and "device" values.
   */
  private const val PREFS = "tring_e2ee" // device-wide owner markers, device id and legacy keys

  // One E2EE identity per user on this device.
  private fun userPrefs(ctx: Context, userId: String): SharedPreferences =
    ctx.getSharedPreferences(
      "tring_e2ee_u_${keyId(userId).take(20)}",
      Context.MODE_PRIVATE
    )

  /**
   * Uses "active_owner" first, then the first-owner marker "owner"; with neither set, the
   * device-wide file itself holds the keys.
   */
  private fun activePrefs(ctx: Context): SharedPreferences {
    val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val owner = p.getString("active_owner", null) ?: p.getString("owner", null)
    if (!owner.isNullOrBlank()) return userPrefs(ctx, owner)
    return p
  }

  /**
   * Resolves the owner as activePrefs does, but falls back to the name "legacy", so sender keys
   * always go to a per-owner file named from the first 20 characters of keyId(owner).
   */
  private fun senderPrefs(ctx: Context): SharedPreferences {
    val active = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val owner = active.getString("active_owner", null) ?: active.getString("owner", null) ?: "legacy"
    return ctx.getSharedPreferences(
      "tring_sender_keys_${keyId(owner).take(20)}",
      Context.MODE_PRIVATE
    )
  }
  // Per-user lookup map: senderId -> their public key
  private val senderPub = ConcurrentHashMap<String, String>()

  /**
   * keyId names the slot for this member's wrapped content key in an envelope; a blank keyId falls
   * back to userId.
   */
  data class MemberKey(val userId: String, val publicKey: String, val keyId: String)

  /** A message looks like E2EE (old v1 or current v2 group format). */
  fun looksEncrypted(content: String?): Boolean {
    // Needs "iv" plus either "ciphertext" (v1 and v2 text) or "keys"; a v2 media envelope has no
    // ciphertext field but still matches. Any parse error yields false.
    val s = content?.trim().orEmpty()
    if (!s.startsWith("{")) return false
    return try {
      val j = JSONObject(s)
      j.has("iv") && (j.has("ciphertext") || j.has("keys"))
    } catch (_: Throwable) { false }
  }

  /**
   * Make [userId] the active owner: key reads and writes then use that user's own
   * SharedPreferences, and the sender key cache is reloaded for that user.
   */
  @Synchronized
  fun activateUser(ctx: Context, userId: String) {
    if (userId.isBlank()) return
    val device = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val targetKeys = userPrefs(ctx, userId)
    // "owner" is written only while it is still null, so it stays the first user who received the
    // legacy keys.
    val previousOwner = device.getString("owner", null)
    // Copy the device-wide legacy keys into the per-user prefs, but only for the
    // first owner (or that same owner again).
    if (!targetKeys.contains("public") &&
      (previousOwner == null || previousOwner == userId)) {
      val editor = targetKeys.edit()
      listOf("public", "private", "keyring").forEach { key ->
        device.getString(key, null)?.let { editor.putString(key, it) }
      }
      editor.apply()
      // The first-owner marker is set only when legacy keys actually existed on the device.
      if (previousOwner == null && device.contains("public")) {
        device.edit().putString("owner", userId).apply()
      }
    }
    // Written before senderPrefs is called below, so that call resolves to the new user's sender
    // file.
    device.edit().putString("active_owner", userId).apply()
    // Sender public keys are kept per owner; legacy ones are copied once for the first owner.
    val senderTarget = senderPrefs(ctx)
    // The unsuffixed legacy sender file, shared by all owners before per-owner files existed.
    val legacySender = ctx.getSharedPreferences("tring_sender_keys", Context.MODE_PRIVATE)
    // Copies only into an empty per-owner file, so existing entries for this owner are never
    // overwritten.
    if (senderTarget.all.isEmpty() && (previousOwner == null || previousOwner == userId)) {
      val editor = senderTarget.edit()
      legacySender.all.forEach { (id, value) -> if (value is String) editor.putString(id, value) }
      editor.apply()
    }
    // Cleared before reloading so the map holds only the new owner's sender keys.
    senderPub.clear()
    senderTarget.all.forEach { (id, value) ->
      if (value is String && value.isNotBlank()) senderPub[id] = value
    }
  }

  /** Generate/cache the device key pair and publish the public key. */
  fun ensure(ctx: Context, api: Api, userId: String? = null) {
    // Without a userId, the last active owner (or the legacy file) is used.
    userId?.takeIf { it.isNotBlank() }?.let { activateUser(ctx, it) }
    // Hydrate cache
    senderPrefs(ctx).all.forEach { (k, v) -> (v as? String)?.let { if (it.isNotBlank()) senderPub[k] = it } }
    val p = activePrefs(ctx)
    var pub = p.getString("public", null)
    var prv = p.getString("private", null)
    // If either half is missing, both are replaced by a new pair.
    if (pub.isNullOrBlank() || prv.isNullOrBlank()) {
      val kpg = KeyPairGenerator.getInstance("EC")
      kpg.initialize(ECGenParameterSpec("secp256r1"), rng)
      val kp = kpg.generateKeyPair()
      pub = b64(kp.public.encoded); prv = b64(kp.private.encoded)
      // The plain device id is used here, whereas recoverOrCreate publishes under "<device>-<key
      // id prefix>".
      val did = deviceId(ctx)
      p.edit().putString("public", pub).putString("private", prv).apply()
      // Publish errors are ignored; the pair is already saved, and the next ensure call publishes
      // it again.
      try { api.publishPublicKey(pub, did) } catch (_: Throwable) {}
      return
    }
    val did = deviceId(ctx)
    try { api.publishPublicKey(pub, did) } catch (_: Throwable) {}
  }

  /**
   * Restore E2EE identities from the password-encrypted server backups, merge them with the
   * local keys (creating one if none exist), publish them and back up keys the server lacks.
   */
  @Synchronized
  fun recoverOrCreate(ctx: Context, api: Api, password: String, userId: String) {
    // Returns silently when the password or user is blank.
    if (password.isBlank() || userId.isBlank()) return
    activateUser(ctx, userId)
    val stored = storedKeys(ctx).toMutableList()
    // A failed fetch counts as having no backups, so local keys are still published and backed up.
    val backups = try { api.e2eeKeyBackups() } catch (_: Throwable) {
      org.json.JSONArray()
    }
    val recoveredKeys = mutableListOf<Pair<String, String>>()
    val recoveredIds = mutableSetOf<String>()
    for (i in 0 until backups.length()) {
      val backup = backups.optJSONObject(i) ?: continue
      (backup.optString("keyId").takeIf { it.isNotBlank() })?.let(recoveredIds::add)
      // A wrong password fails the GCM tag check; that backup is skipped.
      runCatching { decryptBackup(backup, password) }.getOrNull()?.let(recoveredKeys::add)
    }
    // Local keys first, then recovered ones; unique by public key and capped.
    val combined = (stored + recoveredKeys)
      .filter { it.first.isNotBlank() && it.second.isNotBlank() }
      .distinctBy { it.first }
      .take(MAX_KEYS)
      .toMutableList()
    // A new pair is made only when there are no usable local or recovered keys.
    if (combined.isEmpty()) {
      generatePair().also { combined.add(it) }
    }
    // saveKeys makes the first entry active; storedKeys lists the current key first, so an
    // existing local key stays active.
    saveKeys(ctx, userId, combined)
    val device = deviceId(ctx)
    combined.forEach { (publicKey, privateKey) ->
      val id = keyId(publicKey)
      // The key id prefix gives each key from this device its own device label.
      try { api.publishPublicKey(publicKey, "$device-${id.take(20)}") } catch (_: Throwable) {}
      // Only keys without a backup on the server are uploaded.
      if (id !in recoveredIds) {
        try { api.saveE2eeKeyBackup(encryptBackup(publicKey, privateKey, password)) }
        catch (_: Throwable) { /* the key stays available locally */ }
      }
    }
  }

  /** Re-encrypt the backups of every stored key with a new password. */
  @Synchronized
  fun rewrapBackups(ctx: Context, api: Api, newPassword: String, userId: String) {
    // Unlike recoverOrCreate, upload errors propagate, and keys uploaded before the failure keep
    // the new password.
    if (newPassword.isBlank() || userId.isBlank()) return
    activateUser(ctx, userId)
    storedKeys(ctx).forEach { (publicKey, privateKey) ->
      api.saveE2eeKeyBackup(encryptBackup(publicKey, privateKey, newPassword))
    }
  }

  /**
   * Only the active key; older keyring entries are not returned.
   */
  fun publicKey(ctx: Context): String? = activePrefs(ctx).getString("public", null)
  private fun privateKey(ctx: Context): String? = activePrefs(ctx).getString("private", null)

  /**
   * Current key first, then keyring entries, deduplicated.
   */
  private fun privateKeys(ctx: Context): List<String> =
    storedKeys(ctx).map { it.second }.distinct()

  // Record a member's public key (lookup + persisted cache).
  fun rememberSender(userId: String, publicKey: String?, ctx: Context? = null) {
    // Null or blank input is ignored. Without ctx the key lives only in memory until activateUser
    // clears the map.
    if (userId.isBlank()) return
    val key = publicKey ?: return
    if (key.isBlank()) return
    senderPub[userId] = key
    if (ctx != null) {
      senderPrefs(ctx).edit().putString(userId, key).apply()
    }
  }

  /**
   * Each member is stored through rememberSender, so blank keys are skipped the same way.
   */
  fun rememberMembers(members: List<MemberKey>, ctx: Context? = null) {
    members.forEach { rememberSender(it.userId, it.publicKey, ctx) }
  }

  /** Per-message AES key, wrapped for every member (group-capable form). */
  fun encryptText(ctx: Context, plaintext: String, members: List<MemberKey>): String? {
    // Returns null when there is no active private key, no member, or any crypto error.
    val priv = privateKey(ctx) ?: return null
    if (members.isEmpty()) return null
    return try {
      // 32 bytes gives AES-256; a 12-byte IV is the standard GCM nonce size.
      val cek = ByteArray(32).also { rng.nextBytes(it) }
      val iv = ByteArray(12).also { rng.nextBytes(it) }
      val ct = aesGcm(true, cek, iv, plaintext.toByteArray(Charsets.UTF_8))
      val keys = JSONObject()
      members.forEach { m ->
        if (m.publicKey.isNotBlank()) {
          // The wrapped plaintext is the base64 text of the content key, which decrypt decodes
          // after unwrapping. Members with blank public keys get no entry.
          keys.put(m.keyId.ifBlank { m.userId }, wrap(priv, m.publicKey, b64(cek)))
        }
      }
      JSONObject().apply {
        put("v", 2); put("kind", "text")
        // Lets open try this sender key first when it is already known.
        put("senderPublicKey", publicKey(ctx))
        put("iv", b64(iv)); put("ciphertext", b64(ct)); put("keys", keys)
      }.toString()
    } catch (_: Throwable) { null }
  }

  /** Stream-encrypt a file into a sibling file and return it with its v2 media envelope. */
  fun encryptFile(
    ctx: Context,
    file: File,
    members: List<MemberKey>,
    caption: String
  ): Pair<File, String>? {
    // Same preconditions as encryptText; every failure, including the size check, returns null.
    val priv = privateKey(ctx) ?: return null
    if (members.isEmpty()) return null
    return try {
      val cek = ByteArray(32).also { rng.nextBytes(it) }
      val iv = ByteArray(12).also { rng.nextBytes(it) }
      val length = file.length()
      // Empty files and files over 128 MiB are rejected; the require exception reaches the outer
      // catch.
      require(length in 1..MAX_MEDIA_BYTES) { "Media must be smaller than 128 MB" }
      // The e2ee- prefix lets pruneMediaCache remove these files when they sit in cacheDir.
      val target = File(file.parentFile, "e2ee-${System.currentTimeMillis()}.bin")
      try {
        file.inputStream().buffered().use { input ->
          target.outputStream().let { CipherOutputStream(it, aesCipher(true, cek, iv)) }.use {
            // On close, CipherOutputStream appends the 16-byte GCM tag, so the target is the
            // plaintext length plus 16 bytes.
            input.copyTo(it, bufferSize = 256 * 1024)
          }
        }
      } catch (e: Throwable) {
        // Removes the incomplete output before the outer catch turns the error into null.
        target.delete()
        throw e
      }
      val keys = JSONObject()
      members.forEach { m ->
        if (m.publicKey.isNotBlank())
          keys.put(m.keyId.ifBlank { m.userId }, wrap(priv, m.publicKey, b64(cek)))
      }
      val env = JSONObject().apply {
        put("v", 2); put("kind", "media"); put("caption", caption)
        put("senderPublicKey", publicKey(ctx))
        // No ciphertext field: the encrypted bytes travel as the returned file, and this envelope
        // carries only the IV and wrapped keys.
        put("iv", b64(iv)); put("keys", keys)
      }.toString()
      target to env
    } catch (_: Throwable) { null }
  }

  /**
   * Decrypt for display. Tries each own private key against each candidate sender key.
   * Returns the message with decrypted content, the original if not encrypted, or a lock placeholder.
   */
  fun open(ctx: Context, msg: ChatMessage, myId: String): ChatMessage {
    // Plain messages are returned unchanged.
    if (!looksEncrypted(msg.content)) return msg
    // The active key is used alone only when storedKeys yields nothing.
    val privs = privateKeys(ctx).ifEmpty { listOfNotNull(privateKey(ctx)) }
    if (privs.isEmpty()) return msg.copy(content = "🔒 Encrypted message")
    // Candidate sender keys: keys known for the sender; the payload's sender key is
    // tried first when it is one of them.
    val explicitSender = try {
      // A missing field yields an empty string and a parse error yields null; both leave the known
      // order unchanged.
      JSONObject(msg.content).optString("senderPublicKey")
    } catch (_: Throwable) { null }
    val known = buildList {
      addAll(msg.senderPublicKeys)
      senderPub[msg.senderId]?.let { add(it) }
      senderPrefs(ctx).getString(msg.senderId, null)?.let { add(it) }
      // For own messages, own public keys are candidates, because ECDH(my private, my public)
      // reproduces the secret used for self-addressed entries.
      if (msg.senderId == myId) storedKeys(ctx).forEach { add(it.first) }
    }.filter { it.isNotBlank() }.distinct()
    // The payload's key moves to the front only if it is already known; an unknown key in the
    // payload is never tried.
    val candidates = if (!explicitSender.isNullOrBlank() && explicitSender in known) {
      listOf(explicitSender) + known.filterNot { it == explicitSender }
    } else {
      known
    }
    // Attempts up to privs × candidates decryptions, and the first success wins.
    for (priv in privs) for (pub in candidates) {
      try {
        val dec = decrypt(priv, myId, msg.content, pub)
        // The original content is encrypted JSON, so a blank result, such as a media envelope with
        // an empty caption, becomes empty content.
        return msg.copy(content = dec.text.ifBlank { if (looksEncrypted(msg.content)) "" else msg.content.orEmpty() },
          mediaKey = dec.mediaKey, mediaIv = dec.mediaIv)
      } catch (_: Throwable) {}
    }
    // Reached when no key combination decrypts the envelope.
    return msg.copy(content = "🔒 Encrypted message")
  }

  /** Result of opening an envelope; media envelopes carry the content key and IV. */
  data class Opened(val text: String, val kind: String = "text",
                    val mediaKey: String? = null, val mediaIv: String? = null)

  /** Decrypt a ciphertext blob in memory. */
  fun decryptBytes(cipher: ByteArray, mediaKeyB64: String, ivB64: String): ByteArray =
    aesGcm(false, unb64(mediaKeyB64), unb64(ivB64), cipher)

  /**
   * 128 MiB = 134,217,728 bytes, the plaintext cap for both encryptFile and
   * downloadAndDecryptMedia.
   */
  private val MAX_MEDIA_BYTES = 128L * 1024 * 1024

  /** Stream and decrypt an E2EE download into app cache with a strict plaintext cap. */
  fun downloadAndDecryptMedia(
    ctx: Context,
    url: String,
    mediaKeyB64: String,
    ivB64: String,
    messageId: String
  ): File {
    // Keep the decrypted media cache bounded on every download.
    pruneMediaCache(ctx)
    // Built before the cache check, although a cache hit never sends it.
    val request = Request.Builder()
      .url(url)
      .header("Accept", "application/octet-stream,*/*")
      .header("User-Agent", "NorneRenChat-Android secure-media")
      .build()
    // Characters other than letters, digits, '.', '_' and '-' become '_', so "a/b:c" becomes
    // "a_b_c" and the file stays directly inside cacheDir.
    val safeId = messageId.replace(Regex("[^A-Za-z0-9._-]"), "_")
    val target = File(ctx.cacheDir, "dec-$safeId")
    // A non-empty target exists only after a completed rename, so it is returned without
    // downloading.
    if (target.exists() && target.length() > 0) return target
    // Bytes are written to a .tmp file and renamed at the end, so the target name only ever holds
    // complete output.
    val partial = File(ctx.cacheDir, "dec-$safeId.tmp")
    mediaClient.newCall(request).execute().use { response ->
      if (!response.isSuccessful) throw IllegalStateException("Media download failed (${response.code})")
      val body = response.body ?: throw IllegalStateException("Empty media response")
      // The extra 32 bytes leave room for the 16-byte GCM tag; an unknown length (-1) passes, and
      // the loop below enforces the cap.
      if (body.contentLength() > MAX_MEDIA_BYTES + 32) throw IllegalArgumentException("Encrypted media is too large")
      var written = 0L
      try {
        body.byteStream().buffered().let { input ->
          CipherInputStream(input, aesCipher(false, unb64(mediaKeyB64), unb64(ivB64))).use { plain ->
            partial.outputStream().buffered().use { output ->
              val buffer = ByteArray(256 * 1024)
              // Counts decrypted bytes, since the declared length may be absent.
              while (true) {
                val read = plain.read(buffer)
                if (read < 0) break
                written += read
                // Checked before writing, so the partial file never exceeds the cap.
                if (written > MAX_MEDIA_BYTES) throw IllegalArgumentException("Decrypted media is too large")
                output.write(buffer, 0, read)
              }
            }
          }
        }
      } catch (e: Throwable) {
        // Removes the partial output so a later call starts fresh, then rethrows.
        partial.delete(); throw e
      }
    }
    if (target.exists()) target.delete()
    // If the rename fails, the bytes are copied instead and the temporary file is removed.
    if (!partial.renameTo(target)) {
      partial.copyTo(target, overwrite = true); partial.delete()
    }
    return target
  }

  // Deletes partial downloads, files older than a week, and the oldest files beyond 256 MB.
  private fun pruneMediaCache(ctx: Context) {
    // Includes e2ee- encrypted upload files; sorted newest first so the size budget keeps recent
    // files.
    val files = ctx.cacheDir.listFiles { f -> f.name.startsWith("dec-") || f.name.startsWith("e2ee-") }.orEmpty()
      .sortedByDescending { it.lastModified() }
    var retained = 0L
    val now = System.currentTimeMillis()
    val maxAgeMillis = 7L * 24 * 60 * 60 * 1000
    // Every file's size is added to the running total, including stale files. Example: newest
    // files of 200 MB then 100 MB give 300 MB > 256 MB, so the second and every older file are
    // deleted.
    files.forEach { file ->
      val stale = file.name.endsWith(".tmp") || now - file.lastModified() > maxAgeMillis
      retained += file.length()
      if (stale || retained > 256L * 1024 * 1024) file.delete()
    }
  }

  // ── internals ──
  private fun decrypt(privB64: String, myId: String, envelope: String, senderPub: String?): Opened {
    // An envelope with "v" missing or not equal to 2 is handled as v1.
    val env = JSONObject(envelope)
    if (env.optInt("v") != 2) {
      // legacy v1: ECDH(me,sender)
      val sender = senderPub ?: throw IllegalStateException("missing sender key")
      // v1 encrypts the message directly under the ECDH secret, with no wrapped content key.
      val key = ecdh(privB64, sender)
      val iv = unb64(env.getString("iv"))
      val ct = unb64(env.getString("ciphertext"))
      return Opened(String(aesGcm(false, key, iv, ct), Charsets.UTF_8))
    }
    val keys = env.optJSONObject("keys") ?: throw IllegalStateException("no keys")
    val candidates = keys.keys().asSequence().toList()
    // Entries addressed to this user are tried first.
    val mine = candidates.filter { it == myId || it.startsWith("$myId:") }
    val ordered = mine + candidates.filterNot {
      it == myId || it.startsWith("$myId:")
    }
    var cek: ByteArray? = null
    for (uid in ordered) {
      val wrapped = keys.optJSONObject(uid) ?: continue
      try {
        // Every entry is tried with the same sender key; only an entry wrapped for this private
        // key passes the GCM tag check.
        val sender = senderPub ?: throw IllegalStateException("missing sender key")
        val k = ecdh(privB64, sender)
        val iv = unb64(wrapped.getString("iv"))
        val ct = unb64(wrapped.getString("ciphertext"))
        // The unwrapped plaintext is base64 text, which is decoded back to the raw content key.
        cek = unb64(String(aesGcm(false, k, iv, ct), Charsets.UTF_8))
        break
      } catch (_: Throwable) {}
    }
    val key = cek ?: throw IllegalStateException("no wrapped key")
    val kind = env.optString("kind", "text")
    val iv = unb64(env.getString("iv"))
    return if (kind == "media") {
      // Media returns the caption plus the base64 key and the original IV text, which decryptBytes
      // and downloadAndDecryptMedia take.
      Opened(env.optString("caption"), kind, b64(key), env.getString("iv"))
    } else {
      Opened(String(aesGcm(false, key, iv, unb64(env.getString("ciphertext"))), Charsets.UTF_8))
    }
  }

  /**
   * Each member gets a fresh IV, although every entry wraps the same content key.
   */
  private fun wrap(myPriv: String, theirPub: String, plaintext: String): JSONObject {
    val iv = ByteArray(12).also { rng.nextBytes(it) }
    val k = ecdh(myPriv, theirPub)
    val ct = aesGcm(true, k, iv, plaintext.toByteArray(Charsets.UTF_8))
    return JSONObject().apply { put("iv", b64(iv)); put("ciphertext", b64(ct)) }
  }

  /**
   * Returns the raw shared secret, 32 bytes for P-256, which callers use directly as an AES-256
   * key.
   */
  private fun ecdh(myPrivB64: String, theirPubB64: String): ByteArray {
    val kf = java.security.KeyFactory.getInstance("EC")
    val priv = kf.generatePrivate(PKCS8EncodedKeySpec(unb64(myPrivB64)))
    val pub = kf.generatePublic(X509EncodedKeySpec(unb64(theirPubB64)))
    val agree = KeyAgreement.getInstance("ECDH")
    agree.init(priv); agree.doPhase(pub, true)
    return agree.generateSecret()
  }

  /**
   * Encryption appends a 128-bit tag; decryption throws when the tag does not match, which callers
   * use to reject wrong keys.
   */
  private fun aesGcm(encrypt: Boolean, key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray {
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE,
      SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
    return c.doFinal(data)
  }

  /**
   * Uninitialised-stream variant for CipherInputStream and CipherOutputStream, using the same mode
   * and tag length as aesGcm.
   */
  private fun aesCipher(encrypt: Boolean, key: ByteArray, iv: ByteArray): Cipher =
    Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE,
        SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
    }

  /**
   * Returns (X.509 public, PKCS#8 private), both base64, the same encodings that ecdh expects.
   */
  private fun generatePair(): Pair<String, String> {
    val kpg = KeyPairGenerator.getInstance("EC")
    kpg.initialize(ECGenParameterSpec("secp256r1"), rng)
    val pair = kpg.generateKeyPair()
    return b64(pair.public.encoded) to b64(pair.private.encoded)
  }

  /**
   * Order: current pair first, then keyring entries. A corrupt keyring is ignored and the current
   * pair is still returned.
   */
  private fun storedKeys(ctx: Context): List<Pair<String, String>> {
    val prefs = activePrefs(ctx)
    val current = mutableListOf<Pair<String, String>>()
    val currentPublic = prefs.getString("public", null)
    val currentPrivate = prefs.getString("private", null)
    if (!currentPublic.isNullOrBlank() && !currentPrivate.isNullOrBlank())
      current.add(currentPublic to currentPrivate)
    val ring = prefs.getString("keyring", null) ?: return current.distinctBy { it.first }
    try {
      val array = org.json.JSONArray(ring)
      for (index in 0 until array.length()) {
        val entry = array.optJSONObject(index) ?: continue
        val publicKey = entry.optString("public"); val privateKey = entry.optString("private")
        if (publicKey.isNotBlank() && privateKey.isNotBlank()) current.add(publicKey to privateKey)
      }
    } catch (_: Throwable) {}
    return current.distinctBy { it.first }.take(MAX_KEYS)
  }

  /**
   * Precondition: keys must not be empty, since first() throws. The first unique key becomes the
   * active pair.
   */
  private fun saveKeys(ctx: Context, userId: String, keys: List<Pair<String, String>>) {
    val unique = keys.distinctBy { it.first }.take(MAX_KEYS)
    val active = unique.first()
    val array = org.json.JSONArray()
    unique.forEach { array.put(JSONObject().put("public", it.first).put("private", it.second)) }
    // Re-activates the user so activePrefs writes to that user's file.
    activateUser(ctx, userId)
    activePrefs(ctx).edit()
      .putString("public", active.first)
      .putString("private", active.second)
      .putString("keyring", array.toString())
      .apply()
  }

  /**
   * A random UUID, created on first use and shared by every user on the device.
   */
  private fun deviceId(ctx: Context): String {
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return prefs.getString("device", null) ?: UUID.randomUUID().toString().also {
      prefs.edit().putString("device", it).apply()
    }
  }

  /**
   * Backups whose iteration counts fall outside 150,000–600,000 are rejected; the derived key is
   * 256 bits.
   */
  private fun recoveryKey(password: String, salt: ByteArray, iterations: Int): ByteArray {
    require(iterations in 150_000..600_000)
    val spec = PBEKeySpec(password.toCharArray(), salt, iterations, 256)
    return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
  }

  /**
   * SHA-256 of the base64 text, which gives 43 URL-safe characters without padding.
   */
  private fun keyId(publicKey: String): String =
    b64(MessageDigest.getInstance("SHA-256").digest(publicKey.toByteArray(Charsets.UTF_8)))

  /**
   * A fresh 16-byte salt and 12-byte IV are made for each backup.
   */
  private fun encryptBackup(publicKey: String, privateKey: String, password: String): JSONObject {
    val salt = ByteArray(16).also(rng::nextBytes)
    val iv = ByteArray(12).also(rng::nextBytes)
    val key = SecretKeySpec(recoveryKey(password, salt, RECOVERY_ITERATIONS), "AES")
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
    // The public key is authenticated data, so a backup whose publicKey field was changed fails
    // the tag check on restore.
    cipher.updateAAD(publicKey.toByteArray(Charsets.UTF_8))
    val ciphertext = cipher.doFinal(privateKey.toByteArray(Charsets.UTF_8))
    return JSONObject()
      .put("keyId", keyId(publicKey)).put("publicKey", publicKey)
      .put("ciphertext", b64(ciphertext)).put("salt", b64(salt)).put("iv", b64(iv))
      .put("iterations", RECOVERY_ITERATIONS).put("version", 1)
  }

  private fun decryptBackup(row: JSONObject, password: String): Pair<String, String> {
    // A row with no version counts as version 1.
    require(row.optInt("version", 1) == 1)
    val publicKey = row.getString("publicKey")
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    val key = SecretKeySpec(recoveryKey(password, unb64(row.getString("salt")), row.getInt("iterations")), "AES")
    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, unb64(row.getString("iv"))))
    cipher.updateAAD(publicKey.toByteArray(Charsets.UTF_8))
    val recovered = String(cipher.doFinal(unb64(row.getString("ciphertext"))), Charsets.UTF_8)
    // Fails unless the recovered text is a valid EC private key.
    KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(unb64(recovered)))
    return publicKey to recovered
  }

  // HTTP client for media downloads, using the app's DNS resolver.
  private val mediaClient: OkHttpClient = OkHttpClient.Builder()
    .dns(NorneRenDns.INSTANCE)
    .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
    .readTimeout(45, java.util.concurrent.TimeUnit.SECONDS)
    .writeTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .build()
  /**
   * Lies inside the range recoveryKey accepts, so new backups always pass its check.
   */
  private const val RECOVERY_ITERATIONS = 210_000
  /**
   * Caps the keyring; entries beyond the first twelve unique public keys are dropped.
   */
  private const val MAX_KEYS = 12

  // URL-safe base64 without padding or line breaks
  private fun b64(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
  /**
   * Must use the same flags as b64; standard '+' and '/' base64 would not decode the same way.
   */
  private fun unb64(s: String): ByteArray =
    Base64.decode(s, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

  /**
   * One shared generator for keys, salts, IVs and content keys.
   */
  private val rng = SecureRandom()
}
