/*
 * Fills the available space with a repeating pattern, then paints an orientation-specific
 * wallpaper image after it. The pattern bitmap is wrapped in a shader brush that tiles on both
 * axes and fills a Box. The image is stretched to fill its bounds without keeping its aspect
 * ratio.
 */
package com.zenvavio.android.ui.widget

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview

import com.zenvavio.android.R

@Composable
fun PatternBackground() {
    val bitmap = ImageBitmap.imageResource(R.drawable.cross_pattern)
    // Keyed on the bitmap, so the brush is built once and reused across recompositions unless the
    // loaded image changes.
    val brush = remember(bitmap) {
        ShaderBrush(
            ImageShader(
                image = bitmap,
                tileModeX = TileMode.Repeated,
                tileModeY = TileMode.Repeated
            )
        )
    }

    // Fond répété
    Box(
        modifier = Modifier
            .background(
                brush = brush
            )
            .fillMaxSize()
    )

    // Image de surface de jeu
    Image(
        painter = painterResource(
            id = if (isLandscape()) {
                // The resource is chosen again on each recomposition from isLandscape(), so after
                // a rotation the matching wallpaper is shown.
                R.drawable.wallpaper_land
            } else {
                R.drawable.wallpaper_port
            }
        ),
        contentDescription = null,
        contentScale = ContentScale.FillBounds,
        modifier = Modifier.fillMaxSize()
    )
}

@Composable
@Preview
fun PreviewPatternBackground() {
    PatternBackground()
}
