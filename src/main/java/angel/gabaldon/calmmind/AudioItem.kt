/*
 * Draws one tappable sound entry, an icon over its filename, and plays or pauses the caller's
 * MediaPlayer at index when pro is owned. The caller owns the players and the list of playing
 * flags, and this composable only writes a new copy of that list back after a tap.
 */
package angel.gabaldon.calmmind

import android.media.MediaPlayer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun AudioItem(
    index: Int,
    proPurchased: MutableState<Boolean>,
    mediaPlayers: List<MediaPlayer>,
    isPlayingStates: MutableState<List<Boolean>>,
    billingManager: InAppBillingManager,
    filenames: List<String>
) {
    // index must be valid for mediaPlayers, isPlayingStates and filenames alike, since all three
    // are read at that position.
    val mediaPlayer = mediaPlayers[index]
    // The states start over each time the Sounds screen opens, while a player may still be playing.
    val isPlaying = isPlayingStates.value[index] || mediaPlayer.isPlaying

    Column(
        modifier = Modifier.clickable {
            // Without pro a tap asks for the purchase and plays nothing.
            if (!proPurchased.value) {
                billingManager.purchasePro()
                return@clickable
            }

            // The toggle runs before the flag is read, so the stored value is the player's state
            // after the call: a playing player that is paused stores false.
            if (mediaPlayer.isPlaying) mediaPlayer.pause() else mediaPlayer.start()

            // The list held in value is read-only, so a copy is edited and assigned back, and that
            // assignment is what updates readers of the state.
            val newList = isPlayingStates.value.toMutableList()
            newList[index] = mediaPlayer.isPlaying
            isPlayingStates.value = newList.toList()
        },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = null
        )
        Text(filenames[index])
    }
}
