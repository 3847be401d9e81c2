/*
 * Loads a bitmap into an ImageView, reading a local copy when it can and downloading through
 * BitmapDownloaderTask only when isDownload allows. Local files live under
 * TabActivity.getPrefix(); a copy prefixed "t-" and scaled to the requested width serves as a
 * cached thumbnail and is created from the full file on first use. The views are held through weak
 * references, and the task is tied to its ImageView through an AsyncDrawable, so
 * cancelPotentialWork and onPostExecute can tell whether the view still belongs to this task.
 * Progress codes -1, -2 and -3 set the status text for reading, downloading and failure; other
 * values move the progress bar.
 */
package com.dordelia.fish.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordelia.R;
import com.dordelia.fish.AsyncDrawable;
import com.dordelia.fish.TabActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import ru.truba.touchgallery.TouchView.TouchImageView;

public class BitmapWorkerTask extends BitmapDownloaderTask {

    public String localUrl;
    private int width;
    protected WeakReference<ImageView> imageView;
    private WeakReference<ProgressBar> progress;
    private WeakReference<TextView> text;
    private boolean isDownload;

    /**
     * localUrl doubles as the name the parent class saves a downloaded file under.
     */
    public BitmapWorkerTask(ImageView view, ProgressBar progressBar,  TextView text, String localUrl, int width, boolean isDownload) {

        super(localUrl);
        this.localUrl = localUrl;
        this.width = width;
        this.isDownload = isDownload;

        imageView = new WeakReference<ImageView>(view);
        progress = new WeakReference<ProgressBar>(progressBar);
        this.text = new WeakReference<TextView>(text);
    }

    /**
     * Call this before starting a load into a view. It returns false when the view's current task
     * is already loading the same localUrl; otherwise it cancels any task with a different or
     * unset localUrl and returns true.
     */
    public static boolean cancelPotentialWork(String localUrl, ImageView imageView) {

        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.localUrl;
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData == null || !bitmapData.equals(localUrl)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }

        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Finds the task through the view's drawable, which only an installed AsyncDrawable carries;
     * any other drawable, or a null view, gives null.
     */
    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    @Override
    protected Bitmap doInBackground(String... params) {

        String pathName = TabActivity.getPrefix() + localUrl;
        String thumbPathName = TabActivity.getPrefix() + "t-" + localUrl;

        publishProgress(new Integer[]{-1});

        Bitmap bm = null;

        try{

            // Decoding is tried before the existence check, so a thumbnail file that exists but
            // cannot be decoded returns null and onPostExecute shows the refresh icon.
            bm = BitmapFactory.decodeFile(thumbPathName);

            if (localUrl != null && new File(thumbPathName).exists()) {
                    Log.d("File","FIle "+thumbPathName+" found");
                return bm;
            } else if(localUrl != null && new File(pathName).exists()){

                Bitmap b = BitmapFactory.decodeFile(pathName);

                if(b != null){

                    // Scales to the target width while keeping the aspect ratio: a width of 200
                    // and an 800x600 file give ratio 0.25 and a 200x150 thumbnail, saved as a
                    // 90-quality JPEG at the t- path for later calls. A width of 0 gives ratio 0
                    // and returns the full bitmap unscaled.
                    float ratio = (float) width / b.getWidth();

                    if (ratio != 0) {

                            FileOutputStream fos = new FileOutputStream(thumbPathName);
                            bm = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * ratio), Math.round(b.getHeight() * ratio), true);
                            bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.flush();
                            fos.close();
                            return bm;

                    } else {
                        return b;
                    }
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
            Log.d("File", "Can't create bitmap!");
            return null;
        }

        Log.d("File", "FIle "+pathName+" not found");

        // With no local copy, the download is left to the parent only when allowed; otherwise
        // progress is reset to 0 and null is returned, which shows the refresh icon.
        if(isDownload){
            publishProgress(new Integer[]{-2});
            bm = super.doInBackground(params);
        } else {
            onProgressUpdate(new Integer[]{0});
            bm = null;
        }

        return bm;
    }

    @Override
    protected void onCancelled() {

        // Hides the progress bar when the task is cancelled.
        ProgressBar progressBar = progress.get();
        if(progressBar != null){
            progressBar.setVisibility(View.INVISIBLE);
        }
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        if(values[0] == -1){

            TextView textView = text.get();
            if(textView != null)
                textView.setText(R.string.readin_file);
        }else if(values[0] == -2){

            TextView textView = text.get();
            if(textView != null)
                textView.setText(R.string.progress_load);
        }else if(values[0] == -3){

            TextView textView = text.get();
            if(textView != null)
                textView.setText(R.string.image_cant_load);
        }else{

            ProgressBar progressBar = progress.get();
            if(progressBar != null){
                progressBar.setProgress(values[0]);
            }
        }

        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

        super.onPostExecute(bitmap);

        // A cancelled task discards its result, so the view falls into the null branch below.
        if (isCancelled()) {
            bitmap = null;
            ProgressBar progressBar = progress.get();
            if(progressBar != null){
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        if (imageView != null) {

            if(bitmap != null){
                ImageView view = imageView.get();
                BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(view);

                // Only the task still attached to the view updates it, so a recycled view that now
                // loads another URL is not overwritten with this result.
                if (this == bitmapWorkerTask && view != null) {

                    view.setImageBitmap(bitmap);

                    ProgressBar progressBar = progress.get();
                    if(progressBar != null){
                        progressBar.setVisibility(View.GONE);
                    }
                    view.setVisibility(View.VISIBLE);
                }
            }else{
                ImageView view = imageView.get();
                BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(view);

                if (this == bitmapWorkerTask && view != null) {

                    // A missing bitmap shows the refresh icon in place of the image.
                    view.setImageResource(R.drawable.ic_menu_refresh);

                    ProgressBar progressBar = progress.get();
                    if(progressBar != null){
                        progressBar.setVisibility(View.GONE);
                    }
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Reports whether either the thumbnail or the full file exists locally, without decoding
     * either one.
     */
    public static boolean checkExists(String localUrl) {
        String pathName = TabActivity.getPrefix() + localUrl;
        String thumbPathName = TabActivity.getPrefix() + "t-" + localUrl;

        if(new File(thumbPathName).exists())
            return true;

        if(new File(pathName).exists())
            return true;

        return false;
    }

    /**
     * Rebinds the task to new views while it runs; the new image view is updated only if its own
     * drawable still points to this task.
     */
    public void setViews(TouchImageView imageView, ProgressBar progressBar, TextView textView) {
        this.imageView = new WeakReference<ImageView>(imageView);
        progress = new WeakReference<ProgressBar>(progressBar);
        text = new WeakReference<TextView>(textView);
    }
}
