/*
 * A ViewPager2 adapter binds each URL to a page that loads it with Coil into a PhotoView. Each
 * page shows a spinner while loading and a retry button if the load fails. Every successful load
 * calls onLoadSuccess, which the gallery uses to record that at least one image appeared.
 */
package io.boxo.ui.gallery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import coil3.SingletonImageLoader
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.crossfade
import coil3.request.target
import io.boxo.R
import io.boxo.ui.gallery.view.PhotoView

class GalleryViewPagerAdapter(
    private val items: List<String>,
    private val onLoadSuccess: () -> Unit,
) : RecyclerView.Adapter<GalleryViewPagerAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val photoView = view.findViewById<PhotoView>(R.id.photo_view)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressbar)
        val retryBtn = view.findViewById<Button>(R.id.retry_btn)

        fun bind(url: String) {
            progressBar.visibility = View.VISIBLE
            retryBtn.visibility = View.GONE
            // A blank URL leaves the spinner visible and starts no request.
            if (url.isBlank()) return
            val request = ImageRequest.Builder(photoView.context)
                .data(url)
                .crossfade(true)
                .listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {}

                    override fun onCancel(request: ImageRequest) {}

                    override fun onError(request: ImageRequest, result: ErrorResult) {
                        // runCatching swallows any exception thrown while updating the views, so
                        // it never escapes the listener.
                        runCatching {
                            progressBar.visibility = View.GONE
                            retryBtn.visibility = View.VISIBLE
                            retryBtn.setOnClickListener {
                                // Retry rebinds the same URL, which shows the spinner again, hides
                                // the button and enqueues a new request.
                                bind(url)
                            }
                        }
                    }

                    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                        runCatching {
                            progressBar.visibility = View.GONE
                            // Runs on every successful load, including retries and pages rebound
                            // after scrolling, so the callback must tolerate repeated calls.
                            onLoadSuccess()
                        }
                    }
                })
                .target(photoView)
                .build()
            // The request runs asynchronously, and the listener callbacks above update this
            // holder's views when it finishes.
            SingletonImageLoader.get(photoView.context).enqueue(request)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.boxo_item_gallery_image, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }
}
