// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: its one routing table, "METHOD /path" to handler. Each area keeps its routes and
// handlers in its own file; a new area adds a file with its map and one line here. The PHP bridge
// stand-in on the same port has its own table (PhpBridge.kt).
package com.norneren.chat.stubs

val ROUTES: Map<String, Route> =
    authRoutes +
    userRoutes +
    conversationRoutes +
    messageRoutes +
    folderRoutes +
    friendRoutes +
    deviceRoutes +
    fileRoutes +
    callRoutes +
    signalRoutes +
    groupRoutes +
    storyRoutes +
    adminRoutes +
    translateRoutes +
    miscRoutes
