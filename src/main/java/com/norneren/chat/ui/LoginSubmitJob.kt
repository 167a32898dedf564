package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Off-main login submit — onSubmit runs on IO; a non-null result is shown as the error. */
internal class LoginSubmitJob(
    private val onSubmit: suspend (String, String) -> String?,
    private val id: MutableState<String>,
    private val pw: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
) {
    suspend fun run() {
        val err = withContext(Dispatchers.IO) {
            // The id is trimmed but the password is passed exactly as typed.
            onSubmit(loginIdValue(id).trim(), loginPasswordValue(pw))
        }
        // Loading clears whether or not an error came back; a null result leaves the current error
        // text untouched.
        setLoginLoading(loading, false)
        if (err != null) setLoginError(error, err)
    }
}
