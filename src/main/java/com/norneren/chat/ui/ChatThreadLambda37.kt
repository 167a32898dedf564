package com.norneren.chat.ui

import androidx.compose.runtime.Composer
import com.norneren.chat.data.ChatMessage

/**
 * Keeps two ChatMessage values, the flags, the text and twenty callbacks so one
 * chatThreadScreenLambda113 call can be replayed with a fresh Composer.
 */
internal class ChatThreadLambda37(
    private val message: ChatMessage,
    private val otherMessage: ChatMessage,
    private val canSend: Boolean,
    private val flag3: Boolean,
    private val text4: String,
    private val callback5: Function1<*, *>,
    private val action6: Function0<*>,
    private val action7: Function0<*>,
    private val action8: Function0<*>,
    private val callback9: Function1<*, *>,
    private val callback10: Function1<*, *>,
    private val callback11: Function1<*, *>,
    private val callback12: Function1<*, *>,
    private val showMenu: Boolean,
    private val callback14: Function1<*, *>,
    private val callback15: Function1<*, *>,
    private val callback16: Function1<*, *>,
    private val callback17: Function1<*, *>,
    private val callback18: Function1<*, *>,
    private val callback19: Function1<*, *>,
    private val callback20: Function1<*, *>,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val default: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Order must match the constructor exactly. Most callbacks share the Function1<*, *> type,
        // so a swap still compiles but misroutes them.
        chatThreadScreenLambda113(message, otherMessage, canSend, flag3, text4, callback5, action6, action7, action8, callback9, callback10, callback11, callback12, showMenu, callback14, callback15, callback16, callback17, callback18, callback19, callback20, changed, changed1, changed2, default, composer, changedFlags)
    }
}
