/*
 * Installs the product catalogue database and then unpacks the bundled product thumbnails, as a
 * started service driven by the "data" extra of each start intent. "initial" copies the bundled
 * node.db asset, and "update" downloads a catalogue file, reads its version, and then copies it.
 * CatalogUpdaterTask copies the chosen stream to the catalogue file, records the version and
 * completion flags in the default SharedPreferences, broadcasts "datacomplete" and starts
 * updateImages. newVersion is state shared between the download callback and CatalogUpdaterTask,
 * so it must be set before CatalogUpdaterTask.onPreExecute compares it with the stored version.
 */
package com.dordelia.fish;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Base64InputStream;
import android.widget.Toast;

import com.dordelia.R;
import com.dordelia.fish.db.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.galtelor.yml.bean.Catalog;

public class DatabaseUpdaterService extends Service {

    private static final int VERSION = 0;
    private DatabaseHelper db;
    public static final int TABLES_COUNT=4;
    private NotificationManager mNotificationManager;
    /**
     * Version of the catalogue about to be installed: 101 unless the update path reads a value
     * from the downloaded file. CatalogUpdaterTask compares it with the stored "version"
     * preference before copying and stores it afterwards.
     */
    private int newVersion=101;




    @Override
    public void onCreate() {
        db= DatabaseHelper.getInstance(this);
        mNotificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is what the system delivers when it restarts a sticky service; no work is
        // started then.
        if (intent!=null){
            try {
            Bundle extras=intent.getExtras();
                if (extras!=null){
                    String data=extras.getString("data");

                        // "empty" is cleared as soon as any extras arrive, before the data value
                        // is checked and before any copy has run.
                        final SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(this);
                        sp.edit().putBoolean("empty", false).commit();
                    // Extras without a "data" string start nothing.
                    if (data==null){
                        return START_STICKY_COMPATIBILITY;
                    }

                    if (data.equals("initial")){
                        // The asset stream is owned by CatalogUpdaterTask from here on; its
                        // doInBackground closes it. newVersion is not read from the asset, so the
                        // last value set is compared (101 on a fresh service).
                        new CatalogUpdaterTask().execute(getAssets().open("node.db"));
                    }else if (data.equals("update")){
                                     // Two arguments are passed to execute: the remote source and
                                     // the local path the downloaded file is read back from in
                                     // onPostExecute. writeData is left empty in this subclass.
                                     new FileDownloaderTask() {
                                         InputStream is;
                                         @Override
                                         protected void onPreExecute() {

                                             final NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                             final android.support.v4.app.NotificationCompat.Builder mBuilder =
                                                     new NotificationCompat.Builder(DatabaseUpdaterService.this);
                                             mBuilder.setContentTitle("Каталог")
                                                     .setContentText("Скачивание каталога")
                                                     .setSmallIcon(R.drawable.ic_launcher);
                                             // Notification id 4 is shared by the download and
                                             // catalogue update notifications, so each replaces
                                             // the one before it.
                                             mNotifyManager.notify(4, mBuilder.build());
                                             super.onPreExecute();
                                         }

                                         @Override
                                         protected void writeData(byte[] read) {
                                         }

                                         @Override
                                         protected void onPostExecute(Boolean aBoolean) {

                                             final NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                             final android.support.v4.app.NotificationCompat.Builder mBuilder =
                                                     new NotificationCompat.Builder(DatabaseUpdaterService.this);
                                             mBuilder.setContentTitle("Каталог")
                                                     .setContentText("Скачивание каталога завершено")
                                                     .setSmallIcon(R.drawable.ic_launcher);
                                             mNotifyManager.notify(4, mBuilder.build());

                                            // A failed download is not installed. Else the stored version is
                                            // compared with the downloaded catalogue's own.
                                            if (aBoolean) {
                                                try {
                                                    // The downloaded file is opened read-only only to
                                                    // read the first row of Version.exportNumb. If that
                                                    // table is empty, newVersion keeps its previous
                                                    // value and the version check in CatalogUpdaterTask
                                                    // uses that value.
                                                    SQLiteDatabase downloaded = SQLiteDatabase.openDatabase(TabActivity.getPrefix()+"nodedb", null, SQLiteDatabase.OPEN_READONLY);
                                                    Cursor version = downloaded.query("Version", new String[]{"exportNumb"}, null, null, null, null, null);
                                                    if (version.moveToFirst())
                                                        newVersion = version.getInt(0);
                                                    version.close();
                                                    downloaded.close();
                                                    // The file is reopened as a plain stream for
                                                    // copying; the database handle above is closed
                                                    // first.
                                                    new CatalogUpdaterTask().execute(new FileInputStream(TabActivity.getPrefix()+"nodedb")
                                                    );
                                                } catch (FileNotFoundException e) {
                                                    // A missing downloaded file only skips the install;
                                                    // the download notification has already reported
                                                    // completion.
                                                    e.printStackTrace();
                                                }
                                            }

                                             super.onPostExecute(aBoolean);
                                         }
                                     }.execute("http://tracker.catalog.example:9080/DaggerServer2/db/node.db",TabActivity.getPrefix()+"nodedb");
                    }

                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Every start that carries an intent ends here, and the result comes from Service's
            // default.
            return super.onStartCommand(intent, flags, startId);
        }
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * Downloads an archive to db.zip under the prefix and hands a ZipInputStream over it to
     * CatalogUpdaterTask. onPostExecute does this whatever the download result was.
     */
    private void updateAll(){


        new FileDownloaderTask() {
            InputStream is;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void writeData(byte[] read) {
                return;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {


                try {
                    // CatalogUpdaterTask reads this stream with plain read calls and closes it
                    // when done.
                    new CatalogUpdaterTask().execute(new ZipInputStream(new FileInputStream(TabActivity.getPrefix()+"db.zip")));

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                super.onPostExecute(aBoolean);
            }
        }.execute("http://catalog.example/version_all.zip",TabActivity.getPrefix()+"db.zip");



    }


    private void updateImages(){


        // Extracts thumbnails from a bundled archive into external storage; the strings passed to
        // execute are not read by doInBackground. Its notification uses id 15, separate from the
        // catalogue's id 4, and is shown only on success.
        new AsyncTask<String,Integer,Boolean>(){
            public NotificationManager	mNotifyManager;
            public NotificationCompat.Builder mBuilder;
            public int id = 15;

            @Override
            protected void onPreExecute() {
               super.onPreExecute();
                // The builder is prepared on the UI thread here but only posted in onPostExecute.
                mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mBuilder =
                        new NotificationCompat.Builder(DatabaseUpdaterService.this);
                mBuilder.setContentTitle("Каталог")
                        .setContentText("Загружаю изображения")
                        .setSmallIcon(R.drawable.ic_launcher);
            }

            @Override
            protected Boolean doInBackground(String... strings) {

                // Both imgs and imgs/images_thumb must exist or be created. If either mkdirs
                // fails, ok stays false and onPostExecute shows the failure toast.
                final File dir = new File(Environment.getExternalStorageDirectory()+"/Dordelia/imgs");
                boolean ok = true;
                if(!dir.exists())
                {
                    ok = dir.mkdirs();
                }
                if(ok)
                {
                    final File thumbnailsDir = new File(Environment.getExternalStorageDirectory()+"/Dordelia/imgs/images_thumb");
                    if(!thumbnailsDir.exists())
                    {
                        ok &= thumbnailsDir.mkdirs();
                    }
                    if(ok){
                        mBuilder.setContentText("Распаковываю изображения");
                        ZipInputStream zip=null;
                        try {
                            // The asset is Base64-decoded on the fly and the decoded bytes are
                            // read as a zip archive.
                            zip = new ZipInputStream(new Base64InputStream(getAssets().open("images.arh.aes"),Base64.DEFAULT));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // A missing asset ends the task with false.
                            return false;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                            int size=0;
                        try {
                            // ZipInputStream.available reports only 0 or 1, not a byte count. This
                            // value is only passed as the first progress value, which
                            // onProgressUpdate does not read.
                            size=zip.available();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                        try {


                            ZipEntry ze = null;
                            int i=0;
                            // Progress is published every 20 entries: entries 20, 40 and 60 send
                            // counts "20.", "40." and "60.".
                            while ((ze = zip.getNextEntry()) != null) {//for each file
                                i++;
                                if(i % 20 == 0)
                                    publishProgress(size,i);

                                File storageDir = Environment.getExternalStorageDirectory();
                                              // Every entry is written flat into images_thumb
                                              // under its entry name. Files that already exist are
                                              // skipped, so a rerun only adds missing thumbnails;
                                              // getNextEntry skips an unread entry's bytes.
                                              File file = new File(storageDir + "/Dordelia/imgs/images_thumb", ze.getName());
                                          try {
                                                 if(!file.exists())
                                                 {
                                                         file.createNewFile();
                                                         FileOutputStream fout = new FileOutputStream(file);
                                                         try
                                                         {
                                                                 final byte[] buffer = new byte[1024];
                                                                 int count;
                                                                 // read returns -1 at the end of the current entry,
                                                                 // not of the whole archive, so this loop copies
                                                                 // exactly one entry.
                                                                 while ((count = zip.read(buffer)) != -1)
                                                                 {
                                                                         fout.write(buffer, 0, count);
                                                                 }
                                                                 fout.flush();
                                                         }
                                                         finally
                                                         {
                                                                 fout.close();
                                                         }
                                                 }
                                          }
                                          catch(Exception e) {
                                                 // A failure on one file is logged with its path and
                                                 // extraction continues; only errors from the archive
                                                 // stream itself reach the outer catch and set ok to
                                                 // false.
                                                 System.err.println(file.toString());
                                                 e.printStackTrace();
                                          }
                          }



                        } catch (Exception e) {
                            e.printStackTrace();
                            ok = false;
                        } finally {
                            try
                            {
                                zip.close();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                    }

                }


                return ok;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {

                // Image progress goes out as "datacomplete" with images=true and a count such as
                // "40.", unlike the catalogue's completion broadcast, which has no extras.
                Intent in=new Intent("datacomplete");
                in.putExtra("count",values[1]+".");
                in.putExtra("images",true);
                sendBroadcast(in);


                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {

                if (aBoolean){
                    // "first" is cleared only after a successful extraction. Tapping the
                    // notification opens TabActivity; FLAG_UPDATE_CURRENT refreshes any existing
                    // pending intent for request code 0.
                    PreferenceManager.getDefaultSharedPreferences(DatabaseUpdaterService.this).edit().putBoolean("first",false).commit();
                    Intent resultIntent = new Intent(DatabaseUpdaterService.this, TabActivity.class);
                    PendingIntent contentIntent =
                            PendingIntent.getActivity(
                                    DatabaseUpdaterService.this,
                                    0,
                                    resultIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    // setProgress(0,0,false) removes any progress bar from the notification.
                    mBuilder.setContentText("Каталог готов.").setProgress(0,0,false).setContentIntent(contentIntent);
                    Notification n=mBuilder.build();
                    mNotifyManager.notify(id, n);
                    super.onPostExecute(aBoolean);
                    // "dataloader" with images=true tells receivers the images are in place.
                    Intent in=new Intent("dataloader");
                    in.putExtra("images",true);
                    sendBroadcast(in);

                }else {
                    // Shown for any false result, including archive read failures, not only for
                    // directory creation.
                    Toast.makeText(DatabaseUpdaterService.this, "Не могу создать каталог под изображения!", Toast.LENGTH_SHORT).show();
                }


            }


        }.execute("http://catalog.example/images.zip",getApplicationContext().getExternalCacheDir()+"/images.zip");



    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private enum STATES_OFFER{
        ID,
        NAME,
        DESCR,
        DESCR_FULL,
        DELETED
    }

    private enum STATES_CATEGORY{
        NAME,
        ID,
        PARENT_ID,
        DELETED
    }


    /**
     * Sets db_completed to false before and true after a background step that returns null without
     * reading its streams, then broadcasts "datacomplete".
     */
    public class Updater39Task extends AsyncTask<ZipInputStream,Integer,Catalog> {

        @Override
        protected void onPreExecute() {
            final SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(DatabaseUpdaterService.this);
            sp.edit().putBoolean("db_completed",false).commit();
        }

        @Override
        protected Catalog doInBackground(ZipInputStream... streams) {
            return null;
        }

        @Override
        protected void onPostExecute(Catalog catalog) {
            final SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(DatabaseUpdaterService.this);
            final SharedPreferences.Editor edit=sp.edit();
            edit.putBoolean("db_completed",true);
            edit.apply();
            sendBroadcast(new Intent("datacomplete"));
            super.onPostExecute(catalog);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Copies one catalogue stream to the data file under the prefix and records the install in
     * preferences; the Catalog result is always null.
     */
    public class CatalogUpdaterTask extends AsyncTask<InputStream,Integer,Catalog>{




        @Override
        protected void onPreExecute() {
            final SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(DatabaseUpdaterService.this);
            // If the stored version equals newVersion, the task cancels itself here. A cancel in
            // onPreExecute means doInBackground and onPostExecute do not run, so no file or
            // preference changes. Example: stored 101 and an "initial" start with newVersion 101
            // only shows the toast.
            int old=sp.getInt("version",0);
            if(old==newVersion){
                Toast.makeText(getApplicationContext(),R.string.version_notification,Toast.LENGTH_SHORT).show();
                cancel(true);
                return;
            }


            final NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(DatabaseUpdaterService.this);
            mBuilder.setContentTitle("Каталог")
                    .setContentText("Обновление каталога")
                    .setSmallIcon(R.drawable.ic_launcher);
            mNotifyManager.notify(4, mBuilder.build());




            // commit writes synchronously, so db_completed is already false when the copy starts
            // on the background thread.
            sp.edit().putBoolean("db_completed",false).commit();
        }



        @Override
        protected Catalog doInBackground(InputStream... streams) {

            InputStream in=streams[0];
            FileOutputStream fileOutput = null;

            try {
                // Parent directories are created only when the file is missing. FileOutputStream
                // truncates an existing file, so a new catalogue fully replaces the old one.
                final File out=new File(TabActivity.getPrefix()+"/data");
                if(!out.exists()){
                    new File(TabActivity.getPrefix()).mkdirs();
                    out.createNewFile();
                }
                fileOutput=new FileOutputStream(out);
                byte[] buf=new byte[1024];
                int read;


                // The loop ends when read returns -1 at end of stream; with a non-empty buffer,
                // read does not return 0.
                while ((read=in.read(buf))>0){
                    fileOutput.write(buf,0,read);
                }


            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A catalogue not fully written is not reported as installed.
                cancel(false);
            } catch (IOException e) {
                e.printStackTrace();
                // Cancelling here makes AsyncTask call onCancelled instead of onPostExecute, so
                // the version and flags stay unchanged.
                cancel(false);
            } finally {
                try {
                    // The task owns the input stream and closes it in every case, including the
                    // asset and file streams passed in by callers.
                    in.close();
                    if (fileOutput!=null){
                        fileOutput.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            return null;

        }


        @Override
        protected void onPostExecute(Catalog catalog) {
            final SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(DatabaseUpdaterService.this);
            final SharedPreferences.Editor edit=sp.edit();
            edit.putBoolean("db_completed",true);
            edit.putBoolean("empty",false);
            // The stored version becomes newVersion, except that 9999 is stored as 1: 101 stores
            // 101, 9999 stores 1.
            edit.putInt("version",(newVersion!=9999)?newVersion:1);
            edit.apply();



            final NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(DatabaseUpdaterService.this);
            mBuilder.setContentTitle("Каталог")
                    .setContentText("Обновление каталога завершено")
                    .setSmallIcon(R.drawable.ic_launcher);
            mNotifyManager.notify(4, mBuilder.build());


            DatabaseHelper.getInstance(getApplicationContext()).setsIsUpdate();

            sendBroadcast(new Intent("datacomplete"));

            // Image extraction starts only after a successful catalogue copy, so every install
            // runs it again; existing thumbnails are skipped.
            updateImages();
            super.onPostExecute(catalog);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Every progress update is broadcast as count "100%", whatever values it carries.
            final Intent in=new Intent("datacomplete");
            in.putExtra("count","100%");
            sendBroadcast(in);
            super.onProgressUpdate(values);
        }
    }

}
