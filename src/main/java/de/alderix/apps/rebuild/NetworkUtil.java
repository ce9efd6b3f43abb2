/*
 * Answers whether the device has a usable network and sends JSON bodies by HTTP POST, returning
 * the response text. Request bodies can be built from a string map wrapped under "payload". The
 * methods are static. INSTANCE and onReceive give an object that can be registered as a
 * BroadcastReceiver, though onReceive itself changes no state.
 */
package de.alderix.apps.rebuild;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for checking network availability and sending HTTP POST requests.
 */
public class NetworkUtil extends BroadcastReceiver
{

	/**
	 * Single shared receiver object; the static helpers do not need it.
	 */
	public static final NetworkUtil INSTANCE = new NetworkUtil();
	private static final String TAG = "de.alderix.apps.rebuild.NetworkUtil";
	private static final boolean LOG = false;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		if(extras != null)
		{
			ConnectivityManager conman = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
	}

	/**
	 * Below API 23 it asks whether the active NetworkInfo is connected; from 23 on it needs an
	 * active Network whose capabilities list Wi-Fi, Ethernet, Bluetooth or cellular transport.
	 */
	public static final boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean connected = false;

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			// getActiveNetworkInfo() is deprecated from API level 23 on
			NetworkInfo activeNetwork = conman.getActiveNetworkInfo();
			connected = ((activeNetwork == null) || (!activeNetwork.isConnected()))?false:true;
		}
		else
		{
			Network network = conman.getActiveNetwork();

			if(network != null)
			{
				NetworkCapabilities capabilities = conman.getNetworkCapabilities(network);

				// A network can vanish between the two calls, in which case capabilities come back
				// null and the device counts as offline.
				if(capabilities == null)
					return false;

				// A network whose capabilities list none of these four transports counts as
				// offline.
				connected = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || 
							capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
							capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
							capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
			}
			else
			{
				connected = false;
			}
		}

		return connected;
	}

	/**
	 * Creates a JSON request string by putting all entries of the map
	 * into a JSON object stored under the key "payload".
	 * 
	 * @param json the map to be transformed into a JSON object
	 * @return a JSON object represented as a string with enclosed payload
	 */
	public static String createJsonRequestObject(Map<String, String> json)
	{
		JSONObject jsonPayload = new JSONObject();
		JSONObject jsonRequest = new JSONObject();

		try
		{
			// Example: {"a":"1"} yields {"payload":{"a":"1"}}; a JSON error is printed and
			// whatever was built so far is returned.
			for(Map.Entry<String, String> entry : json.entrySet())
			{
				jsonPayload.put(entry.getKey(), entry.getValue());
			}

			// create JSON from map: payload = jsonObject
			jsonRequest.put("payload", jsonPayload);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return jsonRequest.toString();
	}

	/**
	 * Never throws: any failure, including error status codes where getInputStream throws, is
	 * logged and gives "". A null userAgent leaves the connection's default header.
	 */
	public static String httpPostRequest(String urlString, String request, String userAgent)
	{
		HttpURLConnection connection = null;
		OutputStreamWriter osw = null;
		BufferedReader reader = null;
		String result = "";

		try
		{
			Log.d(TAG, urlString + " ");
			Log.d(TAG, " " + request);

			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			
			if(userAgent != null)
				connection.setRequestProperty("User-Agent", userAgent);

			// Send the Post request
			osw = new OutputStreamWriter(connection.getOutputStream());
			osw.write(request);
			osw.flush();

			// Reading the response code completes the request after the body has been written and
			// flushed.
			Log.d(TAG, "post response code " + connection.getResponseCode() + " ");

			// Get the Response from the web-server
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			StringBuilder sb = new StringBuilder();

			while((line = reader.readLine()) != null)
			{
				// Line breaks are normalised to "\n", and a final newline is always added, which
				// JSON parsing ignores.
				sb.append(line + "\n");
			}

			result = sb.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.d(TAG, "error");
			result = "";
		}
		finally
		{
			// Cleanup errors are only logged, so they cannot replace the result computed above.
			try
			{
				if(osw != null)
					osw.close();
				if(reader != null)
					reader.close();
				connection.disconnect();
			}
			catch(Exception e)
			{
				Log.d(TAG, e.toString());
			}
		}

		Log.d(TAG, "RESPONSE POST " + result);

		return result;
	}
}
