/*
 * Shows a swipeable gallery of the image strings passed in the "images" intent extra, with a
 * "current/total" counter above it. The adapter's callback sets a flag, and finish turns that flag
 * into the activity result: RESULT_OK once the callback has fired, RESULT_CANCELED otherwise.
 */
package io.boxo.ui.gallery

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.viewpager2.widget.ViewPager2

import io.boxo.R
import io.boxo.utils.UiConst
import io.boxo.utils.extensions.edgeToEdge
import io.boxo.utils.extensions.setMarginTop
import io.boxo.utils.extensions.setMiniappLocale

internal class GalleryActivity : Activity() {

    /**
     * Set only by the adapter callback and read only in finish.
     */
    private var success = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.boxo_activity_gallery)

        edgeToEdge()

        val pager = findViewById<ViewPager2>(R.id.view_pager)
        val indicator = findViewById<TextView>(R.id.indicator)
        val backBtn = findViewById<View>(R.id.back_btn)
        backBtn.setMarginTop(UiConst.statusBarHeight)

        val images = intent.getStringArrayListExtra("images").orEmpty()
        // A missing extra gives an empty list, which shows "1/0"; three images start at "1/3".
        indicator.text = "1/${images.size}"

        pager.adapter = GalleryViewPagerAdapter(images) {
            success = true
        }
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Positions start at zero, so the third of three pages (position 2) shows "3/3".
                indicator.text = "${position + 1}/${images.size}"
            }
        })

        backBtn.setOnClickListener { finish() }
    }

    override fun attachBaseContext(newBase: Context?) {
        setMiniappLocale()
        super.attachBaseContext(newBase)
    }

    override fun finish() {
        // Setting the result here gives the back button and any other caller of finish the same
        // outcome.
        setResult(if (success) RESULT_OK else RESULT_CANCELED)
        super.finish()
    }
}
