/*
 * Tells the API that the given story was viewed, by its id.
 */
package com.norneren.chat.ui

internal fun markStoryViewed(session: com.norneren.chat.Session, story: com.norneren.chat.data.StoryItem) {
    session.api.viewStory(story.id)
}
