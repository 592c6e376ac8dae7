/*
 * Collects telemetry about an upload pipeline and stores it through LogFileStore. When disabled,
 * no store is created, the public methods other than nextSequenceId do nothing, and
 * getPendingRecords returns an empty list. Events are written as backtick-separated key=value
 * pairs with ev_vl=1 and a local time added, Base64-encoded and saved as records that
 * getPendingRecords later returns for sending. Three counter files track events seen, files saved
 * and files fetched; sendUploadSuccess checks them, clears the sent records and resets the
 * counters. Separate logs list the newly seen mnt_id values for each cache or file session.
 */
package com.quarirex.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class WaMonitor {
    private String tag = "TinyWaMonitor";
    private boolean enabled = false;
    /**
     * Null when the monitor is disabled; every path that uses it first passes an enabled check.
     */
    private LogFileStore store;

    public WaMonitor(Context context, boolean enabled, String filterPrefix) {
        tag = StatUtils.buildTag(tag, filterPrefix);

        this.enabled = enabled;

        if (this.enabled) {
            this.store = new LogFileStore(context, filterPrefix);
        }
    }

    /**
     * Each entry is followed by a blank line. Example: ["a","b"] gives "a\n\nb\n\n".
     */
    private String joinLines(Collection<String> c) {
        StringBuilder content = new StringBuilder();

        for (String id : c) {
            content.append(id);
            content.append("\n");
            content.append("\n");
        }

        return content.toString();
    }

    /**
     * Cuts each line's token from "mnt_id" up to the next backtick and keeps those numbered above
     * the last id already in logFileName. The kept tokens are returned in numeric order, one per
     * line. Example: last id 5 and lines with mnt_id=12, mnt_id=7 and mnt_id=3 give
     * "mnt_id=7\nmnt_id=12\n".
     */
    private String collectNewIds(Collection<String> c, String logFileName) {
        StringBuilder sb = new StringBuilder();
        List<String> ids = new ArrayList<>(c.size());
        int lastMntId = store.findLastMntId(logFileName);

        for (String s : c) {
            if (!s.contains("mnt_id")) {
                continue;
            }

            int i = s.indexOf("mnt_id");
            String id = s.substring(i, s.indexOf("`", i));

            // A number that does not parse leaves -1, which does not pass the comparison against
            // the -1 that an empty log gives.
            int mntId = -1;
            try {
                mntId = Integer.parseInt(id.substring(7));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (mntId > lastMntId) {
                ids.add(id);
            }
        }

        // Sorts shorter strings first and equal lengths by string order, which gives numeric order
        // for tokens with the same prefix and separator and no leading zeros.
        Collections.sort(ids, new Comparator<String>() {
            public int compareStrings(String a, String b) {
                if (a.length() != b.length()) {
                    return a.length() - b.length();
                }

                return a.compareTo(b);
            }

            @Override
            public int compare(String lhs, String rhs) {
                return compareStrings(lhs, rhs);
            }
        });

        for (String id : ids) {
            sb.append(id);
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Marks the map as an upload event and saves it as a record; put replaces any of these three
     * keys the caller already set.
     */
    private void sendUploadEvent(HashMap<String, String> kvs) {
        kvs.put("ct", "tnwa");
        kvs.put("ev_ct", "inner");
        kvs.put("ev_ac", "upl");

        String str = buildEventString(kvs);
        // readPendingRecords decodes with the same flag.
        byte[] data = Base64.encode(str.getBytes(), Base64.DEFAULT);
        store.saveRecord(data);
    }

    /**
     * A null list stores 0.
     */
    private void saveEventCount(List<String> pendingEvents) {
        int count = countEvents(pendingEvents);
        store.setGetFileCount(String.valueOf(count));
    }

    /**
     * Splits each event on backticks and adds the number after "ev_vl=" (offset 6) from every
     * field containing ev_vl; fields that do not parse are skipped. Example: "a=1`ev_vl=1`" and
     * "ev_vl=3`" give 4.
     */
    private int countEvents(List<String> events) {
        if (events == null) {
            return 0;
        }
        int count = 0;

        for (String event : events) {
            String[] parts = event.split("`");
            for (String part : parts) {
                if (part.contains("ev_vl")) {
                    try {
                        int v = Integer.parseInt(part.substring(6));
                        count += v;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return count;
    }

    private void sendModelEvent(HashMap<String, String> kvs) {
        kvs.put("ct", "tnwa");
        kvs.put("ev_ct", "inner");
        kvs.put("ev_ac", "mdl");

        String str = buildEventString(kvs);
        byte[] data = Base64.encode(str.getBytes(), Base64.DEFAULT);
        store.saveRecord(data);
    }

    /**
     * Writes key=value plus a backtick for each pair in HashMap iteration order, then ev_vl=1 and
     * tm, then a newline. Example: {ct=tnwa} gives "ct=tnwa`ev_vl=1`tm=…`" followed by a newline.
     */
    private String buildEventString(HashMap<String, String> kvs) {
        String tm = formatTime();
        StringBuilder sb = new StringBuilder();
        for (String k : kvs.keySet()) {
            sb.append(k);
            sb.append("=");
            sb.append(kvs.get(k));
            sb.append("`");
        }
        sb.append("ev_vl").append("=").append(String.valueOf(1)).append("`");
        sb.append("tm").append("=").append(tm).append("`");
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Sets all three counters to zero so the next upload cycle counts from scratch.
     */
    private void resetLogs() {
        store.resetCount("on_event.log");
        store.resetCount("save_file.log");
        store.resetCount("get_file.log");
    }

    /**
     * Local time to the second in the default locale, used in event records and in session
     * markers.
     */
    private String formatTime() {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return formatter.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Works even when the monitor is disabled. It increments the value stored in the "monitor"
     * preferences under id_name + "_id", so the first call for a name gives 1. commit writes
     * synchronously, so the new value is stored before it is returned.
     */
    public long nextSequenceId(Context context, String id_name) {
        // 读取sharedpreferences
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "monitor", Context.MODE_PRIVATE);
        String key = id_name + "_id";
        long id_number = sharedPreferences.getLong(key, 0) + 1;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, id_number);
        editor.commit();

        return id_number;
    }

    /**
     * Builds the same tags as the private senders, but with action init, and saves the event as a
     * record.
     */
    public void sendInitEvent() {
        if (!enabled) {
            return;
        }

        HashMap<String, String> kvs = new HashMap<>();
        kvs.put("ct", "tnwa");
        kvs.put("ev_ct", "inner");
        kvs.put("ev_ac", "init");
        String data = buildEventString(kvs);
        byte[] v = Base64.encode(data.getBytes(), Base64.DEFAULT);
        store.saveRecord(v);
    }

    public void sendUploadSuccess(int fileLength, int firstTry, boolean forceUpload) {
        if (!enabled) {
            return;
        }

        if (MonitorConfig.debug) {
            Log.d(tag, "size " + fileLength + " count " + firstTry);
        }

        HashMap<String, String> kvs = new HashMap<>();
        kvs.put("rst", "1");
        kvs.put("size", String.valueOf(fileLength));
        kvs.put("try_cnt", String.valueOf(firstTry));
        kvs.put("force_upl", forceUpload ? "1" : "0");

        int eventCount = store.getEventCount();
        int saveFileCount = store.getSaveCount();
        int getFileCount = store.getGetFileCount();
        if (MonitorConfig.debug) {
            Log.d(tag, "event count " + eventCount + " save count " + saveFileCount + " get count " + getFileCount);
        }


        // The counts are attached and logged only when event ≥ save ≥ get > 0. Example: 10, 8, 8
        // passes, while 5, 6, 3 and 4, 4, 0 do not.
        if (eventCount >= saveFileCount && saveFileCount >= getFileCount && getFileCount > 0) {
            kvs.put("ev_cnt", String.valueOf(eventCount));
            kvs.put("sv_cnt", String.valueOf(saveFileCount));
            kvs.put("get_cnt", String.valueOf(getFileCount));

            store.appendLog("upl_suc.log", String.valueOf(eventCount) + "," + saveFileCount + "," + getFileCount + " " + formatTime());
        }

        // Clearing and resetting come before this event is saved, so the new upload record is not
        // deleted and stays pending for the next upload.
        store.clearSentFiles();
        resetLogs();
        sendUploadEvent(kvs);
    }

    /**
     * msg goes into the record unchanged; the counters and pending records are left as they are.
     */
    public void sendUploadFailure(int code, String msg, boolean forceUpload) {
        if (!enabled) {
            return;
        }

        HashMap<String, String> kvs = new HashMap<>();
        kvs.put("rst", "0");
        kvs.put("code", String.valueOf(code));
        kvs.put("force_upl", forceUpload ? "1" : "0");
        kvs.put("info", msg);

        sendUploadEvent(kvs);
    }

    /**
     * A null message ends up in the record as the text "null", since StringBuilder appends a null
     * string that way.
     */
    public void sendModelException(Exception e) {
        if (!enabled) {
            return;
        }

        HashMap<String, String> kvs = new HashMap<>();
        kvs.put("mdl_excpt", e.getMessage());
        sendModelEvent(kvs);
    }

    /**
     * Adds the sum of all map values to the save_file.log counter; the keys are ignored. Example:
     * {a=2, b=3} adds 5.
     */
    public void recordSaveFileCount(HashMap<String, Integer> values) {
        if (!enabled) {
            return;
        }

        int count = 0;
        for (int v : values.values()) {
            count += v;
        }

        if (MonitorConfig.debug) {
            Log.d(tag, "save file pv " + count);
        }

        store.increaseCount("save_file.log", count);
    }

    public void recordFileIds(List<String> files) {
        if (!enabled) {
            return;
        }

        String ids = "";
        List<String> all = new ArrayList<>();

        for (String s : files) {
            String[] tmp = s.split("\\n");
            all.addAll(Arrays.asList(tmp));
            // Every chunk is compared with the same last logged id, because file_id.log is written
            // only after the loop.
            ids += collectNewIds(Arrays.asList(tmp), "file_id.log");
        }
        if (MonitorConfig.debug) {
            Log.d(tag, "save file id " + ids);
        }
        store.appendLog("file_id.log", ids);

        String[] splits = ids.split("\n");
        List<String> validLines = new ArrayList<>();
        // The ids check matters: splitting an empty string gives one empty token, and every line
        // contains the empty string. A line is added once for each token it contains.
        if (!all.isEmpty() && !ids.isEmpty()) {
            for (String line : all) {
                for (String id : splits) {
                    if (line.contains(id)) {
                        validLines.add(line);
                    }
                }
            }
        }
        String origin = joinLines(validLines);
        store.appendLog("file_id_origin.log", origin);
    }

    /**
     * Stores the pending-event count, or 0 on a forced upload, as the fetched counter. It then
     * saves a model event holding only the nonzero values among the success ev_vl sum, read
     * failures and decrypt failures; if all three are zero, nothing is saved.
     */
    public void sendModelStats(List<String> success, int readFailCount, int decryptFailFileCount,
                               List<String> pendingEvents, boolean forceUpload) {
        if (!enabled) {
            return;
        }

        saveEventCount(forceUpload ? null : pendingEvents);

        int count = countEvents(success);

        HashMap<String, String> kvs = new HashMap<>();
        if (MonitorConfig.debug) {
            Log.d(tag, "out of date pv " + count + " read fail file count " + readFailCount + " decrypt fail count " + decryptFailFileCount);
        }

        if (count > 0) {
            kvs.put("ofd_cnt", String.valueOf(count));
        }

        if (readFailCount > 0) {
            kvs.put("rf_cnt", String.valueOf(readFailCount));
        }

        if (decryptFailFileCount > 0) {
            kvs.put("df_cnt", String.valueOf(decryptFailFileCount));
        }

        if (!kvs.isEmpty()) {
            sendModelEvent(kvs);
        }
    }

    /**
     * Only new tokens go to cache_id.log, but every cache line, new or not, goes to
     * cache_id_origin.log.
     */
    public void recordCacheIds(Set<String> cacheLines) {
        if (!enabled) {
            return;
        }

        String ids = collectNewIds(cacheLines, "cache_id.log");
        if (MonitorConfig.debug) {
            Log.d(tag, "save cache id " + ids);
        }
        store.appendLog("cache_id.log", ids);

        String origin = joinLines(cacheLines);
        store.appendLog("cache_id_origin.log", origin);
    }

    /**
     * Each string is one decoded record; a later sendUploadSuccess deletes the files these records
     * came from.
     */
    public List<String> getPendingRecords() {
        List<String> rs = new ArrayList<>();
        if (!enabled) {
            return rs;
        }

        rs = store.readPendingRecords();
        return rs;
    }

    public void sendUploadException(Exception e) {
        if (!enabled) {
            return;
        }

        HashMap<String, String> kvs = new HashMap<>();
        kvs.put("upl_excpt", e.getMessage());
        sendUploadEvent(kvs);
    }

    /**
     * Adds one to on_event.log, the highest of the three counters that sendUploadSuccess checks.
     */
    public void recordEventCount() {
        if (!enabled) {
            return;
        }

        store.increaseCount("on_event.log", 1);
    }

    /**
     * The marker line has no mnt_id, so findLastMntId passes over it when scanning back for the
     * last id.
     */
    public void markCacheSession() {
        if (!enabled) {
            return;
        }

        store.appendLog("cache_id.log", "======" + formatTime());
        store.appendLog("cache_id_origin.log", "======" + formatTime());
    }

    /**
     * Writes the same timed separator into the two file logs that recordFileIds appends to.
     */
    public void markFileSession() {
        if (!enabled) {
            return;
        }

        store.appendLog("file_id.log", "======" + formatTime());
        store.appendLog("file_id_origin.log", "======" + formatTime());
    }
}
