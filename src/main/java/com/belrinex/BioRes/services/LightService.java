package com.belrinex.BioRes.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.LightTask;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * IntentService that switches Hue lights off after a per-light countdown in seconds. Pending
 * countdowns live in tasks; when the task is removed they are saved to the "service" file and
 * restored after the next bridge connection.
 */
public class LightService extends IntentService implements PHSDKListener {
    public final static String EXTRA_LIGHT_INDEX = "lightIndex";
    private static LightService instance;
    private PHHueSDK sdk;
    private ArrayList<LightTask> tasks = new ArrayList<>();
    private Intent delayedTask = null;

    public LightService() {
        // 'worker thread' that will be instantiated and started by the system
        super("LightService");
    }

    @Override
    public void onCreate() {
        // Set before any early return, so getInstance() works even if the bridge address cannot be
        // read.
        instance = this;
        sdk = PHHueSDK.getInstance();

        super.onCreate();

        // Set the application name.
        sdk.setAppName("BIORES personal");
        sdk.setDeviceName(Build.MODEL);

        // Register the PHSDKListener to receive callbacks from
        // the bridge.
        sdk.getNotificationManager().registerSDKListener(this);

        PHAccessPoint ap = new PHAccessPoint();

        try {
            // If this read fails, no connection is attempted. onHandleIntent then parks intents in
            // delayedTask, which only a bridge connection would run.
            ap.setIpAddress(FS_Utility.fileGetContent("bridge", this, true));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_io_read, Toast.LENGTH_SHORT).show();
            return;
        }
        IO_Util.loadHue(this);
        // The username is looked up by the stored IP, so the bridge must already be known to
        // Modules.hue after loadHue.
        ap.setUsername(Modules.hue.getBridgeByIP(ap.getIpAddress()).username);
        if (!sdk.isAccessPointConnected(ap)) {
            sdk.connect(ap);
        }
    }

    public synchronized boolean removeTaskByLightID(String ID) {
        for (byte i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).light.getUniqueId().equals(ID)) {
                // Setting 1 instead of removing lets the running loop in execute() decrement it to
                // 0 on its next tick and switch the light off.
                tasks.get(i).duration = 1;// shutdown after a second
                return true;
            }
        }
        return false;
    }

    private void addLightById(String ID, short duration) {
        List<PHLight> lights = sdk.getSelectedBridge().getResourceCache().getAllLights();
        for (byte i = 0; i < lights.size(); i++) {
            if (lights.get(i).getUniqueId().equals(ID))
                tasks.add(new LightTask(lights.get(i), duration));
        }
    }

    public synchronized boolean isLightInUse(String id) {
        for (byte i = 0; i < tasks.size(); i++)
            if (tasks.get(i).light.getUniqueId().equals(id))
                return true;

        return false;
    }

    public static LightService getInstance() {
        return instance;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DebugUtility.log("lifecycle", "service.onHandleIntent, " + tasks.size());
        // No bridge selected yet: keep this intent until onBridgeConnected. A later intent
        // replaces an earlier one. The check holds the lock that onBridgeConnected holds, so an
        // intent that comes while the bridge connects is neither parked too late nor skipped.
        synchronized (this) {
            if (PHHueSDK.getInstance().getSelectedBridge() == null) {
                delayedTask = intent;
                return;
            }
            // While saved tasks exist, the intent is not executed. onBridgeConnected restores
            // those tasks instead.
            if (FS_Utility.fileExists("service", this))
                return;
        }
        execute(intent);
    }

    @Override
    public void onAccessPointsFound(List<PHAccessPoint> accessPoints) {
    }

    @Override
    public void onAuthenticationRequired(PHAccessPoint accessPoint) {
    }

    @Override
    public synchronized void onBridgeConnected(PHBridge bridge, String username) {
        DebugUtility.log("bridge connected");
        sdk.setSelectedBridge(bridge);
        sdk.enableHeartbeat(bridge, 10000);

        final Intent task = delayedTask;
        delayedTask = null;
        final boolean restored = FS_Utility.fileExists("service", this);
        if (restored) {
            // Saved form is "id#seconds;" repeated; split drops the trailing empty entry. On a
            // read failure data stays empty, nothing is restored, and the file is still deleted.
            String[] data = {};
            try {
                data = FS_Utility.fileGetContent("service", this, true).split(";");
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.error_io_read, Toast.LENGTH_SHORT).show();
            }
            for (byte i = 0; i < data.length; i++) {
                String[] lamp = data[i].split("#");
                // Integer.decode also accepts hex; shortValue() wraps values above 32767.
                addLightById(lamp[0], Integer.decode(lamp[1]).shortValue());
            }
            FS_Utility.deleteFile("service", this);
        }
        // The countdown blocks, so it runs on a thread of its own and this SDK callback returns at
        // once. Next to restored tasks, execute(task) only adds its task; null runs the countdown
        // loop over the restored tasks without adding one.
        new Thread(new Runnable() {
            public void run() {
                if (task != null)
                    execute(task);
                if (restored)
                    execute(null);
            }
        }).start();
    }

    @Override
    public void onCacheUpdated(List<Integer> flags, PHBridge bridge) {
        DebugUtility.log("Hue", "cache updated");
    }

    @Override
    public void onConnectionLost(PHAccessPoint accessPoint) {
        DebugUtility.log("Hue", "onConnectionLost : " + accessPoint.getIpAddress());
        // Only add the access point if it is not already in the list.
        if (!sdk.getDisconnectedAccessPoint().contains(accessPoint))
            sdk.getDisconnectedAccessPoint().add(accessPoint);
    }

    @Override
    public void onConnectionResumed(PHBridge bridge) {
        DebugUtility.log("Hue", "onConnectionResumed " + bridge.getResourceCache().getBridgeConfiguration().getIpAddress());
        sdk.getLastHeartbeat().put(bridge.getResourceCache().getBridgeConfiguration().getIpAddress(), System.currentTimeMillis());
        for (int i = 0; i < sdk.getDisconnectedAccessPoint().size(); i++) {
            if (sdk.getDisconnectedAccessPoint().get(i).getIpAddress().equals(bridge.getResourceCache().getBridgeConfiguration().getIpAddress()))
                sdk.getDisconnectedAccessPoint().remove(i);
        }
    }

    @Override
    public void onError(int code, final String message) {
        DebugUtility.logError("Hue", "on Error Called : " + code + ":" + message);
    }

    @Override
    public void onParsingErrors(List<PHHueParsingError> parsingErrors) {
        for (PHHueParsingError parsingError : parsingErrors) {
            DebugUtility.logError("Hue", "ParsingError : " + parsingError.getMessage());
        }
    }

    /**
     * Adds a task for the light at index EXTRA_LIGHT_INDEX (default 0), lasting "duration" seconds
     * (default 60). If other tasks exist, it returns, because their loop already ticks (after a
     * restore in onBridgeConnected, execute(null) starts it next). Otherwise
     * it runs one tick per second until every task has reached 0. Example: 60 means off after
     * about 60 ticks. The worker, the countdown thread and the screens share tasks, so each add
     * and each tick holds the service's lock, and the loop ends in the tick that empties the list.
     */
    public void execute(Intent intent) {
        synchronized (this) {
            if (intent != null) {
                tasks.add(new LightTask(PHHueSDK.getInstance().getSelectedBridge().getResourceCache().getAllLights().get(intent.getShortExtra(EXTRA_LIGHT_INDEX, (short) 0)), intent.getShortExtra("duration", (short) 60)));
                if (tasks.size() > 1)
                    return;
            }
        }

        while (tasks.size() > 0) {
            synchronized (this) {
                for (byte i = 0; i < tasks.size(); i++) {
                    tasks.get(i).duration--;
                    DebugUtility.log("task " + i + ": " + tasks.get(i).duration + "seconds left");
                    if (tasks.get(i).duration == 0) {
                        PHLight light = tasks.get(i).light;
                        PHLightState state = light.getLastKnownLightState();
                        state.setOn(false);
                        PHHueSDK.getInstance().getSelectedBridge().updateLightState(light, state);
                        // Removing shifts later tasks down; i-- keeps the next one from being skipped.
                        tasks.remove(i);
                        i--;
                    }
                }
                if (tasks.size() == 0)
                    return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void onTaskRemoved(Intent rootIntent) {
        DebugUtility.log("onTaskRemoved");
        if (tasks.size() > 0) {
            // Each entry is written as toString() plus ";", the form split apart in
            // onBridgeConnected.
            String data = "";
            for (byte i = 0; i < tasks.size(); i++)
                data += tasks.get(i).toString() + ";";
            try {
                FS_Utility.filePutContent(data, "service", this);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.error_while_saving, Toast.LENGTH_SHORT).show();
            }
        }
        PHHueSDK.getInstance().disableAllHeartbeat();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        PHHueSDK.getInstance().disableAllHeartbeat();
        instance = null;
        super.onDestroy();
    }

    public void removeAllTasks() {
        // A running execute() loop reads this field each pass, sees the empty list, and stops
        // without switching lights off.
        tasks = new ArrayList<>();
    }
}
