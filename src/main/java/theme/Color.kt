/*
 * Compose colors; AppTheme builds both Material palettes from the teal pair.
 */
package theme

import androidx.compose.ui.graphics.Color

val tealColorPrimary = Color(0xFF009688)
val tealColorPrimaryDark = Color(0xFF00796B)
val whiteColor = Color(0xFFFFFFFF)
val TitleColor = Color(0xFFFFFFFF)
