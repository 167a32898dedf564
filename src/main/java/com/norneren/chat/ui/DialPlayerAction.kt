package com.norneren.chat.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import com.norneren.chat.data.AdminConversation

/** Maps to lambda passed as onDialPlayer. */
internal class DialPlayerAction(
    private val conv: AdminConversation,
    private val thisItems: LazyItemScope,
    private val ctx: Context
) : () -> Unit {
    /**
     * Runs on tap. Failures such as ActivityNotFoundException, when no dialer is installed, are
     * discarded with no message to the user.
     */
    override fun invoke() {
        if (conv.mobileNumber.isNotBlank()) {
//                  .isNotBlank() = has phone AND not whitespace
//                  "" → isNotBlank() = false
//                  "   " → isNotBlank() = false
            runCatching {
//                  ↑ If starting the dialer fails, the failure is swallowed
//                  instead of crashing the app
                val intent = Intent(Intent.ACTION_DIAL).apply {
                    // ACTION_DIAL only fills in the dialer, and the user still presses call, so no
                    // call permission is needed.
                    data = Uri.parse("tel:${conv.mobileNumber}")
//                      ↑ tel: URI → opens phone dialer!
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
//                  ↑ Needed when the context may not be an Activity
                ctx.startActivity(intent)
//                  ↑ Launch Phone app!
            }
        }
    }
}
