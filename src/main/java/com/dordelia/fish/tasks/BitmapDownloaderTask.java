/*
 * Downloads an image over HTTP on a background thread, decodes it to a Bitmap, and saves it as a
 * JPEG under external storage. doInBackground takes a host prefix from a list of mirrors whose
 * live flags are shared statically by every task. After a non-200 reply it drops that mirror and
 * calls itself again, and after an exception it calls itself again until the per-task retry
 * counter runs out. Progress is published as a percent with phase 1 for reading the response or
 * phase 2 for writing the file, or as -3 once every retry has failed. fileUrl holds the saved path
 * after a successful run.
 */
package com.dordelia.fish.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

import ru.truba.touchgallery.TouchView.InputStreamWrapper;
import ru.truba.touchgallery.TouchView.OutputStreamWrapper;

public class BitmapDownloaderTask extends AsyncTask<String, Integer, Bitmap> {

    private static final String[] sServers = {"server1.","server2.","server3.","server4.","server5."};
    private static final String fallbackServer = "";
    protected String imageName;
    protected String fileUrl;
    private static int[] sStatus = {1,1,1,1,1};

    /**
     * Retry budget for exceptions: the first attempt plus up to 3 retries, because the counter is
     * decremented before the check and the retry runs while it is still 0 or more.
     */
    protected int count = 3;
    protected String name;

    public BitmapDownloaderTask(String name) {
        this.name = name;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String path = null;
        try{
            path = params[0].substring(7);
        }catch (Exception e){
            path = params[0];
        }

        imageName = path;

        String server = getServer();

        URI url = null;

        try {
            // An empty server means every mirror is marked dead, so the path itself supplies both
            // host and path.
            if(server.length()!=0)
                url = URI.create("http://"+server+path);
            else
                url = URI.create("http://"+path);
        } catch (Exception e) {
            Log.e("CR", "can't load: bad url", e);
            return null;
        }

        Bitmap bitmap = null;
        Log.d("downloader", "downloading image " + url.toString());
        AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        final HttpGet getRequest = new HttpGet(url);
        long contentLength = 0;
        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Log.w("ImageDownloader", "Error " + statusCode +
                        " while retrieving bitmap from " + url);
                // Marks the mirror dead for every task and retries; each failure removes one
                // mirror, so after at most five the empty fallback is used, and a non-200 from it
                // returns null.
                if(server.length() != 0){
                    setServerInvalid(server);
                    return doInBackground(params);
                }

                return null;
            }

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    contentLength = entity.getContentLength();
                    // Progress from the wrapped stream is scaled by 100 and published with phase
                    // 1.
                    InputStreamWrapper bis = new InputStreamWrapper(inputStream,8192, contentLength);
                    bis.setProgressListener(new InputStreamWrapper.InputStreamProgressListener() {
                        @Override
                        public void onProgress(float progressValue, long bytesLoaded, long bytesTotal) {
                            publishProgress(new Integer[]{(int)(progressValue*100),1});
                        }
                    });
                    try{
                        bitmap = BitmapFactory.decodeStream(bis);
                    } catch(OutOfMemoryError e){
                        // An image too large to decode leaves bitmap null, so nothing is stored
                        // and null is returned.
                        System.gc();
                    }

                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }
        } catch (Exception e) {
            // Could provide a more explicit error message for IOException or IllegalStateException
            getRequest.abort();
            Log.w("ImageDownloader", "Error while retrieving bitmap from " + url, e);
            count--;
            // The retried call's result is returned directly; this attempt's client is still
            // closed by the finally block.
            if(count >= 0)
                return doInBackground(params);
            publishProgress(new Integer[]{-3});
            e.printStackTrace();
        } finally {
            if (client != null) {
                client.close();
            }
        }

        // Only a decoded bitmap with nonzero width is written to disk; otherwise fileUrl is left
        // as it was.
        if(bitmap != null && bitmap.getWidth() != 0){
            fileUrl = storeBitmap(name, bitmap, contentLength);
        }

        return bitmap;
    }

    private void setServerInvalid(String s) {
        for(int i =0; i<sServers.length;i++)
            if(sServers[i].equals(s))
                sStatus[i] = 0;
    }

    /**
     * Counts the live mirrors, picks a start index between 0 and that count minus 1 by rounding a
     * random value, then scans forward with wraparound to the first live one. For flags
     * {0,1,1,0,1} the count is 3, the start is 0, 1 or 2, and a start of 0 lands on server2.; when
     * no mirror is live, the empty fallback is returned.
     */
    private static String getServer() {
        int count = 0;
        for(int i=0; i<sStatus.length; i++){
            count += sStatus[i];
        }

        if(count == 0)
            return fallbackServer;

        int server = (int) Math.round(Math.random() * (count -1));

        for(int i=0;i<sServers.length;i++)
            if(sStatus[(server+i)%sStatus.length] !=0)
                return sServers[(server+i)%sStatus.length];

        return fallbackServer;
    }

    /**
     * Writes the bitmap as an 80-quality JPEG named name in the russian_bulat folder under
     * external storage, or under the download cache directory. It creates those folders and a
     * thumbs subfolder if absent, publishes progress with phase 2, and returns the file's absolute
     * path, or null on any exception.
     */
    protected String storeBitmap(String name, Bitmap bitmap, long length) {

        String extr = Environment.getExternalStorageDirectory().toString();
        if(extr == null)
            extr = Environment.getDownloadCacheDirectory().getAbsolutePath();


        File folder = new File(extr + "/Dordelia");
        if (!folder.exists()) {
            folder.mkdir();
        }
        File subFolder = new File(folder.getAbsolutePath() + "/russian_bulat");
        if(!subFolder.exists()){
            subFolder.mkdir();
        }

        File thumbsFolder = new File(subFolder.getAbsolutePath() + "/thumbs");
        if(!thumbsFolder.exists()){
            thumbsFolder.mkdir();
        }

        File f = new File(subFolder.getAbsolutePath(), name);

        try {
            FileOutputStream fos = new FileOutputStream(f);
            OutputStreamWrapper out = new OutputStreamWrapper(fos, 8192, length);
            out.setProgressListener(new OutputStreamWrapper.InputStreamProgressListener() {
                @Override
                public void onProgress(float progressValue, long bytesLoaded, long bytesTotal) {
                    publishProgress(new Integer[]{(int)(progressValue*100),2});
                }
            });
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();




            Log.d("File","File "+f.getAbsoluteFile()+" saved");

            return f.getAbsolutePath();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e2){
            e2.printStackTrace();
        }

        return null;
    }
}
