package com.mivorio.dev492494.app700707;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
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
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setCanWrite(true);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(X + "audio.action.START", null, app, AudioService.class),
			new ComponentName(app, AudioService.class), Robolectric.buildService(AudioService.class).create().get().onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class),
			new ComponentName(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
	}

	private void setCanWrite(boolean allowed)
	{
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
			Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private static MenuItem menuItem(int group, int position)
	{
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	private Intent nextRingtoneStart()
	{
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			if (SetRingtoneService.class.getName().equals(i.getComponent().getClassName()))
				return i;
		return null;
	}

	private String runService(Intent start)
	{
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
		Audio221899 a = Robolectric.buildActivity(Audio221899.class).setup().get();
		byte[] bell = app.getAssets().open("Audio221899/bell.wav").readAllBytes();
		String[] flags = { "is_ringtone", "is_notification", "is_alarm" };
		for (int group = 1; group <= 3; group++)
		{
			a.onContextItemSelected(menuItem(group, 0));
			assertEquals(SERVICE + "RINGTONE_SET", runService(nextRingtoneStart()));
			int type = group == 3 ? 4 : group;
			assertArrayEquals(bell, soundOf(type));
			Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type), new String[] { flags[group - 1] }, null, null, null);
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(0));
		}
	}

	@Test
	public void remoteTrackIsDownloaded_missingOneIsAnError() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.mp3", ex -> {
			ex.sendResponseHeaders(200, 3);
			ex.getResponseBody().write(new byte[] { 1, 2, 3 });
			ex.close();
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Intent start = new Intent(app, SetRingtoneService.class).putExtra(SERVICE + "RINGTONE_TYPE", 2)
				.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(base + "/tone.mp3", "Tone", "", AudioItem.Source.REMOTE));
			assertEquals(SERVICE + "RINGTONE_SET", runService(start));
			assertArrayEquals(new byte[] { 1, 2, 3 }, soundOf(2));
			start.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(base + "/gone.mp3", "Gone", "", AudioItem.Source.REMOTE));
			assertEquals(SERVICE + "ERROR", runService(start));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void liveStreamIsRefused() throws Exception
	{
		Audio221899 a = Robolectric.buildActivity(Audio221899.class).setup().get();
		shadowOf(app).grantPermissions(STORAGE);
		java.lang.reflect.Field f = Audio221899.class.getDeclaredField("playlist");
		f.setAccessible(true);
		((Playlist)f.get(a)).getItem(0).source = AudioItem.Source.LIVE;
		a.onContextItemSelected(menuItem(1, 0));
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		assertNull(nextRingtoneStart());
	}

	@Test
	public void noExternalStorageIsReported()
	{
		shadowOf(app).grantPermissions(STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Audio221899 a = Robolectric.buildActivity(Audio221899.class).setup().get();
		a.onContextItemSelected(menuItem(2, 0));
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storagePermissionIsAsked_denialSetsNothing()
	{
		Audio221899 a = Robolectric.buildActivity(Audio221899.class).setup().get();
		a.onContextItemSelected(menuItem(3, 1));
		assertEquals(STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		a.onRequestPermissionsResult(3, new String[] { STORAGE }, new int[] { -1 });
		assertNull(nextRingtoneStart());
		a.onContextItemSelected(menuItem(3, 1));
		a.onRequestPermissionsResult(3, new String[] { STORAGE }, new int[] { 0 });
		assertEquals(4, nextRingtoneStart().getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
	}

	@Test
	public void writeSettingsIsAskedThroughSystemScreen()
	{
		setCanWrite(false);
		Audio221899 a = Robolectric.buildActivity(Audio221899.class).setup().get();
		a.onContextItemSelected(menuItem(1, 0));
		((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(50, next.requestCode);
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", next.intent.getAction());
		assertNull(nextRingtoneStart());
	}
}
