/*
 * Stand-in for Google Play services' Cast SDK (com.google.android.gms.cast), which no registry
 * here serves: the media descriptions CastControl builds, as plain data the stand-in receiver
 * (framework/media/Receiver.kt) reads. Only the members CastControl calls.
 */
package com.google.android.gms.cast

object CastMediaControlIntent {
    fun categoryForCast(applicationId: String): String = "com.google.android.gms.cast.CATEGORY_CAST/$applicationId"
}

class CastDevice(val friendlyName: String)

class MediaMetadata(val mediaType: Int) {
    val strings = HashMap<String, String>()
    val images = ArrayList<com.google.android.gms.common.images.WebImage>()
    fun putString(key: String, value: String) { strings[key] = value }
    fun addImage(image: com.google.android.gms.common.images.WebImage) { images += image }

    companion object {
        const val MEDIA_TYPE_MUSIC_TRACK = 3
        const val MEDIA_TYPE_PHOTO = 4
        const val KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE"
        const val KEY_ARTIST = "com.google.android.gms.cast.metadata.ARTIST"
        const val KEY_ALBUM_TITLE = "com.google.android.gms.cast.metadata.ALBUM_TITLE"
    }
}

class MediaTrack private constructor(
    val id: Long, val type: Int, val contentId: String?, val contentType: String?,
    val subtype: Int, val name: String?, val language: String?,
) {
    class Builder(private val id: Long, private val type: Int) {
        private var contentId: String? = null
        private var contentType: String? = null
        private var subtype = 0
        private var name: String? = null
        private var language: String? = null
        fun setContentId(v: String) = apply { contentId = v }
        fun setContentType(v: String) = apply { contentType = v }
        fun setSubtype(v: Int) = apply { subtype = v }
        fun setName(v: String) = apply { name = v }
        fun setLanguage(v: String) = apply { language = v }
        fun build() = MediaTrack(id, type, contentId, contentType, subtype, name, language)
    }

    companion object {
        const val TYPE_TEXT = 1
        const val SUBTYPE_SUBTITLES = 1
    }
}

class TextTrackStyle {
    var backgroundColor = 0
    var foregroundColor = 0
    var edgeType = 0
    var edgeColor = 0
    var fontScale = 1.0f
    var fontGenericFamily = 0

    companion object {
        const val EDGE_TYPE_OUTLINE = 1
        const val FONT_FAMILY_SANS_SERIF = 0
    }
}

class MediaInfo private constructor(
    val contentId: String, val contentType: String?, val streamType: Int, val metadata: MediaMetadata?,
    val mediaTracks: List<MediaTrack>, val textTrackStyle: TextTrackStyle?,
) {
    class Builder(private val contentId: String) {
        private var contentType: String? = null
        private var streamType = STREAM_TYPE_BUFFERED
        private var metadata: MediaMetadata? = null
        private var tracks: List<MediaTrack> = emptyList()
        private var style: TextTrackStyle? = null
        fun setContentType(v: String) = apply { contentType = v }
        fun setStreamType(v: Int) = apply { streamType = v }
        fun setMetadata(v: MediaMetadata) = apply { metadata = v }
        fun setMediaTracks(v: List<MediaTrack>) = apply { tracks = v }
        fun setTextTrackStyle(v: TextTrackStyle) = apply { style = v }
        fun build() = MediaInfo(contentId, contentType, streamType, metadata, tracks, style)
    }

    companion object {
        const val STREAM_TYPE_NONE = 0
        const val STREAM_TYPE_BUFFERED = 1
        const val STREAM_TYPE_LIVE = 2
    }
}

class MediaLoadRequestData private constructor(
    val mediaInfo: MediaInfo?, val autoplay: Boolean, val currentTime: Long, val activeTrackIds: LongArray?,
) {
    class Builder {
        private var info: MediaInfo? = null
        private var autoplay = true
        private var time = 0L
        private var tracks: LongArray? = null
        fun setMediaInfo(v: MediaInfo) = apply { info = v }
        fun setAutoplay(v: Boolean) = apply { autoplay = v }
        fun setCurrentTime(v: Long) = apply { time = v }
        fun setActiveTrackIds(v: LongArray) = apply { tracks = v }
        fun build() = MediaLoadRequestData(info, autoplay, time, tracks)
    }
}

class MediaSeekOptions private constructor(val position: Long) {
    class Builder {
        private var position = 0L
        fun setPosition(v: Long) = apply { position = v }
        fun build() = MediaSeekOptions(position)
    }
}

/**
 * Only the constants; unlike the Cast SDK's MediaStatus, whose instances report the receiver's
 * player state, this object carries no state.
 */
object MediaStatus {
    const val PLAYER_STATE_UNKNOWN = 0
    const val PLAYER_STATE_IDLE = 1
    const val PLAYER_STATE_PLAYING = 2
    const val PLAYER_STATE_PAUSED = 3
    const val PLAYER_STATE_BUFFERING = 4
    const val PLAYER_STATE_LOADING = 5
    const val IDLE_REASON_NONE = 0
    const val IDLE_REASON_FINISHED = 1
    const val IDLE_REASON_CANCELED = 2
    const val IDLE_REASON_INTERRUPTED = 3
    const val IDLE_REASON_ERROR = 4
}
