/*
 * Shows the image URLs in a swipeable pager with a "current/total" counter and a back button that
 * closes the host dialog. The adapter's load-success callback sets a flag. The host dialog reads
 * that flag through wasGallerySuccessful when it is dismissed.
 */
package io.boxo.ui.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import io.boxo.R
import io.boxo.utils.UiConst
import io.boxo.utils.extensions.setMarginTop
import io.boxo.utils.extensions.wrapMiniappLocale

class GalleryFragment : Fragment() {

    companion object {
        fun newInstance(images: ArrayList<String>): GalleryFragment {
            return GalleryFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList("images", images)
                }
            }
        }
    }

    /**
     * Becomes true on the first successful page load and is never reset, so one loaded image is
     * enough for a positive result.
     */
    private var success = false

    // Inflate views with the mini app's locale applied
    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val base = super.onGetLayoutInflater(savedInstanceState)
        return base.cloneInContext(base.context.wrapMiniappLocale())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.boxo_fragment_gallery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewPager = view.findViewById<ViewPager2>(R.id.view_pager)
        val indicator = view.findViewById<TextView>(R.id.indicator)
        val backBtn = view.findViewById<View>(R.id.back_btn)
        // Moves the back button down by the status bar height so it is not drawn underneath the
        // status bar.
        backBtn.setMarginTop(UiConst.statusBarHeight)

        val images = requireArguments().getStringArrayList("images") ?: emptyList()

        // The pager opens on position 0, so the counter starts at 1. onPageSelected converts the
        // zero-based position, so position 2 of 5 images shows 3/5.
        indicator.text = "1/${images.size}"
        viewPager.adapter = GalleryViewPagerAdapter(images) { success = true }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                indicator.text = "${position + 1}/${images.size}"
            }
        })

        // Dismissing the parent runs its onDismiss, which reads the success flag. State loss is
        // allowed so that a click after the state has been saved does not throw.
        backBtn.setOnClickListener {
            (parentFragment as? GalleryDialogFragment)?.dismissAllowingStateLoss()
        }
    }

    internal fun wasGallerySuccessful(): Boolean = success
}
