/*
 * Shows a Compose screen with an animated breathing circle above a three-tab navigation bar, and
 * swaps a sound panel or a settings panel in below the circle. CalmMind owns all the shared state:
 * looping MediaPlayers built from asset files, the breath duration passed to BreathingCircle, and
 * a pro flag read from SharedPreferences and set by the purchase listener. The players are built
 * on first composition and released when CalmMind leaves composition. Audio and AppSettings
 * receive that state as parameters and change it directly, which recomposes the whole screen.
 */
package angel.gabaldon.calmmind

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.android.billingclient.api.Purchase

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CalmMind() }
    }
}

/**
 * For each name, opens "<name>.mp3" from the app assets, points a new MediaPlayer at that asset's
 * offset and length, sets it to loop and prepares it synchronously. The list ends up in the same
 * order as filenames, and index positions in later code depend on that order. A missing asset
 * makes openFd throw, and any players added before it stay in the list.
 */
fun initializeMediaPlayers(
    mediaPlayers: MutableList<MediaPlayer>, filenames: List<String>, context: Context
) {
    filenames.forEach { filename ->
        val mediaPlayer = MediaPlayer()
        val fileDescriptor = context.assets.openFd("$filename.mp3")
        mediaPlayer.setDataSource(
            fileDescriptor.fileDescriptor,
            fileDescriptor.startOffset,
            fileDescriptor.length
        )
        fileDescriptor.close()
        mediaPlayer.isLooping = true
        // prepare() blocks the calling thread, which here is the composition, until the player is
        // ready.
        mediaPlayer.prepare()
        mediaPlayers.add(mediaPlayer)
    }
}

@Composable
fun CalmMind() {
    val context = LocalContext.current
    // The cast requires the hosting Context to be a ComponentActivity; any other context throws
    // ClassCastException.
    val activity = context as ComponentActivity

    val prefs = context.getSharedPreferences("PRO", Context.MODE_PRIVATE)

    // The stored flag is read only when this state is first remembered; later changes arrive
    // through the purchase listener below.
    val proPurchased = remember { mutableStateOf(prefs.getBoolean("pro", false)) }

    // Kept across recompositions so only one manager exists. The listener writes "pro"
    // asynchronously with apply() and also sets the state, so the UI updates without rereading
    // prefs.
    val billingManager = remember {
        InAppBillingManager(activity, object : InAppBillingManager.PurchaseListener {
            override fun onPurchaseCompleted(purchase: Purchase) {
                val editor = prefs.edit()
                editor.putBoolean("pro", true)

                editor.apply()
                proPurchased.value = true
            }
        })
    }

    val mediaPlayers = remember { mutableListOf<MediaPlayer>() }
    val filenames = listOf("birds", "waves", "piano")

    // remember with no keys runs the setup only on first composition, even though filenames is
    // rebuilt on every recomposition.
    remember { initializeMediaPlayers(mediaPlayers, filenames, context) }

    // Keyed on Unit, so disposal happens only when CalmMind leaves composition, and every player
    // is released then.
    DisposableEffect(Unit) {
        onDispose {
            mediaPlayers.forEach { it.release() }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val defaultBreathSeconds = 7

        val defaultSelectedScreen = 0

        val secondsToBreath = remember { mutableStateOf(defaultBreathSeconds) }
        val selectedScreen = remember { mutableStateOf(defaultSelectedScreen) }

        Spacer(modifier = Modifier.weight(1f))

        BreathingCircle(secondsToBreath.value)

        Spacer(modifier = Modifier.weight(1f))

        // Value 0 (Breath) adds nothing under the circle. Any unknown value is reset to 0, which
        // triggers another recomposition.
        when (selectedScreen.value) {
            0 -> {}
            1 -> {
                Spacer(modifier = Modifier.height(20.dp))

                Audio(mediaPlayers, filenames, proPurchased, billingManager)
            }

            2 -> {
                Spacer(modifier = Modifier.height(20.dp))

                AppSettings(
                    secondsToBreath, defaultBreathSeconds, proPurchased, billingManager
                )
            }

            else -> selectedScreen.value = 0
        }

        Spacer(modifier = Modifier.height(20.dp))

        // items, icons and the when branches above are matched by index, so reordering one list
        // requires reordering the others.
        val items = listOf("Breath", "Sounds", "Settings")
        val icons = listOf(
            Icons.Filled.Circle,
            Icons.Filled.MusicNote,
            Icons.Filled.Settings,
        )

        NavigationBar(
            content = {
                items.forEachIndexed { index, item ->
                    NavigationBarItem(
                        selected = selectedScreen.value == index,
                        onClick = {
                            selectedScreen.value = index
                        },
                        icon = { Icon(icons[index], contentDescription = item) },
                        label = { Text(item) }
                    )
                }
            }
        )
    }
}

@Composable
fun BreathingCircle(duration: Int) {
    val breathingState = remember { mutableStateOf(true) }
    // The radius fraction moves between 0.8 and 0.05 over duration seconds. When it arrives, the
    // listener flips the state and so reverses the target, which keeps the cycle going. With 7
    // seconds, each growth and each shrink takes 7000 ms.
    val radius = animateFloatAsState(
        targetValue = if (breathingState.value) 0.8f else 0.05f, animationSpec = tween(
            durationMillis = duration * 1000
        ), finishedListener = { breathingState.value = !breathingState.value })
    // Flip the state once so the first breath cycle starts animating
    LaunchedEffect(Unit) {
        breathingState.value = !breathingState.value
    }

    // When the phase changes, the word fades over one second. A true state means the circle is
    // growing, so "Inhale" becomes opaque.
    val alphaForInhale = animateFloatAsState(
        targetValue = if (breathingState.value) 1f else 0f, animationSpec = tween(
            durationMillis = 1000
        )
    )

    // The canvas takes half of the available width and height.
    Canvas(modifier = Modifier.fillMaxSize(0.5f)) {
        val width = size.width
        val height = size.height
        val centerX = width / 2
        val centerY = height / 2

        // The radius is scaled from the shorter side. On a 400×600 canvas it ranges from 320 px at
        // 0.8 down to 20 px at 0.05.
        drawCircle(
            color = Color(0xFFEB9B34),
            radius = minOf(width, height) * radius.value,
            Offset(centerX, centerY)
        )

        // The exhale alpha is the complement of the inhale alpha, so the two words cross-fade
        // instead of overlapping at full strength.
        val alphaForExhale = 1 - alphaForInhale.value

        val paint = Paint().asFrameworkPaint()
        // The text shrinks with the circle: 80 px at fraction 0.8 and 5 px at 0.05.
        paint.textSize = 100f * radius.value
        paint.textAlign = android.graphics.Paint.Align.CENTER

        paint.color = Color.White.copy(alpha = alphaForInhale.value).toArgb()

        val textBounds = android.graphics.Rect()

        val inhaleText = "Inhale"
        paint.getTextBounds(inhaleText, 0, inhaleText.length, textBounds)

        // The baseline is moved down by half the measured text height so the word sits roughly
        // centred on the circle.
        drawContext.canvas.nativeCanvas.drawText(
            inhaleText, centerX, centerY + textBounds.height() / 2, paint
        )

        paint.color = Color.White.copy(alpha = alphaForExhale).toArgb()

        textBounds.setEmpty()

        val exhaleText = "Exhale"

        paint.getTextBounds(exhaleText, 0, exhaleText.length, textBounds)

        drawContext.canvas.nativeCanvas.drawText(
            exhaleText, centerX, centerY + textBounds.height() / 2, paint
        )
    }
}

@Composable
fun Audio(
    mediaPlayers: List<MediaPlayer>,
    filenames: List<String>,
    proPurchased: MutableState<Boolean>,
    billingManager: InAppBillingManager
) {
    val isPlayingStates = remember { mutableStateOf(emptyList<Boolean>()) }
    // Builds the flag list only while it is empty, one element per pass, and assigns a new list
    // each time. With three players this gives four false flags, one more than there are players.
    if (isPlayingStates.value.isEmpty()) repeat(mediaPlayers.size + 1) {
        val newList = isPlayingStates.value.toMutableList()
        newList.add(false)
        isPlayingStates.value = newList.toList()
    }

    LazyHorizontalGrid(
        rows = GridCells.Fixed(1),
        modifier = Modifier.height(100.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Creates one AudioItem per player, and all of them share the same flag state, billing
        // manager and filenames.
        items(mediaPlayers.size) { index ->
            AudioItem(
                index, proPurchased, mediaPlayers, isPlayingStates, billingManager, filenames
            )
        }
    }
}

@Composable
fun AppSettings(
    duration: MutableState<Int>,
    defaultDuration: Int,
    proPurchased: MutableState<Boolean>,
    billingManager: InAppBillingManager
) {
    Row(
        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start
    ) {
        Spacer(modifier = Modifier.width(10.dp))
        Text(text = "Faster")
        Spacer(modifier = Modifier.weight(1f))
        Text(text = "Slower")
        Spacer(modifier = Modifier.width(10.dp))
    }

    // With the range 5..10 and 4 steps, the slider snaps to six positions, 5 through 10. toInt
    // then truncates the float to whole seconds. The left "Faster" label matches the shorter
    // durations.
    Slider(
        value = duration.value.toFloat(), onValueChange = {
            duration.value = it.toInt()
        }, enabled = true, valueRange = 5f..10f, steps = 4
    )

    Spacer(modifier = Modifier.height(10.dp))

    Row(
        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start
    ) {
        // The separator appears only together with the reset link. For example, a duration of 9
        // with a default of 7 shows "9 seconds  |  Reset to 7".
        val resetText = if (duration.value != defaultDuration) {
            "  |  "
        } else {
            ""
        }
        Text(
            text = "${duration.value} seconds$resetText"
        )

        if (duration.value != defaultDuration) {
            Text(text = "Reset to $defaultDuration",
                modifier = Modifier.clickable {
                    // Setting the default value makes both the separator and this link disappear
                    // on the next recomposition.
                    duration.value = defaultDuration
                })
        }
    }
}
