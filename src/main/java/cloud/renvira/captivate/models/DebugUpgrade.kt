/*
 * A completion callback that ignores its verification flag, marks the user PRO and Cloud, then
 * notifies the store listener.
 */
package cloud.renvira.captivate.models

internal class DebugUpgrade(private val manager: StoreManager) : (Boolean) -> Unit {
    override fun invoke(verified: Boolean) {
        println("SETTING USERMANAGER TO PRO")
        UserManager.isPro = true
        UserManager.hasCloud = true
        manager.listener?.onStoreManagerUpgrade("DEBUG MODE!\n\nYou've been upgraded to PRO & Cloud.\nEnjoy Captivate!")
    }

}
