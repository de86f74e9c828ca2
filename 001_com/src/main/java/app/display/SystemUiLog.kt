/*
 * Supplies the log tag, the simple name of SystemUiController, for display logging.
 */
package app.display

abstract class SystemUiLog {

    companion object {

        @JvmStatic
        val TAG: String =
            SystemUiController::class.java.simpleName
    }
}
