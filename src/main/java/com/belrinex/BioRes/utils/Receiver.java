package com.belrinex.BioRes.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.SendActivity;
import com.belrinex.BioRes.activity.SendConfigActivity;
import com.belrinex.BioRes.activity.StartActivity;
import com.belrinex.BioRes.model.Config;

import java.util.Calendar;
import java.util.Date;

/**
 * A receiver that manages the notification and activity for performing scheduled jobs when the app isn't in the foreground.
 */

public class Receiver extends BroadcastReceiver
{
    //
    // constants
    //
    public static final byte    REQUEST_CODE_SCHEDULER=11;
    /**
     * Request codes keep the activity and broadcast PendingIntents apart. FLAG_CANCEL_CURRENT
     * replaces earlier ones with the same code.
     */
    public static final byte REQUEST_CODE_RUNNER = 10;
    public static final byte   NOTIFICATION_SDK = 29;
    public static final byte    NOTE_ID_SCHEDULE =1;



    //
    // functions
    //


    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceive(Context context, Intent i)
    {
        DebugUtility.log("onReceive",i.getAction());
        // Actions are prefixed with the package name. compareTo returning 0 means equal.
        if(i.getAction().compareTo(context.getPackageName()+".NOTIFY_SENDJOB")==0)
        {
            // From Android 10, activity starts from the background are blocked unless the app
            // holds the overlay permission.
            if(Settings.canDrawOverlays(context)) //allowed to draw over other apps, so the activity can be started directly
            {
                //
                // enough permissions granted, create intent and execute
                //
                try
                {
                    createSendIntent(context).send();
                } catch (PendingIntent.CanceledException e) {e.printStackTrace(); DebugUtility.logException(e);}
            }
            else
            {
                //
                // no overlay permission --> send notification and wait for manual return
                //

                showSendNotification(context);

            }
        }
        else
        switch (i.getAction()) //system actions
        {
            case Intent.ACTION_MY_PACKAGE_REPLACED: //restart the app after an update
                if(App.APP_MODE==20 || App.APP_MODE==16)
                    context.startActivity(new Intent(context,StartActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;

            case Intent.ACTION_BOOT_COMPLETED:
                // Alarms do not survive a reboot, so the schedule is set again. The config and
                // modules are loaded first because hasSendSchedule and _activateSchedule read them.
                IO_Util.loadConfig(context);
                if(Features.hasSendSchedule() && IO_Util.getJobFiles(context).length>0) //got any jobs and is scheduled? then activate schedule
                {
                    _activateSchedule(context);
                }
                break;

            // Any other action is only logged.
            default: DebugUtility.logError("unimplemented receiver case");
        }
    }

    /**
     * shows a notification to call the sending activity
     * this is used when the activity may not be started directly from the background
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void showSendNotification(Context context)
    {
        //android 8 needs channels
        NotificationManager man = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(man.getNotificationChannel("over_night")==null)
        {
            // High importance is needed for the full-screen intent to pop up instead of only
            // sitting in the tray.
            NotificationChannel channel = new NotificationChannel("over_night",context.getString(R.string.over_night), NotificationManager.IMPORTANCE_HIGH);
            man.createNotificationChannel(channel);
        }
        Notification note = new Notification.Builder(context,"over_night")
                .setSmallIcon(R.drawable.send_notification)
                .setContentTitle("BIORES personal")
                .setContentText(context.getString(R.string.over_night))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setFullScreenIntent(createSendIntent(context),true)
                .build();
        // Fixed ID, so a repeated call replaces the previous notification instead of stacking.
        man.notify(NOTE_ID_SCHEDULE, note);
    }

    /**
     *
     * creates the alarm dependent on the saved Config.startNight variable
     * if the saved time has already passed today and this code is run from the SendActivity or SendConfigActivity, we schedule it for tomorrow
     * @param context the activity (not application context!) that will create the notification
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void _activateSchedule(Context context)
    {
        //
        // figure out time
        //
        Calendar cal = Calendar.getInstance();
        // Today's date at the configured hour and minute. Milliseconds keep their current value.
        cal.set(Calendar.HOUR_OF_DAY,Config.startNight.getHour());
        cal.set(Calendar.MINUTE,Config.startNight.getMinute());
        cal.set(Calendar.SECOND,0);

        //
        // compare to current time
        //
        Date now = new Date();

        // Example: startNight 22:30 and now 23:00 gives a past time, which moves to tomorrow 22:30
        // (+86,400,000 ms). From anywhere else a past time is kept, and AlarmManager fires past
        // alarms immediately.
        if( cal.getTimeInMillis()<=now.getTime() && // time has passed && // we can only suspend running a send job if in the corresponding activity, any other time schedule
                (context instanceof SendActivity || context instanceof SendConfigActivity))         // for tomorrow to prevent unwanted execution of the send job or post to the activity
            cal.setTimeInMillis(cal.getTimeInMillis()+1000l*60*60*24);

        //
        // set alarm
        //
        AlarmManager man = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); // we want to possibly start another activity from the background --> only allowed for alarms
        // setExactAndAllowWhileIdle only exists from API 23. Before that there is no Doze to
        // bypass.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) // we are running lower than SDK 23 which means we are free to run further code through the alarm manager
            man.setExact(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), createSendIntent(context));
        else
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                man.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), createSendIntent(context));
        else
        { //SDK>=29: request the job through this receiver, which is triggered by the alarm manager
            // The receiver then chooses at fire time between a direct start and a notification,
            // depending on the overlay permission.
            Intent i = new Intent(context,Receiver.class);
            i.setAction(context.getPackageName()+".NOTIFY_SENDJOB");
            // Cancelling the previous PendingIntent makes a reschedule supersede the earlier
            // alarm.
            PendingIntent pi = PendingIntent.getBroadcast(context,REQUEST_CODE_SCHEDULER,i,PendingIntent.FLAG_CANCEL_CURRENT);
            man.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), pi);
        }
    }


    /**
     * creates the pendingIntent to call the sending activity
     * @param context the activity (or application context) to use as context for pending intent
     * @return a pending intent that will start the scheduled execution of the send jobs
     */
    private static PendingIntent createSendIntent(Context context)
    {

        // Application context, so the intent does not hold on to the calling activity.
        Intent i = new Intent(context.getApplicationContext(), SendActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //necessary because we are not in an activity
        // Marks the start as coming from the schedule.
        i.putExtra(SendActivity.EXTRA_SCHEDULED, true);
        return PendingIntent.getActivity(context, REQUEST_CODE_RUNNER, i, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    //
    // static methods
    //

    public static void activateSchedule(Activity act)
    {
        // Restricted to Activity because _activateSchedule only postpones past times for the send
        // activities.
        _activateSchedule(act);
    }


}
