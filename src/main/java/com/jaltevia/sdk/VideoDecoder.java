/*
 * Decodes a looping video track on a worker thread and hands each decoded picture to callers as
 * JPEG bytes with its timestamp, through a two-slot queue. start builds the extractor and codec
 * and launches run; run feeds samples in, pulls decoded buffers out, converts them through
 * NativeIf and blocks on a full queue, so decoding stays at most two frames ahead of the consumer.
 * getFrameData and getFrameTime are polled from another thread, and goForward sets a flag that the
 * worker reads and clears before each input step. stop clears mThread, which ends the loop and
 * interrupts a blocked put; run releases the codec and extractor itself on the way out.
 */
package com.jaltevia.sdk;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.jaltevia.sdk.internal.NativeIf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoDecoder implements Runnable {

	private final static String TAG = "VideoDecoder";
	/**
	 * Capacity of mFramesQueue; a full queue makes the worker wait in put until a consumer polls.
	 */
	private static final int CACHED_VIDEO_FRAMES = 2;
	private LoopingVideoExtractor mExtractor;
	/**
	 * The worker compares itself to this field on every pass, and volatile makes the null written
	 * by stop visible to it.
	 */
	private volatile Thread mThread;
	private MediaCodec mDecoder;
	private boolean mIsEndOfStream;
	private ByteBuffer[] mInputBuffers;
	private ByteBuffer[] mOutputBuffers;
	private boolean mGoForwardFlag = false;
	private FPSMeasure fpsDecode = new FPSMeasure("DECODER FPS");
	public static class DecodedFrame
	{
		public byte[] data;
		public long time;
	}
	private LinkedBlockingQueue<DecodedFrame> mFramesQueue = new LinkedBlockingQueue<VideoDecoder.DecodedFrame>(CACHED_VIDEO_FRAMES);	

	/**
	 * Returns false without starting a thread if the extractor yields no format or the codec
	 * cannot be created. With no surface configured, output arrives in ByteBuffers that can be
	 * converted to JPEG.
	 */
	public synchronized boolean start(String strFileName, String strLayout)
	{
		mExtractor = new LoopingVideoExtractor();
		MediaFormat format = mExtractor.init(strFileName, strLayout);
		if(format == null)
		{
			AppLog.v(TAG, "extractor.init failed");
			return false;
		}

		try {
			mDecoder = MediaCodec.createByCodecName("OMX.google.h264.decoder");
		} catch (IOException e) {
			mDecoder = null;
		}
		if (mDecoder == null)
		{
			AppLog.v(TAG, "createByCodecName failed somehow");
			return false;
		}
		
		mDecoder.configure(format, null, null, 0);
		mDecoder.start();
		mThread = new Thread(this);
		mThread.start();
		return true;
	}
	
	// Not synchronized: the thread takes this lock for the go-forward flag while stop joins it.
	public void stop()
	{
		// Nulling the field ends the loop condition, interrupt wakes a put blocked on the queue,
		// and the join waits until run has released the codec and extractor.
		Thread t = mThread;
		mThread = null;
		if(t != null)
		{
			t.interrupt();
			Utils.joinNoExc(t);
		}
	}

	private void processInputBuffers()
	{
		if(mIsEndOfStream)
		{
			return;
		}
		// The flag is read and cleared under the lock; the codec is flushed only when the
		// extractor says it is in a skippable loop, but readSampleData gets the flag either way.
		boolean gofwdFlag = getAndClearGoForward();
		if(gofwdFlag && mExtractor.isInSkippableLoop())
		{
			mDecoder.flush();
		}
		// Waits up to 10 ms (10000 µs) for a free input buffer; with none free, this pass feeds
		// nothing.
		int inIndex = mDecoder.dequeueInputBuffer(10000);
		if (inIndex >= 0) {
			ByteBuffer buffer = mInputBuffers[inIndex];
			int sampleSize = mExtractor.readSampleData(buffer, gofwdFlag);
			// A negative size marks the end of input: an empty end-of-stream buffer is queued, and
			// mIsEndOfStream stops further input while output drains.
			if (sampleSize < 0) {
				mDecoder.queueInputBuffer(inIndex, 0, 0, 0L,
						MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				mIsEndOfStream = true;
			} else {

				mDecoder.queueInputBuffer(inIndex, 0, sampleSize,
						mExtractor.getSampleTime(), 0);
				mExtractor.advance();
			}
		}
	}
	@Override
	public void run()
	{
		AppLog.v(TAG, "+run()");
		mIsEndOfStream = false;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// Input buffers are fetched once; output buffers are fetched again whenever the codec
		// reports INFO_OUTPUT_BUFFERS_CHANGED.
		mInputBuffers = mDecoder.getInputBuffers();
		mOutputBuffers = mDecoder.getOutputBuffers();
		MediaFormat decodedFormat  = null;
		
		while(Thread.currentThread() == mThread)
		{
			processInputBuffers();
			

			// Polls without waiting, since the input step already waits up to 10 ms.
			int outIndex = mDecoder.dequeueOutputBuffer(info, 0);
			switch (outIndex) {
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				AppLog.v(TAG, "dequeueOutputBuffer - INFO_OUTPUT_BUFFERS_CHANGED");
				mOutputBuffers = mDecoder.getOutputBuffers();
				break;
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				decodedFormat = mDecoder.getOutputFormat();
				AppLog.v(TAG, "dequeueOutputBuffer - New format " + decodedFormat);
				break;
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				AppLog.v(TAG,"dequeueOutputBuffer - Timeout");
				break;
			default:
				ByteBuffer buffer = mOutputBuffers[outIndex];

				// The end-of-stream buffer is not converted; the check after the switch then ends
				// the loop.
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					break;
				buffer.position(info.offset);
				buffer.limit(info.offset + info.size);
				// Frames that come before the first format change are not queued, since width and
				// height come from that format, but they are still released.
				if(decodedFormat != null)
				{					
					DecodedFrame df = new DecodedFrame();
					df.data = convertDecodedBufferData(mOutputBuffers[outIndex], decodedFormat);
					df.time = info.presentationTimeUs;
					try
					{
						mFramesQueue.put(df);
					}
					catch ( InterruptedException e)
					{
						AppLog.v(TAG, "Blocked put to queue interrupted!");
						break;
					}
				}
				mDecoder.releaseOutputBuffer(outIndex, true);
				break;
			}

			// All decoded frames have been rendered, we can stop playing now
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				AppLog.v(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
				break;
			}
			fpsDecode.check();
		}

		// Cleanup runs on the worker thread whichever way the loop ends.
		mDecoder.stop();
		mDecoder.release();
		mExtractor.release();
		
		AppLog.v(TAG,"-run()");
	}

	/**
	 * Width and height come from the decoded output format. A direct buffer goes to native code as
	 * is; any other buffer is copied into a byte array first.
	 */
	private byte[] convertDecodedBufferData(ByteBuffer byteBuffer, MediaFormat format) {		
		
		int w = format.getInteger(MediaFormat.KEY_WIDTH);
		int h = format.getInteger(MediaFormat.KEY_HEIGHT);			
		
		byte[] picture = null;

		if(byteBuffer.isDirect()) {
			picture = NativeIf.YUV420PConvertToJPEGByteBuffer(w, h, byteBuffer);
		}
		else {
			byte[] pictureData = new byte[byteBuffer.capacity()];
			byteBuffer.get(pictureData);
			picture = NativeIf.YUV420PConvertToJPEG(w, h, pictureData);	
		}	
		return picture;
	}
	

	/**
	 * Only logs each codec's role, name and supported MIME types.
	 */
	public static void printSystemCodecs()
	{
		int numCodecs = MediaCodecList.getCodecCount();
		AppLog.v(TAG, "==== CODECS COUNT="+numCodecs);
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
    		AppLog.v(TAG, String.format("%s - '%s'", (codecInfo.isEncoder()?"Encoder":"Decoder"),codecInfo.getName()));

            String[] types = codecInfo.getSupportedTypes(); 
            for (int j = 0; j < types.length; j++) {
        		AppLog.v(TAG, String.format("--Type '%s'", types[j]));
            }                	
        }
	}
	private synchronized boolean getAndClearGoForward() {
		boolean val = mGoForwardFlag;
		mGoForwardFlag = false;
		return val;
	}
	
	public synchronized void goForward() {
		mGoForwardFlag = true;
	}
	
	/**
	 * Last frame handed out, returned again when the queue is empty.
	 */
	private DecodedFrame mCurrentPicture;
	/**
	 * Never blocks: an empty queue repeats the previous frame, which is null before the first
	 * frame arrives.
	 */
	public DecodedFrame getFrameData()
	{
		DecodedFrame item  = mFramesQueue.poll();
		if(item == null)
		{
			AppLog.v(TAG, "Picture update overrun!");
			item = mCurrentPicture;
		}
		else
		{			
			mCurrentPicture = item;
		}
		return item;
	}
	
	/**
	 * Returns -1 once the worker has stopped and the queue is empty; otherwise the current frame's
	 * time in milliseconds, e.g. 2,500,000 µs gives 2500, or 0 before any frame.
	 */
	public long getFrameTime()
	{
		boolean threadFinished = false;
		if(mThread == null)
			threadFinished = true;
		else if(!mThread.isAlive())
			threadFinished = true;
		if(threadFinished && mFramesQueue.size() == 0)
			return -1; // EOS
		if(mCurrentPicture != null)
			return mCurrentPicture.time / 1000;
		else
			return 0;
	}	
}
