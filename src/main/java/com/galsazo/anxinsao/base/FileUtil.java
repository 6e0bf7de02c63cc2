/*
 * Path helpers that create, test and delete files and folders. createDirectory, existsInStorage,
 * deleteFile and deleteDirectory resolve their argument relative to AppConstants.STORAGE_DIR.
 * fileExists instead takes a complete path, which createDirectory passes to it after resolving.
 * Most methods report their outcome as a boolean; deleteDirectory returns nothing.
 */
package com.galsazo.anxinsao.base;

import java.io.File;

/**
 * FileUtil methods 
 */
public class FileUtil {
    /**
     * create a directory
     */
    public static boolean createDirectory(String folderPath) {
        File f = new File(AppConstants.STORAGE_DIR + folderPath);
        // If something already exists at the path, true is returned even when it is a file rather
        // than a directory.
        if (!fileExists(f.getPath())) {
            return f.mkdirs();
        }
        return true;
    }

    /**
     * determine whether the file exists in the storage directory
     */
    public static boolean existsInStorage(String filePath) {
        File f = new File(AppConstants.STORAGE_DIR
                + filePath);
        return f.exists();
    }

    /**
     * delete a file
     */
    public static boolean deleteFile(String filePath) {
        File f = new File(AppConstants.STORAGE_DIR
                + filePath);
        // Only regular files are removed. A directory at the path stays, and the method then
        // returns false because the path still exists.
        if (f.isFile()) {
            f.delete();
        }
        return !f.exists();
    }

    /**
     * delete a directory
     */
    public static void deleteDirectory(String dirPath) {
        // A null path becomes empty, which targets STORAGE_DIR itself.
        if (dirPath == null) {
            dirPath = "";
        }
        File f = new File(AppConstants.STORAGE_DIR
                + dirPath);
        if (f != null) {
            if (f.exists() && f.isDirectory()) {
                File delFile[] = f.listFiles();
                // Contents go first because File.delete cannot remove a non-empty directory.
                // Subfolders are passed on as paths relative to STORAGE_DIR, so the recursive call
                // resolves them the same way.
                for (File file : delFile) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        deleteDirectory(dirPath + File.separator + file.getName());
                    }
                }
                // By this point the directory has been emptied, so it can now be deleted.
                f.delete();
            }
        }

    }

    /**
     * determine whether the file exists
     */
    public static boolean fileExists(String filePath) {
        // Any exception while checking is swallowed and reported as false.
        boolean isExist = false;
        try {
            File f = new File(filePath);
            if (f.exists()) {
                isExist = true;
            }
        } catch (Exception e) {
        }
        return isExist;
    }

}
