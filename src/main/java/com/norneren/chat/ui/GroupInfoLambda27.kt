package com.norneren.chat.ui

import androidx.compose.runtime.Composer
import com.norneren.chat.data.GroupInfo

/** Re-invokes [groupInfoLambda27] with the captured screen arguments and the given composer and flags. */
class GroupInfoLambda27(
    val info: GroupInfo,
    val flag: Boolean,
    val text: String,
    val list: List<*>,
    val number: Int,
    val text1: String,
    val list1: List<*>,
    val number1: Int,
    val list2: List<*>,
    val list3: List<*>,
    val flag1: Boolean,
    val action: Function0<*>,
    val callback: Function1<*, *>,
    val callback1: Function1<*, *>,
    val action1: Function0<*>,
    val callback2: Function1<*, *>,
    val callback3: Function1<*, *>,
    val handler: Function2<*, *, *>,
    val action2: Function0<*>,
    val action3: Function0<*>,
    val action4: Function0<*>,
    val callback4: Function1<*, *>,
    val callback5: Function1<*, *>,
    val callback6: Function1<*, *>,
    val action5: Function0<*>,
    val callback7: Function1<*, *>,
    val text2: String,
    val flag2: Boolean,
    val callback8: Function1<*, *>,
    val callback9: Function1<*, *>,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * Passes every captured field, in declared order, with only composer and flags taken from the
     * caller, so changed, changed1, changed2 and defaults keep their construction values. Ten
     * Function1 and six Function0 fields share types, so a swapped argument still compiles but
     * wires the wrong callback.
     */
    override fun invoke(composer: Composer, flags: Int): Unit = groupInfoLambda27(
        info, flag, text, list, number, text1, list1, number1, list2, list3,
        flag1, action, callback, callback1, action1, callback2, callback3, handler, action2, action3,
        action4, callback4, callback5, callback6, action5, callback7, text2, flag2, callback8, callback9,
        changed, changed1, changed2, defaults, composer, flags,
    )
}
