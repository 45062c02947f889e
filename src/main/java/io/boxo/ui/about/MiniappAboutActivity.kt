/*
 * Shows an about screen for one miniapp, looked up by the "boxo_app_id" intent extra in the
 * miniapp settings held by BoxoStorage. onCreate applies the theme, layout and edge-to-edge
 * drawing first, then fills the views from the miniapp's miniappInfo. The logo is picked by dark
 * mode and loaded asynchronously into the logo view through Coil's singleton loader, while the
 * name and description rows are hidden when blank. attachBaseContext sets the miniapp locale
 * before the base context is attached.
 */
package io.boxo.ui.about

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.target

import io.boxo.R
import io.boxo.data.storage.BoxoStorage
import io.boxo.data.storage.IBoxoStorage
import io.boxo.sdk.Boxo
import io.boxo.utils.UiConst
import io.boxo.utils.extensions.bindView
import io.boxo.utils.extensions.darkStatusBar
import io.boxo.utils.extensions.edgeToEdge
import io.boxo.utils.extensions.isDarkMode
import io.boxo.utils.extensions.lightStatusBar
import io.boxo.utils.extensions.setDefaultTheme
import io.boxo.utils.extensions.setMarginTop
import io.boxo.utils.extensions.setMiniappLocale
import io.boxo.utils.extensions.show

internal class MiniappAboutActivity : AppCompatActivity() {
    /**
     * Lazy, so the storage is created on first use in onCreate, when the activity can already
     * serve as its context.
     */
    private val storage: IBoxoStorage by lazy { BoxoStorage(this@MiniappAboutActivity) }

    private val backBtn: View by bindView(R.id.back_btn)

    private val logo: ImageView by bindView(R.id.logo)
    private val miniappNameText: TextView by bindView(R.id.miniapp_name_text)
    private val miniappName: View by bindView(R.id.miniapp_name)
    private val companyNameText: TextView by bindView(R.id.company_name_text)
    private val companyName: View by bindView(R.id.company_name)
    private val descriptionText: TextView by bindView(R.id.description_text)
    private val description: View by bindView(R.id.description)
    private val companyWebsiteText: TextView by bindView(R.id.company_website_text)
    private val companyWebsite: View by bindView(R.id.company_website)
    private val privacyPolicyText: TextView by bindView(R.id.privacy_policy_text)
    private val privacyPolicy: View by bindView(R.id.privacy_policy)
    private val reportMiniapp: View by bindView(R.id.report_miniapp)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDefaultTheme(Boxo)
        setContentView(R.layout.boxo_activity_about)

        edgeToEdge()

        // Each of these three lookups ends onCreate when it yields null, so every step below,
        // including the back button handler and its margin, runs only when the id, its settings
        // and miniappInfo are all present.
        val boxoAppId = intent.getStringExtra("boxo_app_id") ?: return
        val miniappSettings = storage.getMiniappSettings(boxoAppId) ?: return
        val miniappInfo = miniappSettings.miniappInfo ?: return

        // Dark mode uses darkModeLogo with a dark status bar, and light mode uses logo with a
        // light one; a blank URL sends no request, so the image view keeps whatever the layout
        // gives it.
        if (isDarkMode()) {
            darkStatusBar()
            if (!miniappInfo.darkModeLogo.isBlank()) {
                SingletonImageLoader.get(logo.context).enqueue(
                    ImageRequest.Builder(logo.context).data(miniappInfo.darkModeLogo).target(logo).build()
                )
            }
        } else {
            lightStatusBar()
            if (!miniappInfo.logo.isBlank()) {
                SingletonImageLoader.get(logo.context).enqueue(
                    ImageRequest.Builder(logo.context).data(miniappInfo.logo).target(logo).build()
                )
            }
        }

        // A blank name hides the whole row, though the text is still assigned below.
        miniappName.show(!miniappInfo.name.isBlank())
        miniappNameText.text = miniappInfo.name

        description.show(!miniappInfo.description.isBlank())
        descriptionText.text = miniappInfo.description

        backBtn.setOnClickListener { finish() }

        // Pushes the back button down by the status bar height, since edge-to-edge drawing puts
        // content under the status bar.
        backBtn.setMarginTop(UiConst.statusBarHeight)
    }

    override fun attachBaseContext(newBase: Context?) {
        setMiniappLocale()
        super.attachBaseContext(newBase)
    }
}
