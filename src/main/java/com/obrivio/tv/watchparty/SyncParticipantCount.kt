/*
 * Re-reads the room's participants and emits ParticipantCountChanged only when the count differs
 * from the cached one.
 */
package com.obrivio.tv.watchparty

import com.obrivio.tv.watchparty.RemoteWatchPartyManager.Event

internal suspend fun RemoteWatchPartyManager.syncParticipantCount() {
        val roomId = currentRoomId ?: return
        val room = firebase.get("rooms/" + roomId)
        val participants = room?.optJSONObject("participants")
        // No room or no participants object keeps the old count, so nothing emits.
        val count = participants?.length() ?: participantCount
        if (count != participantCount) {
            participantCount = count
            _events.emit(Event.ParticipantCountChanged(count))
        }
    }
