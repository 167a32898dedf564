/*
 * Chooses which profile sub-page to draw from the given section and forwards the caller's data and
 * callbacks to it. Each branch gets only the arguments its composable takes, so navigation, logout
 * and user changes are all reported back through the caller's lambdas.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.norneren.chat.data.Api
import com.norneren.chat.data.User

/**
 * The host for a single profile sub-page. It routes the selected [section] to the
 * matching content composable, passing them the dependencies they need.
 * Overview and Updates render nothing here.
 */
@Composable
internal fun ColumnScope.ProfileSubPageContent(
    section: ProfileSection,
    user: User,
    api: Api,
    onBack: () -> Unit,
    onUserUpdated: (User) -> Unit,
    onOpenChat: (String, String) -> Unit,
    onLogout: () -> Unit,
    onOpenSection: (ProfileSection) -> Unit,
) {
    when (section) {
        ProfileSection.Overview -> {
        }
        // Edit gets both onBack and onUserUpdated, so the caller receives the changed user and can
        // also leave the page.
        ProfileSection.Edit -> EditProfileContent(
            user = user,
            api = api,
            onBack = onBack,
            onUserUpdated = onUserUpdated,
        )
        ProfileSection.Qr -> QrContent(user = user)
        ProfileSection.Referrals -> ReferralsContent(api = api, user = user)
        // The two String arguments of onOpenChat are chosen inside StarredContent; this host only
        // forwards the callback.
        ProfileSection.Starred -> StarredContent(api = api, onOpenChat = onOpenChat)
        ProfileSection.Devices -> DevicesContent(api = api, user = user)
        // onLogout reaches only the Account page.
        ProfileSection.Account -> AccountContent(api = api, user = user, onLogout = onLogout)
        // Only Edit and Privacy receive onBack.
        ProfileSection.Privacy -> PrivacyContent(api = api, onBack = onBack)
        ProfileSection.Chats -> ChatsContent(api = api)
        ProfileSection.Appearance -> AppearanceContent()
        ProfileSection.Language -> LanguageContent()
        ProfileSection.Storage -> StorageContent()
        ProfileSection.Notifications -> NotificationsContent(api = api)
        ProfileSection.Blocked -> BlockedContent(api = api)
        ProfileSection.Security -> SecurityContent()
        // Search receives onOpenSection, so it can switch the host to another section.
        ProfileSection.Search -> SearchContent(onOpenSection = onOpenSection)
        ProfileSection.Updates -> {
        }
    }
}
