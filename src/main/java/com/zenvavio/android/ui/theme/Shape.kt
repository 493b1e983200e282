/*
 * Sets the app's Material 3 shapes: small and medium corners round by 4 dp, and large corners stay
 * square.
 */
package com.zenvavio.android.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

private const val cornerRadius = 4f

val Shapes = Shapes(
    small = RoundedCornerShape(cornerRadius.dp),
    medium = RoundedCornerShape(cornerRadius.dp),
    large = RoundedCornerShape(0.dp),
)
