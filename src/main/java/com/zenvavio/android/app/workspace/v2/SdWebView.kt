/*
 * Customises a WebView in two ways through framework callbacks, so nothing needs calling
 * explicitly. On matching devices it turns off keyboard suggestions, and it wraps floating
 * text-selection action modes so their content rectangle is changed before the toolbar is placed.
 */
package com.zenvavio.android.app.workspace.v2

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.text.InputType
import android.util.AttributeSet
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.WebView
import androidx.annotation.RequiresApi

class SdWebView : WebView {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    // On Samsung devices from Android 13 on, keyboard suggestions are turned off
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val ic = super.onCreateInputConnection(outAttrs)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Build.MODEL.startsWith("SM-")) {
            Log.i("SD", Build.MODEL)
            // The flag is ORed into the EditorInfo after super has filled it, so the keyboard
            // receives it; for example TYPE_CLASS_TEXT becomes TYPE_CLASS_TEXT plus
            // TYPE_TEXT_FLAG_NO_SUGGESTIONS, while the returned connection is passed back
            // unchanged.
            outAttrs.inputType = outAttrs.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        return ic
    }

    // Floating action modes report their content rect from the top of the view
    override fun startActionMode(callback: ActionMode.Callback, type: Int): ActionMode? {
        return when {
            // Only floating modes are wrapped; every other type goes to WebView untouched.
            type != ActionMode.TYPE_FLOATING -> super.startActionMode(callback, type)
            else -> super.startActionMode(ForceBelowSelectionCallback(callback), type)
        }
    }

    /**
     * Passes every callback straight to the wrapped one and changes only the content rectangle;
     * Callback2 and floating action modes exist from API 23.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private class ForceBelowSelectionCallback(private val original: ActionMode.Callback) : ActionMode.Callback2() {
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = original.onActionItemClicked(mode, item)
        override fun onCreateActionMode(mode: ActionMode, menu: Menu) = original.onCreateActionMode(mode, menu)
        override fun onDestroyActionMode(mode: ActionMode) = original.onDestroyActionMode(mode)
        override fun onGetContentRect(mode: ActionMode, view: View, outRect: Rect) {
            when {
                original is ActionMode.Callback2 -> original.onGetContentRect(mode, view, outRect)
                else -> super.onGetContentRect(mode, view, outRect)
            }
            // Only the top is replaced after the original or default rectangle is computed, so
            // left, right and bottom still follow the selection while the rectangle stretches up
            // to the view's top edge.
            outRect.top = 0
        }
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = original.onPrepareActionMode(mode, menu)
    }
}
