/*
 * Downloads up to three URLs one after another into files under the public directory's HBreeze
 * folder, each named by the video code and given the suffix .mpd, .m4v or .m4a by the URL's
 * position. onPreExecute shows a progress dialog and takes a partial wake lock, and onPostExecute
 * releases both. In between, doInBackground streams each response to its file and checks, between
 * buffer reads, the cancel flag that the dialog sets. A non-null result string means failure and
 * only shows a toast. A null result means success or cancel, and the Handler then receives a
 * HashMap with the video, the first URL and a whatType value.
 */
package com.talsavo.talsavo.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.talsavo.talsavo.Config;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.models.Video;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ModularDrmDownloadTask extends AsyncTask<String, String, String> {

	private Context mContext;
	private Handler mHandler;
	private Video mVideo;
	private ProgressDialog mProgressDialog;
	private PowerManager.WakeLock mWakeLock;
	private final String TAG = "DrmDownloadTask";
	private boolean isCanceled = false;
	/**
	 * Holds the first URL, which onPostExecute passes to the handler under the key path.
	 */
	private String path = null;

	public ModularDrmDownloadTask(Context context, Video video, Handler handler) {
		this.mVideo = video;
		this.mContext = context;
		this.mHandler = handler;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		//show loading progress dialog and acquire the wake lock.
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(mContext.getResources().getString(R.string.download_message));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ModularDrmDownloadTask.this.isCanceled = true;
			}
		});
		PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running if the screen turns off mid-download;
		// onPostExecute releases it.
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		mWakeLock.acquire();
		mProgressDialog.show();

	}

	@Override
	protected String doInBackground(String... sUrl) {



		// Reading sUrl[0] assumes the task was started with at least one URL.
		path = sUrl[0];

		InputStream[] input = new InputStream[3];
		OutputStream[] output = new OutputStream[3];
		HttpURLConnection[] connection = new HttpURLConnection[3];

		for(int i=0; i<sUrl.length; i++){

			try {
				URL url = new URL(sUrl[i]);
				connection[i] = (HttpURLConnection) url.openConnection();
				connection[i].connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection[i].getResponseCode() != HttpURLConnection.HTTP_OK) {
					// A non-200 reply ends the whole task, so later URLs are not fetched; the
					// finally block still closes this index's streams and disconnects.
					return "Server returned HTTP " + connection[i].getResponseCode()
							+ " " + connection[i].getResponseMessage();
				}

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection[i].getContentLength();

				// download the file
				input[i] = connection[i].getInputStream();
				// The URL's position picks the file suffix, so callers must pass the URLs in the
				// order .mpd, .m4v, .m4a.
				switch(i){
					case 0:
						output[i] = new FileOutputStream(Environment.getExternalStoragePublicDirectory(Config.PUBLIC_DIR) + "/HBreeze/" + mVideo.code+".mpd");

						break;
					case 1:
						output[i] = new FileOutputStream(Environment.getExternalStoragePublicDirectory(Config.PUBLIC_DIR) + "/HBreeze/" + mVideo.code+".m4v");
						break;
					case 2:
						output[i] = new FileOutputStream(Environment.getExternalStoragePublicDirectory(Config.PUBLIC_DIR) + "/HBreeze/" + mVideo.code+".m4a");
						break;
				}


				byte data[] = new byte[4096];
				long total = 0;
				int count;

				while ((count = input[i].read(data)) != -1) {

					// allow canceling with back button
					if (isCanceled) {
						input[i].close();
						// Returning null sends onPostExecute down the success branch, where
						// isCanceled marks the cancel.
						return null;
					}
					// The percentage is per file and restarts at 0 for each URL: 2048 of 8192
					// bytes gives 2048*100/8192 = 25. Because total is a long, the multiply does
					// not overflow on large files.
					total += count;
					output[i].write(data, 0, count);
					// publishing the progress....
					if (fileLength > 0) // only if total length is known
						publishProgress("" + (int) (total * 100 / fileLength));
				}

			} catch (Exception e) {
				// Any failure, such as a malformed URL or a write error, becomes the result
				// string, which onPostExecute treats as a failed download.
				return e.toString();
			} finally {
				// The finally block runs on every exit from the try, including the early returns,
				// and cleans up only the current index.
				try {
					if (output[i] != null)
						output[i].close();
					if (input[i] != null)
						input[i].close();
				} catch (IOException ignored) {
				}

				if (connection[i] != null)
					connection[i].disconnect();
			}

		}

		// Null here means every URL was saved; onPostExecute reports it as done because isCanceled
		// is still false.
		return null;


	}

	@Override
	protected void onProgressUpdate(String... progress) {
		super.onProgressUpdate(progress);
		// The first progress update turns the indeterminate dialog into a 0 to 100 bar.
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		// progress[0] is the percentage string built in doInBackground.
		mProgressDialog.setProgress(Integer.parseInt(progress[0]));

	}

	@Override
	protected void onPostExecute(String result) {
		mWakeLock.release();
		mProgressDialog.dismiss();
		if (result != null){
			//When failed to download video
			Toast.makeText(mContext, mContext.getString(R.string.fail_download_video), Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Download error: " + result);
		}	else {
			Message msg = mHandler.obtainMessage();
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("video", mVideo);
			hashMap.put("path", path);

			if(isCanceled){
				// whatType 0 tells the handler the user canceled, while 1 means every file
				// finished.
				hashMap.put("whatType", 0);
				Toast.makeText(mContext, mContext.getResources().getString(R.string.pop_download_canceled), Toast.LENGTH_SHORT).show();
			} else {
				hashMap.put("whatType", 1);
			}

			msg.obj = hashMap;
			mHandler.sendMessage(msg);	//notify the handler that the job is finished
		}
	}
}
