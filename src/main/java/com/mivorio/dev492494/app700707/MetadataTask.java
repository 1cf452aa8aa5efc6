package com.mivorio.dev492494.app700707;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches a live stream's listener statistics from its server's status page "/7.html" (SHOUTcast
 * v1; see ItemResult for the format). Executed with the stream's URL. On failure the listener gets
 * that URL, which the player keeps as the last bad address so as not to ask it again.
 */
final class MetadataTask
	extends InfoTask<String, ItemResult>
{
	interface Listener
	{
		void onError(AudioItem item, String failedUrl);

		void onLoad(AudioItem item, ItemResult result);
	}

	private static final int TIMEOUT_MILLIS = 10000;
	/** The page is one short line; a server that sends audio instead is not read any further. */
	private static final int MAX_PAGE_BYTES = 8192;

	private final Listener listener;
	/**
	 * Volatile because it is set in load on the background thread and read in onFailed on the main
	 * thread. It is null only when the task ran without a URL.
	 */
	private volatile String streamUrl;

	MetadataTask(AudioItem item, Listener listener)
	{
		super(item);
		this.listener = listener;
	}

	@Override
	protected ItemResult load(String url) throws IOException
	{
		streamUrl = url;
		URL page = new URL(new URL(url), "/7.html");
		HttpURLConnection connection = (HttpURLConnection)page.openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		// A SHOUTcast server answers a media player with the stream itself; a browser gets the page.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try
		{
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + page);
			String type = connection.getContentType();
			// A server that still answers with audio is rejected before any of it is read.
			if ((type != null) && type.toLowerCase(Locale.US).startsWith("audio/"))
				throw new IOException("No status page at " + page);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try
			{
				byte[] buffer = new byte[1024];
				int count;
				// The limit is checked before each read, so up to MAX_PAGE_BYTES + 1023 bytes are
				// kept, e.g. 8191 + 1024 = 9215.
				while ((bytes.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1))
					bytes.write(buffer, 0, count);
			}
			finally
			{
				in.close();
			}
			// A null from fromStatusPage makes InfoTask report "No result", which ends in
			// onFailed.
			return ItemResult.fromStatusPage(new String(bytes.toByteArray(), charsetOf(type)));
		}
		finally
		{
			connection.disconnect();
		}
	}

	/** The charset the Content-Type names; HTTP's default, ISO-8859-1, when it names none. */
	private static Charset charsetOf(String contentType)
	{
		if (contentType != null)
		{
			int index = contentType.toLowerCase(Locale.US).indexOf("charset=");
			if (index >= 0)
			{
				try
				{
					// Takes the text after "charset=" up to ';', without quotes: "text/html;
					// charset=\"UTF-8\"; x" gives "UTF-8". An unknown or illegal name throws a
					// runtime exception, caught below.
					return Charset.forName(contentType.substring(index + 8).split(";")[0].trim().replace("\"", ""));
				}
				catch (RuntimeException ex)
				{
					// an unknown charset name: fall back to the default
				}
			}
		}
		return StandardCharsets.ISO_8859_1;
	}

	@Override
	protected void onLoaded(ItemResult result)
	{
		listener.onLoad(item, result);
	}

	@Override
	protected void onFailed(String message)
	{
		// The message is dropped; the listener gets the stream URL instead.
		listener.onError(item, streamUrl);
	}
}
