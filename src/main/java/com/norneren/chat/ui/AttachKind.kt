/*
 * Kinds of attachment or action a message can offer, from camera to rate card.
 */
package com.norneren.chat.ui

enum class AttachKind { Camera, Gallery, Document, Audio, Contact, Location, Poll, Gif, Sticker, VideoNote, ViewOnce, Game, Payment, Withdraw, RateCard }
