/*
 * Shows one journey day as a title bar, a scrolling list whose body follows the view model's load
 * state, and an optional map button pinned below the list. The screen's flags become a
 * RouteAccessState and then a JourneyDayAccessPolicy. That policy is passed to the model's load
 * and read again for the locked message and the map button. Tapped images open a full-screen
 * preview kept in screen state. Links found in texts go out through onWebLink.
 */
package com.talvedor.lushu.android.features.routedetail.journey

import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvedor.lushu.android.features.routedetail.JourneyCopy
import com.talvedor.lushu.android.features.routedetail.access.JourneyDayAccessPolicy
import com.talvedor.lushu.android.features.routedetail.access.JourneyDayKey
import com.talvedor.lushu.android.features.routedetail.access.RouteAccessState
import com.talvedor.lushu.android.ui.theme.PtlsColors
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Matches http or https up to whitespace or a full-width comma, full stop or semicolon, so a link
 * written straight before Chinese punctuation stops there.
 */
private val URL_IN_TEXT = Regex("""https?://[^\s，。；]+""")

/**
 * One journey day's text and pictures: its facts, the introduction (which can be read aloud), the
 * highlights and the way on to the day map. Access follows JourneyDayAccessPolicy for the flags the
 * route passed in; a locked day offers login or membership instead.
 */
@Composable
fun JourneyDayDetailScreen(
    guideId: Int,
    journeyId: String,
    dateId: String?,
    presentation: JourneyDayPresentation,
    isSignedIn: Boolean,
    sessionIdentity: Long,
    hasRouteAccess: Boolean,
    explicitDayUnlocked: Boolean,
    firstDayFullPreview: Boolean,
    isMembershipUnlocked: Boolean,
    model: JourneyDayDetailViewModel,
    onBack: () -> Unit,
    onOpenJourney: () -> Unit,
    onLogin: () -> Unit,
    onMembership: () -> Unit,
    onWebLink: (String) -> Unit,
    isFreeRoute: Boolean = false,
) {
    // The free-route case must come first: with both flags true, the plain hasRouteAccess branch
    // would otherwise catch it. Without route access, isFreeRoute is passed on to preview instead.
    val access = when {
        hasRouteAccess && isFreeRoute -> RouteAccessState.freeUnlocked(isSignedIn)
        hasRouteAccess -> RouteAccessState.journeyAccess(isSignedIn = isSignedIn)
        else -> RouteAccessState.preview(isSignedIn, isFreeRoute)
    }
    // Every later decision reads this policy: what load fetches, the locked card's message and
    // whether the map button appears.
    val policy = JourneyDayAccessPolicy.from(
        JourneyDayKey(presentation.dayIndex, dateId, presentation.journeyType, explicitDayUnlocked, firstDayFullPreview),
        access,
    )
    // The effect restarts when the guide, journey, policy or sessionIdentity changes. A session
    // change alone therefore reloads both the day and the membership, even if the policy stays
    // equal.
    LaunchedEffect(guideId, journeyId, policy, sessionIdentity) {
        model.load(guideId, presentation.journeyType, journeyId, policy)
        model.loadAccountMembership(isSignedIn)
    }
    val state by model.uiState.collectAsState()
    val account by model.accountMembership.collectAsState()
    // Member status for the hotel hint comes from the unlock flag, the sign-in state and the
    // collected account. The hint is drawn only when the result is not Unknown.
    val hotel = journeyHotelMemberState(isMembershipUnlocked, isSignedIn, account)
    val playUnit = presentation.routeUsesPlayUnit
    // The preview is keyed on journeyId, so moving to another journey closes any open image.
    var previewUrl by remember(journeyId) { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().background(PtlsColors.pageBackground)) {
        Row(Modifier.fillMaxWidth().background(PtlsColors.brandPanel).statusBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = JourneyDayDetailSlots.backIcon)
            Text(JourneyCopy.detailTitle(playUnit), color = PtlsColors.inverseText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        // weight(1f) gives the list the height left over, which keeps the map button below it in
        // view.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().testTag("journey_day_detail"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header comes from presentation, not from the load, so it shows in every state.
            item { JourneyDayHeader(presentation) }
            when (val current = state) {
                JourneyDayDetailViewModel.UiState.Idle, JourneyDayDetailViewModel.UiState.Loading ->
                    item { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { JourneyDayDetailSlots.loadingSpinner() } }
                // A signed-in reader is offered membership and a signed-out one is offered login,
                // under the policy's message.
                JourneyDayDetailViewModel.UiState.Locked -> item {
                    JourneyLockedCard(policy.lockedMessage, if (isSignedIn) "去解锁" else "登录查看", if (isSignedIn) onMembership else onLogin)
                }
                is JourneyDayDetailViewModel.UiState.Failed -> item {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                        Text(current.message, color = PtlsColors.secondaryText, fontSize = 14.sp)
                        // The retry repeats the effect's load with the same arguments plus force =
                        // true.
                        Button(
                            onClick = { model.load(guideId, presentation.journeyType, journeyId, policy, force = true) },
                            content = JourneyDayDetailSlots.reloadLabel,
                        )
                    }
                }
                is JourneyDayDetailViewModel.UiState.Loaded -> {
                    val payload = current.payload
                    // The empty note and the intro are separate checks, so the intro still appears
                    // when present.
                    if (payload.isEmpty) item(content = JourneyDayDetailSlots.introMissingNote)
                    payload.intro?.let { intro ->
                        item {
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                intro.imageUrl?.let { url ->
                                    JourneyCoverImage(url, intro.title, presentation.progressText, onClick = { previewUrl = url })
                                }
                                Text(intro.title, color = PtlsColors.bodyText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                                // The description is drawn only by JourneyNarration, which shows
                                // nothing when the text splits into no sentences. Links are still
                                // scanned from the same text.
                                JourneyNarration(intro.description)
                                JourneyLinks(intro.description, onWebLink)
                            }
                        }
                    }
                    // The heading appears only when there are highlights. Items are keyed by id,
                    // and Compose requires those keys to be distinct within the list.
                    if (payload.highlights.isNotEmpty()) item(content = JourneyDayDetailSlots.highlightsHeader)
                    items(payload.highlights, key = { it.id }) { point ->
                        JourneyHighlight(point, onOpenImage = { previewUrl = it }, onWebLink = onWebLink)
                    }
                }
            }
            // The hotel hint follows whatever state is showing, including loading, locked and
            // failed.
            if (hotel != JourneyHotelMemberState.Unknown) item { JourneyHotelHint(hotel, onMembership) }
        }
        if (policy.canOpenMap) {
            Button(
                onClick = onOpenJourney,
                modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp).testTag("journey_open_map"),
                colors = ButtonDefaults.buttonColors(containerColor = PtlsColors.brandGreen),
            ) { Text(JourneyCopy.openMapLabel(playUnit)) }
        }
    }
    // Drawn after the column so it covers the whole screen; its dismiss callback clears the URL
    // and closes it.
    previewUrl?.let { JourneyImagePreview(it) { previewUrl = null } }
}

/**
 * Progress, title and optional summary, then one tagged column per statistic. The row is left out
 * when journeyDayStatistics returns none.
 */
@Composable
private fun JourneyDayHeader(presentation: JourneyDayPresentation) =
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(presentation.progressText, color = PtlsColors.secondaryText, fontSize = 13.sp)
        Text(presentation.title, color = PtlsColors.bodyText, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        if (presentation.summaryText.isNotEmpty()) Text(presentation.summaryText, color = PtlsColors.secondaryText, fontSize = 13.sp)
        val statistics = journeyDayStatistics(presentation)
        if (statistics.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                statistics.forEach { statistic ->
                    Column(Modifier.testTag("journey_stat_${statistic.id}")) {
                        Text(statistic.value, color = PtlsColors.bodyText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(statistic.title, color = PtlsColors.secondaryText, fontSize = 11.sp)
                    }
                }
            }
        }
    }

@Composable
private fun JourneyLockedCard(message: String, action: String, onAction: () -> Unit) =
    Column(
        Modifier.fillMaxWidth().background(PtlsColors.secondaryBackground, RoundedCornerShape(12.dp)).padding(20.dp).testTag("journey_locked"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(message, color = PtlsColors.secondaryText, fontSize = 14.sp)
        Button(onClick = onAction, colors = ButtonDefaults.buttonColors(containerColor = PtlsColors.brandGreen)) { Text(action) }
    }

/**
 * The image caption uses lightSeq, so the third highlight reads 亮点 3. Blank descriptions are not
 * drawn, and they yield no links.
 */
@Composable
private fun JourneyHighlight(point: JourneyDetailPoint, onOpenImage: (String) -> Unit, onWebLink: (String) -> Unit) =
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(point.title, color = PtlsColors.bodyText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        point.imageUrl?.let { url -> JourneyCoverImage(url, point.title, "亮点 ${point.lightSeq}", onClick = { onOpenImage(url) }) }
        if (point.description.isNotBlank()) Text(point.description, color = PtlsColors.bodyText, fontSize = 15.sp, lineHeight = 25.sp)
        JourneyLinks(point.description, onWebLink)
    }

/** Links written into a text open in the in-app browser. */
@Composable
private fun JourneyLinks(text: String, onWebLink: (String) -> Unit) =
    URL_IN_TEXT.findAll(text).map { it.value }.distinct().forEach { url ->
        TextButton(onClick = { onWebLink(url) }) { Text("打开链接", color = PtlsColors.brandGreen) }
    }

@Composable
private fun JourneyHotelHint(state: JourneyHotelMemberState, onMembership: () -> Unit) =
    Row(
        Modifier.fillMaxWidth().background(PtlsColors.secondaryBackground, RoundedCornerShape(12.dp)).padding(14.dp).testTag("journey_hotel"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Any state other than Member, which is all that reaches here besides Unknown, gets the
        // join button.
        val member = state == JourneyHotelMemberState.Member
        Text(if (member) "会员可订沿途协议价酒店" else "开通会员，沿途酒店享协议价", Modifier.weight(1f), color = PtlsColors.bodyText, fontSize = 14.sp)
        if (!member) TextButton(onClick = onMembership) { Text("开通会员", color = PtlsColors.brandGreen) }
    }

/**
 * The text with a read-aloud button; while speaking, the sentence being read is highlighted. The
 * engine lives as long as the text is shown and is shut down when it leaves.
 */
@Composable
private fun JourneyNarration(text: String) {
    // Sentences are re-split only when the text changes, and the same list feeds speech,
    // highlighting and the effect key.
    val sentences = remember(text) { splitNarrationSentences(text) }
    if (sentences.isEmpty()) return
    val context = LocalContext.current
    // The engine stays null until initialisation succeeds, which keeps the button disabled until
    // then. playing is passed as a state object to the progress listener, while active is changed
    // only through a setter lambda.
    val engine = remember { mutableStateOf<TextToSpeech?>(null) }
    val playing = remember { mutableStateOf(false) }
    var active by remember { mutableStateOf<Int?>(null) }
    // Keyed on sentences, so new text disposes the old engine and starts another.
    DisposableEffect(sentences) {
        val disposed = Ref.BooleanRef()
        // The init callback is built before the TextToSpeech instance exists, so it reaches that
        // instance through this holder. It checks disposed so a callback arriving after disposal
        // does no setup.
        val local = Ref.ObjectRef<TextToSpeech?>()
        local.element = TextToSpeech(context.applicationContext) { status ->
            val created = local.element
            // Setup is skipped if the effect was already disposed, if initialisation failed, or if
            // the callback runs before the holder has been filled. In each case engine stays null.
            if (!disposed.element && status == TextToSpeech.SUCCESS && created != null) {
                created.language = Locale.CHINA
                // The listener receives a main-looper Handler, the sentence setter, the shared
                // playing state and the sentence list.
                created.setOnUtteranceProgressListener(
                    NarrationProgressListener(Handler(Looper.getMainLooper()), { active = it }, playing, sentences),
                )
                engine.value = created
            }
        }
        // The last expression of a DisposableEffect block is its disposal result. It gets the
        // disposed flag and the holder, so disposal can see both, plus the setter and the engine
        // state.
        NarrationDisposableEffect(disposed, local, { active = it }, engine)
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(
            onClick = {
                val tts = engine.value ?: return@TextButton
                if (playing.value) {
                    // Stopping clears playing and the highlight here rather than waiting for a
                    // callback.
                    tts.stop()
                    playing.value = false
                    active = null
                } else {
                    // The first sentence flushes anything still queued and the rest are appended.
                    // Each utterance id carries its sentence's index, and this branch does not set
                    // playing itself.
                    sentences.forEachIndexed { index, sentence ->
                        tts.speak(sentence, if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, "narration-$index")
                    }
                }
            },
            enabled = engine.value != null,
            modifier = Modifier.testTag("journey_narration"),
        ) {
            Text(if (playing.value) "停止朗读" else "听讲解 · 约 ${estimatedNarrationMinutes(text)} 分钟", color = PtlsColors.brandGreen)
        }
        // The full text is rebuilt from the sentences in order. Only the sentence whose index
        // equals active is styled; for example, active 1 turns the second sentence green and bold,
        // and null styles none.
        Text(
            buildAnnotatedString {
                sentences.forEachIndexed { index, sentence ->
                    if (index == active) withStyle(SpanStyle(color = PtlsColors.brandGreen, fontWeight = FontWeight.Bold)) { append(sentence) }
                    else append(sentence)
                }
            },
            color = PtlsColors.bodyText,
            fontSize = 15.sp,
            lineHeight = 26.sp,
        )
    }
}
