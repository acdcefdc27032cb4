/*
 * Draws a back-arrow icon button that calls onNavigateBack when tapped. The icon carries no
 * content description.
 */
package inhale.rip.snowtime.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class SettingsBackButton(
  private val onNavigateBack: () -> Unit,
) {
  @Composable
  operator fun invoke() {
    IconButton(onClick = onNavigateBack, content = { Icon(Icons.Default.ArrowBack, contentDescription = null) })
  }
}
