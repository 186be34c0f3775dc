/*
 * Checks how reminders are planned and what they show. The boot receiver in this package must plan
 * twenty alarms whose PendingIntent starts PlanNotificacionService. That service, started the way
 * an alarm starts it, must post one notification that opens InicioActivity. fire runs the service
 * and then drains its background loopers, so the notification exists before it is read.
 */
package ixrabex.rapido.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import ixrabex.rapido.R;
import ixrabex.rapido.actividades.InicioActivity;

@RunWith(RobolectricTestRunner.class)
public class RecordatoriosTest {

    /**
     * Extra key carrying the notification id the service is started with.
     */
    private static final String ID = "ixrabex.rapido.notificationId";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootBroadcast_schedulesTwentyAlarmsFiveToTenDaysApartAt14() throws Exception {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> declared = app.getPackageManager()
                .queryBroadcastReceivers(new Intent(boot).setPackage(app.getPackageName()), 0);
        // Exactly one receiver in this package must answer BOOT_COMPLETED. It is then built by
        // reflection so onReceive can be called with another action.
        assertEquals(1, declared.size());
        // the receiver is exported: an explicit broadcast with another action schedules nothing
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(declared.get(0).activityInfo.name)
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // The first gap is measured from today in the system default zone, the same zone at uses.
        LocalDate day = at(System.currentTimeMillis()).toLocalDate();
        app.sendBroadcast(boot);
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        List<ScheduledAlarm> scheduled = new ArrayList<>(shadowOf(alarms).getScheduledAlarms());
        // Sorting by trigger time makes each gap fall between consecutive alarms. For example,
        // today, then +7, then +12 days gives gaps of 7 and 5.
        scheduled.sort(Comparator.comparingLong(ScheduledAlarm::getTriggerAtMs));
        assertEquals(20, scheduled.size());
        for (ScheduledAlarm alarm : scheduled) {
            ZonedDateTime when = at(alarm.getTriggerAtMs());
            long gap = ChronoUnit.DAYS.between(day, when.toLocalDate());
            assertTrue("gap " + gap, gap >= 5 && gap <= 10);
            assertEquals(14, when.getHour());
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            // Each alarm's day becomes the base for the next gap.
            day = when.toLocalDate();
        }

        // Firing the earliest alarm's PendingIntent must start the service.
        scheduled.get(0).operation.send();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlanNotificacionService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void service_postsOneReminderTitledWithAppName_thatOpensMainScreen() {
        // Two reminders, ids 3 then 7. Only one may remain, and it must be the one under id 7.
        fire(3);
        fire(7);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        List<Notification> shown = notifications.getAllNotifications();
        assertEquals(1, shown.size());
        assertNotNull(notifications.getNotification(7));
        Notification reminder = shown.get(0);
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.notif_recordatorio_array))
                .contains(reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        assertEquals("Rápido", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The content intent must open an activity, and the last of its saved intents must target
        // the main screen.
        assertTrue(shadowOf(reminder.contentIntent).isActivity());
        Intent[] opens = shadowOf(reminder.contentIntent).getSavedIntents();
        assertEquals(InicioActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
    }

    // the service as an alarm starts it; its worker thread is waited for
    private void fire(int id) {
        Intent intent = new Intent(app, PlanNotificacionService.class).putExtra(ID, id);
        // create followed by startCommand with start id 1 goes through the same steps as a system
        // start.
        Robolectric.buildService(PlanNotificacionService.class, intent).create().startCommand(0, 1);
        // The service's work runs on a looper other than the main one, and idling every such
        // looper runs that work to completion.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }

    private static ZonedDateTime at(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault());
    }
}
