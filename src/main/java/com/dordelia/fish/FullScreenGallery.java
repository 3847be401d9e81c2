/*
 * Shows one offer's pictures full screen in a zoomable view, with next and previous buttons that
 * wrap around. onCreate reads the offer id and start position from the intent, checks the favorite
 * box if the offer is in the favorites list, and loads the offer. updateImages then shows the
 * picture at mPos from a local file or starts a download task for it. imageBitmap holds the
 * current picture, which setWallpaper rotates, crops and sizes once the user confirms the dialog.
 */
package com.dordelia.fish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.dordelia.R;
import com.dordelia.fish.db.DaggerContentProvider;
import com.dordelia.fish.db.DataDatabaseHelper;
import com.dordelia.fish.db.DatabaseHelper;
import com.dordelia.fish.tasks.BitmapDownloaderTask;
import com.dordelia.fish.tasks.BitmapWorkerTask;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;

import org.galtelor.yml.bean.Category;
import org.galtelor.yml.bean.Offer;

import ru.truba.touchgallery.TouchView.TouchImageView;

public class FullScreenGallery extends SherlockFragmentActivity {

    private DatabaseHelper db;
    /**
     * Index of the picture shown, taken from the intent's position extra and moved by the
     * navigation buttons.
     */
    private int mPos;
    /**
     * Picture count, set by each updateImages call; the wrap-around arithmetic in the navigation
     * buttons divides by it.
     */
    private int mSize = 0;
    private TouchImageView zoom;
    private Offer offer;
    private CheckBox mFavoriteCheck;
    /**
     * Bitmap of the current picture, set on a successful decode or download; setWallpaper does
     * nothing while it is null.
     */
    private Bitmap imageBitmap;
    /**
     * Download tasks started by updateImages; each call cancels them first, so a cancelled task
     * never runs onPostExecute and can't replace the newly selected picture.
     */
    private AbstractList<AsyncTask> tasks = new ArrayList<AsyncTask>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rus_bulat_gallery_full);
        zoom = (TouchImageView) findViewById(R.id.zoom);
        mFavoriteCheck = (CheckBox) findViewById(R.id.favorites);
        findViewById(R.id.full_wall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                // Confirmation dialog for the wallpaper; only its positive button calls
                // setWallpaper, the negative one just dismisses.
                DialogFragment dialog = new DialogFragment() {
                    @Override
                    public Dialog onCreateDialog(Bundle savedInstanceState) {
// Use the Builder class for convenient dialog construction
                        AlertDialog.Builder builder = new AlertDialog.Builder(FullScreenGallery.this);
                        builder.setMessage("Установить фотографию на рабочий стол?")
                                .setTitle("Заставка.")
                                .setCancelable(true)
                                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        FullScreenGallery.this.setWallpaper();
                                    }
                                })
                                .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismiss();
                                    }
                                });
// Create the AlertDialog object and return it
                        return builder.create();
                    }
                };
                dialog.show(fm, "1");
            }
        });
        findViewById(R.id.full_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps forward: with mSize 3, position 2 becomes 0.
                mPos = (mPos + 1) % mSize;
                zoom.resetScale();
                updateImages(true);
            }
        });
        findViewById(R.id.full_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding mSize keeps the left operand non-negative, because Java's % keeps the
                // sign of that operand: with mSize 3, position 0 becomes (0 - 1 + 3) % 3 = 2.
                mPos = (mPos - 1 + mSize) % mSize;
                zoom.resetScale();
                updateImages(true);
            }
        });
        long offerId = this.getIntent().getExtras().getLong("offer_id");
        mPos = this.getIntent().getExtras().getInt("position");
        // Scans the whole favorites list for this offer's _id to set the starting checkbox state.
        // The change listener is attached only in onResume, which runs after onCreate, so this
        // setChecked writes nothing to the provider.
        Cursor data = getContentResolver().query(Uri.parse(DaggerContentProvider.URI_BASE + Category.class.getSimpleName() + "/favoriets"), null, null, null, null);
        if (data != null) {
            if (data.moveToFirst()) {
                do {
                    if (data.getLong(data.getColumnIndex("_id")) == offerId) {
                        mFavoriteCheck.setChecked(true);
                    }
                } while (data.moveToNext());
            }
            data.close();
        }
        // Opening an offer records it as recently viewed.
        getContentResolver().update(Uri.parse(DaggerContentProvider.URI_BASE + Offer.class.getSimpleName() + "/" + offerId), new ContentValues(), null, null);
        db = DatabaseHelper.getInstance(this);
        Cursor offerCursor = db.getOffer(offerId);
        offerCursor.moveToFirst();

        this.offer = DataDatabaseHelper.fetchOffer(offerCursor);
        updateImages(true);
    }

    private void setWallpaper() {
        if (imageBitmap != null) {
            try {
                Bitmap result = imageBitmap;
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                WallpaperManager wpm = WallpaperManager.getInstance(this.getApplication());
                int desiredMinimumWidth = wpm.getDesiredMinimumWidth();
                int desiredMinimumHeight = wpm.getDesiredMinimumHeight();
                int width;
                int height;
                // When either desired size is -1 the target falls back to the display size, with
                // width and height swapped when the display is rotated 90 or 270 degrees.
                if (desiredMinimumWidth == -1 || desiredMinimumHeight == -1) {
                    // getWidth and getHeight are used on Froyo and earlier, getSize on later
                    // releases.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                        width = display.getWidth();
                        height = display.getHeight();
                    } else {
                        Point size = new Point();
                        display.getSize(size);
                        width = size.x;
                        height = size.y;
                    }

                    final int rotation = display.getRotation();

                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                        int tmp = width;
                        width = height;
                        height = tmp;
                    }
                } else {
                    width = desiredMinimumWidth;
                    height = desiredMinimumHeight;
                }
                float ratio = (0F + imageBitmap.getWidth()) / imageBitmap.getHeight();
                float screenRatio = (0F + width) / height;
                // Rotation by 90 degrees happens only when one ratio is above 1 and the other
                // below, meaning image and target differ in orientation; a ratio of exactly 1
                // never rotates.
                if ((screenRatio > 1 && ratio < 1) || (screenRatio < 1 && ratio > 1)) {
                    result = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
                }
                // Crops are anchored at the top-left corner, not centred. Both crop sizes use the
                // ratio of the unrotated image, and stay within the bitmap.
                if (result.getWidth() > width) {
                    result = Bitmap.createBitmap(result, 0, 0, width, Math.min(result.getHeight(), Math.round(height * ratio)));
                }
                if (result.getHeight() > height) {
                    result = Bitmap.createBitmap(result, 0, 0, Math.min(result.getWidth(), Math.round(width * ratio)), height);
                }
                // A result within 10 pixels of the target in both sizes is set directly; otherwise
                // it is centred on a red canvas of the target size. Example: target 1080x1920 and
                // image 2000x1000 (ratio 2) rotates to 1000x2000, the height crop gives min(1000,
                // 2160) by 1920, the width is 80 short, so it is drawn at x 40, y 0.
                if (Math.abs(result.getWidth() - width) <= 10 && Math.abs(result.getHeight() - height) <= 10) {
                    wpm.setBitmap(result);
                } else {
                    Bitmap background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(background);
                    canvas.drawColor(Color.RED);
                    canvas.drawBitmap(result, width / 2 - result.getWidth() / 2, height / 2 - result.getHeight() / 2, new Paint());
                    wpm.setBitmap(background);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Ошибка", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void updateImages(boolean download) {
        for (AsyncTask task : tasks) {
            task.cancel(true);
        }
        // The status text is hidden first; the out-of-memory branch below makes it visible again.
        findViewById(R.id.progress_status).setVisibility(View.INVISIBLE);
        Cursor pics = db.getPictures(offer.getId());
        mSize = pics.getCount();
        if (pics != null) {
            if (pics.moveToFirst()) {
                // Rows are walked in query order; only the row at mPos is decoded or downloaded,
                // and the loop stops once an existing file at that position has been handled.
                for (int i = 0; i < pics.getCount(); i++) {
                    pics.moveToPosition(i);
                    String name = DemoObjectFragment.getName(pics);
                    // The local path is the shared prefix plus the picture name; a task is built
                    // for each row visited but runs only for the picture at mPos.
                    File file = new File(TabActivity.getPrefix() + name);
                    BitmapDownloaderTask task = new MyBitmapWorkerTask(name);
                    if (file.exists()) {
                        if (i == mPos) {
                            try {
                                imageBitmap = BitmapFactory.decodeFile(TabActivity.getPrefix() + name);
                                // A file that exists but won't decode is deleted and fetched again
                                // from the row's url column.
                                if (imageBitmap == null) {
                                    file.delete();
                                    task.execute(pics.getString(pics.getColumnIndex("url")));
                                    tasks.add(task);
                                } else {
                                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                                    findViewById(R.id.progress_status).setVisibility(View.GONE);
                                    zoom.setImageBitmap(imageBitmap);
                                }
                                break;
                            } catch (OutOfMemoryError error) {
                                System.gc();
                                TextView tv = (TextView) findViewById(R.id.progress_status);
                                tv.setVisibility(View.VISIBLE);
                                tv.setText("Приложению не хватает памяти.");
                                zoom.setImageResource(R.drawable.ic_menu_refresh);
                            }
                            break;
                        }
                    } else {
                        // Missing files are downloaded only when download is true and only for the
                        // current position. Every caller shown passes true.
                        if (download && i == mPos) {
                            task.execute(pics.getString(pics.getColumnIndex("url")));
                            tasks.add(task);
                        }
                    }
                }
            }
            pics.close();
        }
        // A single picture hides the navigation and the counter; otherwise the counter is
        // one-based, so mPos 0 of 5 shows 1/5.
        if (mSize == 1) {
            findViewById(R.id.full_prev).setVisibility(View.INVISIBLE);
            findViewById(R.id.full_next).setVisibility(View.INVISIBLE);
            findViewById(R.id.gallery_pic_count).setVisibility(View.INVISIBLE);
        } else {
            ((TextView) (findViewById(R.id.gallery_pic_count))).setText((mPos + 1) + "/" + mSize);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends one screen-view hit to Google Analytics on each start of the activity.
        GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0").send(new HitBuilders.ScreenViewBuilder().build());
    }

    private class MyBitmapWorkerTask extends BitmapWorkerTask {

        private String pictureId;

        public MyBitmapWorkerTask(String pictureId) {
            // Binds the task to this activity's zoom view, progress bar and status text, passing
            // the picture name and the remaining arguments to BitmapWorkerTask.
            super(zoom, (ProgressBar) findViewById(R.id.progressBar), (TextView) findViewById(R.id.progress_status), pictureId, 0, true);
            this.pictureId = pictureId;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            findViewById(R.id.progress_status).setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        /**
         * On success the bitmap becomes imageBitmap, so the wallpaper action uses the downloaded
         * picture. On failure the refresh icon is shown, and tapping the view reruns updateImages
         * for the same mPos.
         */
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                imageBitmap = bitmap;
                zoom.setImageBitmap(bitmap);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                findViewById(R.id.progress_status).setVisibility(View.GONE);
            } else {
                zoom.setScaleType(ImageView.ScaleType.FIT_CENTER);
                zoom.setImageResource(R.drawable.ic_menu_refresh);
                zoom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateImages(true);
                    }
                });
            }
            // Finished tasks drop out of the list here; cancelled ones are not removed by this
            // method.
            tasks.remove(this);
        }
    }


    @Override
    protected void onPause() {
        System.gc();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The listener is replaced on every resume. Checking inserts the offer id under orderId
        // via addtofavoriets, with a vibration and a toast; unchecking deletes via
        // deletefromfavoriets with the id in the path.
        mFavoriteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ContentValues cv = new ContentValues();
                cv.put("orderId", offer.getId());
                if (isChecked) {
                    getContentResolver().insert(
                            Uri.parse(DaggerContentProvider.URI_BASE + "addtofavoriets"), cv
                    );
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (v != null) {
                        // Vibrate for 300 milliseconds
                        v.vibrate(300);
                    }
                    Toast.makeText(FullScreenGallery.this, getString(R.string.toast_favoriets), Toast.LENGTH_SHORT).show();
                } else {
                    getContentResolver().delete(
                            Uri.parse(DaggerContentProvider.URI_BASE + "deletefromfavoriets/" + offer.getId()),
                            null,
                            null
                    );
                }
            }
        });
        super.onResume();
    }

    @Override
    protected void onStop() {
        System.gc();
        super.onStop();
    }
}
