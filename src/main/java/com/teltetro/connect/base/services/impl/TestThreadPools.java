/*
 * Runs a manual timing experiment on a two-thread pool whose core threads may time out, logging
 * active and pooled thread counts every second while sleeping tasks run, the pool sits idle, and
 * more tasks run.
 */
package com.teltetro.connect.base.services.impl;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class TestThreadPools {
    private static final Logger log = Logger.getLogger(TestThreadPools.class.getName());
    private ThreadPoolExecutor executorService;
    private Timer timer;

    protected void runTest() throws Exception {
        // Timer's thread is not a daemon, so the status task keeps the JVM running after runTest
        // returns.
        timer = new Timer();
        // Two core and max threads, 10 s keep-alive and an unbounded queue: task 3 waits until
        // task 1 ends at 5 s, then runs until 15 s.
        executorService = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS, new LinkedBlockingQueue() );
        executorService.allowCoreThreadTimeOut(true);
        timer.scheduleAtFixedRate(new CheckExecServiceStatus(), 0, 1000);
        executorService.execute(new TestRunnable(1, 5000)); //5 sec run
        executorService.execute(new TestRunnable(2, 10000)); //10 sec run
        executorService.execute(new TestRunnable(3, 10000)); //10 sec run
        // Both threads are idle by 15 s and time out by about 25 s, so the log should show an
        // empty pool before tasks 4 to 6 create new threads.
        Thread.sleep(30000);

        executorService.execute(new TestRunnable(4, 5000)); //5 sec run
        executorService.execute(new TestRunnable(5, 5000)); //5 sec run
        executorService.execute(new TestRunnable(6, 5000)); //5 sec run

    }


    public static void main(String[] args) {
        try {
            TestThreadPools test = new TestThreadPools();
            test.runTest();
        } catch (Exception e) {
            log.info("Error executing test");
            e.printStackTrace();
        }


    }

    class CheckExecServiceStatus extends TimerTask {
        @Override
        public void run() {
            int activeThreads = executorService.getActiveCount();
            int currentThreads = executorService.getPoolSize();
            // Runs on the timer thread and reads the pool's live counts without affecting its
            // tasks.
            log.info(String.format("Executor service status -------  Active threads: %d, Threads in Pool: %d", activeThreads, currentThreads));
        }
    }

    class TestRunnable implements Runnable {
        int index;
        long executionTime;
        public TestRunnable(int i, long executionTime) {
            index = i;
            this.executionTime = executionTime;
        }

        @Override
        public void run() {

            try {
                log.info("#Executing runnable " + index + "...");
                Thread.sleep(executionTime);
                log.info("finished executing " + index);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
