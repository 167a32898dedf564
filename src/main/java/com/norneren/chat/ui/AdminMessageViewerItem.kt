/*
 * Draws an admin's header above a chat's messages. It shows a participant list when there are
 * members, then a compliance notice, and, when needsDecrypt is set, a tappable decrypt action. The
 * constructor carries shared Compose state in from the caller. A tap sets the decrypting flag and
 * then launches decryptAllMessages with the message list, the plaintext map and that flag. While
 * the flag is true, the label reads "Decrypting…" and taps are disabled.
 */
package com.norneren.chat.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.data.Api
import com.norneren.chat.ui.theme.emerald
import com.norneren.chat.ui.theme.onSurface
import com.norneren.chat.ui.theme.textMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class AdminMessageViewerItem(
    private val members: MutableState<List<JSONObject>>,
    private val needsDecrypt: Boolean,
    private val scope: CoroutineScope,
    private val api: Api,
    private val context: Context,
    private val decrypting: MutableState<Boolean>,
    private val msgs: MutableState<List<JSONObject>>,
    private val plain: SnapshotStateMap<String, String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // For an empty members list, neither the heading nor any rows are drawn.
        if (adminMessageViewerMembers(members).isNotEmpty()) {
            Text(
                "Participants",
                Modifier.padding(top = 8.dp, bottom = 4.dp),
                color = textMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium,
            )
            // Each row shows fullName and role, and a blank role is shown as MEMBER; for example,
            // role "" renders as "fullName · MEMBER".
            adminMessageViewerMembers(members).forEach { m ->
                Text(
                    "${m.optString("fullName")} · ${m.optString("role").ifBlank { "MEMBER" }}",
                    Modifier.padding(vertical = 2.dp), color = onSurface, fontSize = 13.sp,
                )
            }
        }
        // The outer 10dp padding comes before clip and background, so it stays outside the tinted
        // rounded box, while the later 12dp padding sits inside it.
        Column(
            Modifier.fillMaxWidth().padding(vertical = 10.dp)
                .clip(RoundedCornerShape(12.dp)).background(Color(0x14D97706)).padding(12.dp),
        ) {
            Text("Admin view — compliance access", color = Color(0xFFD97706), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text("Private chat. This open is written to the audit log. Read-only.", Modifier.padding(top = 2.dp), color = textMuted, fontSize = 12.sp)
            if (needsDecrypt) {
                Text(
                    if (adminMessageViewerDecrypting(decrypting)) "Decrypting…" else "Decrypt all",
                    Modifier.padding(top = 8.dp).clickable(enabled = !adminMessageViewerDecrypting(decrypting)) {
                        // The flag is set before launching, so the recomposed label disables
                        // clickable and a repeat tap cannot start a second run.
                        setAdminMessageViewerDecrypting(decrypting, true)
                        // The work runs on the supplied scope, so its lifetime follows that scope
                        // rather than this item.
                        scope.launch { decryptAllMessages(context, msgs, plain, api, decrypting) }
                    },
                    color = emerald, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
