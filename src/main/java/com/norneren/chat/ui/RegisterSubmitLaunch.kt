/*
 * Runs the registration submit on the IO dispatcher, then clears the loading flag and stores any
 * returned error message.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun registerSubmitLaunch(
  onSubmit: suspend (String, String, String) -> String?,
  name: MutableState<String>,
  pw: MutableState<String>,
  about: MutableState<String>,
  loading: MutableState<Boolean>,
  error: MutableState<String?>,
) {
    val err = withContext(Dispatchers.IO) {
        registerSubmit(onSubmit, name, pw, about)
    }
    loading.value = false
    // A null result leaves any earlier error unchanged.
    if (err != null) error.value = err
}
