package com.norneren.chat.ui

import androidx.compose.runtime.Composer
import com.norneren.chat.data.Api
import com.norneren.chat.data.User

internal class ProfilePagesLambda58(
    val `$section`: ProfileSection?,
    val `$myUser`: User?,
    val `$api`: Api,
    val `$onBack`: () -> Any?,
    val `$onOpenRoom`: (Any?) -> Any?,
    val `$onLogout`: () -> Any?,
    val `$onEditOverride`: (Any?) -> Any?,
    val `$onRemoveOverride`: (Any?) -> Any?,
    val `$$changed`: Int,
    val `$$changed1`: Int
) : (Composer?, Int) -> Any? {
    /**
     * Sends the captured section arguments and both $$changed values, plus the Composer and Int it
     * receives, to restartProfileSectionSecond.
     */
    override fun invoke(p1: Composer?, p2: Int): Any? {
        return restartProfileSectionSecond(`$section`, `$myUser`, `$api`, `$onBack`, `$onOpenRoom`, `$onLogout`, `$onEditOverride`, `$onRemoveOverride`, `$$changed`, `$$changed1`, p1, p2)
    }
}
