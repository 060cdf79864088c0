package br.com.calvizo.app

class MessageAttachmentSaveMemory(private val owner: String) {
    private var pending: Pair<String, ByteArray>? = null
    /**
     * Empty payloads and those over the type's limit are rejected with IllegalArgumentException; a
     * new stage replaces any untaken one.
     */
    fun stage(data: Pair<String, ByteArray>) { val (type, bytes) = data; val maximum = MessageMediaRules.limit(type); require(bytes.size in 1..maximum); pending = data }
    // Staged data is always consumed; it is handed out only to the owner it was staged for.
    fun take(currentOwner: String?): Pair<String, ByteArray>? {
        val result = pending.takeIf { owner == currentOwner }
        pending = null
        return result
    }
    fun clear() { pending = null }
}
