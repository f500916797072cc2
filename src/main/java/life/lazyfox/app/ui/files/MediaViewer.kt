/*
 * Shows one host file, audio or video, in a player driven by a Media3 MediaController that
 * connects to PlaybackService. The controller is built asynchronously once per viewer. When it
 * arrives, a keyed effect hands it the file's URI and adds a listener that copies player events
 * into the per-file PlayerUi state. A 250 ms loop fills in position, buffered position, duration
 * and the cached share. The video overlay or AudioPlayer reads that state and sends commands back
 * through the controller, which do nothing while it is still null. While the slider is dragged,
 * its value lives in `scrubbing` and only becomes a seek on release.
 */
package life.lazyfox.app.ui.files

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import kotlinx.coroutines.delay
import life.lazyfox.app.data.FileKind
import life.lazyfox.app.data.HostFile
import life.lazyfox.app.data.StreamCache
import life.lazyfox.app.media.HostDataSource
import life.lazyfox.app.media.PlaybackService
import life.lazyfox.app.ui.components.FoxSheet
import life.lazyfox.app.ui.components.ListRow
import life.lazyfox.app.ui.components.SheetAction
import life.lazyfox.app.ui.components.bounceClick
import life.lazyfox.app.ui.components.formatSize
import life.lazyfox.app.ui.components.providerColors
import life.lazyfox.app.ui.components.rememberHaptics
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/**
 * Native playback of audio and video with Media3. The player lives in
 * [PlaybackService] and is reached through a session controller; bytes are
 * read through [HostDataSource].
 */

/** h:mm:ss or m:ss, rounded. */
internal fun clock(ms: Long): String {
    // Adding 500 before the division rounds to the nearest second, and negative input clamps to
    // zero. For example, 59 600 ms gives 60 s, so "1:00", and 3 725 000 ms gives 3725 s, so
    // "1:02:05".
    val t = (ms.coerceAtLeast(0L) + 500) / 1000
    // Below 3600 s the minutes are at most 59, so the short form never needs an hour field.
    // Minutes stay unpadded and seconds are padded to two digits.
    return if (t >= 3600) "%d:%02d:%02d".format(t / 3600, (t % 3600) / 60, t % 60)
    else "%d:%02d".format(t / 60, t % 60)
}

/** The Activity behind this Context, or null when there is none. */
private fun Context.activity(): Activity? {
    // Walks down the wrapper chain through baseContext until an Activity or a plain, non-wrapper
    // Context is found.
    var c = this
    while (c is ContextWrapper) {
        // An Activity is itself a ContextWrapper, so it is tested inside the loop before it would
        // be unwrapped.
        if (c is Activity) return c
        c = c.baseContext
    }
    // Reached when the chain ends in a context that is not a wrapper, such as an application-level
    // base context.
    return null
}

/**
 * Screen for one file, given its HostFile and a callback for leaving. It owns the controller, the
 * feeding and polling effects, fullscreen and system-bar handling, and the speed sheet.
 */
@Composable
fun MediaViewer(f: HostFile, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Decides the layout from the file kind alone; `hasVideo` below depends on the decoded frame
    // size instead.
    val isVideo = f.kind == FileKind.Video
    // A fresh PlayerUi for each file, so flags from the previous file (ended, error, speed) are
    // not carried over.
    val ui = remember(f) { PlayerUi() }

    // ---- the session controller, bound to PlaybackService -------------------
    val controllerState = remember { mutableStateOf<MediaController?>(null) }
    // Keyed on Unit, so one controller connection lasts for the whole time this viewer is
    // composed, even when `f` changes.
    DisposableEffect(Unit) {
        val future = MediaController.Builder(
            ctx,
            SessionToken(ctx, ComponentName(ctx, PlaybackService::class.java))
        ).buildAsync()
        future.addListener(
            {
                // get() throws if the connection failed or the future was cancelled; runCatching
                // turns that into null, which is shown as an error.
                val controller = runCatching { future.get() }.getOrNull()
                if (controller == null) ui.error = "The player could not start."
                // The listener runs on the main executor, so Compose state is written on the main
                // thread.
                controllerState.value = controller
            },
            ContextCompat.getMainExecutor(ctx)
        )
        onDispose {
            // Releases whatever controller was published. If the future has not finished,
            // cancelling it keeps a controller from arriving after the viewer is gone; if it has
            // finished, its result is released.
            controllerState.value?.release()
            controllerState.value = null
            if (future.isDone) runCatching { future.get() }.getOrNull()?.release() else future.cancel(true)
        }
    }
    // Null until the connection completes, and every command below goes through `c?.` or checks
    // for null first.
    val c = controllerState.value

    // ---- feed the file to the player ----------------------------------------
    // Bumping `attempt` sets the item up again after an error.
    val attempt = remember(f) { mutableIntStateOf(0) }
    // Re-runs when the controller first arrives, when the file changes, or when retry bumps
    // `attempt`. Dispose removes the old listener before the next run adds a new one, so one
    // listener from this effect feeds `ui` at a time.
    DisposableEffect(c, f, attempt.intValue) {
        // An empty dispose keeps the effect valid while the controller is not there yet.
        if (c == null) return@DisposableEffect onDispose {}
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                ui.playing = isPlaying
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                ui.buffering = playbackState == Player.STATE_BUFFERING
                ui.ended = playbackState == Player.STATE_ENDED
                // Duration is copied only when positive, because Media3 reports an unknown
                // duration as a negative sentinel.
                if (c.duration > 0L) ui.duration = c.duration
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                ui.video = videoSize
            }

            override fun onPlayerError(error: PlaybackException) {
                ui.buffering = false
                // Falls back to the error code name when the exception carries no localized
                // message.
                ui.error = error.localizedMessage ?: error.errorCodeName
            }
        }
        c.addListener(listener)
        // Cleared and set before the item is handed over, so a retry shows the spinner at once
        // instead of the old error.
        ui.error = null
        ui.buffering = true
        // The media id and the URI are the same host URI string, built from the file.
        c.setMediaItem(
            MediaItem.Builder()
                .setMediaId(HostDataSource.uriOf(f).toString())
                .setUri(HostDataSource.uriOf(f))
                .setMediaMetadata(
                    MediaMetadata.Builder().setTitle(f.name).setArtist("Lazyfox").build()
                )
                .build()
        )
        // A new file starts at its own state's speed, as the speed sheet shows it.
        c.setPlaybackSpeed(ui.speed)
        // prepare() starts loading. play() sets play-when-ready, so playback begins as soon as
        // enough is buffered.
        c.prepare()
        c.play()
        onDispose {
            c.removeListener(listener)
        }
    }

    // ---- cheap UI clocks ----------------------------------------------------
    // Position is polled four times a second; the cached share of the file on
    // every eighth tick.
    val cached = remember(f) { mutableFloatStateOf(0f) }
    // Cancelled and restarted when the controller or file changes; delay() is where cancellation
    // takes effect.
    LaunchedEffect(c, f) {
        if (c == null) return@LaunchedEffect
        // The third argument joins size and modification time, so it changes whenever either of
        // them changes.
        val ring = StreamCache.of(f.hostId, f.path, "${f.size}-${f.mtime}")
        var n = 0
        while (true) {
            ui.position = c.currentPosition.coerceAtLeast(0L)
            ui.buffered = c.bufferedPosition.coerceAtLeast(0L)
            if (c.duration > 0L) ui.duration = c.duration
            // n++ % 8 == 0 holds on ticks 0, 8, 16 and so on, about every two seconds, and the
            // first tick samples right away.
            if (n++ % 8 == 0) cached.floatValue = ring.cachedFraction()
            delay(250L)
        }
    }

    // ---- chrome visibility ---------------------------------------------------
    var fullscreen by remember { mutableStateOf(false) }
    // Starts visible; the fade-out effect below hides it for video only.
    var controlsVisible by remember { mutableStateOf(true) }
    val speedSheet = remember { mutableStateOf(false) }
    // Non-null only while the slider is being dragged. It then overrides the polled progress, and
    // seekTo clears it.
    var scrubbing by remember { mutableStateOf<Float?>(null) }

    // ---- lifecycle + system chrome -------------------------------------------
    // On stop, pause only when a video is showing; audio keeps playing.
    // Keyed on ui too, so the observer reads the state of the file now shown.
    DisposableEffect(lifecycle, c, ui) {
        // The observer captures `ui` and `c`, and ui.video is read when the event fires, not when
        // the observer is made.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && ui.video != VideoSize.UNKNOWN && ui.video.width > 0) {
                c?.pause()
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Keyed on fullscreen: turning it off disposes the "on" run, which restores the bars. Leaving
    // the screen while in fullscreen does the same.
    DisposableEffect(fullscreen) {
        // Fullscreen hides the system bars; the window is resolved on every toggle.
        val on = fullscreen
        val activity = ctx.activity()
        val window = activity?.window
        if (window != null && on) {
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            // Bars stay hidden, but a swipe from the edge shows them briefly.
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())

            // A landscape video turns the screen sideways.
            if (ui.video.width > ui.video.height) {
                activity?.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
        onDispose {
            if (window != null) {
                WindowCompat.getInsetsController(window, window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
                // Only the "on" run resets orientation, so the initial "off" run never touches an
                // orientation set elsewhere.
                if (on) {
                    activity?.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
        }
    }
    // While in fullscreen, Back leaves fullscreen instead of reaching onBack.
    BackHandler(fullscreen) { fullscreen = false }

    // Video controls fade out while playing; audio keeps its chrome.
    LaunchedEffect(controlsVisible, ui.playing, scrubbing) {
        // Hides only for video that is playing with no drag in progress; paused video keeps its
        // controls.
        if (controlsVisible && ui.playing && scrubbing == null && isVideo) {
            delay(3200L)
            controlsVisible = false
        }
    }

    val hasVideo = ui.video.width > 0 && ui.video.height > 0
    // A drag value wins. Otherwise, for example, position 30 000 ms over duration 120 000 ms gives
    // 0.25, and an unknown duration gives 0.
    val progress = scrubbing ?: if (ui.duration > 0) {
        (ui.position.toFloat() / ui.duration).coerceIn(0f, 1f)
    } else 0f

    // Turns the slider fraction into milliseconds; 0.5 × 120 000 gives 60 000. Writing ui.position
    // at once keeps the slider from jumping back before the next poll.
    fun seekTo(fraction: Float) {
        c?.seekTo((ui.duration * fraction).toLong())
        ui.position = (ui.duration * fraction).toLong()
        scrubbing = null
    }
    // Reads isPlaying from the controller itself, not from ui.playing. An ended item restarts from
    // zero rather than staying paused at the end.
    fun toggle() {
        val p = c ?: return
        when {
            ui.ended -> { p.seekTo(0); p.play() }
            p.isPlaying -> p.pause()
            else -> p.play()
        }
    }

    // Parts joined with " · ". A cached share above 0.995 counts as fully stored locally and adds
    // "On this phone".
    val subtitle = listOfNotNull(
        formatSize(f.size),
        if (isVideo) "Video" else "Audio",
        if (cached.floatValue > 0.995f) "On this phone" else null
    ).joinToString(" · ")

    ViewerScaffold(
        title = f.name,
        subtitle = subtitle,
        file = f,
        onBack = onBack,
        chrome = !fullscreen,
        menu = { close ->
            SheetAction(
                Icons.Rounded.Speed, "Playback speed",
                subtitle = "${ui.speed}×",
                onClick = { close(); speedSheet.value = true }
            )
        },
        content = {
            val error = ui.error
            when {
                // Retry clears the error and bumps `attempt`, which runs the feeding effect again
                // with the same controller.
                error != null -> ViewerError(
                    "Cannot play this file",
                    error,
                    onAction = { ui.error = null; attempt.intValue++ }
                )
                isVideo -> Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black)
                        .pointerInput(Unit) {
                            // A single tap shows or hides the overlay, and a double tap plays or
                            // pauses.
                            detectTapGestures(
                                onTap = { controlsVisible = !controlsVisible },
                                onDoubleTap = { toggle() }
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    if (c != null) {
                        // Includes the pixel aspect. For example, 1440 × 1.0 / 1080 gives about
                        // 1.33. 16:9 is used until a real frame size is known.
                        val ratio = if (hasVideo)
                            ui.video.width * ui.video.pixelWidthHeightRatio / ui.video.height
                        else 16f / 9f
                        // The second argument makes aspectRatio fit height first, in fullscreen or
                        // for tall videos (ratio below 0.8), so the frame is not cut off
                        // vertically.
                        AndroidView(
                            factory = { SurfaceView(it) },
                            modifier = Modifier.aspectRatio(ratio, fullscreen || ratio < 0.8f),
                            onRelease = { c.clearVideoSurfaceView(it) },
                            update = {
                                // Attach the surface only once per controller.
                                if (it.tag !== c) {
                                    it.tag = c
                                    c.setVideoSurfaceView(it)
                                }
                            }
                        )
                    }
                    // Shown while buffering and also before the controller has connected.
                    if (ui.buffering || c == null) {
                        CircularProgressIndicator(
                            Modifier.size(40.dp),
                            Color.White,
                            strokeWidth = 3.dp
                        )
                    }

                    AnimatedVisibility(
                        controlsVisible,
                        Modifier.fillMaxSize(),
                        enter = fadeIn(),
                        exit = fadeOut()
                    ) {
                        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f))) {
                            Row(
                                Modifier.align(Alignment.Center),
                                horizontalArrangement = Arrangement.spacedBy(26.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Skip controls call the controller's seekBack and seekForward, so
                                // the jump size is the player's configured increment.
                                RoundControl(
                                    Icons.Rounded.Replay10, "Back 10 seconds", 54.dp,
                                    Color.Black.copy(alpha = 0.4f), Color.White
                                ) { c?.seekBack() }
                                RoundControl(
                                    when {
                                        ui.ended -> Icons.Rounded.Replay
                                        ui.playing -> Icons.Rounded.Pause
                                        else -> Icons.Rounded.PlayArrow
                                    },
                                    if (ui.playing) "Pause" else "Play", 76.dp,
                                    Color.Black.copy(alpha = 0.4f), Color.White, ::toggle
                                )
                                RoundControl(
                                    Icons.Rounded.Forward10, "Forward 10 seconds", 54.dp,
                                    Color.Black.copy(alpha = 0.4f), Color.White
                                ) { c?.seekForward() }
                            }
                            Column(
                                Modifier
                                    .align(Alignment.BottomCenter)
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 12.dp)
                            ) {
                                // Drag values only go into `scrubbing`; the seek happens once, on
                                // release.
                                FoxSlider(
                                    value = progress,
                                    onValueChange = { scrubbing = it },
                                    onValueChangeFinished = ::seekTo,
                                    buffered = if (ui.duration > 0) (ui.buffered.toFloat() / ui.duration) else 0f,
                                    enabled = ui.duration > 0
                                )
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    // Uses progress rather than the polled position, so while
                                    // dragging it shows the drag target.
                                    Text(
                                        clock((ui.duration * progress).toLong()) + " / " +
                                            (if (ui.duration > 0) clock(ui.duration) else "–:––"),
                                        Modifier.weight(1f),
                                        color = Color.White,
                                        style = FoxType.caption
                                    )
                                    // Toggling here drives the fullscreen effect above.
                                    RoundControl(
                                        if (fullscreen) Icons.Rounded.FullscreenExit else Icons.Rounded.Fullscreen,
                                        if (fullscreen) "Exit full screen" else "Full screen", 40.dp,
                                        Color.Transparent, Color.White
                                    ) { fullscreen = !fullscreen }
                                }
                            }
                        }
                    }
                }
                else -> AudioPlayer(
                    f = f,
                    ui = ui,
                    progress = progress,
                    hasController = c != null,
                    onScrub = { scrubbing = it },
                    onSeek = ::seekTo,
                    onToggle = ::toggle,
                    onBack10 = { c?.seekBack() },
                    onForward10 = { c?.seekForward() },
                    onSpeed = { speedSheet.value = true }
                )
            }
        }
    )

    // The chosen speed goes both into ui.speed and to the controller. Because it lives in `ui`,
    // the feeding effect applies it again on retry.
    if (speedSheet.value) {
        FoxSheet({ speedSheet.value = false }, "Playback speed") {
            // The "Normal" row is matched by exact equality with 1f; the check mark uses the same
            // exact comparison.
            listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).forEach { s ->
                ListRow(
                    title = if (s == 1f) "Normal" else "${s}×",
                    modifier = Modifier.padding(horizontal = 8.dp),
                    trailing = { if (ui.speed == s) Icon(Icons.Rounded.Check, null, tint = fox.accent) },
                    onClick = { ui.speed = s; c?.setPlaybackSpeed(s); speedSheet.value = false }
                )
            }
        }
    }
}

/** Round icon button used by the player controls. */
@Composable
internal fun RoundControl(
    icon: ImageVector,
    description: String,
    size: Dp,
    container: Color,
    tint: Color,
    onClick: () -> Unit
) {
    // Each press plays a haptic tap before running the caller's action.
    val haptics = rememberHaptics()
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(container)
            .bounceClick(scale = 0.88f, onClick = { haptics.tap(); onClick() }),
        contentAlignment = Alignment.Center
    ) { Icon(icon, description, Modifier.size(size * 0.52f), tint) }
}

/**
 * Layout for audio files. It has no state of its own and reads everything from `ui` and the passed
 * values, sending every action out through the callbacks.
 */
@Composable
private fun AudioPlayer(
    f: HostFile,
    ui: PlayerUi,
    progress: Float,
    hasController: Boolean,
    onScrub: (Float) -> Unit,
    onSeek: (Float) -> Unit,
    onToggle: () -> Unit,
    onBack10: () -> Unit,
    onForward10: () -> Unit,
    onSpeed: () -> Unit
) {
    // Cover gradient derived from the file name.
    val cover = providerColors(f.name)
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.weight(1f))
        Box(
            Modifier
                .fillMaxWidth(0.72f)
                .aspectRatio(1f)
                .clip(RoundedCornerShape(40.dp))
                .background(Brush.linearGradient(listOf(cover.first, cover.second))),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Rounded.MusicNote, null,
                Modifier.fillMaxSize(0.42f),
                Color.White.copy(alpha = 0.92f)
            )
        }
        Spacer(Modifier.weight(1f))

        // Drops only the last extension: "a.b.mp3" shows as "a.b", and a name with no dot is shown
        // whole.
        Text(
            f.name.substringBeforeLast('.'),
            color = fox.text,
            style = FoxType.title,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(4.dp))
        Text(
            when {
                // Loading wins over every other status, so a buffering restart after the end shows
                // as loading, not "Finished".
                !hasController || ui.buffering -> "Loading from the device…"
                ui.ended -> "Finished"
                ui.playing -> "Playing from the device"
                else -> "Paused"
            },
            color = fox.textSecondary,
            style = FoxType.label
        )
        Spacer(Modifier.height(22.dp))

        // The buffered share comes from the player's buffered position.
        FoxSlider(
            value = progress,
            onValueChange = onScrub,
            onValueChangeFinished = onSeek,
            buffered = if (ui.duration > 0) (ui.buffered.toFloat() / ui.duration) else 0f,
            enabled = ui.duration > 0
        )
        Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
            Text(
                clock((ui.duration * progress).toLong()),
                Modifier.weight(1f),
                color = fox.textSecondary,
                style = FoxType.caption
            )
            Text(
                if (ui.duration > 0) clock(ui.duration) else "–:––",
                color = fox.textSecondary,
                style = FoxType.caption
            )
        }
        Spacer(Modifier.height(18.dp))

        // Ended comes before playing, so a finished track offers replay, which toggle() carries
        // out by seeking to zero.
        val playIcon = when {
            ui.ended -> Icons.Rounded.Replay
            ui.playing -> Icons.Rounded.Pause
            else -> Icons.Rounded.PlayArrow
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(26.dp)) {
            RoundControl(
                Icons.Rounded.Replay10, "Back 10 seconds", 54.dp,
                fox.surface, fox.text, onBack10
            )
            Box(contentAlignment = Alignment.Center) {
                RoundControl(
                    playIcon, if (ui.playing) "Pause" else "Play", 76.dp,
                    fox.primary, fox.onPrimary, onToggle
                )
                // A ring around the play button while buffering.
                if (ui.buffering) {
                    // An 88 dp ring around the 76 dp button leaves a 6 dp gap on each side.
                    CircularProgressIndicator(
                        Modifier.size(88.dp),
                        color = fox.accent,
                        strokeWidth = 2.5.dp
                    )
                }
            }
            RoundControl(
                Icons.Rounded.Forward10, "Forward 10 seconds", 54.dp,
                fox.surface, fox.text, onForward10
            )
        }
        Spacer(Modifier.height(18.dp))

        // The chip opens the same speed sheet as the menu action.
        Text(
            if (ui.speed == 1f) "Speed · Normal" else "Speed · ${ui.speed}×",
            Modifier
                .clip(CircleShape)
                .background(fox.surface)
                .bounceClick(onClick = onSpeed)
                .padding(horizontal = 16.dp, vertical = 9.dp),
            color = fox.text,
            style = FoxType.labelBold
        )
        Spacer(Modifier.height(28.dp))
    }
}
