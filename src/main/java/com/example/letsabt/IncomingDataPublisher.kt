/*
 * Stores each incoming string in receivedData before passing it to handleIncomingData.
 */
package com.example.letsabt

internal fun MainActivity.publishIncomingData(fullString: String) {
    receivedData.value = fullString
    handleIncomingData(fullString)
}
