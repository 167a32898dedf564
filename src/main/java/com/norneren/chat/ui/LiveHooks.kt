/*
 * Declares LiveHooks as a singleton object with no members or state.
 */
package com.norneren.chat.ui

object LiveHooks
