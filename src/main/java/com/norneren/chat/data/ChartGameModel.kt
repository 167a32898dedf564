/*
 * Holds one chart game entry; type is "main" unless another value is passed.
 */
package com.norneren.chat.data

data class ChartGameModel(
    val id: Int,
    val name: String,
    val type: String = "main",
    val subtitle: String = ""
)
