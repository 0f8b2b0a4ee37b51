/*
 * Serializable open base class that holds raw JSON text, empty by default.
 */
package cloud.renvira.captivate.models

import kotlinx.serialization.Serializable

@Serializable
open class IGResponse {
    var jsonNode: String = ""
}
