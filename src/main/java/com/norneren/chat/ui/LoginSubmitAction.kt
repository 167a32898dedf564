/*
 * Packs the login state and the submit callback into a (String) -> Any? object, so it can be
 * passed where such a function is expected.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LoginSubmitAction(
    private val scope: CoroutineScope,
    private val id: MutableState<String>,
    private val pw: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val onSubmit: suspend (String, String) -> String?,
    private val error: MutableState<String>,
) : (String) -> Any? {
    /**
     * Forwards everything and the argument to launchLoginSubmit, returning its result.
     */
    public override fun invoke(it: String): Any? = launchLoginSubmit(scope, id, pw, loading, onSubmit, error, it)
}
