/*
 * Shows a fixed-height sticker picker: a scrolling row of pack chips above a six-column grid of
 * the selected pack's stickers, which are plain text strings. The caller supplies packs and a
 * loading flag, is asked to load when the tray first composes, and receives the tapped string
 * through onPick. A built-in list of three emoji packs stands in whenever the caller's list or the
 * server's answer is empty. Selection is local Compose state that resets whenever the shown pack
 * list changes.
 */
package com.norneren.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norneren.chat.data.Api
import com.norneren.chat.data.StickerPack
import com.norneren.chat.ui.theme.ChipBg
import com.norneren.chat.ui.theme.Emerald
import com.norneren.chat.ui.theme.PageBg
import com.norneren.chat.ui.theme.TextMuted

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Built-in packs used both by the tray and by loadStickerPacks, so neither ever shows an empty
 * pack list.
 */
private val FallbackPacks = listOf(
    StickerPack(
        id = "kimlee-faces",
        name = "Kim Lee Faces",
        stickers = listOf(
            "😀", "😁", "😂", "🤣", "😊", "😍", "🤩", "😎",
            "🥳", "😭", "😡", "🤯", "🤔", "😴", "🫡", "🫶",
        ),
    ),
    StickerPack(
        id = "kimlee-hands",
        name = "Hands",
        stickers = listOf(
            "👍", "👎", "👏", "🙏", "💪", "🤝", "✌️", "🤞",
            "👌", "🫶", "👋", "✋",
        ),
    ),
    StickerPack(
        id = "kimlee-chat",
        name = "Chat",
        stickers = listOf(
            "💚", "🔥", "✨", "🎉", "💯", "✅", "📌", "💬",
            "📞", "📷", "🎵", "📍",
        ),
    ),
)

/**
 * Callers pass the packs they hold and whether a load is running; onNeedLoad is where they should
 * start a load, and onPick gets the tapped sticker string.
 */
@Composable
fun StickerTray(
    packs: List<StickerPack> = emptyList(),
    loading: Boolean = false,
    onPick: (String) -> Unit,
    onNeedLoad: () -> Unit = {},
) {
    // Since FallbackPacks has three entries, this list is never empty, so the chip row always has
    // something to show.
    val packsOrFallback = packs.ifEmpty { FallbackPacks }

    // Runs once each time the tray opens, so packs the server offers since the last load show.
    LaunchedEffect(Unit) {
        // Request packs unless a load is running.
        if (!loading) onNeedLoad()
    }

    // Keyed on the list, so when server packs replace the fallback the selection resets to the new
    // first pack rather than keeping an id that may no longer exist.
    var selectedId by remember(packsOrFallback) { mutableStateOf(packsOrFallback.firstOrNull()?.id ?: "") }
    // If selectedId matches no pack, the first pack's stickers are shown instead, so the grid
    // never goes blank while a pack exists.
    val stickers = packsOrFallback.firstOrNull { it.id == selectedId }?.stickers
        ?: packsOrFallback.firstOrNull()?.stickers
        ?: emptyList()

    Column(
        Modifier
            .fillMaxWidth()
            .height(240.dp)
            .background(PageBg),
    ) {
        // Tapping a chip only changes selectedId; the recomposition that follows recomputes
        // stickers and swaps the grid contents.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            packsOrFallback.forEach { pack ->
                FilterChip(
                    selected = pack.id == selectedId,
                    onClick = { selectedId = pack.id },
                    label = { Text(pack.name) },
                    shape = RoundedCornerShape(50),
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = ChipBg,
                        labelColor = TextMuted,
                        selectedContainerColor = Emerald,
                        selectedLabelColor = Color.White,
                    ),
                )
            }
        }

        // The spinner appears only when a load runs and the caller has no packs yet; with packs
        // already present, the current grid stays visible during a reload.
        if (loading && packs.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.padding(8.dp), color = Emerald, strokeWidth = 2.dp)
            }
        } else {
            // Six fixed columns inside the 240.dp tray; the grid scrolls when a pack has more rows
            // than fit.
            LazyVerticalGrid(
                columns = GridCells.Fixed(6),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each sticker string is its own item key, so the strings within one pack must be
                // distinct.
                items(stickers, key = { it }) { s ->
                    Box(
                        Modifier
                            .aspectRatio(1f)
                            .background(Color(0xFFF7F8FA), RoundedCornerShape(12.dp))
                            .clickable { onPick(s) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The sticker is drawn as text, so emoji render through the system font at
                        // 30.sp.
                        Text(text = s, fontSize = 30.sp)
                    }
                }
            }
        }
    }
}

/**
 * Runs the request on the IO dispatcher; any exception from api.stickers() becomes an empty list,
 * and an empty result is swapped for FallbackPacks, so the returned list always has packs.
 */
suspend fun loadStickerPacks(api: Api): List<StickerPack> = withContext(Dispatchers.IO) {
    val fromServer = runCatching { api.stickers() }.getOrElse { emptyList() }
    if (fromServer.isEmpty()) FallbackPacks else fromServer
}
