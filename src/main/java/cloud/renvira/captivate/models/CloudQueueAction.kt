/*
 * Plain holder for one queued action, whose timestamp is read as seconds.
 */
package cloud.renvira.captivate.models

import java.util.Date

data class CloudQueueAction(var identifier: Int, var action: String, var target: String, var name: String, var state: Int, var timestamp: Int, var description: String) {
    fun getDate(): Date {
        // Widening to Long before multiplying by 1000 keeps large second counts from overflowing
        // Int.
        return Date(timestamp.toLong() * 1000)
    }
}
