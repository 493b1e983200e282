package com.zenvavio.android.app

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.tooling.preview.Preview
import com.zenvavio.android.ui.sceen.MultiDevicesScreen
import com.zenvavio.android.ui.widget.WidgetEvent
import kotlinx.coroutines.launch
import theme.AppTheme

@Composable
fun MainScreen(
    userScrollEnabled: Boolean = false,
    onButtonClicked: (WidgetEvent) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The pager always has exactly two pages: index 0 is the first screen and index 1 the second.
    val pagerState = rememberPagerState { 2 }
    // derivedStateOf makes readers recompose only when currentPage changes, not on every scroll
    // offset update.
    val selectedTabIndex by remember { derivedStateOf { pagerState.currentPage } }

    Box {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            HorizontalPager(
                modifier = Modifier.fillMaxSize().weight(1f),
                state = pagerState,
                userScrollEnabled = userScrollEnabled
            ) { page ->
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Every page chooses its content from the pager's current page rather than its
                    // own page index, so during a swipe both visible pages show the current page's
                    // screen.
                    if (selectedTabIndex == 1) {
                        MultiDevicesScreen(true, onButtonClicked)
                    } else {
                        MultiDevicesScreen {
                            // "Next" on the first page moves the pager to the second page
                            if (it == WidgetEvent.Next) {
                                scope.launch {
                                    pagerState.animateScrollToPage(page = 1)
                                }
                            }
                            // Every event, Next included, is still passed to the caller after any
                            // page change has been started.
                            onButtonClicked(it)
                        }
                    }
                }
            }
        }
    }

}

@Preview(showBackground = true, locale = "en")
@Composable
fun DefaultPreviewWelcome() {
    AppTheme {
        MainScreen { }
    }
}

@Composable
fun PrintScreenSize() {
    val stringSize =
        LocalConfiguration.current.run { "W: ${screenWidthDp}dp, H: ${screenHeightDp}dp, D: $densityDpi" }
    // The same text is written to the log and shown on screen, and it is logged again on every
    // recomposition.
    Log.d("ScreenSize", stringSize)
    Text(text = stringSize)
}
