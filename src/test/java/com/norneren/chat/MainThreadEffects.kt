package com.norneren.chat

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Resumes the compose rule's effects on the main thread, as a device does. The rule's own dispatcher is unconfined:
 * the rest of an effect after withContext(Dispatchers.IO), and the recomposer it woke, went on on the IO worker beside
 * the main thread's composition (views touched off the main thread, a slot table broken, a dialog's load unseen).
 * Here the rule's frame-deferring interceptor hands such a coroutine to the main looper; on the main thread it goes on
 * in place, as before. (A dispatcher in the rule's effectContext would become the effects' interceptor itself, and
 * withContext(Dispatchers.IO) inside them would then run on the main thread.)
 */
fun <R : ComposeTestRule> R.effectsOnMainThread(): R = apply {
    fun Any.field(name: String): Any {
        var type: Class<*> = javaClass
        while (type.declaredFields.none { it.name == name }) type = type.superclass
        return type.getDeclaredField(name).apply { isAccessible = true }.get(this)
    }
    val frames = field("environment").field("frameClock").field("frameDeferringInterceptor")
    frames.javaClass.getDeclaredField("parentDispatcher").apply { isAccessible = true }.set(frames, MainThreadEffects)
}

private object MainThreadEffects : CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext) = true

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) block.run() else Handler(Looper.getMainLooper()).post { block.run(); Snapshot.sendApplyNotifications() }
    }
}
