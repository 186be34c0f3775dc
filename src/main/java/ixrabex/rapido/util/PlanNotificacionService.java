/*
 * Shows one reminder notification each time it handles an intent. It cancels any notifications the
 * app already shows, registers the channel on Android 8 and later, picks a random reminder text
 * and posts it under the id carried in the intent extra. Tapping the notification opens
 * InicioActivity through a task stack, and the notification then dismisses itself. The channel id
 * created here must match the one given to the builder, or Android 8 and later will not display
 * the notification.
 */
package ixrabex.rapido.util;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import ixrabex.rapido.R;
import ixrabex.rapido.actividades.InicioActivity;

import java.util.Random;

public class PlanNotificacionService extends IntentService {
    public PlanNotificacionService() {
        super("Servicio de notificaciones planificadas de Rápido Don Naipe");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra falls back to 0; the startup receiver sends ids 0 to 19, one per
        // scheduled alarm.
        int id = intent.getIntExtra("ixrabex.rapido.notificationId", 0);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Clearing first means at most one reminder stays visible, even though each alarm
            // posts under a different id.
            notificationManager.cancelAll();
        }
        // SDK 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String canalId = "CanalNotificacionesRapido";
            CharSequence canalNombre = "Notificaciones de Rápido Don Naipe";
            NotificationChannel canalNotificaciones = new NotificationChannel(canalId, canalNombre, NotificationManager.IMPORTANCE_DEFAULT);
            canalNotificaciones.setDescription("Canal de notificaciones de Rápido Don Naipe");
            if (notificationManager != null) {
                // Each run calls this again; creating a channel whose id already exists adds no
                // second channel.
                notificationManager.createNotificationChannel(canalNotificaciones);
            }
        }
        // Selección de recordatorio
        String[] notifRecordatorio = getResources().getStringArray(R.array.notif_recordatorio_array);
        // nextInt(length) yields an index from 0 to length - 1; an empty array would make it throw
        // IllegalArgumentException.
        String recordatorio = notifRecordatorio[new Random().nextInt(notifRecordatorio.length)];
        Bitmap iconoLauncherLargo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher); // large icon de notificación
        // Constructor de notificación
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, "CanalNotificacionesRapido")
                .setSmallIcon(R.drawable.icono_notificacion) // icono pequeño
                .setLargeIcon(iconoLauncherLargo) // icono grande
                .setContentTitle(getString(R.string.app_name)) // título
                .setContentText(recordatorio) // texto de la notificación
                .setTicker(recordatorio)
                .setAutoCancel(true); // autocancelar al pulsar
        // Intent de actividad a mostrar tras pulsar la notificación
        Intent notificationIntent = new Intent(this, InicioActivity.class);
        TaskStackBuilder notificationIntentStackBuilder = TaskStackBuilder.create(this); // Cualquier uso de la notificación llevará al comienzo de la actividad principal de la app
        notificationIntentStackBuilder.addNextIntent(notificationIntent); // Intent de la actividad a mostrar tras pulsar la notificación
        // Request code 0 with FLAG_UPDATE_CURRENT means every run reuses and updates the same
        // PendingIntent rather than creating new ones.
        PendingIntent notificationPendingIntent = notificationIntentStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notifBuilder.setContentIntent(notificationPendingIntent);

        if (notificationManager != null) {
            notificationManager.notify(id, notifBuilder.build());
        }
    }
}
