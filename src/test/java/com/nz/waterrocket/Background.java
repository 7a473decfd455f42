/*
 * Shared helpers for the Robolectric tests. pointAppAtStubs starts the local HTTP servers once and
 * writes their address into system properties. until and drain wait for background work, until by
 * polling and drain by blocking every thread of each app pool, and peek reads private fields by
 * reflection. The tests call pointAppAtStubs before building an activity and drain after each
 * test, so tasks started during a test finish before it ends.
 */
package com.nz.waterrocket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/** 等待应用的后台线程 (求解线程、气象/地图的静态线程池) 把结果投递回主线程。 */
final class Background {
    /**
     * The server lives for the whole JVM, and the synchronized method below starts it only on the
     * first call.
     */
    private static HttpServer stubs;

    /** 启动 stubs/ 的替身服务器 (每个 JVM 一次)，并把应用的两个服务地址指向它。 */
    static synchronized String pointAppAtStubs() throws Exception {
        // Port 0 lets the OS choose a free port, which is then read back from the bound address.
        if (stubs == null) stubs = StubServers.start(0);
        String base = "http://127.0.0.1:" + stubs.getAddress().getPort();
        System.setProperty("waterrocket.weather.base", base);
        System.setProperty("waterrocket.tile.base", base);
        return base;
    }

    /** Robolectric 的时钟在主线程空闲时不走，所以按轮数而非时间等待。 */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Runs at most 1000 rounds of a 20 ms sleep plus one main-looper idle, roughly 20 s of
        // wall time, before the final assert fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("background work did not finish", done.getAsBoolean());
    }

    /** 读对象的私有字段 (相机、目标、地图等没有 getter 的视图状态)。 */
    static Object peek(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not at its superclasses.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** 等气象、地图、瓦片三个线程池里已提交的任务都跑完，再把它们投递的回调在主线程执行掉。 */
    static void drain() throws Exception {
        // The second argument must equal each pool's thread count, or the barrier below cannot
        // occupy every thread at once.
        drain(WeatherService.class, 1);
        drain(SatelliteMapFetcher.class, 4);
        drain(SatelliteTileService.class, 1);
    }

    private static void drain(Class<?> owner, int threads) throws Exception {
        Field f = owner.getDeclaredField("executor");
        f.setAccessible(true);
        ExecutorService executor = (ExecutorService) f.get(null);
        // 线程池按提交顺序取任务：占满全部线程的屏障任务同时运行时，之前的任务都已结束。
        CountDownLatch all = new CountDownLatch(threads);
        // Each barrier task counts down and then waits for the others, so none returns until all
        // of them run together.
        List<Future<?>> barrier = new ArrayList<>();
        for (int i = 0; i < threads; i++) {
            barrier.add(executor.submit(() -> {
                all.countDown();
                return all.await(30, TimeUnit.SECONDS);
            }));
        }
        for (Future<?> b : barrier) b.get(30, TimeUnit.SECONDS);
        // Runs on the main thread the callbacks that finished tasks posted. Tasks submitted by
        // those callbacks are not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
