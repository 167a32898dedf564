package com.norneren.chat.ui

import android.content.Context
import com.norneren.chat.Session
import com.norneren.chat.data.E2ee

/**
 * Ensures the device's end-to-end encryption setup. Failures (e.g. offline) are ignored.
 */
internal class MainShellE2eeEnsure(
    private val ctx: Context,
    private val session: Session,
) {
    suspend operator fun invoke() {
        // Every failure is discarded, so the caller never learns whether setup succeeded.
        runCatching { E2ee.ensure(ctx, session.api) }
    }
}
