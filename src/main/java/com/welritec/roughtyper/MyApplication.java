/*
 * Application subclass that, on startup, publishes itself and its application context through
 * static getters, configures console and file logging, and creates the DbController. It also holds
 * references to the current main activity, the settings activity and the editor fragments, which
 * other screens set and read. It can relaunch the app's launcher activity.
 */
package com.welritec.roughtyper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.apkfuns.log2file.LogFileEngineFactory;
import com.apkfuns.logutils.LogUtils;
import com.welritec.roughtyper.db.DbController;
import com.welritec.roughtyper.settings.SettingsActivity;
import com.welritec.roughtyper.ui.editor.BaseEditorFragment;
import com.welritec.roughtyper.ui.editor.EditorFragment;

public class MyApplication extends Application {
    /**
     * Both static fields stay null until onCreate runs, so getApplication and getContext return
     * null if they are called earlier.
     */
    private static MyApplication application;
    public static Context context;
    /**
     * Created by initDbController; calling that method again replaces the previous instance.
     */
    private DbController dbController;
    /**
     * Plain references with no clearing in this class; each keeps whatever its setter last stored
     * until it is replaced.
     */
    private MainActivity mainActivity;

    public void setMainActivity(MainActivity mActivity){
        mainActivity=mActivity;
    }
    public MainActivity getMainActivity(){
        return mainActivity;
    }

    private SettingsActivity settingsActivity;

    public SettingsActivity getSettingsActivity() {
        return settingsActivity;
    }

    public void setSettingsActivity(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }



    private EditorFragment editorFragment;
    /**
     * The deprecated EditorFragment slot and this BaseEditorFragment slot are independent, so
     * setting one does not update the other.
     */
    private BaseEditorFragment editorFragmentNew;
    /**
     * 将当前编辑界面对象引用放入MyApp中
     *
     * @param editorFragment 编辑界面对象
     */
    @Deprecated
    public void setEditorFragment(EditorFragment editorFragment) {
        this.editorFragment = editorFragment;
    }
    public void setEditorFragment_New(BaseEditorFragment editorFragmentNew) {
        this.editorFragmentNew = editorFragmentNew;
    }

    /**
     * 获取当前编辑界面对象
     *
     * @return 当前编辑界面对象
     */
    public BaseEditorFragment getEditorFragmentNew() {
        return editorFragmentNew;
    }
    /**
     * 获取当前编辑界面对象
     *
     * @return 当前编辑界面对象
     */
    @Deprecated
    public EditorFragment getEditorFragment() {
        return editorFragment;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because the log file engine below is built from this context.
        context=getApplicationContext();
        application=this;

        LogUtils.getLog2FileConfig()
                .configLogFileEngine(new LogFileEngineFactory(context));// 日志文件生成引擎
        LogUtils.getLogConfig()
                .configAllowLog(true)// 是否输出到控制台
                .configTagPrefix("MyAppName")// 设置TAG前缀标识
                .configShowBorders(true)// 显示边框
                .configFormatTag("%d{HH:mm:ss:SSS} %t %c{-5}");// log(控制台) tag 时间及格式

        initDbController();
    }

    public static MyApplication getApplication() {
        return application;
    }

    public static Context getContext() {
        return context;
    }

    public void initDbController(){
        dbController=new DbController(this);
    }

    /**
     * 重新启动当前应用程序
     *
     */
    public void restartApp() {
        // 获得连接应用的包管理控制器
        PackageManager packageManager = getPackageManager();
        // Without a package manager there is no launch intent to look up, so the restart is
        // silently skipped.
        if (packageManager == null) {
            return;
        }

        // 获得action为main和category为launcher的activity
        Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
        // A null intent means the package declares no launcher activity, and nothing is started
        // then.
        if (intent != null) {
            // CLEAR_TOP closes the activities above the launcher activity when it is already in
            // the task, instead of stacking a new copy of it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }
}
