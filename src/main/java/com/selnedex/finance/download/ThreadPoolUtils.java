/*
 * Runs background tasks on two threads with a bounded queue of ten. execute records each task's
 * Future, keyed by the runnable, so remove can later cancel it. When both threads are busy and the
 * queue is full, submit throws RejectedExecutionException under the executor's default policy.
 */
package com.selnedex.finance.download;

import android.util.Log;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池工具类，用于提交和取消异步任务。
 */
public class ThreadPoolUtils {

    // Weak keys: a finished task's Future no longer holds its runnable, so the entry can go.
    private static Map<Runnable, Future<?>> map = new WeakHashMap<>();

    private static final String TAG = "ThreadPoolUtils";
    // 核心线程池的数量，意味着可以同时执行的线程为2
    private static final int CORE_POOL_SIZE = 2;
    // 线程池的数量大小
    private static int MAX_POOL_SIZE = CORE_POOL_SIZE;
    // 存活时间
    private static int KEEP_ALIVE_TIME = CORE_POOL_SIZE;
    // 缓塞队列，意思就是当线程池中休眠的线程没有几个的时候，并且线程池指定线程数已经耗尽后，就会把任务添加到缓塞队列中，直至到达缓塞队列的最大数
    private static BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(10);
    // 线程创建工厂，主要是为线程创建线程名字
    private static ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger integer = new AtomicInteger();

        public Thread newThread(Runnable runnable) {
            // Threads are named with a counter starting at 0.
            return new Thread(runnable, "myThreadPool thread:" + integer.getAndIncrement());
        }
    };

    private ThreadPoolUtils() {

    }
    /**
     * Core and maximum sizes are both 2, so the keep-alive time does not apply to these core
     * threads.
     */
    private static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME , TimeUnit.SECONDS ,
            workQueue , threadFactory );

    /**
     * 向线程池中添加任务方法
     */
    public static void execute(Runnable runnable) {
        Future<?> submit = threadPool.submit(runnable);
        Log.d(TAG, "submit11:" + submit);
        // The map lookup uses the same runnable instance, so remove needs the object that was
        // passed here.
        map.put(runnable, submit);
    }

    public static void remove(Runnable runnable) {
        Future<?> submit = map.get(runnable);
        if(submit != null) {
            // cancel(true) interrupts a running task and stops a queued one from starting. An
            // unknown runnable is ignored.
            submit.cancel(true);
        }
    }

}
