/*
 * Builds a two-mode intro screen in Jetpack Compose, where the showRegister flag picks the
 * strings, the illustration, its side and the buttons. MultiDevicesScreen first emits Background,
 * which layers a pattern, an optional cloud and a person illustration. It then draws an inset Box
 * holding the text column and BottomBar, which report taps to the caller as WidgetEvent values
 * through one callback. Layout adapts to isLandscape(), isSmallDevice(), the screen size from
 * LocalConfiguration and the layout direction.
 */
package com.zenvavio.android.ui.sceen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.zenvavio.android.ui.widget.PatternBackground
import com.zenvavio.android.ui.widget.GlassButton
import com.zenvavio.android.ui.widget.WidgetEvent
import com.zenvavio.android.ui.widget.isLandscape
import com.zenvavio.android.ui.widget.isSmallDevice

import theme.AppTheme
import theme.tealColorPrimaryDark
import theme.whiteColor

/**
 * Fills all the space it is given and stacks its children at the bottom, so the buttons land at
 * the bottom of the caller's area. In register mode a right-aligned login prompt sits above the
 * black button strip. The strip then holds Register instead of Next.
 */
@Composable
fun BottomBar(showRegister: Boolean, onButtonClicked: (WidgetEvent) -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (showRegister) {
            // The 180dp applies only below the login button row, lifting the prompt and its button
            // well clear of the black strip; the text row above rides on top of it.
            val bottomPadding = 180.dp

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 28.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End
            ) {
                Text(
                    text = stringResource(id = R.string.already_have_an_account),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.End
                )

            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 28.dp, bottom = bottomPadding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End
            ) {

                // This button reports WidgetEvent.BackToLogin itself instead of going through
                // GlassButton.
                TextButton(
                    onClick = {
                        onButtonClicked(WidgetEvent.BackToLogin)
                    },
                ) {
                    Text(
                        text = stringResource(id = R.string.action_login),
                        color = tealColorPrimaryDark,
                        fontSize = 18.sp
                    )
                }


            }
        }

        // The black strip spans the full width, and its height comes from the button inside it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black)
        ) {


            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {

                if (showRegister) {
                    // GlassButton is handed the event through screen, and the trailing lambda
                    // forwards whatever event it receives to onButtonClicked unchanged.
                    GlassButton(
                        textRes = R.string.register,
                        screen = WidgetEvent.Register
                    ) { onButtonClicked(it) }


                } else {
                    GlassButton(
                        textRes = R.string.action_next,
                        screen = WidgetEvent.Next
                    ) { onButtonClicked(it) }
                }

            }


        }
    }
}

@Composable
fun MultiDevicesScreen(
    showRegister: Boolean = false,
    onButtonClicked: (WidgetEvent) -> Unit
) {

    // Writes the current locale's language to standard output each time this composes.
    println(
        "LocalConfiguration.current.locale.language: " + LocalConfiguration.current.locale.language
    )

    val screenHeightDp = LocalConfiguration.current.screenHeightDp
    // Gap between the column's children is one fiftieth of the screen height, e.g. an 800dp tall
    // screen gives 16dp gaps.
    val spacingHeight = screenHeightDp.dp / 50

    // Title, header and body strings each switch resource on showRegister, so both modes need all
    // six resources.
    val welcome = stringResource(
        if (showRegister) {
            R.string.app_name_singular
        } else {
            R.string.app_name_plural
        }
    )

    val headerString = stringResource(
        if (showRegister) {
            R.string.try_multi_devices
        } else {
            R.string.intro_default
        }
    )

    val bodyString = stringResource(
        if (showRegister) {
            R.string.multi_devices
        } else {
            R.string.devices
        }
    )

    // Safe-drawing insets keep the text and buttons clear of system bars and cutouts. Background
    // is emitted outside this padded Box, so it is not inset.
    val insetsTop = WindowInsets.safeDrawing.asPaddingValues().calculateTopPadding()
    val insetsBottom = WindowInsets.safeDrawing.asPaddingValues().calculateBottomPadding()

    Background(showRegister)

    // A Box lets BottomBar overlap the text column; BottomBar's fillMaxSize pins its buttons to
    // the bottom of the inset area.
    Box(
        modifier = Modifier
            .padding(top = insetsTop, bottom = insetsBottom)
    ) {

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(spacingHeight),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    textAlign = TextAlign.Center,
                    text = welcome,
                    modifier = Modifier
                        .padding(
                            start = 24.dp,
                            top = 32.dp,
                            end = 24.dp,
                            bottom = 0.dp
                        )
                        .fillMaxWidth(),
                    color = whiteColor,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    textAlign = TextAlign.Center,
                    text = headerString,
                    modifier = Modifier
                        .padding(top = 0.dp, bottom = 0.dp)
                        .fillMaxWidth(),
                    color = whiteColor,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Normal,
                )
            }

            if (showRegister) {
                Column(
                    modifier = Modifier
                        .padding(top = 0.dp, bottom = 0.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(spacingHeight - 8.dp)
                ) {
                }
            }else{
                // The logo appears only in default mode, and AppLogo itself emits nothing when
                // isLandscape() is true.
                AppLogo(showText = true)
            }

            // The body is split on blank lines, e.g. "A\n\nB" gives ["A", "B"]. Text without a
            // blank line is shown whole, and only the first two parts are drawn.
            val bodyParts = bodyString.split("\n\n")
            if (bodyParts.size < 2) {
                Text(
                    textAlign = TextAlign.Center,
                    text = bodyString,
                    modifier = Modifier
                        .padding(horizontal = 20.dp)
                        .fillMaxWidth(),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Normal,
                )
            }else{
                // The two parts are rejoined with a single break instead of the blank line from
                // the resource. Unlike the single-part branch, this Text has no fillMaxWidth, so
                // it wraps its content and is centred by the column.
                Text(
                    text = buildAnnotatedString {
                        append(bodyParts[0])
                        // The line break between the two parts is its own paragraph with zero line height
                        withStyle(style = ParagraphStyle(lineHeight = 0.em)) {
                            append("\n")
                        }
                        append(bodyParts[1])
                    },
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .padding(horizontal = 20.dp),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Normal,
                )
            }
        }

        // Declared after the column, so BottomBar is drawn on top of any text that reaches down
        // into its area.
        BottomBar(
            showRegister
        ) { onButtonClicked(it) }
    }
}

/**
 * In portrait shows a 108dp logo, described by the app name for accessibility, with an optional
 * fixed tagline under it. When isLandscape() is true it emits nothing at all.
 */
@Composable
fun AppLogo(showText: Boolean = true) {

    if (!isLandscape()) {
        Column(
            modifier = Modifier
                .wrapContentWidth(Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {


            Image(
                painter = painterResource(id = R.drawable.ic_sahara_logo_necklace_trans),
                contentDescription = stringResource(id = R.string.app_name),
                modifier = Modifier.size(108.dp)
            )
            if (showText) {
                Text(
                    text = "Easy. Unique.",
                    modifier = Modifier
                        .padding(8.dp),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Normal,
                )
            }

        }
    }
}

/**
 * Stacks the pattern, then the cloud, then the illustration, and each later child draws over the
 * earlier ones. The cloud appears in register mode or in landscape.
 */
@Composable
fun Background(showRegister: Boolean = false) {

    // The cloud column is bottom-aligned, so 120dp raises it above the bottom edge in portrait,
    // while in landscape it sits on the bottom edge.
    val padding = if (isLandscape()) 0.dp else 120.dp
    Box(
        modifier = Modifier
    ) {

        PatternBackground()

        if (showRegister || isLandscape()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = padding),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Cloud()
            }
        }

        MultiDeviceBackground(showRegister)

    }
}

/**
 * In portrait the cloud spans the full width, and its height scales with the image's proportions.
 * In landscape it is bounded by a square of three quarters of the screen height, e.g. 400dp tall
 * gives a 300dp square.
 */
@Composable
fun Cloud() {
    if (!isLandscape()) {
        Image(
            painter = painterResource(id = R.drawable.ic_cloud_mobile),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )
    } else {
        Image(
            painter = painterResource(id = R.drawable.ic_cloud_mobile),
            contentDescription = null,
            modifier = Modifier
                .size(
                    (LocalConfiguration.current.screenHeightDp.dp * 3 / 4)
                )
        )
    }
}

/**
 * Previews the default mode in a right-to-left locale, which exercises the mirroring and start/end
 * alignment in MultiDeviceBackground.
 */
@Preview(
    locale = "fa",
    showBackground = true,
)
@Composable
fun DefaultPreviewMultiDevices() {
    AppTheme {
        MultiDevicesScreen(onButtonClicked = {})
    }
}

/**
 * Draws the person illustration, or returns without emitting anything when isSmallDevice() is
 * true. Register mode uses the calling image aligned to the end, and default mode uses the
 * necklace image aligned to the start.
 */
@Composable
fun MultiDeviceBackground(showRegister: Boolean = false) {

    if (isSmallDevice()) return

    val img =
        painterResource(id = if (showRegister) R.drawable.ic_woman_calling else R.drawable.ic_woman_necklace)

    // CenterStart and CenterEnd follow layout direction, so in right-to-left layouts the image
    // also swaps sides. Together with the negative scaleX below, the whole picture is mirrored.
    val alignment = if (showRegister) Alignment.CenterEnd else Alignment.CenterStart
    val padding = if (isLandscape()) 84.dp else 120.dp

    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Box(
        modifier = Modifier
            .fillMaxSize()
    ) {

        val landscape = isLandscape()

        // Landscape height is three fifths of the screen height, e.g. 400dp gives 240dp.
        // ContentScale.Inside only shrinks the image, never enlarges it.
        if (landscape) {
            Image(
                painter = img,
                contentDescription = null,
                modifier = Modifier
                    .align(alignment)
                    // Mirror the image horizontally for right-to-left layouts
                    .scale(scaleX = if (isRtl) -1f else 1f, scaleY = 1f)
                    .height(LocalConfiguration.current.screenHeightDp.dp * 3 / 5)
                    .padding(bottom = padding),
                contentScale = ContentScale.Inside,
            )

        } else {
            // Portrait height equals the screen width, and the bottom padding is taken from inside
            // that height. For example, a 360dp wide screen leaves 240dp for the image after the
            // 120dp padding, and Fit scales the image into that space.
            Image(
                painter = img,
                contentDescription = null,
                modifier = Modifier
                    .align(alignment)
                    .scale(scaleX = if (isRtl) -1f else 1f, scaleY = 1f)
                    .height(LocalConfiguration.current.screenWidthDp.dp)
                    .padding(bottom = padding),
                contentScale = ContentScale.Fit,
            )

        }



    }

}
