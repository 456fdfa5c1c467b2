/*
 * Static helpers that pick storage folders for camera output, temporary video and downloaded
 * music, creating them when they are missing. When external storage is mounted they use it, and
 * otherwise they fall back to internal or root paths. The other helpers copy, save and delete
 * files and check network reachability and whether a file exists. Failures come back as false,
 * null or a path to a folder that may not exist, with a log line or stack trace, rather than as an
 * exception. The temp, music and delete methods share the class lock, and deleteDirectory
 * re-enters it when it calls deleteFile and itself.
 */
package com.ksyun.ts.shortvideo.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Android 文件操作类.
 *
 */
public class FileUtil {
    /**
     * Tag passed to KLog by getTempVideoDirectory.
     */
    private static final String CLASS_NAME = FileUtil.class.getName();

    /**
     * 获取本地相机默认路径.
     *
     * @return 目录路径
     */
    public static String getCameraDirectory(Context context) {
        File savedir;
        // When storage is mounted the base is the public DCIM folder; otherwise it is the external
        // storage root.
        if (Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED)) {
            savedir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        } else {
            savedir = Environment.getExternalStorageDirectory();
        }
        File movedir = new File(savedir, "/Camera");
        // The "Camera" subfolder is used when the base folder exists; otherwise the path falls
        // back to a "Video" subfolder of the same base.
        if (!savedir.exists()) {
            movedir = new File(savedir, "/Video");
        }
        if (!movedir.exists()) {
            movedir.mkdir();
        }
        return movedir.getAbsolutePath();
    }

    public synchronized static String getTempVideoDirectory(Context context) {
        File savedir = null;
        String tempDirPath;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // For package "com.example" this gives <external root>/ksyun/com.example/temp_video/;
            // the internal fallback is <files dir>/temp_video/.
            tempDirPath = Environment.getExternalStorageDirectory()
                    + "/ksyun/" + context.getPackageName() + Constant.VIDEO_TEMP_LOCAL_PATH;
        } else {
            tempDirPath = context.getFilesDir() + Constant.VIDEO_TEMP_LOCAL_PATH;
        }

        savedir = new File(tempDirPath);
        // An existing entry that is not a readable and writable directory, such as a plain file
        // with the same name, is removed so that mkdirs can create a directory in its place.
        if (savedir.exists() && !(savedir.isDirectory() && savedir.canRead() && savedir.canWrite())) {
            KLog.w(CLASS_NAME, "临时文件不可用，删除后重新创建");
            savedir.delete();
        }
        if (!savedir.exists()) {
            // mkdirs builds any missing parent folders as well.
            if (!savedir.mkdirs()) {
                // 创建失败时删除后再试一次
                savedir.delete();
                if (!savedir.mkdirs()) {
                    KLog.e(CLASS_NAME, "文件创建失败，请检查后再试============");
                }
            }
        }

        // The path is returned even if both mkdirs attempts failed; that case is only logged.
        return savedir.getAbsolutePath();
    }

    public synchronized static String getMusicFilePath(String musicName) {
        File savedir = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // For musicName "song" the result is <external root>/KSVS_short_video/music/song.mp3.
            // When storage is not mounted the method returns null, so callers must check for it.
            savedir = new File(Environment.getExternalStorageDirectory() + Constant.MUSIC_LOCAL_PATH);
            if (!savedir.exists()) {
                savedir.mkdirs();
            }
            File fileName = new File(savedir, musicName + ".mp3");
            return fileName.getAbsolutePath();
        }
        return null;
    }

    public static boolean copyFile(String fileFromPath, String fileToPath) {
        try {
            File fileFrom = new File(fileFromPath);
            if (fileFrom.exists() && fileFrom.isFile()) {
                File fileTo = new File(fileToPath);
                // An existing target is deleted; FileOutputStream below then creates it again.
                if (fileTo.exists()) {
                    fileTo.delete();
                } else {
                    fileTo.createNewFile();
                }

                InputStream source = new FileInputStream(fileFromPath);
                OutputStream dest = new FileOutputStream(fileToPath);

                byte[] buffer = new byte[1024];

                int length;
                try {
                    // Copies in 1 KB chunks until read returns -1 at end of file.
                    while ((length = source.read(buffer)) > 0) {
                        dest.write(buffer, 0, length);
                    }
                } finally {
                    // Closed also when a read or write fails.
                    source.close();
                    dest.close();
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static boolean saveBitmap(Bitmap bitmap, String file) {
        File img = new File(file);
        try {
            FileOutputStream outputStream = new FileOutputStream(img);
            // PNG is lossless, so the quality value 100 has no effect. The file is written as PNG
            // whatever extension the path has.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns false both when the path is missing or is a directory and when deletion fails.
     */
    public synchronized static boolean deleteFile(String filepath) {
        File file = new File(filepath);
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                return true;
            } else {
                System.out.println("删除单个文件" + filepath + "失败！");
                return false;
            }
        } else {
            System.out.println("删除单个文件失败：" + filepath + "不存在！");
            return false;
        }
    }

    public synchronized static boolean deleteDirectory(String dirPath) {
        // A separator is added so paths with and without a trailing slash are handled alike.
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        File dirFile = new File(dirPath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            System.out.println("删除目录失败：" + dirPath + "不存在！");
            return false;
        }
        boolean flag = true;
        File[] files = dirFile.listFiles();
        // Files are deleted and subfolders removed recursively. The first failure stops the loop,
        // leaving the remaining entries and the folder itself in place.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            } else if (files[i].isDirectory()) {
                flag = deleteDirectory(files[i]
                        .getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }
        if (!flag) {
            System.out.println("删除目录失败！");
            return false;
        }
        // The folder can only be deleted once it is empty, so this step must come after the loop.
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param context 上下文
     * @return true，网络可用；false 网络不可用
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context yields false.
        boolean result = false;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // With no active network the result is false.
            result = ni == null ? false : ni.isAvailable();

            // On API 23 and above the active network must also be validated as reaching the
            // internet. Null capabilities leave the result true.
            if (result && Build.VERSION.SDK_INT >= 23) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
                result = nc == null || nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        }
        return result;
    }

    /**
     * 判断文件是否存在
     *
     * @param filepath 文件路径
     * @return true，文件存在；false 路径为空或文件不存在
     */
    public static boolean isFileExists(String filepath) {
        // Null or empty paths yield false, and so do directories.
        if (TextUtils.isEmpty(filepath)) {
            return false;
        } else {
            File file = new File(filepath);
            return file.exists() && file.isFile();
        }
    }

}
