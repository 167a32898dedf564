/*
 * Seven tabs whose ordinals run from 0 (Chats) to 6 (Admin).
 */
package com.norneren.chat.ui

enum class Tab { Chats, Groups, Status, Calls, Friends, Profile, Admin }
