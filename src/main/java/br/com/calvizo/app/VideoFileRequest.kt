/*
 * Validates a delete request. The owner must be a UUID string, matched without regard to case. The
 * names form a non-empty, deduplicated, read-only list of valid recording names.
 */
package br.com.calvizo.app

import java.util.Collections
import java.util.UUID

class VideoFileRequest(owner: String, names: Collection<String>) {
    val owner = UUID.fromString(owner).toString().also {
        require(it.equals(owner, ignoreCase = true))
    }
    val names: List<String> = Collections.unmodifiableList(names.distinct().toList())

    init {
        require(this.names.isNotEmpty() && this.names.all(TripCameraRules::recordingName))
    }
}
