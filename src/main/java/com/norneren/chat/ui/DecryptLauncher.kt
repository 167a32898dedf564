/*
 * Wraps one message's decryption as a no-argument callback. Each call launches decryptIntoPlain in
 * the given scope, so repeated calls start separate decryptions of the same id.
 */
package com.norneren.chat.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.norneren.chat.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DecryptLauncher(
    private val scope: CoroutineScope,
    private val plain: SnapshotStateMap<String, String>,
    private val id: String,
    private val api: Api
) : () -> Unit {
    override fun invoke() {
        scope.launch { decryptIntoPlain(plain, id, api) }
    }
}
