/*
 * Shows the audit entry at index through AuditRow; index must lie within audit's bounds.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun LazyItemScope.adminAuditItem(audit: List<JSONObject>, index: Int) {
    AuditRow(audit[index])
}
