/*
 * Checks a server for a newer build of the running app, asks the user whether to update, downloads
 * the package with a progress dialog, and starts the installer only if the download's package name
 * and signers match the installed app. checkNewVersion fetches a media list and then a
 * '@'-separated version record on a background thread, and posts it to mHandler. mHandler runs on
 * the thread that created this object and drives the dialogs and install. Download progress and
 * results also reach it as messages. jump() ends the flow without installing, and is also called
 * by a 5-second watchdog if no message has arrived by then.
 */
package com.wh.version;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrivia.espwifidabt.CapacitorApp;
import com.belrivia.espwifidabt.R;
import com.wh.util.ActivityUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class VersionEntry {
	private final String TAG = "VersionEntry";
	private String MEDIA_KEY = "mName";
	private String MEDIA_VALUE = "Yar_T8_Version";
	/**
	 * Set by the handler on any message; the watchdog in checkTimeOut reads it to decide whether
	 * to call jump.
	 */
	private boolean isSuccess = false;
	private Context mContext;
	private String frist_half_url = CapacitorApp.SERVER_BASE;
	private final String URL_VERSION = CapacitorApp.SERVER_BASE + "/UpdateServer/interface_noScreen/mediaList.html";
	private Dialog progressDialog;
	private TextView tv;
	/**
	 * Last percentage posted; kept across downloads so only changes are sent, at most about 101
	 * messages per download.
	 */
	private int lastProgress;
    /**
     * Written on the main thread by the progress dialog's dismiss listener and read by the
     * download thread after each chunk, hence volatile.
     */
    private volatile boolean cancelDownload;
	private ProgressBar progressBar;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(android.os.Message msg) {
			isSuccess = true;
			if (msg.what == 2) {
				String file_content = (String) msg.obj;
				try {
					// versionCode@version@size@url@body
					String[] file_info = file_content.split("@");
					if(getVersionCode() < Integer.parseInt(file_info[0].trim())){
						String version = file_info[1];
						String size = file_info[2];
						String url = file_info[3];
						String body = file_info[4];
						showUpdateConfirmDialog(version, size, url, body);
					}else{
						jump();
					}
				} catch (Exception e) {
					e.printStackTrace();
					jump();
				}
			} else if (msg.what == 3) {
				jump();
			} else if (msg.what == 4) {
				// Dismissing also fires the dismiss listener and sets cancelDownload, which no
				// longer matters because the download thread has finished.
				progressDialog.dismiss();
				Log.d(TAG,"Install apk.");
				String path = (String) msg.obj;
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
				ActivityUtils.startActivity(intent);
			}else if(msg.what == 5){
				progressDialog.dismiss();
				jump();
			}else if(msg.what == 6){
				progressBar.setProgress(msg.arg1);
				tv.setText(msg.arg1 + "%");
			}
		};
	};

	public VersionEntry(Context context) {
		mContext = context;
	}

	/**
	 * Starts the watchdog before the request, so the 5 seconds cover the whole lookup; a non-200
	 * status or any exception posts nothing, leaving jump to the watchdog.
	 */
	public void checkNewVersion() {
		new Thread() {
			public void run() {
				try {
					checkTimeOut();
					Log.d(TAG, "checkNewVersion thread is called !");
					Uri uri = Uri.parse(URL_VERSION).buildUpon()
							.appendQueryParameter(MEDIA_KEY, MEDIA_VALUE).build();
					String url = uri.toString();
                    Log.d(TAG,"uri = " + url);
					HttpGet httpGet = new HttpGet(url);
					HttpResponse response;
					response = new DefaultHttpClient().execute(httpGet);
					if (response.getStatusLine().getStatusCode() == 200) {
						String result = EntityUtils.toString(response.getEntity());
						JSONArray array = new JSONArray(result);
						// getString coerces the first element to text, so it parses whether the
						// server sends a nested object or a JSON string.
						String media = array.getString(0);
						JSONObject mediaObject = new JSONObject(media);
						String path = mediaObject.getString("mPath");
						// mPath is joined to the server base with no separator added.
						String file_str = frist_half_url + path;
						String file_content = getServerDocumentContent(file_str);
						Message msg = new Message();
						msg.what = 2;
						msg.obj = file_content;
						mHandler.sendMessage(msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG,"checkNewVersion is fail !");
				}

			};
		}.start();
	}

	private void showUpdateConfirmDialog(String new_version, String size, final String url, String body) {
		final Dialog dialog = new Dialog(mContext, R.style.popupDialog);
		dialog.setContentView(R.layout.dialog_dowm_app);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		String body_str = "";
		String[] strs = body.split("#");
		// Each '#' becomes a line break: "Fixes#New UI" shows as "Fixes\nNew UI\n".
		for(String str : strs){
			body_str = body_str + str + "\n";
		}
		TextView tV_new_version = (TextView) dialog.findViewById(R.id.wel_new_verson);
		TextView tV_size = (TextView) dialog.findViewById(R.id.wel_app_size);
		TextView tV_body = (TextView) dialog.findViewById(R.id.wel_body);
		Button btn_cancle = (Button) dialog.findViewById(R.id.wel_dialog_btn_cancel);
		Button btn_ok = (Button) dialog.findViewById(R.id.wel_dialog_btn_ok);
		tV_new_version.setText(new_version);
		tV_size.setText(size);
		tV_body.setText(body_str);
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				jump();
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The confirm dialog stays open under the progress dialog, and each tap starts
				// another download.
				downloadNewVersion(url);	
			}
		});
	
	}

	private void downloadNewVersion(final String urlString) {
        cancelDownload = false; // 上次的进度框关闭时置了取消标志
        progressDialog = new Dialog(mContext,R.style.popupDialog);
        progressDialog.setContentView(R.layout.dialog_progress_verson);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        progressBar = (ProgressBar) progressDialog.findViewById(R.id.progress_verson);
        tv = (TextView) progressDialog.findViewById(R.id.tv);
        progressBar.setProgress(0);
        // Any dismissal, by the back key or by the handler on codes 4 and 5, sets the flag that
        // stops the read loop.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelDownload = true;
            }
        });

		new Thread() {
			public void run() {
				HttpURLConnection urlConnection =  null;
				InputStream in = null;
				OutputStream out = null;
				try {
					URL url = new URL(urlString);
					urlConnection = (HttpURLConnection) url.openConnection();
					// Asking for an uncompressed body keeps getContentLength equal to the bytes
					// read, so the percentage is meaningful.
					urlConnection.setRequestProperty("Accept-Encoding", "identity");
					urlConnection.setReadTimeout(10*1000);
					urlConnection.setConnectTimeout(10*1000);
					in = urlConnection.getInputStream();
					// Returns -1 when the length is unknown; progress then stays at 0.
					int max = urlConnection.getContentLength();
					if(!new File("/mnt/sdcard/yar").exists()){
						new File("/mnt/sdcard/yar").mkdirs();
					}
					// Fixed path, so each download overwrites the previous file.
					String path = "/mnt/sdcard/yar/yar_t8.apk";
					File file = new File(path);
					out = new FileOutputStream(file);
					int count = 0;
					int numRead = 0;
                    byte[] buffer = new byte[1024];
					while((numRead = in.read(buffer)) != -1){
						if (cancelDownload) {
                            throw new CancelException();
                        }
						out.write(buffer, 0, numRead);
						count += numRead;
                        // Example: 512000 of 1024000 bytes gives 0.5 × 100 = 50.
                        int progress = max > 0 ? (int) ((float) count / max * 100) : 0;
                        if (lastProgress != progress) {
                            lastProgress = progress;
                            Message msg = new Message();
							msg.what = 6;
							msg.arg1 = progress;
							mHandler.sendMessage(msg);
                        }
					}
                    out.flush();
                    out.close();
                    in.close();
					// Rejects a package whose name differs from this app's or whose signer set
					// differs from the installed one; the file is deleted and code 5 reports the
					// failure.
					if (!hasSameSignature(path)) {
						Log.d(TAG, "Downloaded apk signature does not match.");
						file.delete();
						mHandler.sendEmptyMessage(5);
						return;
					}
					Message msg = new Message();
					msg.what = 4;
					msg.obj = path;
					mHandler.sendMessage(msg);
				} catch (CancelException ce){
					ce.printStackTrace();
                    cancelDownload = false;
				}catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(5);
				} finally {
					// Covers the exception paths, where the streams were not yet closed.
					try {
						if (out != null) out.close();
						if (in != null) in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (urlConnection != null) urlConnection.disconnect();
				}
			}
		}.start();
	}

	/**
	 * Runs on its own thread: after 5 seconds it calls jump unless a handler message has already
	 * set isSuccess.
	 */
	protected void checkTimeOut() {
		new Thread() {
			public void run() {
				try {
					sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (isSuccess == true) {
					return;
				}
				jump();
			};
		}.start();
	}

	/**
	 * Reached on the watchdog thread as well as on the handler's thread; here it only logs.
	 */
	protected synchronized void jump() {
		Log.e(TAG, "This is jump !");
	}

	/**
	 * Returns 0 if the package lookup fails, so any positive server version code then offers an
	 * update.
	 */
	private int getVersionCode() {
		PackageManager manager = mContext.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(mContext.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private boolean hasSameSignature(String apkPath) {
		PackageManager manager = mContext.getPackageManager();
		PackageInfo archive = manager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = manager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signer arrays element by element, in order.
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns an empty string if the package lookup fails.
	 */
	private String getVersionName() {
		PackageManager manager = mContext.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(mContext.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Reads the body as GB2312 and joins the lines with their breaks removed. It returns null on
	 * an IOException, which makes the handler's split throw and call jump.
	 */
	private String getServerDocumentContent(String url) {
    	try {
        URL server_url = new URL(url);  
		HttpURLConnection connection = (HttpURLConnection)server_url.openConnection();  
		connection.setConnectTimeout(60000);  
		connection.setReadTimeout(60000);  
		InputStream is=connection.getInputStream(); 
        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"GB2312"));  
        StringBuffer stringBuffer = new StringBuffer();  
        String str = null;  
        
        while((str = reader.readLine()) != null){  
            stringBuffer.append(str);  
        }  
        reader.close();
        connection.disconnect();
        return stringBuffer.toString();
    	} catch (IOException e) {  
            e.printStackTrace();  
            return null;
        } 
	}

	private void install(String apkNmae) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Resolves the name against the external storage root and opens it with the package
		// installer.
		File file = new File(Environment.getExternalStorageDirectory(), apkNmae);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		ActivityUtils.startActivity(intent);
	}
	
	/**
	 * Lets the read loop tell a user cancellation apart from a network or file error.
	 */
	private class CancelException extends Exception{
        public CancelException() {
            super();
        }
    }
}
