/*
 * Builds the app's opening screen by layering a backdrop under a centered column of title,
 * subtitle, logo, body text and a register button, with a black bottom bar holding a second
 * button. Both buttons pass their WidgetEvent up through the one onButtonClicked callback given to
 * OneScreen. Sizes and which pieces appear depend on the isLandscape, isPhone, isSmallDevice and
 * isShortPortrait helpers and on the screen height from LocalConfiguration. Background is emitted
 * before the content Box, which takes the system-bar insets as padding.
 */
package com.zenvavio.android.ui.sceen

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.zenvavio.android.R
import com.zenvavio.android.ui.widget.GlassButton
import com.zenvavio.android.ui.widget.PatternBackground
import com.zenvavio.android.ui.widget.WidgetEvent
import com.zenvavio.android.ui.widget.isLandscape
import com.zenvavio.android.ui.widget.isPhone
import com.zenvavio.android.ui.widget.isShortPortrait
import com.zenvavio.android.ui.widget.isSmallDevice
import theme.AppTheme
import theme.TitleColor

@Preview(showBackground = true)
@Composable
fun DefaultPreviewOneScreen() {
    AppTheme {
        // The empty lambda drops every button event, so the preview only shows the layout.
        OneScreen {}
    }
}


@Composable
fun OneScreen(onButtonClicked: (WidgetEvent) -> Unit) {
    val configuration = LocalConfiguration.current
    // Gap between the main column's children scales with screen height, for example 800dp gives
    // 16dp.
    val spacerSize = configuration.screenHeightDp.dp / 50

    val titleFontSize = 28.sp
    val title = stringResource(id = R.string.string_main_title)
    val subtitle = stringResource(id = R.string.string_main_sub_title)
    val body = stringResource(id = R.string.string_main_paragraph)
    // Used for both the subtitle and the body text, so small devices shrink both together.
    val bodyFontSize = if (isSmallDevice()) 16.sp else 20.sp

    // Top and bottom insets are read apart so the content Box clears the status and navigation
    // bars.
    val topPadding = WindowInsets.systemBars.asPaddingValues().calculateTopPadding()
    val bottomPadding = WindowInsets.systemBars.asPaddingValues().calculateBottomPadding()

    Background()

    // BottomBar fills this same Box and pins its bar to the bottom, so it is laid over the column,
    // not placed below it.
    Box(
        modifier = Modifier.padding(top = topPadding, bottom = bottomPadding)
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(spacerSize),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Landscape is checked first, so a phone in landscape gets 48dp, a phone in portrait
            // 24dp and any other portrait device 96dp above the title.
            val topSpace = when {
                isLandscape() -> 48
                isPhone() -> 24
                else -> 96
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = title,
                    modifier = Modifier
                        .padding(start = 24.dp, end = 24.dp, top = topSpace.dp, bottom = 0.dp)
                        .fillMaxWidth(),
                    color = TitleColor,
                    fontSize = titleFontSize,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                Text(
                    text = subtitle,
                    modifier = Modifier
                        .padding(top = 0.dp, bottom = 0.dp)
                        .fillMaxWidth(),
                    color = TitleColor,
                    fontSize = bodyFontSize,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center
                )
            }

            AppLogo(false)

            // Only the first two paragraphs split on a blank line are used; a body with no blank
            // line goes to the single-Text branch.
            val paragraphs = body.split("\n\n")
            if (paragraphs.size < 2) {
                Text(
                    text = body,
                    modifier = Modifier
                        .padding(horizontal = 10.dp)
                        .fillMaxWidth(),
                    color = Color.White,
                    fontSize = bodyFontSize,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center
                )
            } else {
                // The two paragraphs are joined by one newline placed in its own zero-height
                // paragraph, giving a line break without blank space.
                val richText = buildAnnotatedString {
                    append(paragraphs[0])
                    // Zero line height keeps the paragraph break without an empty line
                    withStyle(style = ParagraphStyle(lineHeight = 0.em)) {
                        append("\n")
                    }
                    append(paragraphs[1])
                }
                // Unlike the single-paragraph Text, this one has no fillMaxWidth, so it takes its
                // text's width and the column centers it.
                Text(
                    text = richText,
                    modifier = Modifier
                        .padding(horizontal = 10.dp),
                    color = Color.White,
                    fontSize = bodyFontSize,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center
                )
            }

            // Sends WidgetEvent.Register through the outer callback when tapped.
            GlassButton(
                textRes = R.string.button_register_label,
                screen = WidgetEvent.Register,
                onButtonClicked = { onButtonClicked(it) }
            )
        }

        BottomBar(onButtonClicked = { onButtonClicked(it) })
    }
}

@Composable
fun Background() {
    val bottomPadding = if (isLandscape()) 0 else 44
    Box {
        PatternBackground()
        // The cloud is only drawn in landscape, pushed to the bottom center of the full-size
        // column.
        if (isLandscape()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = bottomPadding.dp),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Cloud()
            }
        }
        // Drawn last in this Box, so the device frame sits over the pattern and the cloud.
        DeviceBackground()
    }
}

@Composable
fun BottomBar(onButtonClicked: (WidgetEvent) -> Unit) {
    // Full size with bottom arrangement puts the black bar at the bottom edge of the caller's
    // inset-padded Box.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(modifier = Modifier
            .fillMaxWidth()
            .background(color = Color.Black)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // On phones the button is asked to span the row width, minus the 16dp side
                // padding.
                GlassButton(
                    textRes = R.string.button_who_are_we_label,
                    fullWidth = isPhone(),
                    onButtonClicked = { onButtonClicked(it) }
                )
            }
        }
    }
}

@Composable
fun DeviceBackground() {
    // Returns before drawing anything on small devices, short portrait screens and phones in
    // landscape.
    if (isSmallDevice() || isShortPortrait() || (isPhone() && isLandscape())) return
    val image = painterResource(id = R.drawable.sky_frame)
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // A negative x scale mirrors the frame for right-to-left layouts; the non-phone portrait
    // branch scales uniformly and is not mirrored.
    val scaleX = if (isRtl) -1f else 1f
    Box(modifier = Modifier.fillMaxSize()) {
        val modifier: Modifier
        // Each when branch assigns both vals exactly once; a null contentScale falls back to
        // ContentScale.Fit when the Image is built.
        val contentScale: ContentScale?
        when {
            isLandscape() -> {
                // Landscape: the frame is 3/5 of screen height, e.g. 600dp gives 360dp, cropped to
                // fill it, and the 84dp bottom padding comes after the height so it lies inside
                // it.
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .scale(scaleX, 1f)
                    .height(LocalConfiguration.current.screenHeightDp.dp * 3 / 5)
                    .padding(bottom = 84.dp)
                contentScale = ContentScale.Crop
            }
            !isPhone() -> {
                // Portrait on a device where isPhone() is false: no height limit, the image is
                // enlarged 1.6 times about its center and lifted by 160dp padding.
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .scale(1.6f)
                    .padding(bottom = 160.dp)
                contentScale = null
            }
            else -> {
                // Portrait phone: 3/7 of screen height, e.g. 700dp gives 300dp, with the image
                // scaled to fill that height.
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .scale(scaleX, 1f)
                    .height(LocalConfiguration.current.screenHeightDp.dp * 3 / 7)
                    .padding(bottom = 76.dp)
                contentScale = ContentScale.FillHeight
            }
        }
        Image(
            painter = image,
            contentDescription = null,
            modifier = modifier,
            contentScale = contentScale ?: ContentScale.Fit
        )
    }
}
