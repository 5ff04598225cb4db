/*
 * Runs a live-streaming screen: it initializes the Gartarex SDK with keys from shared preferences,
 * gets a front camera and a streamer from a child camera fragment, and lets one button start or
 * stop a stream. A tap requests a stream and starts it with this fragment as the streaming
 * callback. The callbacks then store the stream in gLatestStream, report it to a server over HTTP,
 * and run a five-tick countdown once it is live. isLoading and the lateinit streamer together
 * control the main button, so the button is enabled only after the camera callback succeeds and
 * while no request is pending. mStatusChecker, onViewCreated, onDestroyView and onStreamDidStop
 * share the countdown state in mCounter and hUpdate.
 */
package com.cyratec.cyratec

import android.content.ContentValues.TAG
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion

import io.gartarex.FKCamera
import io.gartarex.FKCameraFragment
import io.gartarex.FKCameraFragment.OnCameraReadyCallback
import io.gartarex.FKError
import io.gartarex.FKStream
import io.gartarex.FKStreamer
import io.gartarex.FKStreamer.RequestStreamCallback
import io.gartarex.FKStreamer.StreamingCallback
import io.gartarex.Gartarex
import io.gartarex.demo.observing

import org.json.JSONArray
import org.json.JSONException

/**
 * Serves as its own click listener for the main button and as the StreamingCallback passed to
 * startStreaming, so stream lifecycle events arrive in the overrides below.
 */
class GartarexStreamerFragment : Fragment(), View.OnClickListener, StreamingCallback {

    private val sTAG = "StreamerFragment"
    internal var h: Handler = Handler()
    internal var hUpdate: Handler = Handler()
    internal var largeIconBitmap: Bitmap? = null
    /**
     * This, camera and cameraFragment's results are assigned only in the camera-ready callback;
     * readers either check isInitialized or rely on the main button staying disabled until then.
     */
    private lateinit var streamer: FKStreamer
    private lateinit var camera: FKCamera
    private lateinit var cameraFragment: FKCameraFragment

    /**
     * Milliseconds between countdown ticks of mStatusChecker.
     */
    private val mInterval = 1000
    /**
     * Countdown value; it starts at 5 and is reset to 5 when the countdown finishes or the stream
     * stops, so each live stream counts down from the same start.
     */
    private var mCounter = 5

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_gartarex_streamer, container, false)
    }

    /**
     * Countdown tick. Starting from mCounter = 5, the first five runs show 4, 3, 2, 1, 0 one
     * second apart; the sixth run sees 0, stops, resets to 5, hides the label and turns the button
     * into a red stop button.
     */
    internal var mStatusChecker: Runnable = object : Runnable {
        override fun run() {

            try {
                Log.d(TAG, "mStatusChecker - in Try")
            } finally {
                Log.d(TAG, "mStatusChecker - in finally")

                // 100% guarantee that this always happens, even if
                // your update method throws an exception
                hUpdate.postDelayed(this, mInterval.toLong())

                // postDelayed has already run, so stopRepeatingTask here removes the tick just
                // queued; if the order were reversed, the finished countdown would keep
                // rescheduling itself.
                if (mCounter < 1 ) {

                    stopRepeatingTask()
                    mCounter = 5

                    // A stop icon on red marks the streaming state, in which a tap reaches
                    // stopStreaming in onClick.
                    requireView().findViewById<TextView>(R.id.ibTimerLabel).alpha = 0f
                    requireView().findViewById<FloatingActionButton>(R.id.button).setImageDrawable(resources.getDrawable(R.drawable.ic_stop_icon));
                    requireView().findViewById<FloatingActionButton>(R.id.button).setBackgroundTintList(ColorStateList.valueOf(Color.RED))
                } else {
                    // Enlarges the label from the 32sp preparing text to 80sp for the digits.
                    requireView().findViewById<TextView>(R.id.ibTimerLabel).setTextSize(TypedValue.COMPLEX_UNIT_SP, 80f)
                    mCounter--
                    requireView().findViewById<TextView>(R.id.ibTimerLabel).text = mCounter.toString()
                }


            }
        }
    }

    fun updateStatus() {
        Log.d(TAG, "in update status" )
    }

    internal fun startRepeatingTask() {
        // Runs the first tick at once on the calling thread; later ticks come from hUpdate.
        mStatusChecker.run()
    }

    internal fun stopRepeatingTask() {
        // Removes only callbacks queued on the handler currently held in hUpdate.
        hUpdate.removeCallbacks(mStatusChecker)
    }


    /**
     * While true, the main button is disabled, so a second tap cannot request another stream while
     * one is pending. Before the camera is ready the button stays disabled too.
     */
    var isLoading: Boolean by observing(false) {
        requireView().findViewById<FloatingActionButton>(R.id.button).isEnabled = !isLoading && this::streamer.isInitialized
    }

    var isStreaming: Boolean by observing(false) {
        Log.d(TAG, "MP LOG - IS STREAMING:" + isStreaming);       }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "MP LOG - ON VIEW CREATED")

        // mStatusChecker and stopRepeatingTask read hUpdate when they run, so both use the handler
        // assigned here.
        this.hUpdate = Handler()

        // Turn off the timer label
        requireView().findViewById<TextView>(R.id.ibTimerLabel).setAlpha(0f)

        Gartarex.setLogLevel(Log.VERBOSE)


        // Read the Gartarex keys from the shared preferences
        val sharedPref = this.requireContext().applicationContext.getSharedPreferences(this.requireContext().packageName, Context.MODE_PRIVATE)

        // The placeholder defaults apply when the keys were never saved, and they are passed to
        // initialize unchanged.
        val clientKey = sharedPref.getString("clientKey","YOUR_CLIENT_KEY")
        val appID = sharedPref.getString("applicationID", "YOUR_APPLICATION_ID")


        Gartarex.initialize(context, clientKey, appID)


        val cameraFragmentBuilder = FKCameraFragment.Builder()
                .setCameraPosition(FKCamera.Position.FRONT)

        // Build it and add it to the hierarchy, or take the one restored with this fragment
        cameraFragment = childFragmentManager.findFragmentById(R.id.fragmentContainer) as FKCameraFragment?
                ?: cameraFragmentBuilder.build()
        // camera and streamer are assigned only on success. The main button stays disabled until
        // then, and on error, so onClick does not reach them.
        cameraFragment.getCameraAsync(object : OnCameraReadyCallback {
            override fun onCameraReady(camera: FKCamera?, streamer: FKStreamer?, error: FKError?) {
               Log.d(TAG, "MP LOG - GET CAMERA ASYNC")

                // On failure, camera and streamer stay unassigned and the button is forced off, so
                // neither onClick nor the mic and flip buttons act on them.
                if (error != null) {
                    Toast.makeText(view.context, "Error: $error", Toast.LENGTH_LONG).show()
                    requireView().findViewById<FloatingActionButton>(R.id.button).isEnabled = false
                    return
                }
                // Otherwise, it's ready to use!
                this@GartarexStreamerFragment.camera = camera!!
                this@GartarexStreamerFragment.streamer = streamer!!
                // Enables the button now that streamer is set, unless a request is pending; the
                // isLoading block does not run on this assignment.
                requireView().findViewById<FloatingActionButton>(R.id.button).isEnabled = !isLoading

            }
        })

        // A restored fragment is already attached, and adding it again would fail.
        if (!cameraFragment.isAdded) {
            val transaction = childFragmentManager.beginTransaction()
            transaction.add(R.id.fragmentContainer, cameraFragment)
            transaction.commit()
        }

        // Adds the click listeners to the buttons

        requireView().findViewById<FloatingActionButton>(R.id.button).setOnClickListener(this)
        // Green tint is the idle state; the countdown turns it red and onStreamDidStop restores
        // this color.
        requireView().findViewById<FloatingActionButton>(R.id.button).setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.cyratecGreen)))
        requireView().findViewById<FloatingActionButton>(R.id.local_video_action_fab).setOnClickListener(object: View.OnClickListener{ override fun onClick(view: View) {
            localVideoOnClick()
        }})

        requireView().findViewById<FloatingActionButton>(R.id.mute_action_fab).setOnClickListener(object: View.OnClickListener{ override fun onClick(view: View) {
            localMuteOnClick()
        }})

        // Resets both flags on every view creation, since the fragment instance, and with it these
        // values, can outlive a destroyed view.
        this.isStreaming = false
        this.isLoading = false

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The countdown's next tick would find no view
        stopRepeatingTask()
    }

    fun localMuteOnClick() {

        // Taps before the camera is ready do nothing. The icon then matches the microphone state
        // just chosen: the off icon when disabled, the mic icon when enabled.
        if (this::camera.isInitialized) {
            if (camera.isMicrophoneEnabled()) {
                camera.setMicrophoneEnabled(false)
                requireView().findViewById<FloatingActionButton>(R.id.mute_action_fab)
                        .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_mic_off_black_24dp))
            } else {
                camera.setMicrophoneEnabled(true)
                requireView().findViewById<FloatingActionButton>(R.id.mute_action_fab)
                        .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_mic_white_24dp))
            }
        }


    }

    fun localVideoOnClick() {
        // Ignored until the camera callback has assigned camera.
        if (this::camera.isInitialized) {
            camera.switchToNextPosition()
        }

    }

    override fun onClick(view: View?) {
        Log.d(TAG, "MP LOG - ON CLICK")

        // Stopping only clears isStreaming here; the countdown, label and button colors are reset
        // in onStreamDidStop.
        if (streamer.isStreaming()) {
            streamer.stopStreaming()
            isStreaming = false
        } else {
            // Preparing livestream... label
            requireView().findViewById<TextView>(R.id.ibTimerLabel).setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
            requireView().findViewById<TextView>(R.id.ibTimerLabel).alpha = 1f
            // Shown at 32sp until the countdown replaces it with digits after the stream goes
            // live.
            requireView().findViewById<TextView>(R.id.ibTimerLabel).text = "Preparing livestream..."


            // Keeps the button disabled for the whole request; the flag is cleared on request
            // failure here, or in onSteamWillStartUnless on either outcome.
            isLoading = true
            streamer.requestStream(object : RequestStreamCallback {
                override fun done(stream: FKStream?, error: FKError?) {
                    if (error != null) {
                        Toast.makeText(requireContext(), "Error: $error", Toast.LENGTH_LONG).show()
                        isLoading = false
                        return
                    }
                    // Otherwise, start the stream!
                    streamer.startStreaming(stream!!, this@GartarexStreamerFragment)
                }
            })
        }
    }


    /**
     * Clears isLoading whatever the outcome, so the button comes back on after a failed start as
     * well as a successful one.
     */
    override fun onSteamWillStartUnless(stream: FKStream?, error: FKError?) {
        Log.d(TAG, "+++ ON STREAM WILL START UNLESS")

        isLoading = false
        if (error != null) {
            Toast.makeText(requireContext(), "Error: $error", Toast.LENGTH_LONG).show()
            Log.d(TAG, "ERROR:" + error);
        } else {
            Log.d(TAG, "MP LOG - ON VIEW CREATED: Error is null")
            Log.d(TAG , "+++ NO ERROR RUNNING STREAM!");
            // Stored in a top-level variable so the stream outlives this fragment; nothing here
            // clears it when the stream stops.
            gLatestStream = stream
            isStreaming = true
            Log.d(TAG , "+++ STREAM RUNNING NOW:" + stream?.id);

            val defaultServer = MainActivity.getDefaults("default_server", requireContext())

            val sharedPref = this.requireContext().applicationContext.getSharedPreferences(this.requireContext().packageName, Context.MODE_PRIVATE)

            // "DEFAULT" is used when a value was never saved; the later !! calls assume getString
            // returned non-null.
            val USER_HEX_ID = sharedPref.getString("userHexID","DEFAULT")
            val KEY = sharedPref.getString("key","DEFAULT")
            val SECRET = sharedPref.getString("secret","DEFAULT")
            val COMPANY_HEX_ID = sharedPref.getString("companyHexID","DEFAULT")

            // Credentials are masked in the log
            Log.v(TAG, "~~~STORED USERHEXID:" + USER_HEX_ID!!)
            Log.v(TAG, "~~~STORED KEY:" + (if (KEY!!.isEmpty()) "" else "****"))
            Log.v(TAG, "~~~STORED SECRET:" + (if (SECRET!!.isEmpty()) "" else "****"))
            Log.v(TAG, "~~~STORED COMPANYHEXID:" + COMPANY_HEX_ID!!)



            // Only the stream id is URI-encoded; company, key, secret and user go into the query
            // as stored. For example, a stream id of "a b" becomes streamName=a%20b.
            val mURL = defaultServer+"/api/json/set.php?module=setstream&company="+COMPANY_HEX_ID+"&key="+KEY+"&secret="+SECRET+"&user="+USER_HEX_ID+"&action="+"startStream"+"&streamName="+ Uri.encode(stream?.id)

            // Same URL with the credentials masked, for logging only
            val safeURL = mURL.replace("&key=" + KEY + "&secret=" + SECRET, "&key=****&secret=****")

            Log.d(TAG, "SET STREAM URL:" + safeURL);

            // An asynchronous GET whose result is used only for logging; nothing here waits on it
            // or changes state from it.
            Ion.with(requireContext())
                    .load(mURL)
                    .asString()
                    .setCallback(FutureCallback<String> { e, jsonAsString ->
                        if (e == null)
                        {
                            Log.d(TAG, "~~~GET USER COLLECTION URL: $safeURL");
                            Log.d(TAG, "~~~RESPONSE: $jsonAsString");
                            try {
                                // Expects a top-level array whose first object has a CONTENT
                                // array; an empty array, a missing key or non-JSON text throws
                                // JSONException, which is caught below.
                                val o = JSONArray(jsonAsString).getJSONObject(0)
                                val content = o.getJSONArray("CONTENT").getJSONObject(0)
                                Log.d(TAG, "~~~CONTENT OBJ: $content")



                            } catch (ex: JSONException) {
                                Log.d(TAG, "JSON ERROR: $ex")
                            }


                        } else
                        {
                            // Network failures are logged without the exception detail and leave
                            // the stream running.
                            Log.d(TAG, "~~~ERROR: ")
                        }
                    })

        }
    }

    override fun onStreamDidBecomeLive(stream: FKStream) {
        Log.d(TAG , "+++ ON STREAM DID BECOME LIVE");

        // The countdown starts only once the stream is live, not when it is requested.
        startRepeatingTask()

    }

    override fun onStreamDidStop(stream: FKStream?, error: FKError?) {
        Log.d(TAG , "+++ ON STREAM DID STOP");
        Log.d(TAG, "MP LOG - ON STREAM DID STOP")

        if (error != null) {
            Toast.makeText(requireContext(), "Error: $error", Toast.LENGTH_LONG).show()
            Log.d(TAG, "MP LOG - ON STREAM DID STOP: " + error)
        }
        // Whatever the error, the countdown ends and the button returns to its start state: enabled,
        // camera icon, green tint.
        stopRepeatingTask()
        // Restores the start value so the next live stream counts from 4 to 0 again.
        mCounter = 5
        requireView().findViewById<TextView>(R.id.ibTimerLabel).alpha = 0f
        isLoading = false
        isStreaming = false

        requireView().findViewById<FloatingActionButton>(R.id.button).setImageDrawable(resources.getDrawable(R.drawable.ic_video_call_white_24dp));
        // The tint list on the next line uses the same cyratecGreen set in onViewCreated.
        requireView().findViewById<FloatingActionButton>(R.id.button).setBackgroundColor(Color.GREEN)
        requireView().findViewById<FloatingActionButton>(R.id.button).setBackgroundTintList(ColorStateList.valueOf(resources.getColor(R.color.cyratecGreen)))
    }

    /**
     * Updates change no state here; they are only logged.
     */
    override fun onStreamingUpdateAvailable(stream: Boolean) {
        Log.d(TAG, "onStreamingUpdateAvailble")
    }


}

/**
 * Top-level, so one value is shared across the whole process; onSteamWillStartUnless sets it to
 * the latest stream that started without error.
 */
var gLatestStream: FKStream? = null
