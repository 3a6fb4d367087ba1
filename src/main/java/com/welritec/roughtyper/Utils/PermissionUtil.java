/*
 * Requests write access to external storage through RxPermissions for the given activity, then
 * runs one of two callbacks depending on the user's answer.
 */
package com.welritec.roughtyper.Utils;

import android.Manifest;

import androidx.appcompat.app.AppCompatActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

public class PermissionUtil {

    private AppCompatActivity activity;

    public PermissionUtil(AppCompatActivity activity){
        this.activity = activity;
    }

    public void requestStoragePermission(Runnable allow, Runnable deny){
        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    // granted is true only when the permission is held; allow runs in that case,
                    // otherwise deny runs.
                    if (granted) {
                        allow.run();
                    } else {
                        deny.run();
                    }
                });
    }
}
