/*
 * Provides the app's spacing values through an extension property on MaterialTheme. It also
 * supplies a Material 3 theme that picks the default dark or light colour scheme from the system
 * setting.
 */
package inhale.rip.snowtime.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Gaps between and inside the app's cards and lists.
 */
data class Spacing(
    val small: Dp = 8.dp,
    val medium: Dp = 16.dp
)

/**
 * A single shared instance; the extension always returns it, so every screen reads the same 8 dp
 * and 16 dp values.
 */
private val AppSpacing = Spacing()

val MaterialTheme.spacing: Spacing
    get() = AppSpacing

@Composable
fun SnowtimeTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content
    )
}
