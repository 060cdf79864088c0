package br.com.calvizo.app

/**
 * One profile-photo storage call: SAVE uploads the JPEG, LOAD returns the stored bytes (null when there is
 * none), REMOVE deletes it.
 */
interface AvatarTransport {
    fun request(action: AvatarAction, userId: String, token: String, jpeg: ByteArray?): ByteArray?
}
