package de.norlalin.htd.android.lib.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.norlalin.htd.android.lib.AppHelper;
import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.DatabaseHelper;

/**
 * Singleton helper for notifications
 */
public class NotificationHelper
{

	/**
	 * Lazily created singleton on the application context; made anew when the application changes.
	 */
	private static NotificationHelper instance = null;
	private static String logTag = "NotificationHandler";
	private Context context = null;

	private NotificationHelper(Context c)
	{
		context = c;
	}

	/**
	 * Liefert die einzige Instanz der Notification Klasse
	 * 
	 * @param c
	 *            Context
	 */
	public static NotificationHelper getInstance(Context c)
	{
		if (instance == null || instance.context != c.getApplicationContext())
		{
			instance = new NotificationHelper(c.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * aktualisiere Ticket- und Informations Meldung
	 * 
	 * @param tickerText
	 *            String
	 */
	public void update(String tickerText)
	{
		// Each notification is posted or cancelled on its own, based on its current count.
		updateTickets(tickerText);
		updateMessages(tickerText);
	}
	
	/**
	 * aktualisiere Informations Meldung
	 * 
	 * @param tickerText
	 *            String
	 */

	public void updateMessages(String tickerText)
	{
		SharedPreferences prefs = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
		int rc = -1;
		SharedPreferences.Editor editor = prefs.edit();

		if ((prefs.getInt("NOTI_NUM_UNREAD_MESSAGES", -1)) == -1)
		{
			editor.putInt("NOTI_NUM_UNREAD_MESSAGES", 0);
			editor.commit();
		}

		// The count is stored under NOTI_NUM_UNREAD_MESSAGES in the HTD preferences before the
		// notification is updated.
		rc = DatabaseHelper.getInstance(context).getMessages(true).size();

		editor.putInt("NOTI_NUM_UNREAD_MESSAGES", rc);
		editor.commit();

		String contentText = "";

		// One message uses the singular text. Three give "3 " followed by the plural text. Zero
		// cancels the notification.
		if (rc == 1)
		{
			contentText = context.getString(R.string.notify_eine_nachricht);
		}
		else if (rc > 0)
		{
			contentText = rc + " " + context.getString(R.string.notify_nachrichten);
		}
		if (rc > 0)
		{
			Bundle bundle = new Bundle();
			bundle.putString("url", AppHelper.getServerUrl());
			// Tells HTDActivity which fragment to open when the notification is tapped: 3 the
			// message list (AppHelper.createFragment). Tickets use 2.
			bundle.putInt("startWithFragment", 3);
			// Fixed ids keep the message and ticket notifications apart. The cancel methods must
			// use the same ids.
			showNotification(tickerText, bundle, contentText, 19023406);
		}
		else
		{
			cancelMessages();
		}
	}

	/**
	 * aktualisiere aktiv Tickets Meldung
	 * 
	 * @param tickerText
	 *            String
	 */
	public void updateTickets(String tickerText)
	{
		SharedPreferences prefs = context.getSharedPreferences("HTD", Context.MODE_PRIVATE);
		int rc = -1;
		SharedPreferences.Editor editor = prefs.edit();
		if ((prefs.getInt("NOTI_NUM_ACTIVE_TICKETS", -1)) == -1)
		{
			editor.putInt("NOTI_NUM_ACTIVE_TICKETS", 0);
			editor.commit();
		}

		rc = DatabaseHelper.getInstance(context).getActiveTickets().size();

		editor.putInt("NOTI_NUM_ACTIVE_TICKETS", rc);
		editor.commit();

		String contentText = "";

		if (rc == 1)
		{
			contentText = context.getString(R.string.notify_ein_ticket);
		}
		else if (rc > 0)
		{
			contentText = rc + " " + context.getString(R.string.notify_aktuelle_tickets);
		}
		if (rc > 0)
		{
			Bundle bundle = new Bundle();
			bundle.putString("url", AppHelper.getServerUrl());
			bundle.putInt("startWithFragment", 2);
			showNotification(tickerText, bundle, contentText, 19690206);
		}
		else
		{
			cancelTickets();
		}
	}

	private void showNotification(String tickerText, Bundle data, String contentText, int id)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null)
		{
			Intent intent = new Intent(context.getApplicationContext(), HTDActivity.class);
			intent.putExtras(data);
			intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// Together with SINGLE_TOP, this reuses an existing HTDActivity on top of the stack
			// instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The notification id doubles as request code. This gives each notification its own
			// PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the other's extras.
			PendingIntent pd = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification not = new NotificationCompat.Builder(context).setTicker(tickerText)
					.setSmallIcon(R.drawable.ht_logo).setContentTitle(context.getString(R.string.title_HT))
					.setContentText(contentText).setWhen(System.currentTimeMillis()).setContentIntent(pd).build();
			not.flags = not.flags | 0x8000000;
			nm.notify(id, not);
			Log.d(logTag, "updated19690206");
		}
	}

	/**
	 * Stoppe Nachrichtenmeldung
	 */
	public void cancelMessages()
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null)
		{
			int id = 19023406;
			nm.cancel(id);
		}
	}

	/**
	 * Stoppe Ticketmeldung
	 */
	public void cancelTickets()
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null)
		{
			int id = 19690206;
			nm.cancel(id);
		}
	}

}
