package com.zenvavio.android.ui.widget

internal class DismissClickHandler(
    private val dismiss: (Boolean) -> Unit
) : (AuthScreen) -> Unit {
    /**
     * The AuthScreen argument is ignored; any click only requests the dialog be hidden.
     */
    override fun invoke(it: AuthScreen) {
        // Passing false asks the owner to hide the dialog.
        dismiss(false)
    }
}
