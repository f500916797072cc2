package life.lazyfox.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

import life.lazyfox.app.data.Prefs
import life.lazyfox.app.data.RelayClient
import life.lazyfox.app.data.RelayException
import life.lazyfox.app.data.Repo
import life.lazyfox.app.ui.LocalNav
import life.lazyfox.app.ui.components.CircleIcon
import life.lazyfox.app.ui.components.FoxField
import life.lazyfox.app.ui.components.PrimaryButton
import life.lazyfox.app.ui.components.TonalButton
import life.lazyfox.app.ui.components.rememberHaptics
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/**
 * Pairing a computer: type the code it shows (prefilled from a pair link) or scan its QR code.
 * A wrong code shakes the field and shows the reason; success goes back, and the new computer
 * arrives in [Repo.hosts]. A link's [relay] is shown and used only once the user agrees.
 */
@Composable
fun PairScreen(code: String?, relay: String?) {
    val nav = LocalNav.current
    val ctx = LocalContext.current
    val h = rememberHaptics()
    val scope = rememberCoroutineScope()
    // Keyed on the link's code, so a second link opened over this screen refills the field.
    var text by rememberSaveable(code) { mutableStateOf(code.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var scanning by remember { mutableStateOf(false) }
    val shake = remember { Animatable(0f) }
    val relayUrl by Prefs.relayUrl.collectAsStateWithLifecycle()

    fun submit(c: String) {
        if (c.isBlank() || busy) return
        busy = true
        error = null
        scope.launch {
            try {
                Repo.pair(c.trim())
                h.confirm()
                nav.back()
            } catch (e: RelayException) {
                busy = false
                error = Repo.friendly(e.reason)
                h.reject()
                pairShake(shake)
            }
        }
    }

    // The scanner opens only once the camera may be used.
    val askCamera = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) scanning = true else Repo.say("Camera permission is needed to scan a code")
    }

    Column(Modifier.fillMaxSize().background(fox.bg).statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 12.dp, top = 6.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleIcon(Icons.AutoMirrored.Rounded.ArrowBack, { nav.back() }, background = fox.surface, contentDescription = "Back")
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
            Text("Pair a computer", style = FoxType.title, color = fox.text)
            Spacer(Modifier.height(8.dp))
            Text(
                "Enter the pairing code your computer shows, or scan its QR code.",
                style = FoxType.body, color = fox.textSecondary,
            )
            Spacer(Modifier.height(24.dp))
            relay?.let { r ->
                if (r.startsWith("ws") && r != relayUrl) {
                    Text("This link pairs through $r", style = FoxType.body, color = fox.text)
                    Spacer(Modifier.height(12.dp))
                    TonalButton("Use this relay", {
                        Prefs.setRelayUrl(r); RelayClient.reconnect(ctx.applicationContext)
                    }, Modifier.fillMaxWidth())
                    Spacer(Modifier.height(24.dp))
                }
            }
            if (scanning) {
                QrScanner(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(24.dp))) { scanned ->
                    // Frames keep arriving until the scanner is gone; only the first code counts.
                    if (scanning) {
                        scanning = false
                        text = scannedCode(scanned, ctx)
                        submit(text)
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
            // The spring in pairShake swings past 0 both ways, moving the field left and right.
            FoxField(
                value = text,
                onChange = { text = it; error = null },
                placeholder = "Pairing code",
                modifier = Modifier.fillMaxWidth().offset { IntOffset((shake.value * 16.dp.toPx()).roundToInt(), 0) },
            )
            error?.let {
                Text(it, Modifier.padding(start = 4.dp, top = 8.dp), style = FoxType.caption, color = fox.red)
            }
            Spacer(Modifier.height(24.dp))
            PrimaryButton("Pair", { submit(text) }, Modifier.fillMaxWidth(), enabled = text.isNotBlank(), loading = busy)
            Spacer(Modifier.height(12.dp))
            TonalButton(
                if (scanning) "Stop scanning" else "Scan a QR code",
                {
                    // Checking first skips the system permission dialog when access was already granted.
                    if (scanning) scanning = false
                    else if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) scanning = true
                    else askCamera.launch(Manifest.permission.CAMERA)
                },
                Modifier.fillMaxWidth(),
                icon = Icons.Rounded.QrCodeScanner,
            )
        }
    }
}

/** Shake: jump to 1, then spring back to 0. */
internal suspend fun pairShake(shake: Animatable<Float, AnimationVector1D>) {
    // Jumping to 1 first makes every shake start at full offset; low damping then overshoots 0
    // repeatedly.
    shake.snapTo(1f); shake.animateTo(0f, spring(dampingRatio = 0.22f, stiffness = 900f))
}

/** Camera preview that hands the text of each QR code it sees to [onText], on the main thread. */
@Composable
private fun QrScanner(modifier: Modifier, onText: (String) -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val view = remember { PreviewView(ctx) }
    AndroidView({ view }, modifier)
    DisposableEffect(owner) {
        val executor = Executors.newSingleThreadExecutor()
        var provider: ProcessCameraProvider? = null
        val future = ProcessCameraProvider.getInstance(ctx)
        future.addListener({
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            // Frames are read off the main thread; the first plane of a YUV frame is its luminance.
            analysis.setAnalyzer(executor) { image ->
                val plane = image.planes[0]
                val y = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
                val found = readQr(y, plane.rowStride, image.width, image.height)
                image.close()
                if (found != null) view.post { onText(found) }
            }
            // No provider (no camera, or one the phone refuses) ends in the same message as a failed bind.
            runCatching {
                val p = future.get().also { provider = it }
                p.unbindAll(); p.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            }
                .onFailure { Repo.say("The camera could not be opened") }
        }, ContextCompat.getMainExecutor(ctx))
        /**
         * Unbind all use cases and shut down the executor on dispose.
         */
        onDispose {
            // provider is null when no provider was obtained; a failing unbind is swallowed so shutdown
            // still runs.
            runCatching { provider?.unbindAll() }
            executor.shutdown()
        }
    }
}

/** The text of a QR code in a luminance plane ([rowStride] bytes a row), or null when none is found. */
internal fun readQr(y: ByteArray, rowStride: Int, width: Int, height: Int): String? = try {
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(y, rowStride, height, 0, 0, width, height, false)))).text
} catch (e: ReaderException) {
    null
}

/**
 * A scanned pair link gives its code, and its relay is used as when the link is opened
 * (MainActivity); any other text is taken as a bare code.
 */
internal fun scannedCode(text: String, ctx: Context): String {
    val data = Uri.parse(text.trim())
    if (data.scheme != "lazyfox" || data.host != "pair") return text.trim()
    data.getQueryParameter("relay")?.let { r ->
        if (r.startsWith("ws") && r != Prefs.relayUrl.value) {
            Prefs.setRelayUrl(r); RelayClient.reconnect(ctx.applicationContext)
        }
    }
    return data.getQueryParameter("code").orEmpty()
}
