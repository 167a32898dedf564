/*
 * Key function that returns null for every item, whatever it is given.
 */
package com.norneren.chat.ui

private val NoKey: (Any?) -> Any? = { null }
