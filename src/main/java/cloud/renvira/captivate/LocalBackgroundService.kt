package cloud.renvira.captivate

import android.app.Service
import android.content.Intent
import android.os.IBinder
import cloud.renvira.captivate.models.WorkingMan

/**
 * Runs the local queue in the background with a slow worker, one action every few minutes, and
 * stops itself once the worker ends. The worker broadcasts UPDATE on every change.
 */
class LocalBackgroundService : Service(), WorkingMan.Listener {
    private val worker = WorkingMan(slowMode = true)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!running) {
            running = true
            worker.listener = this
            worker.start()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        worker.listener = null
        worker.stop()
        super.onDestroy()
    }

    override fun update(worker: WorkingMan, message: WorkingMan.Message, progress: Int, completed: Int, total: Int) {
        when (message) {
            WorkingMan.Message.Started, WorkingMan.Message.Update -> {}
            else -> stopSelf()
        }
    }

    companion object {
        const val UPDATE = WorkingMan.UPDATE
        private var running = false

        fun isRunning(): Boolean = running

        fun start() {
            Captivate.instance.startService(Intent(Captivate.instance, LocalBackgroundService::class.java))
        }

        fun stop() {
            Captivate.instance.stopService(Intent(Captivate.instance, LocalBackgroundService::class.java))
        }
    }
}
