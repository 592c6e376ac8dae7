/*
 * Keeps monitoring state as small files in one directory under the app's data folder: counter
 * files holding one integer, text logs that grow by appending, and Base64 record files named by a
 * millisecond time with a .wa suffix. WaMonitor saves records with saveRecord and reads them back
 * with readPendingRecords. After a successful upload it calls clearSentFiles, which deletes the
 * files remembered by that read and then any record older than three days. The files list is the
 * state shared between those two calls, so readPendingRecords must come first on the same
 * instance. Each write replaces the whole file, and I/O errors are printed rather than thrown.
 */
package com.quarirex.monitor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class LogFileStore {
    /**
     * Record files returned by readPendingRecords calls; it keeps growing across calls until
     * clearSentFiles deletes those files and empties it.
     */
    private List<File> files = new ArrayList<>();
    private String dir = "/sdcard/";

    LogFileStore(Context context, String filterPrefix) {
        // filterPrefix keeps the stores of different monitors apart inside the same app data
        // directory; the trailing slash lets later code build paths by plain concatenation.
        dir = context.getApplicationInfo().dataDir + "/" + filterPrefix + "/tiny_wa_monitor/";
        ensureDir();
    }

    /**
     * Reads a whole file into a string in the default charset. A missing path or a directory gives
     * "", and so does a name not starting with a digit when checkName is set, which keeps counter
     * and id logs out of record reads.
     */
    private String readFile(String path, boolean checkName) {
        File file = new File(path);

        if (file.exists() && !file.isDirectory() && (!checkName || Character.isDigit(file.getName().charAt(0)))) {
            int len = (int) file.length();
            byte[] data = new byte[len];

            BufferedInputStream bis = null;
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(file);
                bis = new BufferedInputStream(fis);

                // One read call is expected to fill the buffer; if it returns fewer bytes, the
                // method returns null instead of a partial string.
                int size = bis.read(data, 0, len);
                if (size < len) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return new String(data);
        }

        return "";
    }

    /**
     * Opens without append, so the file is truncated and then holds exactly content; if the file
     * cannot be created, nothing is written.
     */
    private void writeFile(String path, String content) {
        File f = new File(path);
        if (!f.exists()) {
            if (!createFile(path)) {
                return;
            }
        }

        FileOutputStream fos = null;
        BufferedOutputStream bfos = null;

        try {
            fos = new FileOutputStream(f);
            bfos = new BufferedOutputStream(fos);
            bfos.write(content.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bfos != null) {
                    bfos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the new text of a log but does not write it: the current content, a newline if it
     * lacked one, then the appended text, always ending in a newline. Example: current "a" plus
     * "b" gives "a\nb\n"; empty current plus "b\n" gives "b\n".
     */
    private String appendContent(String path, String append) {
        String curr = readContent(path);
        String firstAppend = curr;
        if (!TextUtils.isEmpty(firstAppend) && !firstAppend.endsWith("\n")) {
            firstAppend += "\n";
        }

        String newContent = firstAppend + append;
        if (!newContent.endsWith("\n")) {
            newContent += "\n";
        }
        Log.d("jdoe", "new content " + newContent);
        return newContent;
    }

    /**
     * An empty or missing file, or text that does not parse, gives 0, so a counter with stray text
     * starts again from 0 on the next increase.
     */
    private int readInt(String path) {
        int r = 0;
        try {
            String content = readContent(path);
            if (!TextUtils.isEmpty(content)) {
                r = Integer.parseInt(content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return r;
    }

    private String readContent(String path) {
        return readFile(path, false);
    }

    private boolean fileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        try {
            File f = new File(path);
            return f.exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * File.listFiles returns null when dir is not a readable directory.
     */
    private File[] listFiles() {
        return new File(dir).listFiles();
    }

    /**
     * Reads the part of the name before the first dot as a millisecond time. The result is -1 when
     * that part does not start with a digit or is not a valid long. Example: "12345.wa" gives
     * 12345, "on_event.log" gives -1 and "1a.wa" gives -1.
     */
    private long parseTimestamp(String name) {
        try {
            String[] parts = name.split("\\.");
            // Only a name made entirely of dots splits into zero parts, because split drops
            // trailing empty strings.
            if (parts.length == 0) {
                if (MonitorConfig.debug) {
                    Log.e("jdoe", name + " name invalid");
                }
                return -1;
            }

            char timeChar = parts[0].charAt(0);
            if (!Character.isDigit(timeChar)) {
                return -1;
            }

            return Long.parseLong(parts[0]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Compares the time in each file's name with the current clock and deletes those more than
     * three days old, whether they were sent or not.
     */
    private void deleteExpired() {
        File[] listFiles = listFiles();
        long curr = System.currentTimeMillis();
        for (File file : listFiles) {
            // The limit is 3 days, which is 259,200,000 ms and still fits in an int. Names that
            // parse to -1 (counter and id log files) are not records and are kept.
            long time = parseTimestamp(file.getName());
            if (time != -1 && curr - time > 1000 * 3600 * 24 * 3) {
                file.delete();
            }
        }
    }

    /**
     * Runs before every write path, so the directory is made again if it was removed while the app
     * was running.
     */
    private void ensureDir() {
        if (!fileExists(dir)) {
            //create dir
            File file = new File(dir);
            file.mkdirs();
        }
    }

    /**
     * createNewFile's false result, meaning the file already exists, is ignored, so only an
     * IOException makes this return false.
     */
    private boolean createFile(String path) {
        File f = new File(path);
        try {
            f.createNewFile();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    //尝试打开，不判断是否有打开
    int getEventCount() {
        // parseInt of the "" returned for a missing file throws, so a missing, empty or
        // non-numeric on_event.log gives -1.
        try {
            String content = readContent(dir + "on_event.log");
            return Integer.parseInt(content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Overwrites the counter with 0, creating the file if it does not exist.
     */
    void resetCount(String fileName) {
        writeFile(dir + fileName, String.valueOf(0));
    }

    /**
     * Adds v to the integer stored in the named file, or creates the file holding v. Example: a
     * file holding "4" with v = 3 ends up holding "7".
     */
    void increaseCount(String fileName, int v) {
        if (MonitorConfig.debug) {
            Log.d("jdoe", "increase count in file " + fileName + " count:" + v);
        }

        ensureDir();

        String path = dir + fileName;
        boolean exists = fileExists(path);

        if (exists) {
            //add v
            int count = readInt(path);
            if (MonitorConfig.debug) {
                Log.d("jdoe", fileName + " exist, before add, count " + count);
            }

            count += v;
            if (MonitorConfig.debug) {
                Log.d("jdoe", fileName + " exist, after add, count " + count);
            }

            writeFile(path, String.valueOf(count));
        } else {
            if (!createFile(path)) {
                return;
            }

            writeFile(path, String.valueOf(v));
            if (MonitorConfig.debug) {
                Log.d("jdoe", fileName + " before is 0, now count is  " + v);
            }
        }
    }

    /**
     * Adds content as new lines at the end of the named log and ends it with a newline; the whole
     * file is read and rewritten on each call.
     */
    void appendLog(String fileName, String content) {
        Log.d("jdoe", "append count in file " + fileName + " content:" + content);

        ensureDir();

        String path = dir + fileName;
        boolean exists = fileExists(path);

        if (exists) {
            writeFile(path, appendContent(path, content));
        } else {
            if (!createFile(path)) {
                return;
            }

            writeFile(path, content + "\n");
            Log.d("jdoe", "new content " + content);
        }
    }

    /**
     * The millisecond time in the name is what deleteExpired later uses to age the record. A
     * record saved in the same millisecond as another takes the next free millisecond.
     */
    void saveRecord(byte[] data) {
        ensureDir();

        long curr = System.currentTimeMillis();
        File file = new File(dir, String.valueOf(curr) + ".wa");
        try {
            // Example: with 1000.wa and 1001.wa already present and curr 1000, the loop tries 1001
            // and then stops at 1002.wa.
            while (!file.createNewFile()) {
                file = new File(dir, String.valueOf(++curr) + ".wa");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            // The bytes are written unchanged; callers pass Base64 text, which readPendingRecords
            // decodes.
            bos.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns -1 when save_file.log is missing or does not parse.
     */
    int getSaveCount() {
        try {
            String content = readContent(dir + "save_file.log");
            return Integer.parseInt(content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Stores the string exactly as passed, without parsing it; getGetFileCount parses it when it
     * reads it back.
     */
    void setGetFileCount(String count) {
        Log.d("jdoe", "override count in file get_file.log content:"+ count);

        ensureDir();

        String path = dir + "get_file.log";
        boolean exists = fileExists(path);

        if (exists) {
            writeFile(path, count);
        } else {
            if (!createFile(path)) {
                return;
            }

            writeFile(path, count);
        }
    }

    /**
     * Returns -1 when get_file.log is missing or does not parse.
     */
    int getGetFileCount() {
        try {
            String content = readContent(dir + "get_file.log");
            return Integer.parseInt(content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Scans from the last line backward and returns the number from the first "mnt_id" line that
     * parses, skipping malformed ones; -1 when the file is empty or no line matches. Example:
     * lines "mnt_id=5", "mnt_id=9", "======…" give 9.
     */
    int findLastMntId(String fileName) {
        String content = readContent(dir + fileName);
        if (TextUtils.isEmpty(content)) {
            return -1;
        }
        String[] lines = content.split("\n");

        if (lines.length > 0) {
            int idx = lines.length - 1;
            for (; idx >= 0; --idx) {
                String line = lines[idx];
                if (line.startsWith("mnt_id")) {
                    try {
                        // Offset 7 skips "mnt_id" and the one separator character after it.
                        return Integer.parseInt(line.substring(7));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Base64-decodes each entry whose name starts with a digit and returns the decoded texts. Each
     * file that decodes to non-empty text is also added to files for clearSentFiles. Counter logs
     * read as "" and are left out.
     */
    List<String> readPendingRecords() {
        List<String> rs = new ArrayList<>();
        File[] fs = listFiles();
        if (fs != null && fs.length > 0) {
            for (File f : fs) {
                String data = readFile(f.getAbsolutePath(), true);
                String str = "";
                try {
                    str = new String(Base64.decode(data, Base64.DEFAULT));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(str)) {
                    files.add(f);
                    rs.add(str);
                }
            }
        }

        return rs;
    }

    /**
     * Deletes every file remembered by readPendingRecords and forgets them, then removes any
     * remaining record older than the three-day limit.
     */
    void clearSentFiles() {
        for (File f : files) {
            f.delete();
        }

        files.clear();
        deleteExpired();
    }
}
