package state

/**
 * Process-wide app state. WelcomeActivity asks for the notification permission only while it
 * holds no entry (count() == 0).
 */
class AppState private constructor() {
    private val entries = mutableListOf<Any>()

    fun count(): Int = entries.size

    companion object {
        /**
         * Built once with the class, so every caller shares this one instance.
         */
        private val instance = AppState()

        @JvmStatic
        fun getInstance(): AppState = instance
    }
}
