package com.mivorio.dev492494.app700707;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: the track (a file in the
 * assets or on a server) is copied into the shared Ringtones, Notifications or Alarms folder,
 * added to the media store and set as the default sound of that type. RINGTONE_SET or ERROR is
 * broadcast when done, with the type in RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Actions and extras carry the full class name, so they cannot clash with those of other apps.
	 */
	public static final String AUDIO_ITEM = "com.mivorio.dev492494.app700707.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.mivorio.dev492494.app700707.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.mivorio.dev492494.app700707.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.mivorio.dev492494.app700707.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.mivorio.dev492494.app700707.SetRingtoneService.ERROR";

	/**
	 * Applies separately to connecting and to each read, so a slow but steady download is never
	 * cut off.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// TYPE_RINGTONE is used when the extra is missing; any type other than the three handled
		// makes directoryForType return null and ends in an ERROR broadcast.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean done;
		try
		{
			done = setAs(item, folder, type);
		}
		catch (IOException | RuntimeException e)
		{
			// RuntimeException covers a SecurityException when the app may not change settings
			done = false;
		}
		Intent result = new Intent(done ? RINGTONE_SET : ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Only this app's own receivers get the result.
		result.setPackage(getPackageName());
		result.putExtra(RINGTONE_TYPE, type);
		sendBroadcast(result);
	}

	/**
	 * Returns false without copying anything for a request it cannot serve; throws when the copy
	 * or the store fails.
	 */
	private boolean setAs(AudioItem item, String folder, int type) throws IOException
	{
		String directoryName = directoryForType(type);
		// A live stream has no end, so it cannot be copied into a file
		if (item == null || item.url == null || item.url.length() == 0 || directoryName == null || item.source.isLive()
			|| !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			return false;
		}
		String name = fileName(item);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
		String mimeType = mimeType(name);
		if (mimeType != null)
		{
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		if (item.artist != null && item.artist.length() > 0)
		{
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		}
		// directoryName is non-null here, so exactly one of these three flags is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// API 29 is Android 10.
		Uri uri = (Build.VERSION.SDK_INT >= 29) ? storeThroughMediaStore(item, folder, directoryName, name, values)
			: storeInFolder(item, folder, directoryName, name, values);
		if (uri == null)
		{
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	// From Android 10 on, apps write shared files through the media store: it makes the file in
	// the folder, and the row stays pending (hidden) until the track is written.
	private Uri storeThroughMediaStore(AudioItem item, String folder, String directoryName, String name, ContentValues values) throws IOException
	{
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// The store keeps relative paths with a trailing slash; without it the lookup below would
		// miss earlier copies.
		String relativePath = directoryName + "/";
		// An earlier copy of the same track in the same folder is replaced, not duplicated, but
		// only once the new copy is written: a failed copy leaves it, and the sound it backs, as they were
		Uri old = findRow(table, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
			new String[] { relativePath, name });
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		Uri uri = resolver.insert(table, values);
		if (uri == null)
		{
			return null;
		}
		try
		{
			// "wt" truncates, so nothing of earlier content is left past the end of a shorter
			// track.
			OutputStream out = resolver.openOutputStream(uri, "wt");
			if (out == null)
			{
				throw new IOException("Cannot write " + uri);
			}
			copyTrack(item, folder, out);
		}
		catch (IOException | RuntimeException e)
		{
			// A failed copy drops its pending row and leaves the earlier copy and its default
			// sound as they were.
			resolver.delete(uri, null, null);
			throw e;
		}
		if (old != null)
		{
			resolver.delete(old, null, null);
		}
		ContentValues ready = new ContentValues();
		ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
		// The store may have given the new row another name while the earlier one stood
		ready.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		resolver.update(uri, ready, null, null);
		return uri;
	}

	// Before Android 10 the file is written into the shared folder and then added to the media
	// store by its path.
	private Uri storeInFolder(AudioItem item, String folder, String directoryName, String name, ContentValues values) throws IOException
	{
		File directory = Environment.getExternalStoragePublicDirectory(directoryName);
		if (directory == null || (!directory.isDirectory() && !directory.mkdirs()))
		{
			throw new IOException("Cannot make " + directoryName);
		}
		File file = new File(directory, name);
		// A partial file keeps a failed copy from leaving a broken sound behind
		File partial = new File(file.getPath() + ".part");
		try
		{
			copyTrack(item, folder, new FileOutputStream(partial));
			// After this rename the partial file is gone, so the delete in finally only cleans up
			// after a failure.
			if (!partial.renameTo(file))
			{
				throw new IOException("Cannot write " + file);
			}
		}
		finally
		{
			partial.delete();
		}
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		// Rows are keyed by path; the row for an earlier file at this path is dropped so the
		// insert below does not add a second one.
		Uri old = findRow(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
		if (old != null)
		{
			resolver.delete(old, null, null);
		}
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// The length is read after the rename, so it is that of the finished file.
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		return resolver.insert(table, values);
	}

	// The first media store row matching the selection, or null
	private Uri findRow(Uri table, String selection, String[] args)
	{
		Cursor cursor = getContentResolver().query(table, new String[] { MediaStore.MediaColumns._ID }, selection, args, null);
		if (cursor == null)
		{
			return null;
		}
		try
		{
			// Only _ID is queried, so it is column 0.
			return cursor.moveToFirst() ? ContentUris.withAppendedId(table, cursor.getLong(0)) : null;
		}
		finally
		{
			cursor.close();
		}
	}

	private static String directoryForType(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return Environment.DIRECTORY_RINGTONES;
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return null;
		}
	}

	// The last part of the track's path, without query, and with only safe characters
	private static String fileName(AudioItem item)
	{
		// Asset urls are paths inside the assets. Remote urls are parsed so the query is dropped:
		// a url ending in "b.mp3?x=1" gives "b.mp3".
		String name = item.isAsset() ? item.url : Uri.parse(item.url).getLastPathSegment();
		if (name == null)
		{
			name = "";
		}
		// For example "my song!.mp3" becomes "my_song_.mp3".
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// An empty name or one of only dots, such as "..", cannot name a file. "track" has no
		// extension, so no type is set and the store works it out.
		if (name.replace(".", "").length() == 0)
		{
			name = "track";
		}
		return name;
	}

	// The type the file name's extension stands for, or null; the media store then works it out
	private static String mimeType(String fileName)
	{
		String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (type == null)
		{
			type = URLConnection.guessContentTypeFromName(fileName);
		}
		return type;
	}

	// Copies the asset (folder + "/" + url) or the remote file into out, and closes out
	private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException
	{
		InputStream in = null;
		HttpURLConnection connection = null;
		try
		{
			if (item.isAsset())
			{
				// An empty or null folder means the url is already the full asset path.
				String path = (folder == null || folder.length() == 0) ? item.url : folder + "/" + item.url;
				in = getAssets().open(path);
			}
			else
			{
				connection = (HttpURLConnection)new URL(item.url).openConnection();
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				// Any status but 200 fails here instead of storing an error page as the sound.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
				}
				in = connection.getInputStream();
			}
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			// out is closed even on failure; storeThroughMediaStore relies on this and never
			// closes it.
			out.close();
			if (in != null)
			{
				in.close();
			}
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
