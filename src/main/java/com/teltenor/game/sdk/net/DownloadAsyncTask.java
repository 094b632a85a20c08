/*
 * Downloads one URL on a worker thread while a progress dialog shows the percentage. onPreExecute
 * shows the dialog and doInBackground streams the body into a temporary file, publishing
 * percentages that onProgressUpdate feeds to the bar. The temporary file is renamed to its final
 * path only once the whole body has been written. onPostExecute then closes the dialog and hands
 * control back to VersionController.
 */
package com.teltenor.game.sdk.net;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.teltenor.game.sdk.VersionController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads params[0] into params[1], then renames it to params[2], showing the progress in the
 * dialog. VersionController.finishDownload runs at the end, whether it worked or not: only a
 * file at params[2] counts as downloaded.
 */
public class DownloadAsyncTask extends AsyncTask<String, Integer, Void> {
    private static final String TAG = "DownloadAsyncTask";
    private final ProgressDialog dialog;

    public DownloadAsyncTask(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void onPreExecute() {
        // The maximum is 100 because doInBackground publishes percentages, not byte counts.
        dialog.setMax(100);
        dialog.show();
    }

    @Override
    protected Void doInBackground(String... params) {
        File temp = new File(params[1]);
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(params[0]).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // contentLength is -1 when the server sends no length; then no progress is published
            // and the bar stays at 0 until the dialog closes.
            long total = response.body().contentLength();
            long done = 0;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        // done is multiplied before dividing, in long arithmetic, so large files
                        // neither overflow nor round to 0. For example 4096 of 16384 bytes gives
                        // 409600 / 16384 = 25.
                        publishProgress((int) (done * 100 / total));
                    }
                }
            }
            // This runs after the inner try has closed the output stream, so the final name is
            // given only to a fully written file.
            temp.renameTo(new File(params[2]));
        } catch (Exception e) {
            Log.e(TAG, "download " + params[0] + " failed: " + e);
            // After any failure, including a non-2xx answer, the partly written temporary file is
            // removed.
            temp.delete();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        dialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        dialog.dismiss();
        VersionController.finishDownload();
    }
}
