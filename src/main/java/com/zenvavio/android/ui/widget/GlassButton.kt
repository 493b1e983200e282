/*
 * Draws a text button whose background is a drawable chosen from the label resource, swapping to a
 * pressed variant while a touch is held. The label id selects a normal/pressed drawable pair. A
 * remembered interaction source is shared with the TextButton and feeds the pressed state. A
 * drawBehind block paints the selected drawable on each draw pass. Width either fills the parent
 * or is bounded by limits computed from screen width and orientation, and a click reports the
 * screen value the caller passed in.
 */
package com.zenvavio.android.ui.widget

import androidx.annotation.StringRes
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.updateBounds

import com.zenvavio.android.R

import theme.AppTheme

@Composable
fun GlassButton(
    @StringRes textRes: Int,
    screen: AuthScreen = AuthScreen.BackToLogin,
    enabled: Boolean = true,
    fullWidth: Boolean = false,
    onButtonClicked: (AuthScreen) -> Unit
) {
    // The context is captured during composition because the drawBehind lambdas run in the draw
    // phase and need it to load drawables.
    val context = androidx.compose.ui.platform.LocalContext.current
    val textLabel = stringResource(textRes)

    // Fond normal et fond pressé selon le libellé du bouton
    val (bgNormal, bgPressed) = when (textRes) {
        // The first of each pair is drawn at rest, the second while pressed.
        R.string.action_next, R.string.text_confirm -> Pair(R.drawable.glass_button_confirm, R.drawable.glass_button_confirm_pressed)
        // Two label ids share the register pair, and any id not listed falls back to the default
        // pair, so a new label needs its own entry here to get a distinct look.
        R.string.register, R.string.button_register_label -> Pair(R.drawable.glass_button_register, R.drawable.glass_button_register_pressed)
        R.string.dismiss -> Pair(R.drawable.glass_button_dismiss, R.drawable.glass_button_dismiss_pressed)
        else -> Pair(R.drawable.glass_button_default, R.drawable.glass_button_default_pressed)
    }

    // Remembered so the same source survives recomposition; handing it to TextButton below lets
    // isPressed follow that button's touches.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // Example: a phone 360dp wide gives 360 × 40 / 46 ≈ 313dp, above the 280dp floor, and a tablet
    // 800dp wide gives 800 × 3 / 5 = 480dp; small devices skip the calculation and stay at 280dp.
    val minWidth = if (isSmallDevice()) 280.dp else when {isPhone() -> {max(280.dp, LocalConfiguration.current.screenWidthDp.dp * 40 / 46)
        // Fixe la largeur entre 280dp min et max calculé
        }
        else -> // pour tablette ou grand écran
            max(280.dp, LocalConfiguration.current.screenWidthDp.dp * 3 / 5)
    }

    // In landscape the cap is half the screen width, e.g. 400dp on an 800dp screen. In portrait it
    // is the screen width less 64dp but never below minWidth, so on the 360dp phone max(313, 296)
    // makes both limits 313dp and the width is fixed.
    val maxWidth = if (isLandscape()) {
        LocalConfiguration.current.screenWidthDp.dp / 2
    } else {
        max(minWidth, LocalConfiguration.current.screenWidthDp.dp - 64.dp)  // Fixe la largeur entre 280dp min et (taille écran - 32dp de marges)
    }

    // drawBehind comes after padding, so the drawable covers only the area below the 8dp top gap;
    // reading isPressed inside the lambda makes a press change redraw the background.
    val buttonModifier = if (fullWidth) {
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .drawBehind {
                val bgRes = if (isPressed) bgPressed else bgNormal
                // The drawable is loaded and sized to the current draw area on every pass, and a
                // null result means no background is painted.
                val drawable = ContextCompat.getDrawable(context, bgRes)
                drawable?.updateBounds(0, 0, size.width.toInt(), size.height.toInt())
                drawable?.draw(drawContext.canvas.nativeCanvas)
            }
    } else {
        Modifier
            .widthIn(min = minWidth, max = maxWidth)
            .padding(top = 8.dp)
            .drawBehind {
                val bgRes = if (isPressed) bgPressed else bgNormal
                val drawable = ContextCompat.getDrawable(context, bgRes)
                drawable?.updateBounds(0, 0, size.width.toInt(), size.height.toInt())
                drawable?.draw(drawContext.canvas.nativeCanvas)
            }
    }

    // The click always reports the screen parameter, BackToLogin by default, so callers route by
    // that value rather than by the label.
    TextButton(
        onClick = { onButtonClicked(screen) },
        modifier = buttonModifier,
        enabled = enabled,
        interactionSource = interactionSource,
    ) {
        // The label wraps to at most two lines and ends with an ellipsis beyond that; bottom
        // padding exceeds top and end exceeds start.
        Text(
            text = textLabel,
            color = colorResource(id = R.color.glass_button_text_color),
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = TextStyle(
                letterSpacing = 1.sp,
                shadow = Shadow(
                    color = Color.Black,
                    offset = Offset(2f, 2f),
                    blurRadius = 4f
                )
            ),
            modifier = Modifier
                .padding(start = 16.dp, end = 18.dp, top = 8.dp, bottom = 14.dp)
        )
    }
}

/**
 * Renders the confirm variant with French resources, the default screen and a click handler that
 * does nothing.
 */
@Preview(showBackground = true, locale = "fr")
@Composable
fun DefaultPreview() {
    AppTheme {
        GlassButton(textRes = R.string.text_confirm, onButtonClicked = {})
    }
}
