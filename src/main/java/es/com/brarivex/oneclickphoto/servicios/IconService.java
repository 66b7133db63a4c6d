package es.com.brarivex.oneclickphoto.servicios;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import es.com.brarivex.oneclickphoto.OneClickPhoto;
import es.com.brarivex.oneclickphoto.R;

/**
 *   Muestra el icono al usuario de que el servicio está corriendo en segundo plano.
 */
public class IconService extends Service {

	private SharedPreferences preferences;

	// El servicio no admite enlace
	@Override
    public IBinder onBind(final Intent intent) {
		
		return null;
	}
	
	// Si la configuración lo pide, pongo el servicio en primer plano con una notificación
	@Override
	public void onCreate() {
		
		// Lo creo y le paso el onclick para que salte la activity
		super.onCreate();
		preferences = this.getSharedPreferences("config", MODE_PRIVATE);
		// A missing "foreground" key counts as true, so the notification shows until the setting
		// is explicitly turned off.
		if (preferences.getBoolean("foreground", true)) {
			final Intent intent = new Intent(this, OneClickPhoto.class);
			final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setAutoCancel(false);
			builder.setTicker(getString(R.string.toca));
			builder.setContentTitle(getString(R.string.app_name));
			builder.setContentText(getString(R.string.hacer_foto));
			builder.setContentIntent(pendingIntent);
			builder.setOngoing(true);
			// Lollipop and later get the primary colour and icon_notif; older versions only get
			// icon_notif2.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder.setColor(this.getResources().getColor(R.color.primary));
				builder.setSmallIcon(R.drawable.icon_notif);
			} else {
				builder.setSmallIcon(R.drawable.icon_notif2);
				
			}
			builder.build();
			// startForeground needs a non-zero notification id.
			startForeground(1, builder.getNotification());
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
        // If the system kills the service it recreates it, and onCreate runs again and re-reads
        // the setting.
        return START_STICKY;
    }
	
}
