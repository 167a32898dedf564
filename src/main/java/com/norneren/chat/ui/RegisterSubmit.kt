/*
 * Trims only the name, then passes it with the raw password and about text to onSubmit and returns
 * its result.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState

internal suspend fun registerSubmit(
  onSubmit: suspend (String, String, String) -> String?,
  name: MutableState<String>,
  pw: MutableState<String>,
  about: MutableState<String>,
): String? = name.value
  .trim()
  .let { onSubmit(it, pw.value, about.value) }
