package life.lazyfox.app.ui.screens

import androidx.compose.runtime.Composable

// PLACEHOLDER: Settings tab
@Composable
fun SettingsScreen() {
}
