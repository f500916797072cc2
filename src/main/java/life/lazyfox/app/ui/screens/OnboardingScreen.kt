/*
 * Lays out one centered column on the app background: the mark, a title, a short explanation and
 * one full-width button whose only action is to ask the navigator for the pairing screen. Nothing
 * here holds state, and the only thing the screen reads from the composition is the navigator.
 */
package life.lazyfox.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import life.lazyfox.app.ui.LocalNav
import life.lazyfox.app.ui.components.FoxMark
import life.lazyfox.app.ui.components.PrimaryButton
import life.lazyfox.app.ui.theme.FoxType
import life.lazyfox.app.ui.theme.fox

/**
 * The root screen while no computer is paired: what the app is for, and the way to pair one.
 * AppRoot swaps it for the tabs as soon as a paired computer arrives.
 */
@Composable
fun OnboardingScreen() {
    val nav = LocalNav.current
    // Background comes before the bar paddings in the chain, so the colour fills behind the status
    // and navigation bars while the content is inset by them and then by 24dp more.
    Column(
        Modifier.fillMaxSize().background(fox.bg).statusBarsPadding().navigationBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        FoxMark(size = 72.dp)
        Spacer(Modifier.height(24.dp))
        Text(
            "Your computers, from your phone",
            style = FoxType.title, color = fox.text, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        // The two literals are joined into one string, which wraps centered within the padded
        // width.
        Text(
            "Chat with the coding agents on your computer, answer what they ask, open its terminal " +
                "and browse its files. Pair this phone with the code or QR code your computer shows.",
            style = FoxType.body, color = fox.textSecondary, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(32.dp))
        // The button fills the padded width of the column, and a tap calls openPair on the
        // navigator read above.
        PrimaryButton("Pair a computer", { nav.openPair() }, Modifier.fillMaxWidth(), icon = Icons.Rounded.QrCodeScanner)
    }
}
