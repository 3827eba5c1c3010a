/*
 * Runs a test request off the UI thread and hands its outcome back to the listener activity.
 * doInBackground chooses between online mode (not Config.offline and a non-empty session ID),
 * which posts the data through Request.sendDataToServer, and offline mode, which evaluates the
 * first file locally through Request.doTest. onPostExecute then reports to the listener, counting
 * any non-null result as success. setListener must be called before execute because both paths
 * dereference the listener, and offline runs also need setFiles with at least one file.
 */
package com.belrinex.BioRes.utils;

import android.os.AsyncTask;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.activity.AJAX_Activity;
import com.belrinex.BioRes.activity.TestActivity;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DB;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.Result;
import com.belrinex.BioRes.model.SubTestParams;
import com.belrinex.BioRes.model.TestDataSource;
import com.belrinex.BioRes.model.TestType;

import java.io.File;

public class PostUtility extends AsyncTask<Long, Void, Object>
{

    //
    // attributes
    //

    private AJAX_Activity listener;
    /**
     * Starts empty, so offline execution reads files[0] only after setFiles has supplied at least
     * one file.
     */
    private File[] files = new File[0];

    //
    // functions
    //

    public PostUtility setListener(AJAX_Activity listener)
    {
        this.listener=listener;
        return this;
    }

    public PostUtility setFiles(File ... files)
    {
        this.files=files;
        return this;
    }

    @Override
    protected Object doInBackground(Long ... params)
    {
        DB[] dbs = DataSingleton.get().getDBs();
        Object o;
        if(!Config.offline && !DataSingleton.get().SID.isEmpty())
        {

            //
            // online mode, send request
            //

            long testID;
            // Only the first parameter is used. With no parameters the test ID 0 is sent, meaning
            // no test ID.
            if(params.length==0)
                testID=0l; //no test ID
            else
                testID=params[0];

            // These defaults, camera -1 and no step photos, stay in place when the listener is not
            // a TestActivity.
            byte     cam=-1;
            boolean showFoto=false;
            if(listener instanceof TestActivity)
            {
                cam=((TestActivity) listener).getFirstFotoCamIndex();
                // Step photos are shown only when the feature is enabled, the test type is not
                // QUICK and per-database results are requested.
                showFoto=Features.showStepActivity() && ((TestActivity) listener).getTestType()!=TestType.QUICK && ((TestActivity) listener).showResults4eachDB();
            }

            boolean saveData=listener instanceof TestActivity && Config.source==TestDataSource.FOTO;
            String dbList;
            // A sub-test sends its own comma-separated database IDs. Otherwise the list is built
            // from all databases, the test type and the EXTRA_TEST_INDEX extra, which defaults to
            // -1 when absent.
            if(listener instanceof TestActivity && ((TestActivity) listener).isSubTest())
            {
                dbList = ((TestActivity) listener).getSubTestParams().getDbIDs();
            }
            else
                dbList = IO_Util.generateDBList(dbs,listener.getTestType(),listener.getIntent().getShortExtra(TestActivity.EXTRA_TEST_INDEX,(short)-1));

            // The photo source uploads the given files. Every other source passes the local wave
            // file name generated for the listener instead.
            if(Config.source==TestDataSource.FOTO)
                o = Request.sendDataToServer(listener, dbList, testID,cam,saveData,showFoto,files);
            else
                o = Request.sendDataToServer(listener,dbList,testID,cam,saveData,showFoto,IO_Util.generateLocalWaveFilename(listener));
        }
        else
        {

            //
            // offline mode, interpret config
            //

            if(listener instanceof TestActivity && ((TestActivity) listener).isSubTest())
            {
                SubTestParams p = ((TestActivity) listener).getSubTestParams();
                // The comma-separated ID string is split into an array, so "3,7" becomes
                // {"3","7"}.
                String[] dbIDs = p.getDbIDs().split(",");
                o = Request.doTest(listener,dbIDs,files[0],p.res4eachDB);
            }
            else
            {
                boolean res4eachDB=false;
                if(listener instanceof TestActivity)
                    res4eachDB= ((TestActivity)listener).showResults4eachDB();

                o = Request.doTest(listener,listener.getTestType(),dbs,files[0],res4eachDB);
            }
            // The local result is a List<Result>, which is converted to an array before it reaches
            // onFinishedRequest.
            if(o!=null)
                o = ((java.util.List<Result>) o).toArray(new Result[0]);


            // A null offline result is reported as a damaged cache. The toast is posted through
            // runOnUiThread because this code runs on the background thread.
            if(o==null)
            {
                listener.runOnUiThread(new AsyncToast(listener,R.string.damaged_cache));
            }
        }
        return o;
    }

    @Override
    protected void onPostExecute(Object o)
    {
        // The request code is always -1 here, and the success flag is simply whether a result
        // exists.
        if(listener != null)
            listener.onFinishedRequest((byte) -1, o != null, o);
    }
}
