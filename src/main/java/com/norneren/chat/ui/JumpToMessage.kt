/*
 * Wraps a setter as a callable: each call stores the given id in jumpTo.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.MutableState

internal class JumpToMessage(
    private val jumpTo: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        jumpTo.value = id
    }
}
