package com.norneren.chat.ui

import com.norneren.chat.data.Api

suspend fun logoutOthersResult(api: Api): Result<Unit> = TODO()
