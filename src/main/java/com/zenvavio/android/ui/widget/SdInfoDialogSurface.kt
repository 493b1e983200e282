/*
 * Draws a rounded card with a bold title, a message panel and a dismiss button, taking all text
 * and colors from the caller. Its only output is setShowDialog(false) on click, so the caller
 * decides whether the card stays composed.
 */
package com.zenvavio.android.ui.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvavio.android.R

/**
 * Both colors are read by Color(Long) as packed ARGB, so 0xFF202020 is opaque dark gray and zero
 * alpha bits draw fully transparent.
 */
@Composable
fun SdInfoDialogSurface(
    titleColor: Long,
    backgroundColor: Long,
    title: String,
    message: String,
    setShowDialog: (Boolean) -> Unit
) {
    // The card is filled with titleColor, which becomes the band behind the title, while
    // backgroundColor is used for the title text and the message panel fill.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color(titleColor)
    ) {
        Box(
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    modifier = Modifier.padding(all = 16.dp),
                    color = Color(backgroundColor),
                    style = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold)
                )
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .padding(top = 0.dp)
                        .background(Color(backgroundColor))
                ) {
                    // Message text is always white, whatever colors are passed, and is centered
                    // within 32 dp horizontal and 24 dp vertical padding.
                    Text(
                        text = message,
                        modifier = Modifier.padding(
                            horizontal = 32.dp,
                            vertical = 24.dp
                        ),
                        color = Color.White,
                        style = TextStyle(fontSize = 18.sp, textAlign = TextAlign.Center)
                    )
                    Box(
                        modifier = Modifier.padding(
                            start = 20.dp,
                            top = 0.dp,
                            end = 20.dp,
                            bottom = 16.dp
                        ),
                        contentAlignment = Alignment.TopStart
                    ) {
                        GlassButton(
                            textRes = R.string.dismiss,
                            onButtonClicked = remember(setShowDialog) { { _: AuthScreen -> setShowDialog(false) } }
                        )
                    }
                }
            }
        }
    }
}
