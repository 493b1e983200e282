package com.zenvavio.android.ui.widget

/**
 * The welcome screens' name for AuthScreen, the event a GlassButton reports.
 */
typealias WidgetEvent = AuthScreen
