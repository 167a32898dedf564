/*
 * Sections of the admin area, one constant per screen it can show.
 */
package com.norneren.chat.ui

enum class AdminSection { Home, Dashboard, Analytics, Users, User, Thread, Referrals, Reports, Audit, Broadcast, Config, Groups, Stories, CallLog, Export }
