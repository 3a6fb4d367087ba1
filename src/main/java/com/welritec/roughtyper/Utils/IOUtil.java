/*
 * Static file helpers that copy one file, copy a directory tree recursively, list the regular
 * files directly inside a directory, and delete those files. The copy helpers catch and print
 * their errors instead of throwing them, so callers learn of a failure only by checking the
 * destination afterwards, as the backup code does.
 */
package com.welritec.roughtyper.Utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class IOUtil {

    public static String TAG="IOUtil";

    /**
     * 复制单个文件
     * @param oldPath String 原文件路径 如：c:/fqf.txt
     * @param newPath String 复制后路径 如：f:/fqf.txt
     */
    public static void copyFile(String oldPath, String newPath) {
        // Running total of bytes copied, printed after each chunk.
        int bytesum = 0;
        try {
            File oldFile = new File(oldPath);
            // A missing source file is not treated as an error: the method returns without
            // creating the destination.
            if (oldFile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                int length;
                // read returns -1 at the end of the stream. Each chunk of up to 1444 bytes is
                // written with its real length, so the last partial chunk is written without
                // padding.
                while ( (length = inStream.read(buffer)) != -1) {
                    bytesum += length; //字节数 文件大小
                    System.out.println(bytesum);
                    fs.write(buffer, 0, length);
                }
                inStream.close();
                fs.close();
            }
        }
        catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();

        }

    }

    /**
     * 复制整个文件夹内容
     * @param oldPath String 原文件路径 如：c:/fqf
     * @param newPath String 复制后路径 如：f:/fqf/ff
     */
    public static void copyFolder(String oldPath, String newPath) {

        try {
            // mkdirs also creates missing parents. It returns false when the folder already
            // exists, and that result is only logged, so the copy still goes on.
            Boolean createSuccess = new File(newPath).mkdirs(); //如果文件夹不存在 则建立新文件夹
            Log.d(TAG, "copyFolder: mkdir() result: "+createSuccess);


            File oldDir=new File(oldPath);
            // If the source is not a readable directory, list() gives null and the copy ends in
            // the catch below. Files copied before any error stay in place.
            String[] file=oldDir.list();
            File temp=null;
            for (int i = 0; i < file.length; i++) {
                // Joins parent and name without doubling the separator: "/a/" + "x" and "/a" + "/"
                // + "x" both give "/a/x".
                if(oldPath.endsWith(File.separator)){
                    temp=new File(oldPath+file[i]);
                }
                else{
                    temp=new File(oldPath+File.separator+file[i]);
                }

                if(temp.isFile()){
                    FileInputStream input = new FileInputStream(temp);
                    FileOutputStream output = new FileOutputStream(newPath + "/" +
                            temp.getName());
                    byte[] b = new byte[1024 * 5];
                    int len;
                    while ( (len = input.read(b)) != -1) {
                        output.write(b, 0, len);
                    }
                    output.flush();
                    output.close();
                    input.close();
                }
                // Each subfolder recurses with the same name under newPath, so the tree shape is
                // kept.
                if(temp.isDirectory()){//如果是子文件夹
                    copyFolder(oldPath+"/"+file[i],newPath+"/"+file[i]);
                }
            }
        }
        catch (Exception e) {
            System.out.println("复制整个文件夹内容操作出错");
            e.printStackTrace();

        }

    }

    /**
     * 获取文件路径下的所有文件（仅当前目录层级的文件会被返回）
     */
    public static List<File> getFile(File fileDir){
        // The list holds only regular files directly inside fileDir. Each is inserted at index 0,
        // which reverses the listFiles order: [a, b, c] becomes [c, b, a].
        List<File> list = new ArrayList<>();
        //获取所有子文件
        File[] files = fileDir.listFiles();

        //文件夹不存在时返回空列表
        if(files==null) return list;
        for (File f:files) {
            //检查是否是子文件夹
            if(f.isFile()){
                list.add(0,f);
            }
            else
                getFile(f);
        }

        return list;
    }

    /**
     * Deletes the regular files that getFile returns for the directory and leaves subfolders
     * alone. The result is true whatever the individual deletes return.
     */
    public static boolean deleteFiles(String directoryPath) {
        //获取所有的文件
        List<File> files = IOUtil.getFile(new File(directoryPath));
        //有文件才删除
        if(files.size()!=0){
            for (int j = 0; j < files.size(); j++) {
                File file = files.get(j);
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
        return true;
    }

}
