/*
 * Backs up the app's database files to a WebDAV server and restores them, using a Sardine client
 * with a server URL and credentials read from default preferences at construction. upload and
 * getCloudFiles first check that a user name and password are set. They then do the network work
 * on a new thread and report through the given Handler: what is 1 on success, or -1 on failure
 * with the caught IOException in obj. Each upload goes into a new folder named by time and note
 * count. A restore picks the newest usable folder, downloads it to a temp folder and copies it
 * into the databases folder.
 */
package com.welritec.roughtyper.backupandsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.welritec.roughtyper.Utils.DateUtils;
import com.welritec.roughtyper.Utils.IOUtil;
import com.welritec.roughtyper.db.DbController;
import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class SyncManager {
    private Context context;
    private String serverHostUrl;
    private Sardine sardine;
    private String userName;
    private String password;
    private String TAG = "SyncManager";

    public SyncManager(Context context)
    {
        this.context=context;
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Every path below is built by appending folder names directly to this URL, so the URL
        // needs its trailing slash. Unset preferences come back as empty strings.
        serverHostUrl = defaultPrefs.getString("user-server-dav", "");
        userName = defaultPrefs.getString("user-name-dav", "");
        password=defaultPrefs.getString("password-dav","");
        sardine = new OkHttpSardine();
    }


    private void uploadFiles(List<File> files, final Handler handler)
    {
        sardine.setCredentials(userName,password);
        String dir_name=cloudDirName();
        try {
            // Creates the backup folder and then this upload's own folder, each only when missing,
            // one level at a time.
            if(!sardine.exists(  serverHostUrl + "竹简笔记/backup/")){
                sardine.createDirectory(serverHostUrl +"竹简笔记/backup/");
            }
            if (!sardine.exists(serverHostUrl + "竹简笔记/backup/" + dir_name + "/")) {
                sardine.createDirectory(serverHostUrl + "竹简笔记/backup/" + dir_name + "/");
            }

            for(File file:files)
            {
                // Each file is sent under its own name as raw bytes into the new folder.
                sardine.put(serverHostUrl + "竹简笔记/backup/"  + dir_name+"/"+file.getName(), file, "application/octet-stream");
            }
            Message message =new Message();
            message.what=1;
            handler.sendMessage(message);

        } catch (IOException e)
        {
            try {
                // Removes the partly filled folder so a later restore cannot pick an incomplete
                // backup. Any error from this cleanup is swallowed so the failure message is still
                // sent.
                sardine.delete(serverHostUrl + "竹简笔记/backup/" + dir_name + "/");
            }catch (Exception ee){

            }
            Message message=new Message();
            message.what=-1;
            message.obj=e;
            handler.sendMessage(message);
            Log.d("啥情况",e.toString());


            e.printStackTrace();
        }
    }

    public void upload(final ProgressBar progressBar, final Handler handler)
    {
        // Without credentials nothing runs and the handler gets no message, so the caller's
        // progress bar is hidden here.
        if(!userName.equals("") && !password.equals("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the UI thread because the WebDAV calls block.
                    List<File> files = getLocalDatabaseFiles();
                    uploadFiles(files, handler);
                }
            }).start();
        }
        else
        {
            Toast.makeText(context,"请设置账号",Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
        }

    }

    public void getCloudFiles(final ProgressBar progressBar,final Handler handler)
    {
        if(!userName.equals("")&&!password.equals("")) {
            Toast.makeText(context,"恢复中",Toast.LENGTH_SHORT).show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getFile(handler);
                }
            }).start();
        }
        else
        {
            Toast.makeText(context,"请先设置账号",Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
        }
    }

    private void getFile(Handler handler)
    {
        //通过路径下载文件

        sardine.setCredentials(userName,password);
        try {
            String latestsyncDir=null;
            List<DavResource> latestSyncDirResources=null;
            while(true)
            {
                List<DavResource> dirs = sardine.list(serverHostUrl+"竹简笔记/backup/");
                for (DavResource dir:dirs)
                {
                    Log.d(TAG, "getFile: "+dir.getName());
                }
                // The starting candidate is the last entry; the loop below compares it with every
                // entry after the first.
                latestsyncDir = dirs.get(dirs.size() - 1).getName();
                //服务器不按时间排序；备份文件夹名以时间开头，取名字最大的（第一项是 backup 本身）
                for (DavResource dir:dirs.subList(1,dirs.size()))
                {
                    // Names begin with a fixed-width 14-digit yyyyMMddHHmmss stamp, so the largest
                    // string is the newest backup.
                    if(dir.getName().compareTo(latestsyncDir)>0) latestsyncDir=dir.getName();
                }
                //判断下是不是太垃圾，文件不足则删除该备份并继续查找
                latestSyncDirResources = sardine.list(serverHostUrl + "竹简笔记/backup/" + latestsyncDir + "/");
                // A folder listing includes the folder itself, so fewer than 4 entries means fewer
                // than three files, which is short of the database, wal and shm files. Such a
                // folder is deleted and the search repeats with the next newest one.
                if(latestSyncDirResources.size()<4){
                    sardine.delete(serverHostUrl +"竹简笔记/backup/"+latestsyncDir+"/");
                }
                else{
                    break;
                }

            }

            // Drops the first entry, which is the folder itself, leaving only the files.
            List<DavResource> realFile=latestSyncDirResources.subList(1,latestSyncDirResources.size());
            File file=new File(context.getFilesDir().getParent()+"/syncTemp/");
            //如果文件夹不存在，先创建
            if(!file.isDirectory()){
                file.mkdir();
            }
            File dir=new File(context.getFilesDir().getParent()+"/databases/");


            InputStream inputStream=null;
            FileOutputStream fileOutputStream=null;
            for (DavResource temp:realFile) {
                File target=new File(file,temp.getName());
                // Skips any server-given name that would resolve outside syncTemp, such as one
                // containing "../".
                if(!isInsideDir(file,target)){
                    continue;
                }
                inputStream=sardine.get(serverHostUrl +"竹简笔记/backup/"+latestsyncDir+"/"+temp.getName());
                fileOutputStream=new FileOutputStream(target);
                byte[] bytes=new byte[1024];
                int d;
                while ((d=inputStream.read(bytes))!=-1){
                    fileOutputStream.write(bytes,0,d);
                }
                inputStream.close();
                fileOutputStream.flush();
                fileOutputStream.close();
            }

            //复制回去
            File databaseFile = new File(file.getPath() + "/notebooks");
            File walFile = new File(file.getPath() + "/notebooks-wal");
            File shmFile = new File(file.getPath() + "/notebooks-shm");
            // All three SQLite files must be present before anything is copied; otherwise the
            // current databases stay untouched.
            boolean complete = databaseFile.exists() && walFile.exists() && shmFile.exists();
            if(complete){
                IOUtil.copyFolder(file.getPath(),dir.getPath());

            }
            // Temp files are removed in both cases, so a later restore starts from an empty
            // syncTemp.
            IOUtil.deleteFiles(file.getPath());

            //备份缺少数据库文件时什么也没复制，报告失败
            Message message=new Message();
            message.what=complete?1:-1;
            handler.sendMessage(message);
        } catch (IOException e) {
            Message message=new Message();
            message.what=-1;
            message.obj=e;
            handler.sendMessage(message);
            e.printStackTrace();
        }
    }


    private static boolean isInsideDir(File dir, File target) throws IOException {
        // Appending the separator stops a sibling such as syncTemp2 from matching syncTemp as a
        // prefix. Canonical paths resolve "..", so an escaping name fails the test.
        String base = dir.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(base);
    }

    private String cloudDirName(){
        final String syncDirFormat = "yyyyMMddHHmmss";
        // Builds a name like "<14-digit stamp> - 共有文章12篇" for a database with 12 notes. The
        // fixed-width stamp comes first so that getFile can order folders by name.
        return DateUtils.milSecondToDateString(System.currentTimeMillis(),syncDirFormat)+" - "+String.format(Locale.CHINA,"共有文章%d篇",DbController.getInstance().getNoteCount());
    }


    private List<File> getLocalDatabaseFiles(){
        // Returns only the regular files directly inside databases, in reverse listing order.
        return IOUtil.getFile(new File(context.getFilesDir().getParent()+"/databases/"));
    }
}
