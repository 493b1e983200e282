/*
 * Supplies shared Compose UI helpers. Several checks read the screen width and height in dp from
 * LocalConfiguration to sort the device into size classes, and they are recomputed when the
 * configuration changes. A text field draws a background image behind a transparent input, and a
 * loading overlay dims the screen under a looping progress arc. Nothing here keeps its own state.
 */
package com.zenvavio.android.ui.widget

import android.content.res.Configuration
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.min
import com.zenvavio.android.R

/**
 * True only when the current width is 320 dp or less, so 320 gives true and 360 gives false. It
 * reads width alone, so a phone turned to landscape usually gives false.
 */
@Composable
fun isSmallDevice(): Boolean {
    val configuration = LocalConfiguration.current
    val widthDp = configuration.screenWidthDp.dp
    return widthDp <= 320.dp
}

@Composable
fun isPhone(): Boolean {
    val configuration = LocalConfiguration.current
    val width = configuration.screenWidthDp.dp
    val height = configuration.screenHeightDp.dp
    // The shorter side decides whether the device is a tablet, so the result holds in both
    // orientations: 600x960 is a tablet and 411x891 is not.
    val isTablet = min(width, height) >= 600.dp
    if (isTablet) return false
    // Phones have an elongated screen; nearly square screens are not treated as phones
    val aspectRatio = max(width, height) / min(width, height)
    return aspectRatio >= 1.4
}

@Composable
fun isPhone169(): Boolean {
    val config = LocalConfiguration.current
    val width = config.screenWidthDp.dp
    val height = config.screenHeightDp.dp
    // Both sides must be 700 dp or less and the width must be above 320 dp: 360x640 passes,
    // 411x891 fails on height, and 320x480 fails as a small device.
    return width <= 700.dp && height <= 700.dp && !isSmallDevice()
}

@Composable
fun isLandscape(): Boolean {
    val configuration = LocalConfiguration.current
    return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}

@Composable
fun isShortPortrait(): Boolean {
    val config = LocalConfiguration.current
    val height = config.screenHeightDp.dp
    // Checks height alone, whatever the orientation, so a landscape phone 360 dp tall also returns
    // true.
    return height <= 700.dp
}

@Composable
fun FreeSiteTextField(
    value: String,
    labelRes: Int = 0,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit
) {
    val focusManager = LocalFocusManager.current
    // The Box takes the text field's size, and matchParentSize stretches the image to exactly
    // those bounds behind the field.
    Box {
        Image(
            painter = painterResource(id = R.drawable.field_logo_background),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
        )
        // Transparent containers let the image show through, and only a focused field draws a
        // white indicator. Any keyboard action clears focus instead of moving it to another field.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = {
                if (labelRes > 0) {
                    Text(
                        text = stringResource(labelRes),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Bold,
                    )
                }
            },
            colors = TextFieldDefaults.colors(
                focusedTextColor = MaterialTheme.colorScheme.onSurface,
                unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                disabledTextColor = Color.Gray,
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent,
                cursorColor = MaterialTheme.colorScheme.primary,
                focusedIndicatorColor = Color.White,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            keyboardActions = KeyboardActions(
                onAny = {
                    focusManager.clearFocus()
                }
            )
        )
    }
}

/**
 * Feeds a determinate indicator a value that runs from 0 to 1 over 900 ms and then jumps back to
 * 0, so the arc fills and then restarts.
 */
@Composable
private fun CircularProgressAnimated() {
    val infiniteTransition = rememberInfiniteTransition("spinning")
    val progress by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Restart
        ),
        "progress"
    )
    CircularProgressIndicator(progress = progress)
}

@Composable
fun LoadingScreen() {
    // Black at 78% alpha fills the parent and dims what lies beneath, while the Column centres the
    // arc.
    Box(
        modifier = Modifier
            .background(Color(0F, 0F, 0F, 0.78F))
            .fillMaxSize()
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxSize()
        ) {
            CircularProgressAnimated()
        }
    }
}
