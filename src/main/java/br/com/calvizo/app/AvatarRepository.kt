package br.com.calvizo.app

/**
 * The signed-in user's profile photo. Every call goes through AuthRepository, which checks the session and the
 * confirmed e-mail before the storage transport runs; a change bumps AvatarChanges.
 */
class AvatarRepository(
    private val auth: AuthRepository,
    private val transport: AvatarTransport = SupabaseAvatarTransport(),
) {
    fun load(): ByteArray? = auth.avatarRequest(AvatarAction.LOAD, null, transport)

    fun save(jpeg: ByteArray) {
        auth.avatarRequest(AvatarAction.SAVE, jpeg, transport)
        AvatarChanges.changed()
    }

    fun remove() {
        auth.avatarRequest(AvatarAction.REMOVE, null, transport)
        AvatarChanges.changed()
    }

    /** The registered full name and the photo, if any. */
    fun greeting(): Pair<String, ByteArray?> = auth.profileGreeting(transport)
}
