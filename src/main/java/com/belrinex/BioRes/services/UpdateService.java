/*
 * Receives the status callbacks of a PackageInstaller session as start commands. If the user must
 * confirm, it launches the system's confirmation screen; it logs success; it shows any other
 * status as an error toast. The service stops itself after each command.
 */
package com.belrinex.BioRes.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.utils.DebugUtility;

@TargetApi(Build.VERSION_CODES.O)
@SuppressLint("Registered")
public class UpdateService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so the service can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing status gives -999, which matches neither case and so is reported as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                DebugUtility.log("Requesting user confirmation for installation");

                Intent confirmationIntent =
                        intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // A Service has no task of its own, so Android needs this flag to start an
                // activity from it.
                confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(confirmationIntent);
                } catch (Exception e) {
                    //can this happen?
                }
                break;
            case PackageInstaller.STATUS_SUCCESS:
                DebugUtility.log("Installation success");
                break;
            default:
                DebugUtility.logError("Installation failed");
                // The installer's message may be absent, and the toast then just shows the string
                // "null" under the error text.
                String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                Toast.makeText(getApplicationContext(), getString(R.string.error) + "\n" + msg, Toast.LENGTH_LONG).show();
        }
        // Each command is complete once handled, and START_NOT_STICKY keeps the system from
        // restarting the service without a new status intent.
        stopSelf();
        return START_NOT_STICKY;
    }
}
