/*
 * Callbacks a login flow reports to: request start and stop, success, errors, a two-factor prompt,
 * and checkpoint method and code steps.
 */
package cloud.renvira.captivate.models

interface InstagramAuthListener{
    fun onRequestStart()
    fun onRequestStop()
    fun onLoginSuccessful(user: User)
    fun onLoginError(username: String, error: String, body: String)
    fun onTwoFactorRequired(username: String, identifier: String)

    fun onShowCheckpointMethods(apiPath: String, token: String, methods: Map<Int, String >)
    fun onShowInputCodeForCheckpointMethod(apiPath: String, token: String, message: String? = null)

}
