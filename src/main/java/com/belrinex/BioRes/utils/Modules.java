/*
 * Keeps one shared instance of each module class as a static field. It arranges these instances in
 * an array whose layout depends on App.APP_MODE, and getModules returns that array. Each module
 * overrides doStuff(boolean). Three of them act on the flag: ClientManagement raises the user
 * limit when it is true, while Diode and OfflineMode reset their settings when it is false. The
 * batch-test module also offers static helpers that read bits of the current batch's type.
 */
package com.belrinex.BioRes.utils;

import com.belrinex.BioRes.App;
import com.belrinex.BioRes.activity.BaseActivity;
import com.belrinex.BioRes.model.BatchTest;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.HueBridge;
import com.belrinex.BioRes.model.Module;
import com.belrinex.BioRes.model.SendOptions;
import com.belrinex.BioRes.model.TestDataSource;
import com.belrinex.BioRes.model.TestType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;

@SuppressWarnings("WeakerAccess")
public class Modules {

    /** Management */
    public static final Modules.ClientManagement clientManagement = new ClientManagement();
    /** Synchronisations-Modul */
    public static final Modules.Synchronization synchronization = new Synchronization();
    /** Hue-Modul */
    public static final Modules.Hue hue = new Hue();
    /** Sende-Modul */
    public static final Modules.Send send = new Send();
    /** Orgon-Modul */
    public static final Modules.Orgon orgon = new Orgon();
    /** Testen */
    public static final Modules.Tests tests = new Tests();
    /** SplitDB-Liste */
    public static final Modules.SplitDBList splitDBs = new SplitDBList();
    /** Dioden */
    public static final Modules.Diode diode = new Diode();
    /** Erweiterte Sendefunktion */
    public static final Modules.AdvancedSending sendMore = new AdvancedSending();
    /** Musik */
    public static final Modules.Music music = new Music();
    /** Potenz-Test */
    public static final Modules.PotenceTest potenceTest = new PotenceTest();
    /** Sammeltests (Serientests) */
    public static final Modules.BatchTestMod batchTest = new BatchTestMod();
    /** Offline-Modus */
    public static final Modules.OfflineMode offlineMode = new OfflineMode();
    /** Benutzer exportieren */
    public static final Modules.UserExport userExport = new UserExport();
    /** Erweiterte Anzeigeoptionen */
    public static final Modules.ExtraDisplayOptions displayOptions = new ExtraDisplayOptions();
    /** Filtern von Ergebnissen */
    public static final Modules.ResultFilter resultFilter = new ResultFilter();
    /**
     * Every branch below builds 17 slots, with the same module at the same index except for slots
     * 13 and 14. A slot is null where user export is not offered, so code reading this array has
     * to allow nulls.
     */
    private static Module[] mods;

    static { // initialisieren, abhängig vom App-Modus
        // Mode 20 places userExport at index 14 and leaves index 13 null.
        if (App.APP_MODE == 20) {
            mods = new Module[]{
                    tests,
                    send,
                    clientManagement,
                    synchronization,
                    hue,
                    orgon,
                    splitDBs,
                    diode,
                    sendMore,
                    potenceTest,
                    batchTest,
                    offlineMode,
                    music,
                    null,
                    userExport,
                    displayOptions,
                    resultFilter
            };
        } else if (App.APP_MODE == 19) {
            // Mode 19 places userExport at index 13 and leaves index 14 null.
            mods = new Module[]{
                    tests,
                    send,
                    clientManagement,
                    synchronization,
                    hue,
                    orgon,
                    splitDBs,
                    diode,
                    sendMore,
                    potenceTest,
                    batchTest,
                    offlineMode,
                    music,
                    userExport,
                    null,
                    displayOptions,
                    resultFilter
            };
        } else {
            // Every other mode has no user export, so both index 13 and index 14 are null.
            mods = new Module[]{
                    tests,
                    send,
                    clientManagement,
                    synchronization,
                    hue,
                    orgon,
                    splitDBs,
                    diode,
                    sendMore,
                    potenceTest,
                    batchTest,
                    offlineMode,
                    music,
                    null,
                    null,
                    displayOptions,
                    resultFilter
            };
        }
    }

    /**
     * Returns the shared static array itself, nulls included, not a copy built for the caller.
     */
    public static Module[] getModules() {
        return mods;
    }

    public static class Tests extends Module {
        @Override
        protected void doStuff(boolean mod) {
        }
    }

    public static class Send extends Module {
        @Override
        protected void doStuff(boolean mod) {
        }
    }

    public static class ClientManagement extends Module {

        @Override
        protected void doStuff(boolean mod) {
            // Only ever raises the limit; a false flag leaves App.MAX_USERS at whatever value it
            // already had.
            if (mod) App.MAX_USERS = 1000; // Sehr hoch, um Begrenzung aufzuheben
        }
    }

    public static class Synchronization extends Module {
        @Override
        protected void doStuff(boolean mod) {
        }
    }

    public static class Hue extends Module {
        /**
         * A byte index into bridges, with -1 meaning no bridge is selected; isHueReady tests
         * exactly this.
         */
        public byte selected_bridge = -1; // Index der ausgewählten HueBridge, -1 wenn keine
        public ArrayList<HueBridge> bridges = new ArrayList<>(); // Liste der angemeldeten Bridges

        @Override
        protected void doStuff(boolean mod) {

        }

        /**
         * Checks only that an index is set, not that it falls inside the bridges list.
         */
        public boolean isHueReady() {
            return selected_bridge >= 0;
        }

        /**
         * A linear search that returns the first bridge whose IP string equals the argument, or
         * null when none matches.
         */
        public HueBridge getBridgeByIP(String IP) {
            for (byte i = 0; i < bridges.size(); i++) {
                if (bridges.get(i).IP.equals(IP)) {
                    return bridges.get(i);
                }
            }

            return null;
        }
    }

    public static class Orgon extends Module {
        @Override
        protected void doStuff(boolean mod) {

        }
    }

    public static class SplitDBList extends Module {
        @Override
        protected void doStuff(boolean mod) {

        }
    }

    public static class Diode extends Module {
        @Override
        protected void doStuff(boolean mod) {
            // Without the module, the test data source is forced back to FOTO.
            if(!mod)
                Config.source=TestDataSource.FOTO;
        }
    }

    public static class Music extends Module {

        @Override
        protected void doStuff(boolean mod) {
        }
    }

    public static class AdvancedSending extends Module {
        /**
         * A public mutable list, reached by all callers through the single static sendMore
         * instance.
         */
        public ArrayList<SendOptions> options=new ArrayList<>();
        @Override
        protected void doStuff(boolean mod) {
        }
    }

    public static class BatchTestMod extends Module {
        @Override
        protected void doStuff(boolean mod) {

        }

        /**
         * Returns true as soon as one DB of the test has a constant result count. An unknown DB ID
         * stops the loop with the result still false. Example: with IDs {5, 9} where 5 is unknown,
         * the result is false even if DB 9 would qualify.
         */
        public static boolean testHasConstResultCount(BatchTest test) {
            boolean b = false;
            for(byte i=0;i<test.getDBs().length;i++) {
                DB current = DataSingleton.get().getDBbyID(test.getDBs()[i]);
                if(current==null) {
                    DebugUtility.logError("DB with ID "+test.getDBs()[i]+" not found!");
                    break;
                } else if(current.hasConstResultCount()) {
                    b=true;
                    break;
                }
            }

            return b;
        }

        public static boolean useAutoFoto(BaseActivity act) {
            // The test index comes from the intent; it defaults to -1 when no index was passed.
            short i = act.getIntent().getShortExtra("testIndex", (short) -1);
            // True only for the first sub-test (index 0) while autoSubTests is still empty;
            // auto-photo is then refused.
            boolean not_resubmit=i==0 && DataSingleton.get().autoSubTests.isEmpty();
            // Bit 0 of the current batch's type enables auto-photo. For example, type 3 (binary
            // 11) enables both auto-photo and autorun, while type 2 enables only autorun.
            return act.getTestType() == TestType.GROUP && !not_resubmit && (DataSingleton.get().batches[DataSingleton.get().currentBatch].getType() & 1) > 0;
        }

        public static boolean autorunSubTests(BaseActivity act) {
            // Bit 1 of the current batch's type decides autorun, and only for group tests.
            return act.getTestType() == TestType.GROUP && (DataSingleton.get().batches[DataSingleton.get().currentBatch].getType() & 2) > 0;
        }
    }

    public static class PotenceTest extends Module {
        @Override
        protected void doStuff(boolean mod) {

        }
    }

    public static class OfflineMode extends Module {
        /**
         * Matches a whole file name made of "DB_", one or more digits and ".json", such as
         * DB_12.json.
         */
        public static final Pattern DB_CACHE_PATTERN = Pattern.compile("^DB_\\d+\\.json$");

        @Override
        protected void doStuff(boolean mod) { // Offline-Modus abschalten, wenn das Modul nicht aktiv ist
            // Acts only when offline mode is on, so the config is saved only when the flag really
            // changes.
            if(!mod && Config.offline) {
                Config.offline=false;
                try {
                    // Saves through FlowController.currentActivity. If saving fails, the error is
                    // logged, but offline mode stays off in memory.
                    IO_Util.saveConfig(FlowController.currentActivity);
                } catch (JSONException | IOException ex) {
                    ex.printStackTrace();
                    DebugUtility.logException(ex);
                }
            }
        }
    }

    public static class UserExport extends Module {
        @Override
        protected void doStuff(boolean mod) {

        }
    }

    public static class ExtraDisplayOptions extends Module {
        @Override
        protected void doStuff(boolean mod) {

        }
    }

    public static class ResultFilter extends Module {
        @Override
        protected void doStuff(boolean mod) {

        }
    }
}
