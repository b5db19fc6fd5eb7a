/*
 * Listens to one player, identified by id, and has the activity clear that player when playback
 * ends or fails.
 */
package ai.cydanix.app.ui

import ai.cydanix.app.util.Logger
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PlayerEventListener(
    private val activity: MainActivity,
    private val id: String,
    useFlickeringFix: Boolean
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            Logger.log("playback ended $id")
            activity.clearPlayer(id)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Errors are logged, then get the same clean-up that a normal end gets.
        Logger.log(error)
        activity.clearPlayer(id)
    }
}
