package theme

import androidx.compose.runtime.Composable
import com.zenvavio.android.ui.theme.Shapes

/**
 * The app's Compose theme: Material 2 (read by WelcomeActivity) around Material 3 (read by the
 * widgets), both in the teal palette; Material 3 takes the app's Shapes.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Material 2 is the outer theme, so Material 2 readers get the teal primary and its variant.
    androidx.compose.material.MaterialTheme(
        colors = androidx.compose.material.lightColors(
            primary = tealColorPrimary,
            primaryVariant = tealColorPrimaryDark,
        )
    ) {
        // Only primary is set here; other Material 3 colors keep the lightColorScheme defaults.
        androidx.compose.material3.MaterialTheme(
            colorScheme = androidx.compose.material3.lightColorScheme(
                primary = tealColorPrimary,
            ),
            shapes = Shapes,
            content = content
        )
    }
}
