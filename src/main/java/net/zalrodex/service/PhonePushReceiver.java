/*
 * Polls the server for a push message each time the alarm broadcast arrives. onReceive builds a
 * GET URL from the last stored sq_push and the member key, then calls request on a new thread.
 * When the JSON reply has a non-empty sq_push and message, it shows a notification and stores that
 * sq_push for the next poll. request is a small HTTP helper: it sends a GET when data is null and
 * a url-encoded POST otherwise, and returns the body or null on any failure.
 */
package net.zalrodex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.zalrodex.android.MainActivity;
import net.zalrodex.util.NTHConfig;
import net.zalrodex.util.NTHNotification;

import org.json.JSONObject;

public class PhonePushReceiver extends BroadcastReceiver {
	private NTHConfig cfg;
	private Context cntxt;

    @Override
    public void onReceive(Context context, Intent intent) {
	    this.cntxt = context;
	    this.cfg = new NTHConfig(this.cntxt);
	    try{
	    	new Thread(){
			    public void run(){
		    		try {
	            		// The stored sq_push goes into the query unencoded, while the member key
	            		// is URL-encoded with the one-argument encoder.
	            		String url = MainActivity.URL + "/app.push.php?sq_push="+cfg.getEnt("sq_push")+"&memberKey="+URLEncoder.encode(cfg.getMemberKey());
	            		String response = request(url, null);
	            		Log.d("NINTH_DEV", "Push URL : " + url);
	            		// request returns null on any failure, so that poll does nothing.
	            		if(response != null) {
	            			JSONObject jsonObj = new JSONObject(response);
		            		String sqPush = jsonObj.getString("sq_push");
		            		String message = jsonObj.getString("message");
		            		Log.d("NINTH_DEV", "sqPush : " + sqPush);
		            		// sq_push is saved only after a notification is shown, so an empty
		            		// message leaves the old value to be sent again next time.
		            		if(sqPush != null && !sqPush.equals("") && message != null && !message.equals("")) {
		            			NTHNotification.show(cntxt, message);
		            			cfg.set("sq_push", sqPush);
		            		}
	            		}
		    		}catch(Exception e) {
		    			e.printStackTrace();
		    		}
	            }
			}.start();
    	}catch(Exception e) {
			e.printStackTrace();
		}
    }
    public static String request(String urlString, HashMap<String, String> data){
    	String str = null;
    	Log.d("NINTH_DEV", "Request : " +urlString);
    	HttpURLConnection connection = null;
    	try{
    		URL url = new URL(urlString);
    		connection = (HttpURLConnection)url.openConnection();
    		connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			
			if(data != null){
				String param = "";
				
				// Builds the form body with a leading "&" before each pair; for example, {a: "x
				// y"} becomes "&a=x+y". Values are encoded as UTF-8 but keys are not.
				for(Iterator<Map.Entry<String, String>> iter = data.entrySet().iterator(); iter.hasNext();){
					Map.Entry<String, String> mEntry = iter.next();
				
					String val = "";
					// A null value is sent as an empty string.
					if (mEntry.getValue()!=null) {
						val = mEntry.getValue();
					}
					param	+= "&"+mEntry.getKey()+"="+URLEncoder.encode(val,"UTF-8");
				}
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The body is all ASCII after encoding, so its byte count matches what writeBytes
				// writes.
				connection.setRequestProperty("Content-Length",Integer.toString(param.getBytes().length));
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			    wr.writeBytes(param);
			    wr.flush();
			    wr.close();
			} else {
				connection.setRequestMethod("GET");
			}
		       
			// HttpURLConnection throws here for HTTP error statuses, so those also return null.
			InputStream is = connection.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			StringBuffer response = new StringBuffer(); 
			while((line = rd.readLine()) != null) {
				response.append(line);
				// readLine strips line endings, so each line is re-terminated with '\n'; for
				// example, "a\r\nb" comes back as "a\nb\n".
				response.append('\n');
			}
			rd.close();
			
			Log.d("NINTH_DEV", "Response : "+response.toString());
			str = response.toString();
			
    	}catch(Exception e){
    		e.printStackTrace();
    		str = null;
    	} finally {
			if (connection != null){
				// Runs on success and failure alike.
				connection.disconnect();
			}
        }
		return str;
    }
}
