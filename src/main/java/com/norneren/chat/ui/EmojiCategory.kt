/*
 * Builds a fixed table of emoji categories from space-separated strings and draws it as a panel. A
 * row of category icons picks which category's emojis fill an eight-column grid below it. The
 * chosen category id is the only state, kept across recompositions by remember, and tapping an
 * icon changes it so the grid recomposes with the new list. Tapping a grid cell passes that emoji
 * string to onPick and changes nothing else, so the panel stays as it is.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norneren.chat.ui.theme.chipBg

private data class EmojiCategory(val id: String, val label: String, val icon: String, val emojis: List<String>)

/**
 * Splits only on single spaces and drops blank pieces, so "😀  😃" gives two items, not three; an
 * emoji made of several code points, such as ✌️ with its variation selector, stays one item.
 */
private fun emojis(s: String) = s.split(' ').filter { it.isNotBlank() }

/**
 * List order is the order of the icon strip, and the first entry is the initial selection, so the
 * list must not be empty; ids must differ because the panel finds the shown category by id.
 */
private val EmojiCategories = listOf(
    EmojiCategory("smileys", "Smileys", "😀", emojis("😀 😃 😄 😁 😆 😅 😂 🤣 😊 😇 🙂 😉 😌 😍 🥰 😘 😋 😛 😜 🤪 🤨 🧐 🤓 😎 🥳 😏 😒 😞 😔 😟 😕 🙁 😣 😖 😫 😩 🥺 😢 😭 😤 😠 😡 🤯 😳 🥵 🥶 😱 😨 🤔 🤭 🤫 😶 😐 😑 😬 🙄 😯 😴 🤤 😪 😵 🤐 🥴 🤢 🤮 🤧 😷 🤒 🤕")),
    EmojiCategory("people", "People", "👍", emojis("👍 👎 👌 🤌 ✌️ 🤞 🤟 🤘 🤙 👈 👉 👆 👇 ☝️ ✋ 🤚 🖐️ 🖖 👋 👏 🙌 👐 🤲 🤝 🙏 💪 🫶 🫡 👀 🧠 👶 🧒 👦 👧 🧑 👨 👩 🧓 👴 👵")),
    EmojiCategory("nature", "Nature", "🐶", emojis("🐶 🐱 🐭 🐹 🐰 🦊 🐻 🐼 🐨 🐯 🦁 🐮 🐷 🐸 🐵 🐔 🐧 🐦 🦆 🦅 🦉 🐺 🐴 🦄 🐝 🦋 🐢 🐍 🐙 🐬 🐳 🌵 🌲 🌴 🌱 🍀 🌸 🌹 🌻 🌞 🌙 ⭐ 🌈 ☔ ❄️ 🔥 🌊")),
    EmojiCategory("food", "Food", "🍕", emojis("🍏 🍎 🍐 🍊 🍋 🍌 🍉 🍇 🍓 🍒 🍑 🥭 🍍 🥥 🥝 🍅 🥑 🌽 🥕 🍞 🧀 🍳 🍔 🍟 🍕 🌭 🌮 🍜 🍣 🍛 🍚 🍰 🎂 🍩 🍪 🍫 🍿 ☕ 🍵 🥤 🍺 🍷")),
    EmojiCategory("activity", "Activity", "⚽", emojis("⚽ 🏀 🏈 ⚾ 🎾 🏐 🏏 🏓 🏸 🥊 🏆 🥇 🥈 🥉 🎯 🎲 🎮 🎰 🎳 🎸 🎹 🎤 🎧 🎬 🎨 🎉 🎊 🎁 🎈")),
    EmojiCategory("travel", "Travel", "🚗", emojis("🚗 🚕 🚌 🚓 🚑 🚒 🏍️ 🚲 🛵 🚂 ✈️ 🚀 🛳️ ⛵ 🚦 🗺️ 🏠 🏡 🏢 🏥 🏦 🏨 🏫 ⛪ 🕌 🛕 🏖️ 🏝️ ⛰️ 🌋")),
    EmojiCategory("objects", "Objects", "💡", emojis("📱 💻 ⌚ 📷 📞 📺 📻 ⏰ 💡 🔦 💰 💵 💳 💎 🔑 🔒 🔨 🔧 ✂️ 📌 📎 📝 📚 📦 ✉️ 📅 🛒 💊")),
    EmojiCategory("symbols", "Symbols", "❤️", emojis("❤️ 🧡 💛 💚 💙 💜 🖤 🤍 💔 ❣️ 💕 💞 💓 💗 💖 💘 💯 ✅ ❌ ❗ ❓ ⚠️ 🔴 🟢 🔵 ⭕ ✔️ ➕ ➖ 💤 🆗 🆕 🔝")),
)

/**
 * The composer's emoji panel: a category strip and the category's emoji grid. A tap reports the
 * emoji; the panel stays open for more.
 */
@Composable
fun EmojiPickerPanel(onPick: (String) -> Unit) {
    var selected by remember { mutableStateOf(EmojiCategories.first().id) }
    // Always finds a match, since selected only ever holds an id taken from EmojiCategories;
    // first() would throw otherwise.
    val category = EmojiCategories.first { it.id == selected }
    Column(Modifier.fillMaxWidth().height(260.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            EmojiCategories.forEach { c ->
                Box(
                    Modifier.background(if (c.id == selected) chipBg else Color.Transparent, RoundedCornerShape(8.dp))
                        .clickable { selected = c.id }.padding(6.dp).semantics { contentDescription = c.label },
                ) { Text(c.icon, fontSize = 20.sp) }
            }
        }
        // Each cell's aspectRatio(1f) makes it square at one eighth of the width, and the grid
        // scrolls within the height left under the strip.
        LazyVerticalGrid(columns = GridCells.Fixed(8), modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(6.dp)) {
            // Each emoji string is its own lazy key, and keys must be unique within one category's
            // list.
            items(category.emojis, key = { it }) { e ->
                Box(Modifier.aspectRatio(1f).clickable { onPick(e) }, contentAlignment = Alignment.Center) { Text(e, fontSize = 26.sp) }
            }
        }
    }
}
