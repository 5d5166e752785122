/*
 * Shows the logged-out account screen: two buttons forward create-account and log-in taps to the
 * attached host, while a looping preview video plays with changing captions. onAttach keeps both
 * the context and the listener. onResume loads and prepares the video, and its ready callback
 * starts playback and posts the caption runnable, which onPause removes from the handler.
 */
package com.quanetia.zenvito.library.controller.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.quanetia.zenvito.library.R
import com.yqritc.scalablevideoview.ScalableVideoView

class AccountLoggedOutFragment : Fragment() {

    /**
     * Not cleared in onDetach; onResume uses it only to return early when no context has been
     * attached.
     */
    private var listenerContext: Context? = null
    /**
     * Stays null until a prepared video first starts, so onPause has nothing to remove before
     * then.
     */
    private var videoCaptionHandler: Handler? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account_logged_out, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.createAccountButton).setOnClickListener {
            listener?.onAccountLoggedOutFragmentTappedCreateAccount()
        }
        requireView().findViewById<Button>(R.id.logInButton).setOnClickListener {
            listener?.onAccountLoggedOutFragmentTappedLogIn()
        }
    }

    interface OnFragmentInteractionListener {
        fun onAccountLoggedOutFragmentTappedCreateAccount()
        fun onAccountLoggedOutFragmentTappedLogIn()
    }

    private var listener: OnFragmentInteractionListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listenerContext = context
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }


    override fun onResume() {
        super.onResume()
        // Without an attached context no video is loaded; the package name itself is not used
        // further.
        val packageName = listenerContext?.packageName ?: return
        if (view != null) {
            try {
                requireView().findViewById<ScalableVideoView>(R.id.videoView).setRawData(R.raw.android_preview_hq)
                requireView().findViewById<ScalableVideoView>(R.id.videoView).isLooping = true
                // Playback and caption polling start only once the video is prepared, and only
                // while the fragment is still resumed; the next onResume prepares it again.
                requireView().findViewById<ScalableVideoView>(R.id.videoView).prepareAsync {
                    if (!isResumed) return@prepareAsync
                    requireView().findViewById<ScalableVideoView>(R.id.videoView).start()
                    videoCaptionHandler = Handler()
                    // The first caption update runs 50 ms after playback starts, so a caption
                    // appears almost at once.
                    videoCaptionHandler?.postDelayed(videoCaptionRunnable, 50)
                }
            }
            catch (e: Exception) {

            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Only caption polling stops here; the video itself is not stopped.
        videoCaptionHandler?.removeCallbacks(videoCaptionRunnable)
    }

    /**
     * Picks one of three captions by playback position: below 5000 ms the first, below 19000 ms
     * the second, otherwise the third. At 12000 ms, for example, the first test fails and the
     * second passes, so the second caption is shown.
     */
    fun updateVideoCaption(textView: TextView, milliseconds: Int) {
        if (milliseconds < 5000) {
            textView.setText(R.string.account_get_started_1)
        } else if (milliseconds < 19000) {
            textView.setText(R.string.account_get_started_2)
        } else {
            textView.setText(R.string.account_get_started_3)
        }
    }

    // Refreshes the caption every 500 ms while the video is playing
    private val videoCaptionRunnable = object: Runnable {
        override fun run() {
            // When the video is not playing, the runnable returns without posting itself again, so
            // polling ends until a later start posts it anew.
            if (!requireView().findViewById<ScalableVideoView>(R.id.videoView).isPlaying) return
            updateVideoCaption(requireView().findViewById(R.id.captionTextView), requireView().findViewById<ScalableVideoView>(R.id.videoView).getCurrentPosition())
            videoCaptionHandler?.postDelayed(this, 500)
        }
    }

}
