/*
 * After the device finishes booting, schedules twenty reminder alarms that each start
 * PlanNotificacionService with the alarm's index as notification id. The alarms are spaced a
 * random 5 to 10 days apart.
 */
package ixrabex.rapido.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Random;

public class RapidoStartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Recordatorio necesario al haber sido reiniciado el aparato
            Random r = new Random();
            // The gaps add up, so gaps of 5, 7 and 10 days put alarms at days 5, 12 and 22; twenty
            // gaps span 100 to 200 days.
            int dias = 0;
            for (int i = 0; i < 20; i++) {
                dias += 5 + r.nextInt(6); // entre 5 y 10 días entre notificaciones de recordatorio
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent serviceIntent = new Intent(context, PlanNotificacionService.class);
                serviceIntent.putExtra("ixrabex.rapido.notificationId", i);
                // Request code i keeps each alarm's PendingIntent distinct; a shared code would
                // make later alarms replace earlier ones.
                PendingIntent intentoPendiente = PendingIntent.getService(context, i, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.DAY_OF_YEAR, dias);
                // Only the hour changes; minutes and seconds keep the boot-time values.
                calendar.set(Calendar.HOUR_OF_DAY, 14);
                if (alarmManager != null) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intentoPendiente);
                }
            }
        }
    }
}
