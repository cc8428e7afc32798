/*
 * Walks a file tree depth first to total its size or delete it, and treats a plain file as a leaf.
 */
package com.dorrobex.wechatcamera;

import java.io.File;

public class FileUtils {

    /**
     * The size of a folder and everything in it, in MB. A missing folder has size 0.
     */
    public static double getDirSize(File dir) {
        if (!dir.isDirectory()) {
            // A plain file is a leaf: 1572864 bytes give 1.5.
            return dir.length() / 1024.0 / 1024.0;
        }
        double size = 0;
        for (File file : dir.listFiles()) {
            size += getDirSize(file);
        }
        return size;
    }

    /**
     * Deletes a folder and everything in it.
     */
    public static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        // Runs after the children, as a directory deletes only when it is empty.
        dir.delete();
    }
}
