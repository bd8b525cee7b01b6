/*
 * Collects or deletes the contents of a directory using java.io.File. listFilesInDir walks the
 * tree depth-first and adds only regular files to one shared list. deleteAllInDir empties a
 * directory bottom-up and keeps the directory itself.
 */
package com.wh.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件操作
 */
public final class FileUtils {

    private FileUtils() {
    }

    // 列出目录中的文件，目录不存在时返回空列表
    public static List<File> listFilesInDir(String dir, boolean isRecursive) {
        List<File> list = new ArrayList<>();
        addFiles(new File(dir), isRecursive, list);
        return list;
    }

    private static void addFiles(File dir, boolean isRecursive, List<File> list) {
        File[] files = dir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, so a missing
        // directory yields an empty list rather than an exception.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                list.add(file);
            } else if (isRecursive && file.isDirectory()) {
                addFiles(file, true, list);
            }
        }
    }

    // 清空目录，目录本身保留
    public static boolean deleteAllInDir(String dir) {
        File folder = new File(dir);
        if (!folder.isDirectory()) {
            return false;
        }
        return deleteContents(folder);
    }

    private static boolean deleteContents(File dir) {
        boolean ok = true;
        File[] files = dir.listFiles();
        if (files == null) {
            return true;
        }
        for (File file : files) {
            // Children go first because File.delete fails on a non-empty directory.
            if (file.isDirectory()) {
                ok &= deleteContents(file);
            }
            // ok is combined with &=, so one failed delete makes the result false while the
            // remaining entries are still deleted.
            ok &= file.delete();
        }
        return ok;
    }
}
