package com.mivorio.dev492494.app700707;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The "track info" context menu item of the player screen (dialogs 3 = progress, 2 = info). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private AudioService player; // the binders hold their services weakly
    private AudioCacheService cache;
    private final AtomicInteger pageRequests = new AtomicInteger();

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
        Audio221899_PlaylistManager.setPlaylist(null);
    }

    /** Starts the player screen with its two services bound, as Android would bind them. */
    private ActivityController<Audio221899> startScreen() {
        Application app = RuntimeEnvironment.getApplication();
        String x = "com.mivorio.dev492494.app700707.";
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(x + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(x + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        ActivityController<Audio221899> controller = Robolectric.buildActivity(Audio221899.class).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses "track info" in the context menu of the row at position. */
    private static Dialog askTrackInfo(Audio221899 screen, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the screen's lookup to end (its result reaches the main thread), then idles. */
    private static void finishLookup(InfoTask<?, ?> task) throws InterruptedException {
        for (int i = 0; (task != null) && (i < 1000) && (task.getStatus() != AsyncTask.Status.FINISHED); i++) {
            idle();
            Thread.sleep(5);
        }
        idle();
    }

    private static Dialog infoOf(Audio221899 screen, int position) throws InterruptedException {
        askTrackInfo(screen, position);
        finishLookup(screen.infoTask);
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a section of the info dialog, null when the section is hidden. */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /** Asset descriptors are told apart by their file's content (the shadow keys them by fd object). */
    private static void keyAssetsByContent() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                FileChannel channel = new FileInputStream(fd).getChannel();
                ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
                channel.read(bytes, 0);
                return "content:" + Arrays.hashCode(bytes.array()) + "@" + offset;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static DataSource asset(String name) throws Exception {
        return DataSource.toDataSource("content:" + Arrays.hashCode(Files.readAllBytes(Paths.get("src/main/assets/Audio221899", name))) + "@0");
    }

    @Test
    public void assetTrackShowsProgressThenItsTags() throws Exception {
        keyAssetsByContent();
        ShadowMediaMetadataRetriever.addMetadata(asset("chime.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Ringer");
        ShadowMediaMetadataRetriever.addMetadata(asset("chime.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Audio221899 screen = startScreen().get();

        Dialog progress = askTrackInfo(screen, 1);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        finishLookup(screen.infoTask);

        Dialog info = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(screen).getDialogById(3)); // removed (Robolectric's removeDialog does not dismiss)
        assertTrue(info.isShowing());
        assertEquals("Chime", shown(info, R.id.title_text));
        assertEquals("Artist: Ann Ringer\nYear: 2019", shown(info, R.id.description_text));
        assertNull(shown(info, R.id.shoutcast_text));
    }
}
