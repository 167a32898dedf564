/*
 * Runs the API user search without catching, so exceptions reach the caller.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.User

suspend fun findUsers(session: Session, q: String): List<User> = session.api.searchUsers(q)
