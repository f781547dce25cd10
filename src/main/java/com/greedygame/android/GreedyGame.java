/*
 * Connects a Unity game to a theme-download service. The constructor records the launching
 * activity and reads the stored theme id. gg_init saves the Unity object name, game id and unit
 * names, then starts ApiTask, which calls the init API, fills the static GreedySettings fields and
 * may fetch a cover image; Unity learns the outcome through GG_onInit. Unity may then call
 * download, which starts DownloadTask to fetch each unit into a per-theme folder while updating a
 * notification and _totalProgress, then stores the new theme and sends GG_postDownload. download
 * relies on ThemeId and Random already set by a successful init.
 */
package com.greedygame.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GreedyGame {

	/**
	 * Created in download; publishProgress and DownloadTask.onPostExecute call it without a null
	 * check, so they only work after download.
	 */
	private NotificationCompat.Builder _notiBuilder;
	private Activity _launcherActivity;
	private Resources _resources;
	/**
	 * Theme id read from the database at construction; ApiTask.onPostExecute compares the offered
	 * theme with it, and a successful DownloadTask removes this theme's folder.
	 */
	private int _cachedTheme = -1;
	private DatabaseHandler dataHandler = null;
	private DownloadTask downloadTask = null;
	/**
	 * Name of the Unity GameObject that receives the GG_onInit and GG_postDownload messages.
	 */
	private String gameObject = null;
	private String gameId = null;
	/**
	 * Private copy made in gg_init and later handed to DownloadTask as the list of unit file
	 * names.
	 */
	private String[] units = null;
	/**
	 * Fixed id, so every progress update replaces the same notification and onCancelled removes
	 * exactly that one.
	 */
	private int _notiId = 1;
	private NotificationManager _notificationManager;
	/**
	 * Percent from 0 to 100, written by publishProgress on the worker thread and read by
	 * getProgress; set to 100 after a successful download.
	 */
	private float _totalProgress = 0;
	
	public GreedyGame(Activity currentActivity) {
		_launcherActivity = currentActivity;
		_resources = _launcherActivity.getResources();
		// GreedySettings keeps static state, so every GreedyGame instance shares and overwrites
		// these values.
		GreedySettings.context = currentActivity;
    	GreedySettings.setDevice();
    	dataHandler = new DatabaseHandler(currentActivity);
    	// Remembers the theme stored before this session's download, so a later init can tell
    	// whether its theme is new.
    	_cachedTheme = dataHandler.getCurrentTheme();
    	Log.i("GreedyGame", "cached theme " + _cachedTheme);
	}

	/**
	 * A null _units throws here in the log line, before any state is set. The copy means later
	 * changes to the caller's array don't alter what DownloadTask fetches. The request runs in the
	 * background and the answer reaches Unity later through GG_onInit.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void gg_init(String _gameObject, String _gameId, String[] _units) {
		Log.i("GreedyGame", "gg_init " + _cachedTheme +
				_gameObject + "|" + _gameId + "|" + _units.length);
		Log.i("GreedyGame", "Location " + GreedySettings.getLocation());
		gameObject = _gameObject;
		gameId = _gameId;
		Log.i("GreedyGame", "Copying units array ...");
		units = Arrays.copyOf(_units, _units.length, String[].class);
		new ApiTask().execute(GreedyAPI.apiInit(gameId));
	}
	
	public void download() {
		Log.i("GreedyGame", "started downloading..");
		
		// notification	
		Intent notificationIntent = _launcherActivity.getIntent();
		// Tapping the notification reopens the launching activity with its current intent.
		PendingIntent pIntent = PendingIntent.getActivity(_launcherActivity, 0, notificationIntent, 0);
		_notiBuilder = new NotificationCompat.Builder(_launcherActivity)
		        .setContentTitle(_launcherActivity.getApplicationInfo().loadLabel(_launcherActivity.getPackageManager()))
		        .setContentText("Updating")
		        .setSmallIcon(android.R.drawable.stat_sys_download)
		        .setContentIntent(pIntent);
		_notificationManager =
			    (NotificationManager) _launcherActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each call starts a fresh task and replaces downloadTask, so cancelDownload only reaches
		// the most recent one.
		downloadTask = new DownloadTask();
		downloadTask.execute(units);
	}
	
	public void cancelDownload() {
		// Throws NullPointerException if download was never called. The download loop checks
		// isCancelled only after each unit.
		downloadTask.cancel(true);
	}
	public float getProgress() {
		return _totalProgress;
	}
	
	public int activeTheme() {
	    return dataHandler.getCurrentTheme();
	}
	public int newTheme() {
		// Gives -1 until an init response carries a valid theme id; parseInt cannot fail here
		// because ApiTask stores only ids it parsed.
		return GreedySettings.ThemeId == null ? -1 : Integer.parseInt(GreedySettings.ThemeId);
	}
	public int isForceUpdate() {
		// Returned as an int so Unity gets a plain number instead of a boolean.
		return GreedySettings.isForce ? 1 : 0;
	}

	/**
	 * AsyncTask for the init api; also downloads the cover of a new theme
	 */
	public class ApiTask extends AsyncTask<GreedyAPI.API, Void, Boolean> {

		/**
		 * Sends the APIs in order with the same device headers. It uses GET when value is null and
		 * otherwise POSTs value form-encoded. The result is false if any reply is not 200 or any
		 * step throws, and later APIs are still sent.
		 */
		@Override
		protected Boolean doInBackground(GreedyAPI.API... apis) {
			HttpResponse response = null;
			boolean status = true; 
			for (int i=0; i<apis.length; i++) {
				try {
					Log.i("GreedyGame", "Hitting url = " + apis[i].url);
					HttpClient httpclient = new DefaultHttpClient();
					String url = apis[i].url;
					URI website = new URI(url);
					if (apis[i].value == null) { // GET
						HttpGet request = new HttpGet();
						request.setURI(website);
						request.addHeader("DEVICE_UNIQUE_ID", GreedySettings.DeviceID);
						request.addHeader("DEVICE_OS", GreedySettings.DeviceOS);
						request.addHeader("DEVICE_NAME", GreedySettings.DeviceName);
						request.addHeader("DEVICE_MODEL", GreedySettings.DeviceModel);
						request.addHeader("DEVICE_LOCATION", GreedySettings.getLocation()); 
						request.addHeader("DEVICE_TYPE", "Handheld");
						response = httpclient.execute(request);
					} else if (apis[i].value != null) { // POST
						HttpPost request = new HttpPost();
						request.setURI(website);
						request.addHeader("DEVICE_UNIQUE_ID", GreedySettings.DeviceID);
						request.addHeader("DEVICE_OS", GreedySettings.DeviceOS);
						request.addHeader("DEVICE_NAME", GreedySettings.DeviceName);
						request.addHeader("DEVICE_MODEL", GreedySettings.DeviceModel);
						request.addHeader("DEVICE_LOCATION", GreedySettings.getLocation());
						request.addHeader("DEVICE_TYPE", "Handheld");
						request.setEntity(new UrlEncodedFormEntity(apis[i].value));
						response = httpclient.execute(request);
					}
					int statusCode = response.getStatusLine().getStatusCode();
					HttpEntity entity = response.getEntity();
	                // The whole body is read before the status check so it can be logged either
	                // way.
	                String responseString = EntityUtils.toString(entity, "UTF-8");
	                Log.i("GreedyGame", "Response from " + url + " " + responseString);
	                Log.i("GreedyGame", "" + statusCode);
	                
	                if (statusCode != 200) {
	                	status = false;
	                } else {
	                	// Only the init reply is parsed; replies from other APIs affect nothing
	                	// but status.
	                	if (apis[i].name.equals(GreedyAPI.NAME.INIT)) {
	                		JSONObject jsonObj = new JSONObject(responseString);
	                		// Cleared first so values from an earlier init don't survive a reply
	                		// that fails to parse. isForce is not cleared.
	                		GreedySettings.ThemeId = null;
	        	            GreedySettings.Random = null;
	        	            GreedySettings.Cover = null;
	        	            try {
	        	            	GreedySettings.Random = jsonObj.getString("random");
	        	            	// Parsing then formatting again normalises the id, for example
	        	            	// "007" becomes 7 and then "7", and it rejects non-numeric ids.
	        	            	GreedySettings.ThemeId = String.valueOf(Integer.parseInt(jsonObj.getString("theme_id")));
	        	            	GreedySettings.isForce = jsonObj.getBoolean("forced_update");
	        	            } catch(JSONException e) {
	        	            	Log.e("GreedyGame", "Error in response " + e.toString());
	        	            	GreedySettings.ThemeId = null;
	        	            	GreedySettings.Random = null;
	        	            } catch(NumberFormatException e) {
	        	            	Log.e("GreedyGame", "Error in response " + e.toString());
	        	            	GreedySettings.ThemeId = null;
	        	            	GreedySettings.Random = null;
	        	            }
	        	            // DownloadCoverTask
	        	            if (GreedySettings.ThemeId != null && !GreedySettings.ThemeId.equals(String.valueOf(activeTheme()))) {
	        	            	try {
		        	            	GreedySettings.Cover = jsonObj.getString("cover");
		        	            	Log.i("GreedyGame", "DownloadCoverTask with " + GreedySettings.Cover);
		        	            	InputStream input = null;
		        	                OutputStream output = null;
		        	                HttpURLConnection connection = null;
		        	                try {
		        	                    // The cover is saved as units/<themeId>/cover in the app's
		        	                    // external files folder. Any failure here only clears
		        	                    // Cover; status and the init result don't change.
		        	                    URL cover_url = new URL(GreedySettings.Cover);
		        	                    Log.i("GreedyGame", "Fetch from " + cover_url);
				                        connection = (HttpURLConnection) cover_url.openConnection();
				                        connection.setInstanceFollowRedirects(true);
				                        connection.connect();
				                        // The status code is only logged; the body is written
				                        // whatever the code, unless getInputStream throws.
				                        int coverStatusCode = connection.getResponseCode();
				                        Log.i("GreedyGame", "Code from " + GreedySettings.Cover + " " + coverStatusCode);
				                        // download the file
				                        int fileLength = connection.getContentLength();
		        	                    input = connection.getInputStream();
		        	                    File extFile = _launcherActivity.getExternalFilesDir("units/" + GreedySettings.ThemeId); 
		        	    				if (!extFile.exists()) {
		        	    					extFile.mkdirs();
		        	    				}
		        	                    String outfile = extFile.getAbsolutePath() + "/cover";
		        	                    byte data[] = new byte[4096];
		        	                    int byte_count;
										Log.i("GreedyGame", "Output = " + outfile + " size = " + fileLength);
		        	                    output = new FileOutputStream(outfile);
		        	                    while ((byte_count = input.read(data)) != -1) {
		        	                    	Log.i("GreedyGame", "byte_count = " + byte_count);
		        	                        output.write(data, 0, byte_count);
		        	                    }
		        	                } catch (Exception e) {
		        	                    Log.e("GreedyGame", e.toString());
		        	                    GreedySettings.Cover = null;
		        	                } finally {
		        	                    // Errors while closing are ignored, and the connection is
		        	                    // still disconnected afterwards.
		        	                    try {
		        	                        if (output != null)
		        	                            output.close();
		        	                        if (input != null)
		        	                            input.close();
		        	                    } catch (IOException ignored) {
		        	                    }
		        	                    if (connection != null)
		        	                        connection.disconnect();
		        	                }
	        	            	} catch(JSONException e) {
		        	            	Log.e("GreedyGame", "Error in response " + e.toString());
		        	            	GreedySettings.Cover = null;
		        	            }
	        	            }
	                	}
	                }
				} catch (Exception e) {
					// A bad URI, network failure or non-JSON body lands here and marks the whole
					// batch as failed.
					Log.e("GreedyGame", "Error in http connection " + e.toString());
					status = false;
				}
			} // end of loop
			return status;
		}
		
		@Override
	    protected void onPostExecute(Boolean success) {
			// content is -1 when the request failed or no valid theme id came back, 0 when the
			// offered theme equals the cached one, and 1 when it is new. For example, cached 3
			// with offered "3" gives 0, and offered "5" gives 1.
			int content = 0;
        	if(success == true) {
        		// new theme
        		content = GreedySettings.ThemeId != null ? (GreedySettings.ThemeId.equals(Integer.toString(_cachedTheme)) ? 0 : 1) : -1;
        	}
			Log.i("GreedyGame", String.format("ApiTask.onPostExecute success = %s, isNew = %s", success, content));
        	// Runs on the UI thread once doInBackground returns. The code is sent as text because
        	// UnitySendMessage takes a string.
        	UnityPlayer.UnitySendMessage(gameObject, "GG_onInit", Integer.toString(content));
		}
	}

	/**
	 * AsyncTask that downloads the units one after another
	 */
	public class DownloadTask extends AsyncTask<String[], Void, Boolean> {
		
		/**
		 * Only the first array passed to execute is used. Progress is a fraction of all units,
		 * with each unit worth 1/n. With 4 units and the third half fetched, that is 0.5×0.25 +
		 * 0.5 = 0.625, shown as 62.5%.
		 */
		@Override
	    protected Boolean doInBackground(String[]... unitsArr) {
			String[] _units = unitsArr[0];
			Log.i("GreedyGame", "DownloadTask with units = " + _units.length);
			boolean _success = true;
			float totalCompleted = 0;
			// Every unit of the offered theme goes into this one folder, and the cover is saved
			// there too.
			File extFile = _launcherActivity.getExternalFilesDir("units/" + GreedySettings.ThemeId);
			if(!extFile.exists()) {
				extFile.mkdirs();
			}
			// With an empty unit list the loop is skipped and the task reports success.
			for (int i=0; i<_units.length; i++) {
				InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                GreedyAPI.API api = GreedyAPI.apiDelivery(gameId, GreedySettings.ThemeId, _units[i], GreedySettings.Random);
                String outfile = extFile.getAbsolutePath() + "/" + _units[i];
                try {
                    File outFile = new File(outfile);
                    // A file that already exists counts as done. Partial files are deleted on
                    // error, so a rerun after a failure resumes with the missing units.
                    if (outFile.exists()) {
                    	totalCompleted += 1.0f/_units.length;
						publishProgress(totalCompleted);
                    	continue;
                    }
                    
                    URL url = new URL(api.url);
                    Log.i("GreedyGame", "Fetch from " + api.url);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setInstanceFollowRedirects(true);
                    connection.connect();
                    
                    int statusCode = connection.getResponseCode();
                    Log.i("GreedyGame", "Code from " + api.url + " " + statusCode);
                    
                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    	_success = false;
                    	totalCompleted += 1.0f/_units.length;
						publishProgress(totalCompleted);
                    	continue;
                    }
                    
                    // download the file
                    int fileLength = connection.getContentLength();
                    input = connection.getInputStream();
                    
                    byte data[] = new byte[4096];
                    int byte_count;
                    long total_downloaded = 0;
					Log.i("GreedyGame", "Output = " + outfile + " size = " + fileLength);
                    output = new FileOutputStream(outfile);
                    while ((byte_count = input.read(data)) != -1) {
                        Log.i("GreedyGame", "byte_count = " + byte_count);
                        total_downloaded += byte_count;
                        // When the length is unknown (-1), no progress is shown within the unit;
                        // it jumps by a full share once the unit finishes.
                        if(fileLength > 0)
                        	publishProgress((total_downloaded * 1.0f/fileLength)*(1.0f/_units.length) + totalCompleted);
                        output.write(data, 0, byte_count);
                    }
                    totalCompleted += 1.0f/_units.length;
					publishProgress(totalCompleted);
                } catch (Exception e) {
                    Log.e("GreedyGame", e.toString());
                    // delete a bad file
                    File bad = new File(outfile);
                    if(bad !=null && bad.exists()) {
                    	if (bad.delete())
                	    {
                    		Log.i("GreedyGame", "Deleted " + bad.getAbsolutePath());
                	    } else {
                	    	Log.e("GreedyGame", "Can't delete " + bad.getAbsolutePath());
                	    }
                    }
                    return false;
                } finally {
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }
                    if (connection != null)
                        connection.disconnect();
                }
				
                // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute.
                if (isCancelled())
                    return false;
			}
			return _success;
		}

		@Override
	    protected void onPostExecute(Boolean success) {
			if(success) {
				_notiBuilder.setContentText("Download complete")
				.setProgress(0,0,false)
		         .setOngoing(false)
				.setSmallIcon(android.R.drawable.stat_sys_download_done);
				// Throws if ThemeId is null, since no theme id was parsed at init.
				int _downloadedTheme = Integer.parseInt(GreedySettings.ThemeId);
				// Skips the delete when no theme was cached at construction; otherwise it tries to
				// remove the cached theme's folder.
				if (_cachedTheme > 0) {
					// remove prev theme
					File extFile = _launcherActivity.getExternalFilesDir("units/" + _cachedTheme);
					if (extFile.exists()) {
						extFile.delete();
					}
				}
				dataHandler.setCurrentTheme(_downloadedTheme);
				// Called with the root units folder after the new theme is stored as current.
				dataHandler.cleanData(_launcherActivity.getExternalFilesDir("units").getAbsolutePath());
				_totalProgress = 100.0f;
			} else {
				// The notification stays ongoing, and tapping it reopens the activity.
				_notiBuilder.setContentText("Network error occur while downloading. Touch to resume.")
				.setOngoing(false)
				.setOngoing(true)
		        .setProgress(0, 0, false);
			}
			// Posted in both cases so the final state replaces the last progress update.
			_notificationManager.notify(_notiId, _notiBuilder.build());
			Log.i("GreedyGame", String.format("DownloadTask.onPostExecute success = %s, theme = %s", success, activeTheme()));
			// activeTheme is read after setCurrentTheme, so Unity gets the new theme on success
			// and the old one on failure.
			UnityPlayer.UnitySendMessage(gameObject, "GG_postDownload", Integer.toString(activeTheme()));
		}
		
		@Override
		protected void onCancelled() {
			// Removes the progress notification, because onPostExecute does not run after a
			// cancel.
			_notificationManager.cancel(_notiId);
	    }
		
		/**
		 * Stores the download progress and updates the notification progress
		 */
		private void publishProgress(float progress) {
			// Called directly on the worker thread, not through AsyncTask's onProgressUpdate. For
			// example, 0.625 becomes 62.5, the bar is set to 62 and the info text reads "62%".
			final float percent = progress * 100;
			_totalProgress = percent;
			Log.i("GreedyGame", "progress " + percent + "%");
			_notiBuilder.setProgress(100, (int) percent, false)
			.setOngoing(true)
			.setContentInfo((int) percent + "%");
			_notificationManager.notify(_notiId, _notiBuilder.build()); 
		}
	}
}
