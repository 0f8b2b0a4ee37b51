/*
 * One page of user profiles with the next-page cursor and flag.
 */
package cloud.renvira.captivate.models

data class IGUserResults(var users : ArrayList<IGUserProfile> = arrayListOf(), var nextMaxId : String = "", var more_available : Boolean = true)
