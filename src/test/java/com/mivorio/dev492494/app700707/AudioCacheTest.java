/*
 * Tests AudioCacheService under Robolectric against a local HttpServer that answers every path
 * with 20000 zero bytes, using a settable Content-Type and an optional stall after the first 100
 * bytes. command() hands an action intent straight to the service and returns the IntentService it
 * started (or null); run() builds that worker, runs its onHandleIntent synchronously and then
 * idles the main looper so results and broadcasts arrive. cacheBroadcasts() reads every broadcast
 * sent so far, so the expected lists grow over the course of a test. The server must be up before
 * the service is built.
 */
package com.mivorio.dev492494.app700707;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix for the action and extra names the service uses; command() and
     * cacheBroadcasts() build and strip names with it.
     */
    private static final String X = "com.mivorio.dev492494.app700707.";
    /**
     * The stalled handler waits on this latch; it is released in the cancel test and again in
     * tearDown, so no server thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the server's handler thread reads these fields while test methods set them.
     */
    private volatile String contentType = "audio/wav";
    private volatile boolean stall;
    private HttpServer server;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks (FileDeleteTask, CacheSyncTask) run at once; their results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port; url() reads the real one back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[20000];
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Declaring the full length sends a fixed Content-Length of 20000, which the download
            // test checks against the file size.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            try {
                // The first 100 bytes are flushed before any stall, so the client has started
                // receiving and can report DOWNLOADING; the stall then waits at most 5 seconds for
                // release.
                out.write(body, 0, 100);
                out.flush();
                if (stall) release.await(5, TimeUnit.SECONDS);
                out.write(body, 100, body.length - 100);
            } catch (Exception ignored) {
                // the client went away (cancel)
            }
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Counting down here frees any handler still stalled before the server stops with no grace
        // delay.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent command(String action, String extra, String value) {
        // For example, command("DOWNLOAD", "FROM_URI", uri) sends action X +
        // "AudioCache.action.DOWNLOAD" with extra X + "extra.FROM_URI"; the result is null when
        // the service started nothing.
        Intent intent = new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + extra, value);
        service.onStartCommand(intent, 0, 1);
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the started IntentService's work as Android would on its worker thread, then delivers its broadcasts. */
    private void run(Intent intent) throws Exception {
        // The worker class is known only from the started intent, so it is loaded by name;
        // getDeclaredMethod requires that class itself to declare onHandleIntent.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Object worker = Robolectric.buildService(type.asSubclass(android.app.IntentService.class), intent).create().get();
        type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(worker, intent);
        // Idling runs whatever the worker posted to the main looper, such as the service's state
        // updates and broadcasts.
        shadowOf(getMainLooper()).idle();
    }

    private List<String> cacheBroadcasts() {
        List<String> result = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            String a = i.getAction();
            // Keeps cache broadcasts other than STATUS_CHANGE and reduces each to its last
            // segment: X + "AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
            if (a.startsWith(X + "AudioCache.broadcast.") && !a.endsWith("STATUS_CHANGE")) {
                result.add(a.substring(a.lastIndexOf('.') + 1));
            }
        }
        return result;
    }

    @Test
    public void downloadStoresTheFileAndASecondDownloadFindsItInTheCache() throws Exception {
        String uri = url("song.mp3");
        Intent job = command("DOWNLOAD", "FROM_URI", uri);
        assertEquals(FileDownloader.class.getName(), job.getComponent().getClassName());
        run(job);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), cacheBroadcasts());
        File file = new File(service.getFilePath(uri));
        assertEquals(20000, file.length());
        assertEquals(service.getCachePath(), file.getParent());
        assertTrue(service.getItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));

        // A URI already cached starts no downloader and adds only ALREADY_IN_CACHE to the earlier
        // two broadcasts.
        assertNull(command("DOWNLOAD", "FROM_URI", uri));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), cacheBroadcasts());
    }

    @Test
    public void htmlReplyIsAnErrorAndLeavesNoFile() throws Exception {
        // The reply is still HTTP 200; only the HTML content type has to make the download fail.
        contentType = "text/html; charset=utf-8";
        String uri = url("login");
        run(command("DOWNLOAD", "FROM_URI", uri));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        assertFalse(service.getItem(uri).downloaded);
        // An empty cache folder shows that the rejected body left neither a file nor a partial
        // file behind.
        assertEquals(0, new File(service.getCachePath()).list().length);
        assertTrue(cacheBroadcasts().contains("ERROR"));
    }

    @Test
    public void offlineDownloadStartsNothing() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network disconnected, DOWNLOAD must start no worker and must not even
        // add an entry for the URI.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        String uri = url("song.mp3");
        assertNull(command("DOWNLOAD", "FROM_URI", uri));
        assertFalse(service.contains(uri));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        stall = true;
        String uri = url("long.mp3");
        Intent job = command("DOWNLOAD", "FROM_URI", uri);
        // The worker runs on its own thread because onHandleIntent blocks on the stalled response;
        // the main thread polls for up to 500 × 10 ms = 5 s, idling the looper so DOWNLOADING can
        // arrive.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, job).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        for (int i = 0; i < 500 && service.getStatus(uri) != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // cancelDownload starts FileDownloader with a CANCEL action, which is handed to the same
        // downloader instance that is running the download, not to a new one.
        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(X + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing the server lets the blocked read return so the worker can finish; join is
        // bounded at 5 s so a hung worker cannot stall the test.
        release.countDown();
        worker.join(5000);
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        // After a cancel neither the final file nor its ".part" file may remain.
        assertFalse(new File(service.getFilePath(uri) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileAndMarksTheItemNotDownloaded() throws Exception {
        String uri = url("old.mp3");
        // The file is planted at the service's generated path and marked downloaded directly,
        // without a real download.
        File file = new File(service.generatePath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.setPath(uri, file.getPath());
        service.setDownloaded(uri, true);
        command("DELETE", "FROM_URI", uri);
        // The delete runs at once through the overridden AsyncTask executor, but its result is
        // posted to the main looper, so idling is needed before the checks.
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).downloaded);
        assertEquals(Arrays.asList("DELETED"), cacheBroadcasts());

        // the service goes away before the delete's result comes back
        File other = new File(service.generatePath(url("other.mp3")));
        new FileOutputStream(other).close();
        service.setPath(url("other.mp3"), other.getPath());
        service.setDownloaded(url("other.mp3"), true);
        command("DELETE", "FROM_URI", url("other.mp3"));
        // Destroying the service before the result is delivered must still remove the file and
        // send a second DELETED.
        service.onDestroy();
        shadowOf(getMainLooper()).idle();
        assertFalse(other.exists());
        assertEquals(Arrays.asList("DELETED", "DELETED"), cacheBroadcasts());
    }

    @Test
    public void savedCacheLoadsBackWithTheSameEntries() throws Exception {
        String uri = url("kept.mp3");
        service.setPath(uri, "/somewhere/kept.mp3");
        service.setDownloaded(uri, true);
        service.setPercentStatus(uri, 40, CacheItem.CacheState.STOPPED);
        run(command("SAVE_CACHE", "FILENAME", "test_cache.dat"));
        // Changes made after the save (downloaded cleared, a new "other" entry) must be undone by
        // loading, because the load replaces the in-memory entries with the file's.
        service.setDownloaded(uri, false);
        service.setPath(url("other"), "/x");

        run(command("LOAD_CACHE", "FILENAME", "test_cache.dat"));
        assertEquals(Arrays.asList("SAVED", "LOADED"), cacheBroadcasts());
        CacheItem item = service.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals("/somewhere/kept.mp3", item.path);
        assertEquals(40, item.percent);
        assertEquals(CacheItem.CacheState.STOPPED, item.state);
        assertFalse(service.contains(url("other")));
    }

    @Test
    public void switchCacheSavesTheLoadedFileBeforeLoadingTheNext() throws Exception {
        service.switchCache("first.dat");
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        // With no file saved yet, the load still succeeds and leaves an empty map.
        run(load); // no file yet: LOADED with an empty map
        assertEquals(Arrays.asList("LOADED"), cacheBroadcasts());

        service.switchCache("second.dat");
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("first.dat", save.getStringExtra(X + "extra.FILENAME"));
        // The loader for second.dat must not start until the save of first.dat has run; it appears
        // only after run(save).
        assertNull(shadowOf(app).getNextStartedService());
        run(save);
        load = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals("second.dat", load.getStringExtra(X + "extra.FILENAME"));
    }

    @Test
    public void playerScreenBindsTheCacheAndSyncsItsItems() throws Exception {
        String[] tracks = app.getResources().getStringArray(R.array.Audio221899_track_files);
        // Track 0 points at a file that does not exist and track 1 at an existing empty file, so
        // the screen's sync should clear only track 0's downloaded flag.
        service.setPath(tracks[0], new File(app.getCacheDir(), "gone.wav").getPath());
        service.setDownloaded(tracks[0], true);
        File kept = new File(app.getCacheDir(), "kept.wav");
        new FileOutputStream(kept).close();
        service.setPath(tracks[1], kept.getPath());
        service.setDownloaded(tracks[1], true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowApplication shadowApp = shadowOf(app);
        // Binding the cache service returns this service's binder, so the screen works on this
        // instance; AudioService is made unbindable so the screen runs without a player.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(null));
        shadowApp.declareComponentUnbindable(new ComponentName(app, AudioService.class));

        ActivityController<Audio221899> screen = Robolectric.buildActivity(Audio221899.class).setup();
        shadowOf(getMainLooper()).idle();
        assertFalse(service.getItem(tracks[0]).downloaded);
        assertTrue(service.getItem(tracks[1]).downloaded);
        List<String> loads = new ArrayList<>();
        // Drains every started service and keeps only the loader file names; exactly one load of
        // Audio221899_cache.dat is expected.
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
            if (AudioCacheLoader.class.getName().equals(i.getComponent().getClassName())) {
                loads.add(i.getStringExtra(X + "extra.FILENAME"));
            }
        }
        assertEquals(Arrays.asList("Audio221899_cache.dat"), loads);

        screen.pause().stop();
        // Stopping the screen must release exactly one service connection.
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
    }
}
