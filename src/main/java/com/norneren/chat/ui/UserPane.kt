/*
 * Six panes whose ordinals run from 0 (Profile) to 5 (Referrals).
 */
package com.norneren.chat.ui

enum class UserPane { Profile, Friends, Chats, Devices, Activity, Referrals }
