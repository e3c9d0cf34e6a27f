package com.dorbevia.sollavo.net.notification_push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorbevia.sollavo.activity.ActivityMenu;
import com.dorbevia.sollavo.activity.ActivityShopInfo;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.JsonParserBase;
import com.dorbevia.sollavo.data.ProxyUnityToEclispe;
import com.dorbevia.sollavo.data.bdd.BddMap;
import com.dorbevia.sollavo.data.bdd.BddNotificationsPush;
import com.dorbevia.sollavo.misc.GoogleAnalyticsHelper;
import com.dorbevia.sollavo.misc.Helper;
import com.dorbevia.sollavo.model.DestinationLightItem;
import com.dorbevia.sollavo.model.NotificationItem;

import java.io.File;

/**
 * Traité le contenu du message envoyé depuis le google cloud
 *
 */
public class NotificationIntentService extends IntentService
{
	//=================================================================================================================
	//================================================= ATTRIBUTS DE CLASSES ==========================================
	//=================================================================================================================
	public static final int		NOTIFICATION_ID	= 1;
	/**
	 * Both fields are reassigned on every sendNotification call.
	 */
	private NotificationManager	_notificationManager;
	private Tracker				_tracker;

	private static final String	TAG				= "NotificationIntentService";

	//=================================================================================================================
	//============================================== CONSTRUCTEURS DE CLASSES =========================================
	//=================================================================================================================
	public NotificationIntentService()
	{
		super("NotificationIntentService");
	}

	//=================================================================================================================
	//================================================ METHODES DE CLASSES ============================================
	//=================================================================================================================
	// ***************************** METHODES PUBLIQUES ******************************
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// verification si l'affitchage des notifications est activé
		BddNotificationsPush bdd = new BddNotificationsPush(this.getApplicationContext());
		// The on/off setting is read from the database on each intent. When it is disabled,
		// nothing is parsed or shown.
		bdd.open(true);
		boolean isEnable = bdd.getNotificationIsEnable();
		bdd.close();

		if (isEnable)
		{
			Bundle extras = intent.getExtras();
			Helper.logMe(TAG, "Notification Data Json :" + extras.getString("message"));
			
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
						// The getMessageType() intent parameter must be the intent you
						// received
						// in your BroadcastReceiver.
			String messageType = gcm.getMessageType(intent);

			// Only non-empty extras are handled. Send errors and deleted-message reports show the
			// raw extras, while regular messages show their "message" text.
			if (!extras.isEmpty())
			{
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
				{
					sendNotification("Send error: " + extras.toString());
				}
				else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
				{
					sendNotification("Deleted messages on server: " + extras.toString());
					// If it's a regular GCM message, do some work.
				}
				else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
				{
					Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
					// Post notification of received message.

					sendNotification(extras.getString("message"));
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		NotificationBroadcastReceiver.completeWakefulIntent(intent);
	}

	// ***************************** METHODES PRIVEES ******************************	
	/**
	 * Affiche la notification GCM et prépare l'objet "PendingIntent" qui ouvre
	 * ActivityMenu lorsque l'utilisateur touche la notification.
	 * @param msg message à afficher dans la notification
	 */
	private void sendNotification(String msg)
	{
		
			// prépare la notification
		try
		{
			// The launcher icon is scaled below to the platform's large-icon size before it is
			// used.
			int widthSize = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
			int heightSize = getResources().getDimensionPixelSize( android.R.dimen.notification_large_icon_height);
			
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			
			_notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	
			Intent intent = new Intent(this, ActivityMenu.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// prépare l'objet Notification et la PendingIntent (vers ActivityMenu)
			bitmap = Bitmap.createScaledBitmap(bitmap, widthSize, heightSize, false);
			
			// Touching the notification opens ActivityMenu in a new task. Request code 0 and no
			// PendingIntent flag are used for every notification.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
			
			// Auto-cancel removes the notification once it is touched. The default vibration and
			// sound are used.
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.notification)
					.setLargeIcon(bitmap)
					.setContentTitle(getString(R.string.notification_title))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
					.setContentText(msg)
					.setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
				
			mBuilder.setContentIntent(contentIntent);
			// Because NOTIFICATION_ID is fixed, each new notification replaces the one still
			// shown.
			_notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		
		
			// Ga
			if(Helper.IsAppOnBackground)
			{
				// Get tracker.
				_tracker = null;
				// The analytics event is sent only while the app is in the background. The
				// application must be a GoogleAnalyticsHelper; if the cast fails, the error is
				// printed and the event is skipped.
				try
				{
					_tracker = ((GoogleAnalyticsHelper) this.getApplication()).getTracker();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
				
				// Send an event.
				if(_tracker != null)
				{
					_tracker.send(new HitBuilders.EventBuilder()
						.setCategory(this.getString(R.string.ga_category_event))
						.setLabel(this.getString(R.string.ga_fragment_notification_service))
						.build());
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while building or posting is only printed, and in that case no
			// notification appears.
			e.printStackTrace();
		}
	}

	/**Prépare l'objet Intent correspondant pour effectuer l'affichage du shop depuis le lien dans la notification.
	 * @param notificationData données de la notification, dont l'identifiant de la destination
	 * @param destinationId reçoit l'identifiant de la destination trouvée
	 * @return l'Intent vers ActivityShopInfo, ou null si la destination est introuvable
	 */
	private Intent getShopIntent(NotificationItem notificationData, int[] destinationId)
	{
		// Returns null when the map database has no destination for the id. destinationId[0] is
		// written only on success, so the caller's array must hold at least one element.
		Intent intentTemp = new Intent(this, ActivityShopInfo.class);
		
		String destinationPath = "";
		boolean loadFromAsset = false;
		
		// Récupération de la destination associe aux données envoyé par push.
		BddMap bddMap = new BddMap(getApplicationContext());
		bddMap.open(true);
		
		DestinationLightItem destination = bddMap.getDestinationById(notificationData.getId());
		bddMap.close();
     
		if (destination != null)
		{
			// The asset path is relative. The external path is absolute and uses a dot-prefixed
			// folder. For example, id 42 gives "<external storage>/.<DESTINATIONS_FOLDER>/42".
			if (ProxyUnityToEclispe.Instance().isLoadFromAssetIsRequire())
			{
				loadFromAsset = true;
				destinationPath = JsonParserBase.DESTINATIONS_FOLDER + File.separatorChar + destination.getId();
			}
			else
			{
				loadFromAsset = false;

				destinationPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar;
				destinationPath += "." + JsonParserBase.DESTINATIONS_FOLDER + File.separatorChar	+ destination.getId();
			}
			
			intentTemp.putExtra("loadFromAsset", loadFromAsset);
			intentTemp.putExtra("destinationPath", destinationPath);
			intentTemp.putExtra("destinationId", destination.getId());
			
			// A new int array is zero-filled, so left and top are always 0.
			int[] screenLocation = new int[2];
			intentTemp.putExtra("left", screenLocation[0]);
			intentTemp.putExtra("top", screenLocation[1]);
	
			destinationId[0] = destination.getId();
		}
		else
		{
			intentTemp = null;
		}
	
		return intentTemp;
	}
}
