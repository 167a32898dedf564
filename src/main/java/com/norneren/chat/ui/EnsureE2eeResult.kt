package com.norneren.chat.ui

import android.content.Context

import com.norneren.chat.Session
import com.norneren.chat.data.E2ee
import com.norneren.chat.data.User

/** Register/unlock the E2EE identity for the user. */
suspend fun ensureE2eeResult(bootCtx: Context?, session: Session, user: User): Result<Unit> =
  runCatching { E2ee.ensure(bootCtx!!, session.api, user.id) }
