package com.mivorio.dev492494.app700707;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static final String X = "com.mivorio.dev492494.app700707.", SERVICE = X + "SetRingtoneService.";
	private static final String[] FLAGS = { "is_ringtone", "is_notification", "is_alarm" };
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService player;
	private AudioCacheService cache;

	@Before
	public void setUp()
	{
		// Mounted by default; the refusal test unmounts it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the screen binds both (held here: binders keep weak references)
		bind("audio.action.START", player = Robolectric.buildService(AudioService.class).create().get());
		bind("AudioCache.action.START", cache = Robolectric.buildService(AudioCacheService.class).create().get());
	}

	private void bind(String action, Service s)
	{
		// Keyed by the exact start intent the screen binds with, so the bind gets this service's
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(X + action, null, app, s.getClass()),
			new ComponentName(app, s.getClass()), s.onBind(null));
	}

	private static Audio221899 start()
	{
		return Robolectric.buildActivity(Audio221899.class).setup().get();
	}

	/**
	 * The group picks the action, the item id the row position.
	 */
	private static MenuItem menuItem(int group, int position)
	{
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	private Intent nextRingtoneStart()
	{
		// Consumes queued starts, skipping the player and cache, up to the first
		// SetRingtoneService start.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			if (SetRingtoneService.class.getName().equals(i.getComponent().getClassName()))
				return i;
		return null;
	}

	private String runService(Intent start)
	{
		// Handles the intent at once; the last broadcast is its result.
		Robolectric.buildIntentService(SetRingtoneService.class, start).create().handleIntent();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	private byte[] soundOf(int type) throws Exception
	{
		return app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type)).readAllBytes();
	}

	@Test
	public void contextMenuSetsAssetTrackForEachType() throws Exception
	{
		shadowOf(app).grantPermissions(STORAGE);
		Audio221899 a = start();
		byte[] bell = app.getAssets().open("Audio221899/bell.wav").readAllBytes();
		// Groups 1 to 3 follow FLAGS: ringtone, notification, alarm.
		for (int group = 1; group <= 3; group++)
		{
			a.onContextItemSelected(menuItem(group, 0));
			assertEquals(SERVICE + "RINGTONE_SET", runService(nextRingtoneStart()));
			// RingtoneManager's types are 1, 2 and 4, so the alarm group maps to 4.
			int type = group == 3 ? 4 : group;
			assertArrayEquals(bell, soundOf(type));
			// The stored row carries the flag of its own type.
			Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type), new String[] { FLAGS[group - 1] }, null, null);
			assertTrue(row.moveToFirst() && row.getInt(0) == 1);
		}
	}

	private Intent remote(String url)
	{
		return new Intent(app, SetRingtoneService.class).putExtra(SERVICE + "RINGTONE_TYPE", 2)
			.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(url, "T", "", AudioItem.Source.REMOTE));
	}

	@Test
	public void remoteTrackIsDownloaded_aNewCopyReplacesIt_aFailedOneKeepsIt() throws Exception
	{
		// One answer per request, in order: a first copy, a newer one, then a 404; calls is an
		// array so the handler can count.
		byte[][] answers = { { 1, 2, 3 }, { 4, 5 }, null };
		int[] calls = { 0 };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/t.mp3", ex -> {
			byte[] body = answers[calls[0]++];
			// A length of -1 sends no body.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/t.mp3";
			assertEquals(SERVICE + "RINGTONE_SET", runService(remote(url)));
			assertArrayEquals(new byte[] { 1, 2, 3 }, soundOf(2));
			assertEquals(SERVICE + "RINGTONE_SET", runService(remote(url)));
			assertArrayEquals(new byte[] { 4, 5 }, soundOf(2));
			// The newer copy replaced the first, so only one media row has the name.
			Cursor rows = app.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				"_display_name=?", new String[] { "t.mp3" }, null);
			assertEquals(1, rows.getCount());
			assertEquals(SERVICE + "ERROR", runService(remote(url)));
			// The failed download changed nothing.
			assertArrayEquals(new byte[] { 4, 5 }, soundOf(2));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void liveStreamOrMissingStorageIsRefused() throws Exception
	{
		shadowOf(app).grantPermissions(STORAGE);
		Audio221899 a = start();
		// Marks row 0 as a live stream through the screen's private list.
		java.lang.reflect.Field f = Audio221899.class.getDeclaredField("playlist");
		f.setAccessible(true);
		((Playlist)f.get(a)).getItem(0).source = AudioItem.Source.LIVE;
		a.onContextItemSelected(menuItem(1, 0));
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		// With storage unmounted, the notification for row 1 is refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		a.onContextItemSelected(menuItem(2, 1));
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		// Neither refusal started the service.
		assertNull(nextRingtoneStart());
	}

	// answers the system prompt as Android does
	private static void answer(Audio221899 a, int result)
	{
		// The prompt must have asked for storage write.
		assertEquals(STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		// Result -1 is RESULT_OK; the permission result is 0 for granted, -1 for denied.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, -1, new Intent()
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { STORAGE })
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result }));
	}

	@Test
	public void storagePermissionIsAsked_denialSetsNothing()
	{
		Audio221899 a = start();
		a.onContextItemSelected(menuItem(3, 1));
		answer(a, -1);
		assertNull(nextRingtoneStart());
		a.onContextItemSelected(menuItem(3, 1));
		answer(a, 0);
		// Group 3 maps to the alarm type, 4.
		assertEquals(4, nextRingtoneStart().getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
	}

	@Test
	public void writeSettingsIsAskedThroughSystemScreen()
	{
		// Errored mode means the app may not write system settings.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
			Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Audio221899 a = start();
		a.onContextItemSelected(menuItem(1, 0));
		// Accepting the explanation leads to the system screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(50, next.requestCode);
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", next.intent.getAction());
		// Nothing is set until the permission comes back.
		assertNull(nextRingtoneStart());
	}
}
