/*
 * Mirrors MediaController player events into a PlayerUi: the playing state, the buffering and
 * ended flags, the duration once ready, the video size and a readable error text.
 */
package life.lazyfox.app.ui.files

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.session.MediaController

class PlayerListener(val ui: PlayerUi, val controller: MediaController) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) { ui.playing = isPlaying }
    override fun onPlaybackStateChanged(state: Int) {
        ui.buffering = state == Player.STATE_BUFFERING
        ui.ended = state == Player.STATE_ENDED
        // The duration is read only when the player is ready, and it is clamped to zero because
        // the player can report an unknown duration as a negative value.
        if (state == Player.STATE_READY) ui.duration = controller.duration.coerceAtLeast(0L)
    }
    override fun onVideoSizeChanged(videoSize: VideoSize) { ui.video = videoSize }
    override fun onPlayerError(error: PlaybackException) {
        ui.buffering = false
        // The innermost cause usually carries the most specific message.
        val message = generateSequence(error as Throwable) { it.cause }.last().message
        // Format and decoder failures get a fixed suggestion, while any other error shows the
        // innermost cause's message or a generic text if that message is null.
        val hint = when (error.errorCode) {
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
                "This phone cannot play that format. Try another app from the menu."
            else -> message ?: "Playback failed."
        }
        ui.error = hint
    }
}
