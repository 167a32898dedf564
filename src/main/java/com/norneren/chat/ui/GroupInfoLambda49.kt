package com.norneren.chat.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import com.norneren.chat.data.ChatMedia
import com.norneren.chat.data.ChatMessage
import com.norneren.chat.data.FriendRow
import com.norneren.chat.data.GroupInfo

/** Re-invokes [GroupInfoScreen] with the captured screen arguments. */
class GroupInfoLambda49(
    val info: GroupInfo,
    val flag: Boolean,
    val text: String,
    val list: List<FriendRow>,
    val number: Int,
    val text1: String,
    val list1: List<ChatMedia>,
    val number1: Int,
    val list2: List<ChatMessage>,
    val list3: List<ChatMessage>,
    val flag1: Boolean,
    val action: () -> Unit,
    val callback: (String) -> Unit,
    val callback1: (String) -> Unit,
    val action1: () -> Unit,
    val callback2: (Uri) -> Unit,
    val callback3: (List<String>) -> Unit,
    val handler: (String, String) -> Unit,
    val action2: () -> Unit,
    val action3: () -> Unit,
    val action4: () -> Unit,
    val callback4: (String) -> Unit,
    val callback5: (Boolean) -> Unit,
    val callback6: (Int) -> Unit,
    val action5: () -> Unit,
    val callback7: (String) -> Unit,
    val text2: String,
    val flag2: Boolean,
    val callback8: (Boolean) -> Unit,
    val callback9: (String) -> Unit,
) {

    /**
     * Because many parameters share types (the String callbacks, the message lists, the
     * Booleans), arguments must stay in the callee's declared order, or the wrong handler is
     * bound without any compile error.
     */
    @Composable
    operator fun invoke() = GroupInfoScreen(
        info, flag, text, list, number, text1, list1, number1, list2, list3,
        flag1, action, callback, callback1, action1, callback2, callback3, handler, action2, action3,
        action4, callback4, callback5, callback6, action5, callback7, text2, flag2, callback8, callback9,
    )
}
