package life.lazyfox.app.ui.screens

import androidx.compose.runtime.Composable

// PLACEHOLDER: Devices tab, pairing and onboarding
@Composable
fun OnboardingScreen() {
}
