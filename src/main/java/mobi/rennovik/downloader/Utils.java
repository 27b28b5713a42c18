/*
 * Static helpers for the app's screens: checking external storage, turning byte counts and
 * timestamps into display text, reading the app's own version, opening a store page through a
 * market: URI, composing emails through intents, and showing or removing a persistent status-bar
 * notification. The methods keep no state and work only through the Context they are given.
 * enableNotification and disableNotification share notification id 0, so the second removes what
 * the first posted.
 */
package mobi.rennovik.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	/**
	 * True only when the state is exactly MEDIA_MOUNTED, so storage mounted read-only counts as
	 * not mounted.
	 */
	public static boolean isSDCardMounted() {
		String status= Environment.getExternalStorageState();
		return status.equals(Environment.MEDIA_MOUNTED);
	}
	/**
	 * Picks the largest unit the size reaches, dividing in steps of 1024 and keeping one decimal
	 * place. For example, 1536 gives "1.5 KB" and 3221225472 gives "3.0 GB". Anything below 1 MB,
	 * including 0, is shown in KB, so 0 gives "0.0 KB".
	 */
	public static String formatSize(long size){
		// 1024*1024*1024 is 1073741824, which still fits in an int before it is widened to long.
		long GB = 1024*1024*1024;
		long MB = 1024*1024;
		long KB = 1024;
		String result = "";
		
		if (size >= GB) {
			result = formatDecimal((double)size/GB,1) + " GB";
		} else if (size >= MB ) {
			result = formatDecimal((double)size/MB,1) + " MB";
		} else if (size < MB ) {
			result = formatDecimal((double)size/KB,1) + " KB";
		}
		return result;
	}
	/**
	 * Rounds the exact binary value of d, with ties going toward zero. formatDecimal(1.25, 1)
	 * gives "1.2", while formatDecimal(1.26, 1) gives "1.3".
	 */
	public static String formatDecimal(double d, int precision) {
		return new BigDecimal(d).setScale(precision,BigDecimal.ROUND_HALF_DOWN).toString();
	}
	/**
	 * date is in milliseconds since the epoch and is formatted as year-month-day in the device's
	 * default time zone; 0 gives "1970-01-01" when that zone is UTC.
	 */
	public static String formatDate(long date) {
		Date d = new Date(date);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(d);
	}
	
	/**
	 * A package name is appended to this prefix to build a store details URI.
	 */
	public static String getMarketURLPrefix() {
		return "market://details?id=";
	}
	
	/**
	 * Opens the store page for this app's own package. If starting the activity throws, for
	 * example because no app handles the URI, nothing happens.
	 */
	public static void gotoMarket(Context context) {
		try {
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getMarketURLPrefix()
	        		+ context.getPackageName()));
	        context.startActivity(intent);
	    } catch(Exception e) {
	    }
	}
	
	/**
	 * Same as the method above, but for any package name pkg.
	 */
	public static void gotoMarket(Context context,String pkg) {
		try {
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getMarketURLPrefix()
	        		+ pkg));
	        context.startActivity(intent);
	    } catch(Exception e) {
	    }
	}
	
	/**
	 * Returns 1 when the package lookup throws, so callers always get a number.
	 */
	public static int getCurrentVersionCode(Context context) {
		PackageManager manager = context.getPackageManager();
		String packageName = context.getPackageName();
		PackageInfo info;
		int versionCode= 1;
		try {
			info = manager.getPackageInfo(packageName, 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}
	/**
	 * Falls back to an empty string when the lookup throws.
	 */
	public static String getCurrentVersionName(Context context) {
		PackageManager manager = context.getPackageManager();
		String packageName = context.getPackageName();
		String versionName = "";
		PackageInfo info;
		try {
			info = manager.getPackageInfo(packageName, 0);
			versionName = info.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}
	
	/**
	 * Opens a mail composer for the support address with the subject "<app name> v-<version name>
	 * <feedback label>". Any exception, such as no app handling mailto, is ignored.
	 */
	public static void sendFeedback(Context context) {
		try {
			Intent feedback = new Intent(Intent.ACTION_SENDTO);
            feedback.setData(Uri.parse("mailto:support@mail.example"));
            feedback.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) 
            		+ " v-" + getCurrentVersionName(context)
            		+ " " + context.getString(R.string.setting_feedback));
            context.startActivity(feedback);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Posts an ongoing notification that the user cannot clear and that opens MainActivity when
	 * tapped. It stays until disableNotification cancels the same id 0.
	 */
	public static void enableNotification(Context context) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);
		Notification notification = new Notification();
		notification.icon = R.drawable.icon;
		notification.when = System.currentTimeMillis();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;

        final Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0,
        		intent, 0);
		notification.setLatestEventInfo(context, context.getText(R.string.app_name), null, pIntent);

        notificationManager.notify(0, notification);
	}
	
	public static void disableNotification(Context context) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);
		notificationManager.cancel(0);
	}

	/**
	 * Plain-text email with no attachment.
	 */
	public static void send(  final Context context, final String mailTo,
			final String subject, final String body ) {
			send( context, mailTo, subject, body, null, "text/plain" );
	}

	public static void send(  final Context context, final String mailTo,
			final String subject, final String body,
			final String filename, final String mimeType ) {

			final Intent i = new Intent( Intent.ACTION_SEND );

			i.setData( Uri.parse("mailto:" + mailTo) );
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo });
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			i.putExtra(Intent.EXTRA_TEXT, body );

			if (null != filename )
			{
			i.putExtra( Intent.EXTRA_STREAM, Uri.parse( "file://" + filename ) );
			}

			if (null != mimeType )
			{
			// Intent.setType clears the mailto data set above, so when a type is given the
			// recipient reaches the mail app only through EXTRA_EMAIL.
			i.setType( mimeType );
			}

			try
			{
			// Goes through a chooser so the user picks the sending app; a failure to start it is
			// ignored.
			context.startActivity( Intent.createChooser(i, "Choose Email Client") );
			}
			catch (Exception e)
			{
			}
	}
	/**
	 * Composes a problem report to the support address, with the failing url as the body.
	 */
	public static void sendUrl(Context context, String url) {
		Intent feedback = new Intent(Intent.ACTION_SENDTO);
        feedback.setData(Uri.parse("mailto:support@mail.example"));
        feedback.putExtra(Intent.EXTRA_SUBJECT, "I have problem in downloading this url!");
        feedback.putExtra(Intent.EXTRA_TEXT, url);
		try {
        context.startActivity(feedback);
		} catch (Exception e) {
			
		}
	}
}
