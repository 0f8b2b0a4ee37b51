package cloud.renvira.captivate.activities

import android.app.Activity
import android.os.Bundle
import cloud.renvira.captivate.R

/**
 * The shared spinner: CaptivateActivity starts it over itself and finishes it again, so it holds
 * no logic of its own.
 */
class SpinnerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spinner)
    }
}
