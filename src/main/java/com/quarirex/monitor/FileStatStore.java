/*
 * Persists batches of event counts as encoded files under the app's data directory and reads them
 * back for upload. save turns a map into backtick-separated lines, encodes them through the
 * PayloadCodec and writes them to a new file named after the current millisecond time. scanAndSend
 * lists that directory, decodes each file, and splits the contents into pending and overdue by the
 * timestamp in the file name. It deletes the overdue files at once and hands everything to a
 * BatchCallback. The pending files stay in pendingFiles until the upload listener reports back:
 * success deletes them, while failure only forgets them, so the next scan picks them up again.
 */
package com.quarirex.monitor;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * 数据采集模块文件存储类
 */
public class FileStatStore implements StatUploader.UploadListener {

    private String logTag = "TinyWaStatModel";
    /**
     * 120 KB, compared against a count of decoded bytes.
     */
    private static final int MAX_CACHE_BYTES = 120 * 1024;
    /**
     * Maximum file age in milliseconds; a file whose name timestamp is more than this far behind
     * the current time is treated as overdue during a scan.
     */
    private long maxAge;
    /**
     * Model-named directory inside the app data dir, with a trailing separator; writeFile creates
     * it when it is missing.
     */
    private String dirPath;
    private PayloadCodec codec;

    /**
     * Tallies from one scan: files read as empty, files the codec could not decode, the decoded
     * size of pending files only, and the overdue and pending contents.
     */
    private class ScanResult {
        int emptyCount = 0;
        int invalidCount = 0;
        int totalBytes = 0;
        List<File> overdueFiles = new ArrayList<File>();
        List<String> overdueContents = new ArrayList<String>();
        List<String> pendingContents = new ArrayList<String>();
    }

    public FileStatStore(Context ctx, String model,
                         long maxAgeMs, PayloadCodec codec) {
        logTag = StatUtils.buildTag(logTag, model);
        this.codec = codec;
        maxAge = maxAgeMs;
        dirPath = ctx.getApplicationInfo().dataDir
                + File.separator + model + File.separator;
        pendingFiles = new ArrayList<File>();
    }

    /**
     * Files whose contents went into the last pending batch; scanFiles fills it and either upload
     * callback empties it, so it must stay set between scanAndSend and the listener call.
     */
    private List<File> pendingFiles;

    @Override
    public void onSuccess(int attempts, int bytes, boolean isReport) {
        // The batch reached the server, so its source files are passed to StatUtils.deleteFiles;
        // overdue files were already handled in scanAndSend.
        StatUtils.deleteFiles(pendingFiles);
        pendingFiles.clear();
    }

    @Override
    public void onFailure(int code, String msg, boolean isReport) {
        // On failure the files stay on disk and are scanned again next time.
        pendingFiles.clear();
    }

    public interface BatchCallback {
        void onBatchReady(List<String> pendingContents,
                          int emptyCount, int invalidCount,
                          List<String> overdueContents,
                          boolean overLimit);
    }

    /**
     * Overdue files are deleted before the callback runs, whatever the upload outcome; their
     * decoded contents survive only in the list passed on.
     */
    public void scanAndSend(BatchCallback callback) {
        File[] files = listStoredFiles();
        ScanResult result = scanFiles(files);
        StatUtils.deleteFiles(result.overdueFiles);
        callback.onBatchReady(result.pendingContents,
                result.emptyCount, result.invalidCount,
                result.overdueContents,
                isOverLimit(result.totalBytes));
    }

    /**
     * Returns the part before the first dot: 12345.wa gives 12345; a name starting with a
     * non-digit gives -1; a leading-digit part that does not parse as a long, such as 12ab.wa,
     * gives -2.
     */
    private long parseTimestamp(String name) {
        try {
            String[] parts = name.split("\\.");
            if (parts.length == 0) {
                if (MonitorConfig.debug) {
                    Log.e(logTag, name + " name invalid");
                }
                return -2;
            }
            if (!Character.isDigit(parts[0].charAt(0))) {
                return -1;
            }
            return Long.parseLong(parts[0]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -2;
        }
    }

    private File[] listStoredFiles() {
        return new File(dirPath).listFiles();
    }

    /**
     * Files are read in listing order and scanning stops once pending bytes pass the limit, so a
     * batch can exceed it by one file: with 100000 pending bytes, a file decoding to 30000 is
     * still added (130000) and the next iteration breaks. Unscanned files stay on disk for a later
     * run.
     */
    private ScanResult scanFiles(File[] files) {
        ScanResult result = new ScanResult();
        // Reset here so that pendingFiles matches exactly the pendingContents this scan returns.
        pendingFiles.clear();
        if (files == null || files.length == 0) {
            return result;
        }
        for (File f : files) {
            if (isOverLimit(result.totalBytes)) {
                break;
            }
            if (f.isDirectory()) {
                continue;
            }
            byte[] data = loadFileBytes(f);
            if (data.length == 0) {
                result.emptyCount++;
                continue;
            }
            byte[] buffer = codec.decode(data);
            if (buffer == null || buffer.length == 0) {
                result.invalidCount++;
                continue;
            }
            // The age uses the name's timestamp; a name giving -1 yields an age of now+1, so such
            // a file counts as overdue for any smaller maxAge.
            if (System.currentTimeMillis() - parseTimestamp(f.getName()) > maxAge) {
                result.overdueFiles.add(f);
                result.overdueContents.add(new String(buffer));
            } else {
                // Only pending content counts toward the size limit; overdue content does not.
                result.totalBytes += buffer.length;
                result.pendingContents.add(new String(buffer));
                pendingFiles.add(f);
            }
        }
        return result;
    }

    /**
     * Strictly greater: exactly 122880 bytes is still within the limit.
     */
    private boolean isOverLimit(int bytes) {
        return bytes > MAX_CACHE_BYTES;
    }

    private byte[] loadFileBytes(File file) {
        byte[] data = new byte[(int) file.length()];
        // A name that parses to -2 skips the read, and the zero-filled array sized to the file
        // length is returned as is; a zero-length file yields an empty array, which scanFiles
        // counts as empty.
        if (!file.isDirectory() && parseTimestamp(file.getName()) != -2) {
            data = readFileBytes(file);
        }
        return data;
    }

    private byte[] readFileBytes(File f) {
        int size = (int) f.length();
        byte[] data = new byte[size];
        BufferedInputStream bufferedInputStream = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            bufferedInputStream = new BufferedInputStream(fis);
            int bytes = bufferedInputStream.read(data, 0, size);
            // A short read returns null instead of a partly filled buffer.
            if (bytes < size) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // On an I/O error the preallocated array, zero-filled or partly filled, is returned.
            return data;
        } finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Returns false without writing for an empty map; a codec failure throws an unchecked
     * exception and a write failure an IOException, so the caller's buffer is not cleared in
     * either case.
     */
    public boolean save(HashMap<String, Integer> evs) throws IOException {
        if (evs.isEmpty()) {
            return false;
        }
        byte[] buffer = serialize(evs);
        buffer = codec.encode(buffer);
        if (buffer == null || buffer.length == 0) {
            throw new RuntimeException("mdl_ecpt_fail");
        }
        return writeFile(buffer);
    }

    private byte[] serialize(HashMap<String, Integer> evs) {
        String firstTime = StatUtils.getTimestamp();
        StringBuilder sb = new StringBuilder();
        // Each entry becomes one line with a timestamp shared by the whole batch: key k with count
        // 3 gives kev_vl=3`tm=T` followed by a newline.
        for (String key : evs.keySet()) {
            sb.append(key).append("ev_vl").append("=")
                    .append(evs.get(key)).append("`").append("tm")
                    .append("=").append(firstTime).append("`").append("\n");
        }
        if (MonitorConfig.debug) {
            Log.d(logTag, "save to file " + sb.toString());
        }
        // Encoded with the platform default charset, which matches the new String calls in
        // scanFiles.
        return sb.toString().getBytes();
    }

    private boolean writeFile(byte[] content) throws IOException {
        File dir = new File(dirPath);
        // mkdir creates only the model directory itself, not missing parents.
        if (!dir.exists() && !dir.mkdir()) {
            throw new RuntimeException("mdl_sd_err");
        }
        File file = createFile();
        BufferedOutputStream bo = null;
        FileOutputStream fo = null;

        try {
            fo = new FileOutputStream(file);
            bo = new BufferedOutputStream(fo);
            bo.write(content);
        } finally {
            try {
                if (bo != null) {
                    bo.close();
                }
                if (fo != null) {
                    fo.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Names the file by the current millisecond; if that name is taken it retries once with 0 to
     * 999 ms added (5000.wa becomes 5000+r.wa), and a second collision throws.
     */
    private File createFile() throws IOException {
        long millis = System.currentTimeMillis();
        File file = new File(dirPath, String.valueOf(millis) + ".wa");
        if (file.exists()) {
            millis += new Random().nextInt(1000);
            file = new File(dirPath, String.valueOf(millis) + ".wa");
            if (file.exists()) {
                throw new RuntimeException("mdl_f_exist");
            }
        }
        if (!file.createNewFile()) {
            throw new RuntimeException("mdl_cf_fail");
        }
        return file;
    }
}
