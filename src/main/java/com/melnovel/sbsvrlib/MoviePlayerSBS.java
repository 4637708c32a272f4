/*
 * Plays one video file as two decode streams, one per output Surface. Each stream has its own
 * MediaExtractor and MediaCodec, and runs doExtract on its own thread. The FrameCallback paces
 * both threads: each asks preRenderThreads before rendering a frame, and reports timestamps, seek
 * results and completion back to it. Seeks and trims are posted as shared per-thread state
 * (seekTarget, seekReq, seekDone, trim) that the decode threads pick up on their next loop pass,
 * with thread 1 aimed a fixed number of frame intervals behind thread 0. When thread 0 ends it
 * sets firstFinnished, which ends thread 1's loop, and PlayTask runs play() off the caller's
 * thread and reports through a Handler.
 */
package com.melnovel.sbsvrlib;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MoviePlayerSBS {

	private static final String TAG = "MoviePlayerSBS";
	private static final boolean VERBOSE = false;
	/**
	 * Timeout in microseconds for every dequeueInputBuffer and dequeueOutputBuffer call, so each
	 * blocking step gives up after 0.1 s and the loop can recheck the stop, pause and seek flags.
	 */
	private static final int TIMEOUT_USEC = 100000;
	public final static int PAUSE_SLEEP_TIME_MS = 100;	
	private File mSourceFile;
	private Surface mOutputSurface1,mOutputSurface2;
	private MediaExtractor extractor1,extractor2;
	private MediaCodec decoder1,decoder2;
	FrameCallback mFrameCallback;

	/**
	 * Set from any thread by requestStop and polled by both decode threads through stopIfNeeded;
	 * volatile so the write is seen without locking.
	 */
	private volatile boolean mIsStopRequested;
	private boolean encodingRequested;
	private SeekBar seekBar=null ;
	/**
	 * Sample time of thread 0's extractor at its last output buffer outside a seek, read by
	 * getProgress.
	 */
	private long timeUs =0 ;

	/**
	 * Start and end points on the same scale as setSeekTo's seekVal; thread 0 applies the start
	 * once and sets it back to null, then keeps checking the end on every pass.
	 */
	private Double[] trim={null,null};
	/**
	 * Metadata duration in milliseconds multiplied by 1,000,000, so a fraction times this value
	 * divided by 1000 gives microseconds: for a 10,000 ms file it is 1e10, and 0.5 of it over 1000
	 * is 5,000,000 µs.
	 */
	private long durationUsec ;
	
	/**
	 * Set by thread 0 when it ends; thread 1's loop condition stops on it.
	 */
	private boolean firstFinnished = false;

	/**
	 * Per thread, true until that thread has released its first output buffer; while true the
	 * pause wait is skipped so a first frame is decoded even when starting paused.
	 */
	private boolean[] firstRun={true,true};
	/**
	 * Sample time each thread's extractor reached after its last output or seek, indexed by thread
	 * number; getLastPosition returns this same array.
	 */
	private long[] position= new long[2];
	
	/**
	 * Per-thread seek targets in microseconds, indexed by thread number.
	 */
	private float[] seekTarget=new float[2];
	/**
	 * False until that thread's extractor has been repositioned for the current request.
	 */
	private boolean[] seekDone ={true,true};
	/**
	 * True until that thread has decoded forward to its seek target.
	 */
	private boolean[] seekReq={false,false};
	/**
	 * Set by thread 0 when it starts a trim seek and cleared when that seek completes; while set,
	 * neither thread waits in the pause loop.
	 */
	private boolean trimInProgress=false;
	
	private boolean isPaused=false;

	/**
	 * Opens the file only to read its duration and look for a video track; this extractor is
	 * released before returning and play() opens fresh ones, so pausing here only sets the flag
	 * and tells the callback.
	 */
	public MoviePlayerSBS(File sourceFile, Surface outputSurface1,Surface outputSurface2, FrameCallback frameCallback,boolean encodingReq, SeekBar seek,boolean startWithPause)
			throws IOException {
		mSourceFile = sourceFile;
		mOutputSurface1 = outputSurface1;
		mOutputSurface2 = outputSurface2;
		mFrameCallback = frameCallback;
		encodingRequested=encodingReq;		
		this.seekBar=seek;				

		if (startWithPause)
			pause();

		extractor1 = null;
		try {
			extractor1= new MediaExtractor();
			extractor1.setDataSource(sourceFile.toString());

			Log.d(TAG, "File Metadata: ");
			for (String temp:getMetadata(sourceFile.toString())) {
				// The list holds a single entry, the METADATA_KEY_DURATION string in milliseconds;
				// a null or non-numeric value makes parseLong throw NumberFormatException.
				durationUsec=Long.parseLong(temp)*1000000;
				Log.d(TAG, temp);
			}

			int trackIndex = selectTrack(extractor1);
			if (trackIndex >= 0) {
				extractor1.selectTrack(trackIndex);

				MediaFormat format = extractor1.getTrackFormat(trackIndex);
				format.getInteger(MediaFormat.KEY_WIDTH);
				format.getInteger(MediaFormat.KEY_HEIGHT);
			}
		} finally {
			if (extractor1 != null){
				extractor1.release();
			}
		}

	}

	public void setTrim(Double[] trim) {
		this.trim = trim;
	}

	public long[] getLastPosition() {
		return position;
	}

	/**
	 * seekVal is a fraction of the duration: with durationUsec 1e10 and seekVal 0.5 both targets
	 * start at 5,000,000 µs before the frame-delay offset is applied.
	 */
	public void setSeekTo(double seekVal, int frameDelay){
		seekTarget[0] =seekTarget[1] = (long) ((durationUsec*seekVal/1000));
		long delta=mFrameCallback.getmFrameDelta();								      	

		// Near the start, thread 0's target is raised to the delay span.
		if ( frameDelay != 0 &&  seekTarget[0] <frameDelay*delta )
			seekTarget[0] =frameDelay*delta ;
		// Thread 1 trails thread 0 by frameDelay frame intervals: with delta 33,333 and frameDelay
		// 2, targets become 5,000,000 and 4,933,334; a request at 20,000 gives 66,666 and 0.
		seekTarget[1] =seekTarget[0] -frameDelay*delta;
		
		// Both threads must redo their extractor seek in seekIfNeeded and then decode forward to
		// the target in doExtract.
		seekDone[0] =seekDone[1] = false ;	
		seekReq[0] =seekReq[1] = true ;    
	}

	public boolean isPaused(){
		return isPaused;
	}

	public void pause(){
		isPaused=true;
		mFrameCallback.startPause();
	}

	public void resume(){
		isPaused=false;
		mFrameCallback.stopPause();
		mFrameCallback.resetPreviousTime();
	}
	
	public int getProgress(){
		// Percent of the duration: with durationUsec 1e10 and timeUs 5,000,000, 100·5e6·1000/1e10
		// = 50.
		float val= 100f*timeUs*1000 /durationUsec;	  
		return  Math.round(val);	  
	}

	public MoviePlayerSBS(File sourceFile, Surface outputSurface1,Surface outputSurface2, FrameCallback frameCallback,boolean encodingReq, SeekBar seek,boolean startWithPause, double seekOnStart)
			throws IOException {
		this(sourceFile,outputSurface1,outputSurface2,frameCallback,encodingReq,seek,startWithPause);
		// Seeks right after construction using the callback's frame delay; the decode threads act
		// on it once play() starts them.
		this.setSeekTo(seekOnStart, mFrameCallback.getmFrameDelay());
	}

	ArrayList<String> getMetadata(String path) {

		ArrayList<String> stringArrayList = new ArrayList<String>();

		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		mediaMetadataRetriever.setDataSource(path);

		String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		stringArrayList.add(duration);

		return stringArrayList;
	}

	/**
	 * The pacing and bookkeeping side of playback: preRenderThreads is polled in a loop until it
	 * returns true, and the other methods receive seek, timing, pause and completion events from
	 * both threads.
	 */
	public interface FrameCallback {

		public void setSeekFinnished(int threadNr,boolean isSeekFinished);
		public void noticeThreadFinnished(int threadNr);
		public void resetPreviousTime();
		public void startPause();
		public void stopPause();

		public void setDelayedStarted(boolean set);

		public int getmFrameDelay();

		public long getmFrameDelta();
		boolean preRenderThreads(int threadNr, long presentationTimeUsec, boolean waitSync);
		void updateTimestamps(int threadNr, long presentationTimeUsec);
		void postRender(int threadNr);
		void setFixedFramerate(long frameIntervalUs);
		public void clearCounters(boolean resetPlayPos);
	}

	public void requestStop() {
		mIsStopRequested = true;
	}

	/**
	 * Blocks the calling thread until both decode threads return; on any exception from setup or
	 * join, both extractors and decoders are released and the exception is rethrown, while on
	 * normal exit each thread releases its own.
	 */
	public void play() throws Exception {
		extractor1= null;  
		extractor2= null; 
		// The MediaExtractor error messages aren't very useful.  Check to see if the input
		// file exists so we can throw a better one if it's not there.
		if (!mSourceFile.canRead()) {
			throw new FileNotFoundException("Unable to read " + mSourceFile);
		}

		try {
			extractor1= new MediaExtractor();
			extractor1.setDataSource(mSourceFile.toString());
			extractor2= new MediaExtractor();
			extractor2.setDataSource(mSourceFile.toString());
			
			int trackIndex = selectTrack(extractor1);
			if (trackIndex < 0) {
				throw new RuntimeException("No video track found in " + mSourceFile);
			}
			extractor1.selectTrack(trackIndex);
			// Both extractors read the same track of the same file, so the two streams carry the
			// same frames and differ only by their seek targets.
			extractor2.selectTrack(trackIndex);

			MediaFormat format1 = extractor1.getTrackFormat(trackIndex);
			MediaFormat format2 = extractor2.getTrackFormat(trackIndex);

			// Create a MediaCodec decoder, and configure it with the MediaFormat from the
			// extractor.  It's very important to use the format from the extractor because
			// it contains a copy of the CSD-0/CSD-1 codec-specific data chunks.
			String mime = format1.getString(MediaFormat.KEY_MIME);
			decoder1 = MediaCodec.createDecoderByType(mime);
			decoder1.configure(format1, mOutputSurface1, null, 0);
			decoder1.start();
			
			decoder2 = MediaCodec.createDecoderByType(mime);
			decoder2.configure(format2, mOutputSurface2, null, 0);
			decoder2.start();

			//instead of decoding in main thread, do it in a background thread
			Thread t1 = new Thread(new Runnable() {
				@Override
				public void run() {
					doExtract(extractor1,0, decoder1,mFrameCallback);
				}
			});
			t1.start();
			
			Thread t2 = new Thread(new Runnable() {
				@Override
				public void run() {
					doExtract(extractor2,1, decoder2,mFrameCallback);
				}
			});
			t2.start();
			
			// Joining both means play() returns only after each stream has ended, so PlayTask
			// reports the stop afterwards.
			t1.join();
			t2.join();

		}catch (Exception ex){
			releaseExtracor(extractor1);
			releaseExtracor(extractor2);
			releaseDecoder(decoder1);
			releaseDecoder(decoder2);
			throw ex;
		}
	}
	
	/**
	 * Returns -1 when no track's MIME starts with "video/"; play() turns that into a
	 * RuntimeException, while the constructor simply skips selection.
	 */
	private static int selectTrack(MediaExtractor extractor) {
		// Select the first video track we find, ignore the rest.
		int numTracks = extractor.getTrackCount();
		for (int i = 0; i < numTracks; i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("video/")) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * One pass per loop iteration: apply trim (thread 0 only), apply any pending seek, wait while
	 * paused, feed one input sample or decode up to a seek target, then take one output buffer and
	 * render it once the callback allows. The loop ends on end of stream, on a stop request, or
	 * for thread 1 once thread 0 has finished; thread 0 can also return early when the trim end is
	 * reached.
	 */
	private void doExtract(MediaExtractor extractor,int threadNr, MediaCodec decoder,FrameCallback frameCallback) {
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		boolean outputDone = false;
		boolean inputDone = false;
		
		while (!outputDone && (!firstFinnished || threadNr!=1) && !stopIfNeeded(decoder, extractor)) {
			if (threadNr==0) {
				if (trim[0] != null) {
					// The trim start is issued as an ordinary seek; clearing trim[0] applies it
					// only once.
					trimInProgress=true;
					setSeekTo( trim[0] ,mFrameCallback.getmFrameDelay()) ;
					trim[0] = null; 
				} else if (trim[1] != null) {
					//check readedVideo on timeline
					float time = extractor.getSampleTime();

					// End point in microseconds, on the same scale as setSeekTo: 0.8 of a 1e10
					// duration gives 8,000,000.
					long seekT = (long) (trim[1] * durationUsec / 1000.0);

					// Compares the next sample time to the trim end; reaching it ends thread 0
					// here, and firstFinnished then ends thread 1.
					if (time >= seekT) {
						releaseExtracor(extractor);
						releaseDecoder(decoder);
						mFrameCallback.noticeThreadFinnished(threadNr);
						if (threadNr==0) {
							Log.d(TAG, "First thread finished");
							firstFinnished = true;
						}
						return;
					}
				}
			}

			// Repositions the extractor to the sync frame at or before the target the first time a
			// request is seen; later calls do nothing until the next setSeekTo.
			seekIfNeeded(threadNr,extractor);

			// wait while paused, unless a seek, the first frame or a trim still has to be decoded
			while (isPaused && !seekIfNeeded(threadNr, extractor) && !firstRun[threadNr] && !trimInProgress){
				try {
					Thread.sleep(PAUSE_SLEEP_TIME_MS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Stop is checked after each 100 ms sleep so a paused player can still be stopped.
				if (stopIfNeeded(decoder, extractor)) return;
			}

			// Feed more data to the decoder.
			if (!inputDone) {
				if (seekReq[threadNr]){
					// decode everything up to the seek target
					long smt;
					// Each step queues one sample and drains at most one output, rendering
					// non-empty frames at once without callback pacing; it ends once the next
					// sample is past the target or getSampleTime returns -1 at end of stream.
					for (smt = extractor.getSampleTime(); smt <= (long) seekTarget[threadNr] && smt!=-1; smt = extractor.getSampleTime()){
						queueInputBuffer(decoder, extractor);
						int status = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
						if (status >= 0) {
							boolean doRender = (bufferInfo.size != 0);
							try {
								decoder.releaseOutputBuffer(status, doRender);
							} catch (Exception e) {
								Log.e(TAG, "Decoder releasing output buffer failed while seek");
								e.printStackTrace();
							}
						}
					}
					Log.d(TAG,"Seek finished in thread: " + threadNr+" in time: " + smt);
					// Records where this thread resumes; both threads send setSeekFinnished after
					// every seek.
					position[threadNr]=extractor.getSampleTime();
					mFrameCallback.setSeekFinnished(threadNr,true);
					seekReq[threadNr] = false;
					// Only thread 0 resets the shared timing and counters after a seek, and ends a
					// trim in progress.
					if (threadNr==0) {
						trimInProgress=false;
						mFrameCallback.resetPreviousTime();
						mFrameCallback.clearCounters(true);
						mFrameCallback.setDelayedStarted(true);
					}
				} else {
					// Returns true once the end-of-stream buffer is queued, after which no more
					// input is fed.
					inputDone = queueInputBuffer(decoder, extractor);
				}
			}

			if (!outputDone) {
				int decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
				if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
					// no output available yet
				} else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// not important for us, since we're using Surface
				} else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					// The new format is read but not used further.
					decoder.getOutputFormat();
				} else if (decoderStatus < 0) {
					throw new RuntimeException(
							"unexpected result from decoder.dequeueOutputBuffer: " +decoderStatus);
				} else { // decoderStatus >= 0
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						outputDone = true;
					}

					position[threadNr]=extractor.getSampleTime();
					// Only thread 0 drives the seek bar, never during a seek, and only forward: a
					// smaller percentage never lowers it.
					if ( seekBar!=null && threadNr==0 && !seekReq[threadNr]){
						timeUs= extractor.getSampleTime();
						int prog =getProgress();
						if (prog>seekBar.getProgress())
							seekBar.setProgress(prog);
					}

					boolean doRender = (bufferInfo.size != 0);

					if (doRender) {
						// Blocks this thread until the callback lets it render at this timestamp;
						// waitSync is false when encoding was requested, and stop is checked on
						// each pass.
						while (!frameCallback.preRenderThreads(threadNr,bufferInfo.presentationTimeUs,!encodingRequested)) {
							if (stopIfNeeded(decoder, extractor)) return;
						}
					}
					mFrameCallback.updateTimestamps(threadNr,bufferInfo.presentationTimeUs);

					// Passing doRender true sends the frame to this thread's Surface; an empty
					// buffer is released without rendering.
					decoder.releaseOutputBuffer(decoderStatus, doRender);
					firstRun[threadNr]=false;
					if (doRender) {
						frameCallback.postRender(threadNr);
					}					
				}				

			}
		}
		// Normal exit: resources are released and the callback is told which thread ended.
		releaseExtracor(extractor);
		releaseDecoder(decoder);
		mFrameCallback.noticeThreadFinnished(threadNr);
		if (threadNr==0) {
			Log.d(TAG, "First thread finished");
			firstFinnished = true;
		}

	}
	
	/**
	 * Feeds at most one sample. Returns true only when the extractor has no more data and an empty
	 * buffer flagged END_OF_STREAM was queued; returns false both after a normal sample and when
	 * no input buffer freed up within the timeout.
	 */
	private boolean queueInputBuffer(MediaCodec decoder,MediaExtractor extractor) {
		boolean result=false;
		ByteBuffer inputBuf;
		ByteBuffer[] decoderInputBuffers;
		
        decoderInputBuffers= decoder.getInputBuffers();
        int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
        if (inputBufIndex >= 0) {
            inputBuf = decoderInputBuffers[inputBufIndex];
            int chunkSize = extractor.readSampleData(inputBuf, 0);
            if (chunkSize < 0) {
                // End of stream -- send empty frame with EOS flag set.
                chunkSize=0;
				decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                Log.d(TAG, "sent input EOS");
                result = true;
            } else {
            	long presentationTimeUs = extractor.getSampleTime();
				decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, 0);
                // Advancing after queuing makes the next call read the following sample, and
                // getSampleTime in doExtract report that next sample.
                extractor.advance();
            }
        }
        return result;
	}
	
	/**
	 * Returns true for as long as a seek request for this thread is pending, not only on the call
	 * that performs the seek.
	 */
	private boolean seekIfNeeded(int threadNr,MediaExtractor extractor){
		boolean res=false;
		if (seekReq[threadNr]){
			res=true;
			if (!seekDone[threadNr]) {
				mFrameCallback.setSeekFinnished(threadNr, false);
				extractor.seekTo( (long) seekTarget[threadNr], MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				Log.d(TAG, "Thread "+threadNr+" seeked to "+ extractor.getSampleTime());
				seekDone[threadNr] = true ;
			}			
		}
		return res;
	}
	
	/**
	 * When a stop has been requested, releases this thread's decoder and extractor before
	 * returning true; callers return or leave the loop on true.
	 */
	private boolean stopIfNeeded(MediaCodec decoder,MediaExtractor extractor){
		if (mIsStopRequested) {
        	releaseDecoder(decoder);
    		releaseExtracor(extractor);
		}
		return mIsStopRequested;
	}
	
	public void releaseExtracor(MediaExtractor extractor) {
		if (extractor != null) {
			Log.d(TAG,"Extractor released.");
			extractor.release();
		}
	}
	
	/**
	 * Stops before releasing; an IllegalStateException from either call is printed and swallowed
	 * so cleanup does not throw it.
	 */
	public void releaseDecoder(MediaCodec decoder) {
		if (decoder != null) {
			Log.d(TAG,"Decoder released.");
    		try {
    		    decoder.stop();
    		    decoder.release();
    		} catch (IllegalStateException ex) {
    			ex.printStackTrace();
    		}
		}
	}

	/**
	 * Callback for when playback has stopped or failed.
	 */
	public interface PlayerFeedback {
		/**
		 * Called when playback has stopped for some reason.
		 */
		public void playbackStopped();

		public void playbackFailed();
	}
	
	/**
	 * Runs play() on a thread named "Movie Player" and reports the outcome to PlayerFeedback
	 * through LocalHandler; execute() starts it and requestStop() forwards to the player.
	 */
	public static class PlayTask implements Runnable {
		private static final int MSG_PLAY_STOPPED = 0;
		private static final int MSG_PLAY_FAILED = 1;

		private MoviePlayerSBS mPlayer;
		private PlayerFeedback mFeedback;
		private Thread mThread;
		private LocalHandler mLocalHandler;
		private final Object mStopLock = new Object();

		public void setmPlayer(MoviePlayerSBS mPlayer){
			this.mPlayer =mPlayer;
		}

		public MoviePlayerSBS getmPlayer(){
			return mPlayer;
		}

		public PlayTask(MoviePlayerSBS player, PlayerFeedback feedback) {
			mPlayer = player;
			mFeedback = feedback;
			// A Handler built with no arguments binds to the Looper of the constructing thread, so
			// feedback callbacks run on that thread and it needs a Looper.
			mLocalHandler = new LocalHandler();
		}

		/**
		 * Creates a new thread, and starts execution of the player.
		 */
		public void execute() {
			mThread = new Thread(this, "Movie Player");
			mThread.start();
		}

		/**
		 * Requests that the player stop.
		 * <p>
		 * Called from arbitrary thread.
		 */
		public void requestStop() {
			mPlayer.requestStop();
		}

		/**
		 * Entry point.
		 */
		@Override
		public void run() {
			try {
				mPlayer.play();
			} catch (Exception e) {
				// On failure both messages are sent: MSG_PLAY_FAILED here, then MSG_PLAY_STOPPED
				// from the finally block.
				mLocalHandler.sendMessage(mLocalHandler.obtainMessage(MSG_PLAY_FAILED, mFeedback));
			} finally {
				// tell anybody waiting on us that we're done
				synchronized (mStopLock) {
					mStopLock.notifyAll();
				}

				// Send message through Handler so it runs on the right thread.
				mLocalHandler.sendMessage(
						mLocalHandler.obtainMessage(MSG_PLAY_STOPPED, mFeedback));
			}
		}

		private static class LocalHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				PlayerFeedback fb = (PlayerFeedback) msg.obj;

				switch (what) {
				case MSG_PLAY_STOPPED:
					fb.playbackStopped();
					break;
				case MSG_PLAY_FAILED:
					fb.playbackFailed();
					break;
				default:
					throw new RuntimeException("Unknown msg " + what);
				}
			}
		}
	}	
}
