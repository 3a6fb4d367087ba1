/*
 * Shares an image file through a chooser that lists one explicit send intent for each activity
 * able to receive an image, and also holds two private bitmap helpers. The share path turns the
 * file into a Uri, asks the package manager which activities accept an image send, builds an
 * intent aimed at each one and starts a chooser from them. One helper decodes a bitmap from the
 * app's assets. The other writes a bitmap as JPEG under DCIM/RoughTyper on external storage. No
 * state is shared between these paths.
 */
package com.welritec.roughtyper.Utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Parcelable
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class ShareImageUtil {

    val TAG = "Util"

    fun startShareImage(activity: Activity, file: File) {
        // 候选的分享目标 Activity 列表（当前未参与过滤）
        val pkgFilter = arrayOf(
                "com.tencent.mm.ui.tools.ShareImgUI",
                "com.tencent.mm.ui.tools.ShareToTimeLineUI",
                "com.tencent.mobileqq.activity.JumpActivity",
                "com.instagram.share.handleractivity.ShareHandlerActivity",
                "com.evernote.clipper.ClipActivity",
                "com.tencent.mm.ui.tools.AddFavoriteUI",
                "com.coolapk.market.view.feedv8.ShareFeedV8Activity")

        // From Android N on, a content Uri from FileProvider under the given authority is used; a
        // plain file Uri is used only on older versions.
        val imageUri =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(activity.baseContext, "com.welritec.roughtyper.fileProvider", file)
                } else {
                    Uri.fromFile(file)
                }

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/*"
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)

        try {
            // The query uses the generic image send intent, so resInfo lists every activity that
            // resolves it; flags 0 adds no match filter.
            val resInfo = activity.packageManager.queryIntentActivities(shareIntent, 0)
            if (resInfo.isNotEmpty()) {// 查询过滤匹配的 Intent
                val targetShareIntents = mutableListOf<Intent>()
                // 构造 分享Intent，分享的类型为 图片
                val shareMediaType = "image/*"
                for (resolveInfo in resInfo) {
                    val activityInfo = resolveInfo.activityInfo
                    val share = Intent(Intent.ACTION_SEND)
                    share.type = shareMediaType
                    val packageName = activityInfo.packageName
                    val className = activityInfo.name
                    println("package = $packageName, activity = $className, ")
                    // Setting the component makes each intent explicit, so it can open only that
                    // one activity.
                    share.component = ComponentName(packageName, className)// 设置分享的包名和类名
                    // 指定要分享的照片的 URi
                    share.putExtra(Intent.EXTRA_STREAM, imageUri)
                    targetShareIntents.add(share)
                }

                // 根据 targetShareIntents 构造 分享窗口
                val chooserIntent = Intent.createChooser(targetShareIntents.removeAt(0), "选择要分享到的平台")
                // The first target was removed to become the chooser's base intent and the rest go
                // in as extras. With three matches, one is the base and two are extras. The
                // isNotEmpty check guarantees removeAt(0) has an element.
                if (chooserIntent != null) {
                    // 设置其他可选的列表
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toTypedArray<Parcelable>())
                    activity.startActivity(chooserIntent)
                }
            }

        } catch (e: Exception) {
            // Errors thrown inside the try are only logged, and in that case no chooser is shown.
            Log.e(TAG, "Unable to share image,  logs : $e")
        }
    }

    /**
     * Returns null when the asset can't be opened or read.
     */
    private fun getImageFromAssetsFile(context: Context, fileName: String): Bitmap? {
        var image: Bitmap? = null
        val am = context.getResources().getAssets()
        try {
            val `is` = am.open(fileName)
            image = BitmapFactory.decodeStream(`is`)
            `is`.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return image
    }


    private fun saveBitmap(bm: Bitmap, picName: String): Uri? {
        try {
            // bitmap convert to file
            val f = File(Environment.getExternalStorageDirectory().absolutePath + "/DCIM/RoughTyper/" + picName);
            // Folders and the file are created only when missing. An existing file with the same
            // name is overwritten by the stream below.
            if (!f.exists()) {
                f.getParentFile().mkdirs();
                f.createNewFile();
            }
            val out = FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            // The result is a file Uri, not a FileProvider content Uri.
            return Uri.fromFile(f)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Null means the file could not be created or written.
        return null
    }

}
