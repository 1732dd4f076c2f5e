/*
 * Robolectric UI tests drive MainActivity through its bottom bar, breathing circle, pace slider
 * and sound list. A shadow of BillingClient.Builder keeps the purchases listener in a static
 * field, so playReportsPurchase can deliver Play's answers directly. The media rule runs before
 * the compose rule, so every MediaPlayer gets fake media info and is recorded in players, which
 * sounds() reads. The clock is manual, so each helper advances it after acting so that composition
 * and effects can catch up.
 */
package angel.gabaldon.calmmind

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

// Google Play's part, played by the tests alone: no Play Store connects here, so the billing
// library's builder hands them the purchases listener, to which they report purchases as Play would.
@Implements(BillingClient.Builder::class)
class ShadowBillingClientBuilder {
    /**
     * Robolectric injects the builder instance this shadow stands in for.
     */
    @RealObject
    private lateinit var builder: BillingClient.Builder

    @Implementation
    fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
        // The listener is kept in the companion so tests can reach it; each later builder
        // overwrites it with its own listener.
        purchasesListener = listener
        // The @Direct reflector calls the builder's real setListener, because calling
        // builder.setListener would run this shadow again.
        return reflector(BuilderReflector::class.java, builder).setListener(listener)
    }

    @ForType(BillingClient.Builder::class)
    interface BuilderReflector {
        @Direct
        fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder
    }

    companion object {
        /**
         * Reading this before any builder has been configured throws
         * UninitializedPropertyAccessException.
         */
        lateinit var purchasesListener: PurchasesUpdatedListener
    }
}

/**
 * Listing the Builder class under instrumentedPackages lets Robolectric apply the shadow to a
 * class from outside the Android framework.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowBillingClientBuilder::class], instrumentedPackages = ["com.android.billingclient.api.BillingClient\$Builder"])
class MainActivityTest {
    /**
     * Holds every MediaPlayer created during a test, in creation order, across screens and
     * recreated activities.
     */
    private val players = mutableListOf<MediaPlayer>()

    // The host's part: Robolectric's players need media info for the sound assets.
    @get:Rule(order = 0)
    val media = object : ExternalResource() {
        override fun before() {
            // Every data source reports a 1000 ms duration with no preparation delay, so players
            // can prepare and start.
            ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
            ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        }
    }

    /**
     * Order 1 runs after media, so the provider and create listener are in place before the
     * activity builds its players.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    // The breathing animation never ends, so time only moves when a test moves it.
    @Before
    fun stopClock() {
        rule.mainClock.autoAdvance = false
    }

    private fun tap(text: String) {
        rule.onNodeWithText(text).performClick()
        // Advancing 100 ms of manual time lets the click's recomposition and effects run.
        rule.mainClock.advanceTimeBy(100)
    }

    // Robolectric's default graphics record the circle, then fail on the bar's icons.
    private fun circleRadius(): Float {
        val view = rule.activity.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
        runCatching { view.draw(canvas) }
        // Returns the radius of the first circle recorded on the canvas.
        return shadowOf(canvas).getDrawnCircle(0).radius
    }

    private fun prefs() = rule.activity.getSharedPreferences("PRO", Context.MODE_PRIVATE)

    // The players of the current screen: birds, waves, piano.
    private fun sounds() = players.takeLast(3)

    private fun restart() {
        // Recreating the activity discards its Compose state, so only values persisted elsewhere,
        // such as prefs, carry over.
        rule.activityRule.scenario.recreate()
        rule.mainClock.advanceTimeBy(100)
    }

    // Play's answer to buying pro: purchaseState 0 is purchased, 4 pending.
    private fun playReportsPurchase(purchaseState: Int) {
        // Purchase parses its fields from this JSON, and the signature is left empty because the
        // manager shown never checks it.
        val purchase = Purchase("""{"productId":"pro","purchaseState":$purchaseState,"purchaseToken":"t"}""", "")
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // The report is delivered on the UI thread because the listener may change Compose state.
        rule.runOnUiThread { ShadowBillingClientBuilder.purchasesListener.onPurchasesUpdated(ok, mutableListOf(purchase)) }
        rule.mainClock.advanceTimeBy(100)
    }

    @Test
    fun barShowsEachScreen() {
        // Each screen's content is expected to disappear once another tab is selected.
        tap("Sounds")
        listOf("birds", "waves", "piano").forEach { rule.onNodeWithText(it).assertExists() }
        tap("Settings")
        listOf("Faster", "Slower", "7 seconds").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("birds").assertDoesNotExist()
        tap("Breath")
        rule.onNodeWithText("Faster").assertDoesNotExist()
    }

    @Test
    fun circleShrinksAndGrowsInSevenSecondPhases() {
        // For example, if expanded is 160, the circle should measure 10 after one 7 s phase and
        // 160 again after the next, each within half a pixel.
        val expanded = circleRadius()
        rule.mainClock.advanceTimeBy(7000)
        assertEquals(expanded / 16, circleRadius(), 0.5f)
        rule.mainClock.advanceTimeBy(7000)
        assertEquals(expanded, circleRadius(), 0.5f)
    }

    @Test
    fun sliderSetsThePaceAndResetBringsBackSeven() {
        val expanded = circleRadius()
        tap("Settings")
        // The slider is found as the only node that supports SetProgress, then set to 9.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(9f) }
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("9 seconds", substring = true).assertExists()
        // The phase under way keeps its 7 seconds; the next one takes 9.
        rule.mainClock.advanceTimeBy(13800)
        assertTrue(circleRadius() < expanded - 3)
        rule.mainClock.advanceTimeBy(2000)
        assertEquals(expanded, circleRadius(), 0.5f)
        // The reset button is expected to vanish once the pace is back at 7.
        tap("Reset to 7")
        rule.onNodeWithText("7 seconds").assertExists()
        rule.onNodeWithText("Reset to 7").assertDoesNotExist()
    }

    @Test
    fun withProATapPlaysASoundAndTheNextStopsIt() {
        // commit writes synchronously, so the recreated activity reads the flag.
        prefs().edit().putBoolean("pro", true).commit()
        restart()
        // The player count taken after the restart; the last check shows that going back to Sounds
        // adds no players.
        val created = players.size
        tap("Sounds")
        tap("birds")
        assertTrue(sounds()[0].isPlaying && sounds()[0].isLooping)
        // The screen writes the sounds' states when tapped, not at every frame.
        var listWrites = 0
        // Counts applied snapshots that changed any State holding a List, which is how writes to
        // the playing flags are detected.
        val observer = Snapshot.registerApplyObserver { changed, _ -> if (changed.any { (it as? State<*>)?.value is List<*> }) listWrites++ }
        rule.mainClock.advanceTimeBy(1000)
        observer.dispose()
        assertEquals(0, listWrites)
        tap("birds")
        assertFalse(sounds()[0].isPlaying)
        // A sound started before a visit to Settings still stops, and no players are added.
        tap("birds")
        tap("Settings")
        tap("Sounds")
        tap("birds")
        assertEquals(created, players.size)
        assertFalse(sounds()[0].isPlaying)
    }

    @Test
    fun withoutProOrWithAPendingPurchaseATapPlaysNothing() {
        tap("Sounds")
        tap("birds")
        // The pending report arrives after the first tap, and the later waves tap must still play
        // nothing and leave the pro flag unset.
        playReportsPurchase(4)
        tap("waves")
        assertFalse(prefs().getBoolean("pro", false))
        assertFalse(sounds().any { it.isPlaying })
    }

    @Test
    fun aCompletedPurchaseUnlocksTheSoundsNowAndAfterARestart() {
        tap("Sounds")
        // No sound is tapped before the report, so the unlock comes from the listener alone and
        // must reach prefs and the screen at once.
        playReportsPurchase(0)
        assertTrue(prefs().getBoolean("pro", false))
        tap("birds")
        assertTrue(sounds()[0].isPlaying)
        restart()
        tap("Sounds")
        tap("piano")
        // After the restart pro comes back from prefs alone, and index 2 of the new players is
        // piano.
        assertTrue(sounds()[2].isPlaying)
    }
}
