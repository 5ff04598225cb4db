package com.ixsaria.jni;

import android.util.Log;

public class IxsaRia {
	/**
	 * Log tag
	 */
	private static final String LOG_TAG = IxsaRia.class.getSimpleName();

	/**
	 * Create a native context and return its handle
	 */
    private static native long Create();

    /**
     * Are JNI libs loaded?
     */
    private boolean libraryLoaded = false;
    /**
     * Packet type
     */
    public enum PacketType
    {
        /**
         * Audio
         */
        FFW_AUDIO(0),
        /**
         * Video
         */
        FFW_VIDEO(1);

		/**
		 * Value of packet type
		 */
		private int value;

		/**
		 * Initialize new packet type
		 *
		 * @param value Enum value
		 */
		private PacketType(int value)
		{
			this.value = value;
		}

		/**
		 * Get value of enum
		 *
		 * @return Integer value of the enum
		 */
		public int getValue()
		{
			return this.value;
		}
    }

    /**
     * Create a new streaming context
     * @return A new streaming context
     */
    public StreamingContext newContext()
    {
    	return new StreamingContext(IxsaRia.Create());
    }

	/**
	 * Load native library
	 */
	public void loadNativeLibrary()
    {
    	if (!libraryLoaded)
    	{
    		System.loadLibrary("ixsaria");
    	}
    }

    /**
     * Streaming Context
     */
    public class StreamingContext
    {
        /**
         * Handle of native streaming context
         */
        private long nativeHandle = 0L;

        /**
         * Is video extradata sent?
         */
        private boolean videoExtradataSent = false;

        /**
         * Is audio extradata sent?
         */
        private boolean audioExtradataSent = false;

        /**
         * Has stream started?
         */
        private boolean streamStarted = false;

        /**
         * Has a video packet arrived since the stream started?
         */
        private boolean videoStarted = false;

        /**
         * Packet lock
         */
        private Object packetLock = new Object();

        /**
         * Extra data lock
         */
        private Object extradataLock = new Object();

        /**
         * Streaming destination
         */
        private String destination = null;

        /**
         * Initialize new streaming context
         *
         * @param handle Handle of native context
         */
        public StreamingContext(long handle)
        {
            this.nativeHandle = handle;
        }

        /**
         * Send a packet
         *
         * @param handle Handle to stream
         * @param type Type of packet (value of PacketType)
         * @param buffer Pointer to buffer (byte array)
         * @param bufferLength Length of buffer
         * @param usTimestamp Timestamp (in microseconds)
         * @param keyframe Is keyframe?
         */
        private native void SendPacket(long handle, int type, byte[] buffer, int bufferLength, long usTimestamp, boolean keyframe);

        /**
         * Initialize streaming
         *
         * @param handle Handle of native streaming context
         * @param destination URL of destination server
         * @param format Format of stream ("flv")
         */
        private native boolean StreamInit(long handle, String destination, String format);

        /**
         * Send video extra data
         *
         * @param handle Handle of native streaming context
         * @param buffer Pointer to buffer
         * @param bufferLength Length of buffer
         */
        private native void SendVideoExtradata(long handle, byte[] buffer, int bufferLength);
        
        /**
         * Stop streaming
         *
         * @param handle Handle of native streaming context
         */
        private native void StreamStop(long handle);

        /**
         * Send audio extra data
         *
         * @param handle Handle of native streaming context
         * @param buffer Buffer of extra data
         */
        private native void SendAudioExtradata(long handle, byte[] buffer);

		/**
         * Configure streaming settings
         *
         * @param handle Handle of native streaming context
         * @param width Video width
         * @param height Video height
         * @param videoStreamBitrate Video stream bitrate (in bits)
         * @param gopLength GOP length
         */
        private native boolean SetStreamingSettings(long handle, int width, int height, int videoStreamBitrate, int gopLength);

        /**
         * Close streaming context; start() opens the destination again
         */
        public void stop()
        {
			synchronized (this.packetLock)
			{
				StreamStop(this.nativeHandle);
				this.streamStarted = false;
				this.videoStarted = false;
			}
        }

        /**
         * Write packet to stream; packets are dropped until the stream has
         * started and the first video packet has arrived
         */
        public void writePacket(PacketType packetType, byte[] buffer, int bufferLength, long timestamp, boolean keyframe)
        {
        	synchronized (this.packetLock)
        	{
        		if (packetType == PacketType.FFW_VIDEO && !this.videoStarted && this.streamStarted)
        		{
        			this.videoStarted = true;
        		}

                if (this.streamStarted && this.videoStarted)
                {
					SendPacket(this.nativeHandle, packetType.getValue(), buffer, bufferLength, timestamp, keyframe);
                }
        	}
        }


		/**
		 * Set streaming destination
		 *
		 * @param url Streaming destination
		 */ 
        public void setDestination(String url)
        {
            this.destination = url;
        }

        /**
         * Sets the audio extra data
		 *
		 * @param buffer Buffer of extra data
         */
        public void setAudioExtradata(byte[] buffer)
        {
            SendAudioExtradata(this.nativeHandle, buffer);
			synchronized(this.extradataLock)
			{
				this.audioExtradataSent = true;
			}
        }
        
        /**
         * Sets the video extra data
		 *
		 * @param buffer Buffer of extra data
         */
        public void setVideoExtradata(byte[] buffer, int bufferLength)
        {
			SendVideoExtradata(this.nativeHandle, buffer, bufferLength);
			synchronized(this.extradataLock)
			{
				this.videoExtradataSent = true;
			}
        }

		/**
		 * Configure streaming settings
		 */
		public boolean configure(int videoWidth, int videoHeight, int videoStreamBitrate, int gopLength)
		{
			return SetStreamingSettings(this.nativeHandle, videoWidth, videoHeight, videoStreamBitrate, gopLength);
		}

        /**
         * Starts streaming
		 *
		 * @return Was the stream initialized successfully?
         */
        public boolean start()
        {
        	if (this.destination == null)
        	{
        		Log.e(LOG_TAG, "You must set the destination before streaming!");
        		return false;
        	}

			synchronized (this.packetLock)
			{
                if (!this.streamStarted)
				    this.streamStarted = StreamInit(this.nativeHandle, this.destination, "flv");
                else
                    return true;
			}

            return this.streamStarted;
        }

        /**
         * Is the stream ready for packets?
         *
         * @return Whether the stream is ready for packets or not
         */
        public boolean isReady()
        {
            synchronized(this.extradataLock)
            {
                return this.audioExtradataSent && this.videoExtradataSent;
            }
        }
    }
}
