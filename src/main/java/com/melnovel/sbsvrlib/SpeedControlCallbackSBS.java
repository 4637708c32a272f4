package com.melnovel.sbsvrlib;

import android.util.Log;

/**
 * This callback is responsible for accurately regulating the speed of the output
 */
public class SpeedControlCallbackSBS implements MoviePlayerSBS.FrameCallback {
    private static final boolean VERBOSE = false;
    private static final boolean CHECK_SLEEP_TIME = false;
    private static final String TAG = "SpeedControlCallbackSBS";
    private static final long ONE_MILLION = 1000000L;

    // Previous frame's presentation time and wall clock time, in microseconds.
    private long mPrevPresentUsec = 0;
    private long mFrameDelta = 0;
    private long mFixedFrameDurationUsec;
    private long mPrevMonoUsec;
    private long mDuration = 0;
    private long lastPauseTimeUsec = 0;
    private long totalPauseTime = 0;
    private boolean delayedStarted = false;
    /**
     * Each of these arrays is indexed by thread number, 0 or 1.
     */
    private boolean[] mThreadsClosed = {false, false};
    private boolean[] canRelease = {true,true};
    private int[] decodedFramesCounter = {0,0};
    private boolean[] seekFinnished = {true,true};

    private int mFrameDelay = 0;

    private long[] timestamps = {0, 0};

    @Override
    public int getmFrameDelay() {
        return mFrameDelay;
    }

    public void setFrameDelay(int frameDelay) {
        this.mFrameDelay = frameDelay;
    }

    @Override
    public long getmFrameDelta() {
        // Until a delta has been computed, the fixed frame duration is reported instead.
        return mFrameDelta != 0 ? mFrameDelta : mFixedFrameDurationUsec;
    }

    public long getmDuration() {
        return mDuration;
    }

    public void setmDuration(long mDuration) {
        this.mDuration = mDuration;
    }

    public void setCanRelease(boolean value){
        this.canRelease[0] = this.canRelease[1] = value;
    }

    @Override
    public void setDelayedStarted(boolean val) {this.delayedStarted = val;}

    public boolean oneThreadsClosed() {
        return this.mThreadsClosed[0] || this.mThreadsClosed[1];
    }

    @Override
    public void noticeThreadFinnished(int threadNr) {
        Log.d(TAG,"SpeedCallback was noticed of thread finnish: " + threadNr);
        mThreadsClosed[threadNr] = true;
    }

    @Override
    public void resetPreviousTime(){
        this.mPrevMonoUsec = 0;
    }

    @Override
    public void clearCounters(boolean resetPlayPos){
        this.decodedFramesCounter[0] = 0;
        // Thread 1 restarts at minus the delay. With a delay of 2 it starts at -2, so the check in
        // preRenderThreads passes while 0 <= thread 0's count.
        this.decodedFramesCounter[1] = -mFrameDelay;
    }

    @Override
    public void startPause() {
        lastPauseTimeUsec = System.nanoTime() / 1000L;
    }

    @Override
    public void stopPause() {
        totalPauseTime += ((System.nanoTime() / 1000L) - lastPauseTimeUsec);
        lastPauseTimeUsec = 0;
        // The clock restarts at the resume time, so the paused interval is not treated as lateness
        // and frames are not released unthrottled.
        mPrevMonoUsec = System.nanoTime() / 1000L; //reset prev monoUsec
    }

    @Override
    public void setFixedFramerate(long frameIntervalUs){
        this.mFixedFrameDurationUsec = frameIntervalUs;
    }

    @Override
    public void updateTimestamps(int threadNr, long timestamp){
        this.timestamps[threadNr] = timestamp;
    }

    public boolean isSeekFinnished(){
        return seekFinnished[0] && seekFinnished[1];
    }
    @Override
    public void setSeekFinnished(int threadnr, boolean val){
        this.seekFinnished[threadnr] = val;
    }

    public long[] getTimestamps() {
        return timestamps;
    }

    /**
     * This method sleeps if the output is on pace.  It is called prior to releasing a frame.
     */
    @Override
    public boolean preRenderThreads(int threadNr, long presentationTimeUsec, boolean waitSync) {
        if(waitSync) { //Normal mode
            if (threadNr == 1) { //catchup mode
                // Thread 1 gets nothing until thread 0 has rendered mFrameDelay frames. The poll
                // that sets the flag still returns false.
                if(!delayedStarted){
                    if(decodedFramesCounter[0] >= mFrameDelay) {
                        this.setDelayedStarted(true);
                    }
                    return false;
                }
                else {
                    if(mThreadsClosed[0]) return true; //Ignore the check if other thread is closed
                    return decodedFramesCounter[threadNr] + mFrameDelay <= decodedFramesCounter[0]; //if the delayed is 0 then it will always receive permission at start
                }
            } else {
                // Zero means the clock has not started, so the first frame after a reset is
                // released without sleeping.
                if (mPrevMonoUsec == 0) {
                    // First frame, start the clock.
                    mPrevMonoUsec = System.nanoTime() / 1000L;
                    mPrevPresentUsec = presentationTimeUsec;
                } else {
                    // Compute the desired time delta between the previous frame and this frame.
                    long frameDelta;
                    if (mFixedFrameDurationUsec != 0) {
                        // Caller requested a fixed frame rate.  Use it.
                        frameDelta = mFixedFrameDurationUsec;
                        mFrameDelta = mFixedFrameDurationUsec;
                    } else {
                        // Use the actual frame rate.
                        frameDelta = presentationTimeUsec - mPrevPresentUsec;
                        Log.d(TAG, "calculated FrameDelta: " + frameDelta);
                        mFrameDelta = frameDelta;
                    }
                    // A negative delta gives no wait, and zero releases the frame at once. A gap
                    // over 10 s is cut to 5 s.
                    if (frameDelta < 0) {
                        Log.d(TAG, "FrameDelta: " + frameDelta);
                        Log.w(TAG, "Weird, video times went backward");
                        frameDelta = 0;
                    } else if (frameDelta == 0) {
                        Log.d(TAG, "FrameDelta: " + frameDelta);
                        Log.i(TAG, "Warning: current frame and previous frame had same timestamp");
                    } else if (frameDelta > 10 * ONE_MILLION) {
                        Log.d(TAG, "FrameDelta: " + frameDelta);
                        Log.i(TAG, "Inter-frame pause was " + (frameDelta / ONE_MILLION) +
                                "sec, capping at 5 sec");
                        frameDelta = 5 * ONE_MILLION;
                    }
                    long desiredUsec = mPrevMonoUsec + frameDelta;  // when we want to wake up
                    long nowUsec = System.nanoTime() / 1000L;
                    // Wakes within 100 us of the target. Sleeping at most 0.5 s per pass makes the
                    // loop re-read the clock. For example, 16,667 us becomes sleep(16, 667000).
                    while (nowUsec < (desiredUsec - 100)) {  // sleep until we hit desired time
                        // sleep in chunks of at most half a second
                        long sleepTimeUsec = desiredUsec - nowUsec;
                        if (sleepTimeUsec > 500000L) {
                            sleepTimeUsec = 500000L;
                        }
                        try {
                            Thread.sleep(sleepTimeUsec / 1000, (int) (sleepTimeUsec % 1000) * 1000);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                        nowUsec = System.nanoTime() / 1000L;
                    }
                    // Advancing by the delta instead of jumping to now keeps oversleeping from
                    // shifting the schedule.
                    mPrevMonoUsec += frameDelta;
                    mPrevPresentUsec += frameDelta;
                }
                return true;
            }
        }
        else { //Fast forward
            if (threadNr == 1) { //catchup mode
                // The strict comparison holds thread 1 one frame further back than in normal mode.
                if(mThreadsClosed[0]) return true; //As catching up should be slower, when the main thread is closed just release everything
                return decodedFramesCounter[1] + mFrameDelay < this.decodedFramesCounter[0]; //if the delayed is 0 then it will always receive permission at start
            }
            else {
                // In fast-forward, thread 0 releases one frame each time setCanRelease(true)
                // re-arms it.
                if(this.canRelease[0]) {
                    this.canRelease[0] = false;
                    mPrevPresentUsec += mFixedFrameDurationUsec; 
                    return true;
                }
                return false;
            }
        }
    }

    @Override
    public void postRender(int threadNr) {
        // These counts are what the thread 1 gating compares.
        decodedFramesCounter[threadNr]++;
    }
}
