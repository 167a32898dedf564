// Replacement for the app's chat backend (https://chat.example), used by the tests and the start
// command: translation. No package served here translates, so this is a plain stand-in: it answers
// with the text it got, untranslated.
package com.norneren.chat.stubs

import org.json.JSONObject

val translateRoutes = mapOf(
    "POST /api/translate" to auth { c -> JSONObject().put("translated", c.need("text")).put("to", c.str("to")) },
)
