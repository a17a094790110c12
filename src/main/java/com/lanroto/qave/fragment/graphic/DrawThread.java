package com.lanroto.qave.fragment.graphic;

/**
 * refresh screen at 20 f/sec
 */

public class DrawThread extends Thread {
    /**
     * Drawing target; refreshView is called on it from the loop thread, not from the thread that
     * calls startThread.
     */
    private DrawPanel mView;
    private volatile Thread runner;
    private final Object mPauseLock;
    private boolean mPaused;

    DrawThread(DrawPanel view) {
        super();
        mView = view;
        mPauseLock = new Object();
        mPaused = false;
    }

    synchronized void startThread() {
        if (runner == null) {
            // This object is used only as the Runnable of a new thread and is never started
            // itself; a second call while running does nothing.
            runner = new Thread(this);
            runner.start();
        }
    }

    synchronized void stopThread() {
        if (runner != null) {
            Thread moribund = runner;
            runner = null;
            moribund.interrupt();
        }
    }

    @Override
    public void run() {
        super.run();
        // stopThread clears runner, so the loop ends at the next check, and the interrupt cuts the
        // 50 ms sleep or the pause short.
        while (Thread.currentThread() == runner) {
            mView.refreshView();
            synchronized (mPauseLock) {
                while (mPaused) {
                    try {
                        mPauseLock.wait();
                    } catch (InterruptedException e) {
                        // Only stopThread interrupts, so a paused thread ends here.
                        return;
                    }
                }
            }
            try {
                // 50 ms plus refresh time gives at most about 20 frames per second.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    void onPause() {
        synchronized (mPauseLock) {
            mPaused = true;
        }
    }

    void onResume() {
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notifyAll();
        }
    }
}
