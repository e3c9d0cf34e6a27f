package com.dorbevia.sollavo.net.notification_push;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.bdd.BddNotificationsPush;
import com.dorbevia.sollavo.misc.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Registers with GCM and keeps the token on the backend in step with the state stored in
 * BddNotificationsPush.
 */
public class NotificationPushHandler
{
	//=================================================================================================================
	//================================================= ATTRIBUTS DE CLASSES ==========================================
	//=================================================================================================================
	private Activity	_activity;

	/**
	 * Substitute you own sender ID here.
	 */
	protected String	SENDER_ID					= "YOUR_GCM_SENDER_ID";

	/**
	 * Des données d'enregistrement sont stockées ici.
	 */
	private String		_registeredId;
	private String		_currentAppVersion;

	private boolean		_deviceIsRegistered, _notificationIsEnable;

	/**
	 * Instance Google Cloud Messaging.
	 */
	private GoogleCloudMessaging	_gcm					= null;

	/**
	 * Request code given to the Play Services error dialog; the result comes back through the
	 * activity's onActivityResult.
	 */
	private static final int	PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	//=================================================================================================================
	//============================================== CONSTRUCTEURS DE CLASSES =========================================
	//=================================================================================================================
	public NotificationPushHandler(Activity activity)
	{
		_activity = activity;

		// Régupère les données d'enregistrement
		BddNotificationsPush bdd = new	BddNotificationsPush(_activity.getApplicationContext());
		bdd.open(true);
		_deviceIsRegistered = bdd.getNotificationIsRegistered();
		_notificationIsEnable = bdd.getNotificationIsEnable();
		_registeredId = bdd.getNotificationRegisteredId();
		String previousAppVersion = bdd.getPreviousAppVersion();
		_currentAppVersion = Helper.getAppVersion(_activity);
		bdd.close();
		
		// Check device for Play Services APK.
		// L'enregistrement ne s'effectura que si l'utilisateur l'a autoriser.
		if (_notificationIsEnable && (!_deviceIsRegistered || _registeredId.isEmpty() || !previousAppVersion.contentEquals(_currentAppVersion)))
		{
			// Registration runs only when notifications are enabled and the device is
			// unregistered, the stored ID is empty, or the app version has changed since the last
			// registration, since GCM IDs may change after an app update.
			if (checkPlayServices())
			{
				_gcm = GoogleCloudMessaging.getInstance(_activity);
				registerInBackground();
			}
		}
	}

	//=================================================================================================================
	//================================================ METHODES DE CLASSES ============================================
	//=================================================================================================================
	// ***************************** METHODES PUBLIQUES ******************************
	/**
	 * Effectue une vérification des service Google Play.
	 */
	public void onResume()
	{
		// The result is ignored, so onResume never starts a registration.
		checkPlayServices();
	}
	
	// ***************************** METHODES PRIVEES ******************************
	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_activity);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode,
						_activity, PLAY_SERVICES_RESOLUTION_REQUEST)
						.show();
			}
			else
			{
				Helper.logMe("NotificationPush", "This device is not supported - Google Play Services.");
			}
			// Returns false both when a recovery dialog is shown and when the device is
			// unsupported.
			return false;
		}
		return true;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration state and the app version in the
	 * notifications database.
	 */
	private void registerInBackground()
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				String msg = "";
				String id = "";
				try
				{
					if (_gcm == null)
					{
						_gcm = GoogleCloudMessaging.getInstance(_activity.getApplicationContext());
					}
					id = _gcm.register(SENDER_ID);
					_deviceIsRegistered = true;
					
					// Régupère les données d'enregistrement
					BddNotificationsPush bdd = new	BddNotificationsPush(_activity.getApplicationContext());
					bdd.open(false);
					// Only an ID that differs from the stored one is sent: the stored ID is deleted
					// on the backend first, then the new ID is posted. _registeredId is the value
					// read at construction and is not updated here.
					if(!_registeredId.isEmpty() && !_registeredId.contentEquals(id))
					{
						// Ici c'est le cas où l'on se désenregistre.
						postRegisteredIdOnBackend(id, false);
					}
					if(_registeredId.isEmpty() || !_registeredId.contentEquals(id))
					{
						// Ici c'est le cas où l'on s'enregistre si la notification est activé
						postRegisteredIdOnBackend(id, true);
					}
					
					// The state and app version are saved only after register() succeeds. An
					// IOException skips them, so the next construction retries.
					bdd.setNotificationRegisteredState(_deviceIsRegistered);
					bdd.setPreviousAppVersion(_currentAppVersion);
					bdd.close();
					
					Helper.logMe("NotificationPush", "Current Device's Registration ID is: "	+ msg);
				}
				catch (IOException ex)
				{
					msg = "Error :" + ex.getMessage();
				}
				// An empty string is returned on failure; onPostExecute ignores the result either
				// way.
				return id;
			}

			@Override
			protected void onPostExecute(String msg)
			{}
		}.execute();
	}
	
	/** Cette méthode est charger d'envoyer ou de supprimer les données du device sur le backend.
	 * @param id
	 * @param register
	 */
	public void postRegisteredIdOnBackend(String id, boolean register)
	{
		try
		{
			BddNotificationsPush bdd = new	BddNotificationsPush(_activity.getApplicationContext());
			bdd.open(true);
			
			try
			{
				// Prépare la requête HTTP.
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = null;
				
				if(register)
				{
					HttpPost httppost = new HttpPost(_activity.getString(R.string.notificationRegisterUrl));
	
					// Add your data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					// The backend expects a form body with the token and a "type" field.
					nameValuePairs.add(new BasicNameValuePair("token", id));
					// Envoi le type "android" au backend.
					nameValuePairs.add(new BasicNameValuePair("type", "android"));
					
					// Exécution de l'envoi
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					response = httpclient.execute(httppost);
				}
				else
				{
					// The unregister URL is a format string filled with the stored _registeredId;
					// the id argument is not used on this path.
					String urlUnregister = String.format(_activity.getString(R.string.notificationUnregisterUrl), _registeredId);
					HttpDelete httpdelete = new HttpDelete(urlUnregister);
					// Exécution de la suppression
					response = httpclient.execute(httpdelete);
				}
				
				int statusCode = response.getStatusLine().getStatusCode();
				
				// Only status 200 changes the stored ID: register stores id, and unregister clears
				// it to an empty string. Any other status leaves it unchanged.
				switch (statusCode)
				{
				// 200: requête acceptée par le backend
				case HttpStatus.SC_OK:
					HttpEntity entity = response.getEntity();
					if(register)
					{
						bdd.setNotificationRegisteredId(id);
					}
					else
					{
						bdd.setNotificationRegisteredId("");
					}
					if (entity != null)
					{
						String responseBody = EntityUtils.toString(entity);
						Helper.logMe("NotificationPush", responseBody);
					}
					Helper.logMe("NotificationPush", "token has been sent");
					break;
				}
				// Releases the connection, also when the response was not read.
				httpclient.getConnectionManager().shutdown();
			}
			catch (ClientProtocolException e1)
			{
				e1.printStackTrace();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}

			bdd.close();
		}
		catch (Exception e)
		{
			// Any other failure, including opening the database, is only printed and never
			// rethrown.
			e.printStackTrace();
		}
	}
}
