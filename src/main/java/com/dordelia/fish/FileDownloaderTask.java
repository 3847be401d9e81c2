/*
 * Downloads the URL in params[0] into the file named by params[1] on a background thread, 8192
 * bytes at a time. Each chunk goes to the file and then, as its own copy, to the subclass's
 * writeData hook. The Boolean that reaches onPostExecute is true only when the status was 200 and
 * the whole body was copied; any other status or any exception gives false.
 */
package com.dordelia.fish;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * execute(url, filePath) downloads the url into the file. Each chunk read is also handed to
 * writeData; onPostExecute gets whether the whole download worked.
 */
public abstract class FileDownloaderTask extends AsyncTask<String, Integer, Boolean> {

	protected abstract void writeData(byte[] read);

	@Override
	protected Boolean doInBackground(String... params) {
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		HttpGet getRequest = new HttpGet(params[0]);
		try {
			HttpResponse response = client.execute(getRequest);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.w("FileDownloader", "Error " + response.getStatusLine().getStatusCode() + " while retrieving " + params[0]);
				return false;
			}
			InputStream in = response.getEntity().getContent();
			OutputStream out = new FileOutputStream(params[1]);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					// Arrays.copyOf cuts the copy to the bytes just read, so a last read of 1000
					// bytes hands writeData 1000 bytes, and the next read into the buffer cannot
					// change them.
					writeData(Arrays.copyOf(buffer, read));
				}
			} finally {
				in.close();
				out.close();
			}
			return true;
		} catch (Exception e) {
			getRequest.abort();
			Log.w("FileDownloader", "Error while retrieving " + params[0], e);
			return false;
		} finally {
			// Runs on every path, including the early return on a non-200 status.
			client.close();
		}
	}
}
