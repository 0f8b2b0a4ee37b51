/*
 * Displays the terms page in a WebView, loading the URL stored under the terms_url preference and
 * showing a progress indicator on the main layout while a page loads. The accept button asks for
 * confirmation and, only after the user agrees, records acceptance on UserManager and closes the
 * screen.
 */
package cloud.renvira.captivate.activities

import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.RelativeLayout
import cloud.renvira.captivate.Captivate
import cloud.renvira.captivate.R
import cloud.renvira.captivate.extensions.hideProgress
import cloud.renvira.captivate.extensions.showProgress
import cloud.renvira.captivate.models.UserManager

class Terms : CaptivateActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)

        title = "Terms & Conditions"

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Each page load shows the progress indicator when it starts and hides it when it
        // finishes.
        findViewById<WebView>(R.id.webView).webViewClient = object: WebViewClient(){
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                findViewById<RelativeLayout>(R.id.mainLayout).showProgress()
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                findViewById<RelativeLayout>(R.id.mainLayout).hideProgress()
                super.onPageFinished(view, url)
            }
        }

        // The preference may be missing or null; with the empty default nothing is loaded, which
        // leaves the WebView blank while the accept button still works.
        val termsUrl = Captivate.prefs.getString("terms_url", "")
        if( termsUrl?.isNotEmpty() == true ){
            findViewById<WebView>(R.id.webView).loadUrl( termsUrl )
        }

        findViewById<Button>(R.id.acceptTermsButton).setOnClickListener {
            showConfirmation("Accept Terms & Conditions",
                "Do you want to accept the terms & conditions?", "Yes"){
                UserManager.acceptedTerms = true
                finish()
            }
        }


    }

}
