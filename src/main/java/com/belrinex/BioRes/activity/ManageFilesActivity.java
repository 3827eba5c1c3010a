/*
 * Shows how much space the app's private data directory uses, in KiB, and offers deletion actions:
 * checklist files, a junk cleanup, and a long-press wipe of all files. Size is estimated by
 * rounding each file up to the filesystem block size and adding one block per directory. The block
 * size is read once in onCreate from `df /data` and stored in blockSize for scanDir. totalSize
 * must be assigned before calcFileSize runs, and every action recalculates the size afterwards.
 */
package com.belrinex.BioRes.activity;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

public class ManageFilesActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener{
    private TextView totalSize = null;
    /**
     * Stays at 4096 if the df output cannot be parsed or throws an exception.
     */
    private short blockSize = 4096;
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_files);
        
        Button btn = (Button)findViewById(R.id.btn_delete_checklists);
        btn.setOnClickListener(this);
        btn = (Button)findViewById(R.id.btn_delete_all);
        btn.setOnLongClickListener(this);
        // Outside debug mode the wipe button is only made transparent, so it still reacts to a
        // long press.
        if(!DebugUtility.debug){
          btn.setBackgroundColor(Color.TRANSPARENT);
          btn.setTextColor(Color.TRANSPARENT);
        }
        btn = (Button)findViewById(R.id.btn_delete_internal_junk);
        btn.setOnClickListener(this);

        try{
            // Expects a header line whose last column is "Blksize", followed by a data line whose
            // last column is the size, plain or with a k/K suffix. A different header stops the
            // loop and keeps the default.
            final Process pcs = Runtime.getRuntime().exec("df /data");
            BufferedReader br = new BufferedReader(new InputStreamReader(pcs.getInputStream())); 
            String zeile = null; 
            byte i = 0;
            while((zeile = br.readLine()) != null) {
                i++;
                // split drops trailing empty strings, so last is the final column even when
                // columns are padded with runs of spaces.
                String[] values = zeile.split("\\s"); // \\s = Leerzeichen
                String last = values[values.length-1];
                
                if(i == 1 && !last.equals("Blksize")){
                    DebugUtility.logError("Last item ain't the block size!");
                    break;
                }if(i == 2){
                    if(last.endsWith("k") || last.endsWith("K")){
                        float blkSize = Float.parseFloat(last.substring(0, last.length()-1));
                        // For example, "4K" gives 4.0 × 1024 = 4096.
                        blockSize  = (short)(blkSize * 1024f);
                    }else
                        blockSize  = Short.parseShort(last);
                }
            }
            br.close();
            pcs.waitFor();
        }catch(IOException | InterruptedException e){
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            DebugUtility.logException(e);
        }
 
        totalSize = (TextView)findViewById(R.id.tv_total_size);
        calcFileSize();
    }
    
    /**
     * Deletes every file under the app data directory, the parent of the files directory,
     * recursively. Directories themselves stay. Returning true consumes the long click.
     */
    @Override
    public boolean onLongClick(View v){
        final File rootPath = getFilesDir().getParentFile();
        cleanDir(rootPath);

        calcFileSize();
        return true;
    }
    
    private void cleanDir(File aRootPath){
        for(File dir:aRootPath.listFiles()){
            if(dir.isFile())
                dir.delete();
            else if(dir.isDirectory())
                cleanDir(dir);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_delete_checklists:
                File rootPath = getFilesDir();
                for(File dir:rootPath.listFiles()){
                    // Matches names such as "-1_checklist", "42_checklist3" or "7_checklist_meta",
                    // with at most one trailing digit.
                    if(dir.getName().matches("(-1|[0-9]+)_checklist\\d?"))
                    	dir.delete();
                    else if(dir.getName().matches("(-1|[0-9]+)_checklist_meta\\d?"))
                    	dir.delete();
                }
                break;
            case R.id.btn_delete_internal_junk:
                cleanJunk();
                break;
            default:
                DebugUtility.logError("unknown btn ID", v.getId()+"");
                break;
        }
        // Runs after every click, including unknown IDs, so the displayed size stays current.
        calcFileSize();
    }

    private void calcFileSize(){
        File rootPath = getFilesDir().getParentFile();
        // The sum is in bytes and then converted. For example, three small files with 4096-byte
        // blocks give 12288 bytes, shown as "12.0 KiB".
        float totalSum = 0f;  // Bytes
        totalSum += scanDir(rootPath, "");

        totalSum /= 1024f; // bytes -> KiB
        totalSize.setText(totalSum+" KiB");
    }
    
    private float scanDir(File aRootPath, String aRelPath){
        float sum = 0f;
        File[] dirs = aRootPath.listFiles();
        // A null listing, for example when the directory is unreadable, counts as 0 bytes.
        if(dirs != null){
            for(File dir:dirs){
                if(dir.isFile()){
                    final float fileSize = dir.length();                           // File size in bytes

                    // Rounds up to whole blocks. For 5000 bytes and a 4096 block, the floor gives
                    // 1 and the remainder of 904 adds one more, so the file counts as 8192 bytes.
                    long blocks = (long)Math.floor(fileSize / blockSize);
                    if(fileSize % blockSize > 0f)
                        blocks++;
                    sum += (blocks * blockSize);
                }
                // the cache directory is skipped on the top level only
                else if(dir.isDirectory() && (!aRelPath.isEmpty() || (dir.getName().compareTo(getCacheDir().getName()) != 0))){
                    sum += scanDir(dir, aRelPath+"/"+dir.getName())+blockSize;              // blockSize is added as a guess for each directory on Ext4
                }
            }
            return sum;
        }else
            return sum;
    }

    /**
     * Removes empty .jpg files from the external dir first. In the app data directory it then
     * deletes loose files and runs rm -r on every subdirectory not in ownFolders. Last, it removes
     * the files directory's rList-<package>* files. Failures are only logged.
     */
    @TargetApi(value=Build.VERSION_CODES.LOLLIPOP)
    private void cleanJunk(){
        // delete empty pictures
        removeEmptyPics(FS_Utility.getExternalDir(this));

        // delete old junk
        ArrayList<String> ownFolders = new ArrayList<>();
        // The protected folders are files and cache, plus no_backup and code_cache from Lollipop
        // on, compared by absolute path.
        Collections.addAll(ownFolders, new String[]{getFilesDir().getAbsolutePath(),
                                                    getCacheDir().getAbsolutePath()});
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
          ownFolders.add(getNoBackupFilesDir().getAbsolutePath());
          ownFolders.add(getCodeCacheDir().getAbsolutePath());
        }
        Runtime rt = Runtime.getRuntime();
        File rootPath = getFilesDir().getParentFile();
        for(File dir:rootPath.listFiles()){
            if(dir.isFile())
                dir.delete();
            else if(dir.isDirectory() && !ownFolders.contains(dir.getAbsolutePath())){
                try{
                    // exec(String) splits the command on whitespace, and the exit status is not
                    // checked.
                    Process pcs = rt.exec("rm -r "+dir.getAbsolutePath());
                    pcs.waitFor();
                }catch(IOException | InterruptedException e){
                    e.printStackTrace();
                    DebugUtility.logException(e);
                }
            }
        }
        
        // delete the rList files (the wildcard needs a shell to be expanded)
        try{
            Process pcs = rt.exec(new String[]{"sh", "-c", "rm "+getFilesDir().getAbsolutePath()+"/rList-"+getPackageName()+"*"});
            pcs.waitFor();
        }catch(IOException | InterruptedException e){
            e.printStackTrace();
            DebugUtility.logException(e);
        }
    }
    
    /**
     * Recursively removes all empty .jpg files.
     */
    public static void removeEmptyPics(File aDir){
        // The .jpg suffix match is case-sensitive. Only zero-length files are deleted, and
        // directories are kept.
        for(File file:aDir.listFiles()){
            if(file.isDirectory())
                removeEmptyPics(file);
            else if(file.isFile() && file.getName().endsWith(".jpg")
                    && file.length() == 0)
                file.delete();
        }
    }
}
