/*
 * Static helpers that wrap java.io file calls so that errors become false or null results instead
 * of exceptions. Reads load the whole file into one array sized by available(), and writes create
 * missing parent directories first; copyFile combines both steps. Deletion reaches only one level
 * of a directory: children are removed with plain File.delete, so a child directory that still has
 * contents stays.
 */
package prirelin.zhihufu.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 文件操作类
 */

public class FileUtils {

    /**
     * 清空指定目录文件
     *
     * @param dirPath
     * @return
     * @说明：如果存在子目录，不能删除
     */
    public static boolean clearFile(String dirPath) {
        // A path that is a file counts as success without being touched, and a missing path gives
        // false. An empty directory is itself deleted. A non-empty directory has its children
        // deleted but keeps itself, and the result stays true whatever those child deletes return.
        boolean b = true;

        try {
            File _df = new File(dirPath);

            if (_df.isFile()) {
                b = true;

            } else if (_df.isDirectory()) {
                File[] children = _df.listFiles();

                if (children == null || children.length == 0) {
                    b = _df.delete();

                } else {
                    for (int i = 0; i < children.length; i++) {
                        children[i].delete();
                    }
                }

            } else {
                b = false;
            }

        } catch (Exception e) {
            b = false;
        }

        return b;
    }

    /**
     * 文件是否存在
     *
     * @param fileName
     * @return
     */
    public static boolean exist(String fileName) {
        // A missing path gives false, and a null name throws inside the try and also gives false.
        boolean b = false;

        try {
            File _df = new File(fileName);

            b = _df.exists();

        } catch (Exception e) {
        }

        return b;
    }

    /**
     * 文件是否存在
     *
     * @param _df
     * @return
     */
    public static boolean exist(File _df) {
        boolean b = false;

        try {
            b = _df.exists();

        } catch (Exception e) {
        }

        return b;
    }

    /**
     * 删除文件及目录
     *
     * @param fileName
     * @return
     */
    public static boolean delete(String fileName) {
        return deleteFile(new File(fileName));
    }

    /**
     * 删除文件及目录
     *
     * @param _df
     * @return
     */
    public static boolean deleteFile(File _df) {
        // Unlike clearFile, the directory itself is deleted after its children. That delete only
        // succeeds when every child was removed, since File.delete fails on a non-empty directory,
        // so a nested subdirectory with contents leaves the directory in place and the result
        // false.
        boolean b = false;

        try {
            if (_df.isFile()) {
                b = _df.delete();

            } else if (_df.isDirectory()) {
                File[] children = _df.listFiles();

                if (children == null || children.length == 0) {
                    b = _df.delete();

                } else {
                    for (int i = 0; i < children.length; i++) {
                        children[i].delete();
                    }
                    b = _df.delete();
                }
            }

        } catch (Exception e) {
        }

        return b;
    }

    /**
     * 读取指定文件的数据
     *
     * @param fileName
     * @return
     */
    public static byte[] getbtyes(String fileName) {
        byte[] bs = null;

        try (FileInputStream _fis = new FileInputStream(fileName)) {
            // The buffer is sized from available() and filled by one read. OutOfMemoryError on a
            // large file, or any I/O error, gives null; the file is closed either way.
            bs = new byte[_fis.available()];

            _fis.read(bs);

        } catch (OutOfMemoryError e) {
            bs = null;
        } catch (Exception e) {
            bs = null;
        }

        return bs;
    }

    /**
     * 保存数据到一个文件
     *
     * @param fileName
     * @param Data
     * @return
     */
    public static boolean saveData(String fileName, byte[] Data) {
        // Null or empty data writes nothing and returns false, so an empty file is never created
        // here.
        boolean b = false;

        if (Data == null || Data.length == 0)
            return b;

        try {
            // getParent() is null for a bare file name, so new File(null) throws and the method
            // returns false without writing.
            File _f = new File(new File(fileName).getParent());
            _f.mkdirs();

            try (FileOutputStream _fos = new FileOutputStream(fileName)) {
                _fos.write(Data);
            }

            b = true;

        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        }

        return b;
    }

    /**
     * 读取指定文件的数据
     *
     * @param fileName
     * @return
     */
    public static byte[] getData(String fileName) {
        // Same read as getbtyes but checks existence first, so a missing file returns null without
        // opening a stream.
        byte[] bs = null;

        try {

            if (!exist(fileName)) {
                return null;
            }

            try (FileInputStream _fis = new FileInputStream(fileName)) {
                bs = new byte[_fis.available()];

                _fis.read(bs);
            }

        } catch (OutOfMemoryError e) {
            bs = null;
        } catch (Exception e) {
            bs = null;
        }

        return bs;
    }

    /**
     * 拷贝文件
     *
     * @param sourceFile
     * @param targetFile
     * @return
     */
    public static boolean copyFile(String sourceFile, String targetFile) {
        boolean b = false;

        try {
            if (!exist(sourceFile))
                return false;

            byte[] _data;
            try (FileInputStream _fis = new FileInputStream(sourceFile)) {
                _data = new byte[_fis.available()];

                _fis.read(_data);
            }

            // A zero-length source returns false and no target file is created.
            if (_data == null || _data.length == 0)
                return false;

            File _f = new File(new File(targetFile).getParent());
            _f.mkdirs();

            try (FileOutputStream _fos = new FileOutputStream(targetFile)) {
                _fos.write(_data);
            }

            b = true;

        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        }

        return b;
    }
}
