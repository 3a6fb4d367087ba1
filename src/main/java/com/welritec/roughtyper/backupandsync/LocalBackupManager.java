/*
 * Copies the app's database folder to a fixed folder on external storage and back. Success is
 * reported by checking that the destination holds files after the copy. The internal path is
 * derived once in the constructor.
 */
package com.welritec.roughtyper.backupandsync;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.welritec.roughtyper.Utils.IOUtil;

import java.io.File;

//项目的本地备份存储在：外部存储根目录下的 backup/com.welritec.roughtyper/

public class LocalBackupManager {
    private static final String TAG = "LocalBackupManager";
    private String externalPath=Environment.getExternalStorageDirectory().getPath()+"/backup/com.welritec.roughtyper/";

    private String internalPath ;
    private Context _context;

    public LocalBackupManager(Context context){
        this._context =context;

        // For example, a files dir of /data/user/0/com.welritec.roughtyper/files has that path
        // minus /files as its parent, gets /databases/ appended, and the replace turns it into
        // /data/data/com.welritec.roughtyper/databases/.
        internalPath=_context.getFilesDir().getParent().concat("/databases/").replace("user/0","data");
    }

    public static String getRunningActivityName(Context context){
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Takes the top activity of the most recent task and returns what follows the last dot, so
        // a.b.MainActivity yields MainActivity.
        String runningActivity = activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
        Log.d(TAG, "getRunningActivityName: "+runningActivity);
        int dotIndex = runningActivity.lastIndexOf(".");
        return runningActivity.substring(dotIndex+1);
    }


    /***
     * 返回备份是否成功
     */
    public boolean backup(){
       // An empty or missing database folder leaves nothing to back up; the folder listing is
       // logged to show what is there.
       if(IOUtil.getFile(new File(internalPath)).size()==0){
           Log.d(TAG, "backup: 内部数据库不存在");
           File[] files=(new File(internalPath)).listFiles();
           if (files != null) for (File file : files) {
               Log.d(TAG, file.toString());
           }
           return false;
       }

       IOUtil.copyFolder(internalPath,externalPath);

       // Success is judged by files existing at the destination, because copyFolder reports errors
       // only by printing them.
       if(!new File(externalPath).exists() || IOUtil.getFile(new File(externalPath)).size()==0){
           Log.d(TAG, "backup: 内部数据库存在，但复制到外部失败了");
           return  false;
       }
       return true;
    }

    public boolean readBackup(){
        if(IOUtil.getFile(new File(externalPath)).size()==0){
            return false;
        }

        IOUtil.copyFolder(externalPath,internalPath);
        Log.d(TAG, "readBackup: "+internalPath);
        if(IOUtil.getFile(new File(internalPath)).size()==0){
            return false;
        }

        return true;
    }
}
