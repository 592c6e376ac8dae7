/*
 * Collects events from callers, buffers them in memory, saves them through FileStatStore and
 * uploads stored batches through StatUploader, recording diagnostics in WaMonitor along the way.
 * Every public entry point posts its work to one HandlerThread, so buffering, flushing, scanning
 * and uploading run one at a time on that thread, and the network call blocks it. track buffers an
 * event and schedules a flush. uploadNow flushes, scans the stored files and sends the batch if
 * the rate limit and network allow; trackAndUpload sends a single event directly without touching
 * the files. Upload results come back through the UploadListener methods, which update the
 * last-upload time, the store's pending files and the caller's callback.
 */
package com.quarirex.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 数据采集管理类
 */
public class StatManager implements StatClient, StatUploader.UploadListener {

    private String logTag = "TinyWaStatManager";
    private StatConfig config;

    private EventBuffer eventBuffer;
    private FileStatStore storage;
    private StatUploader uploader;
    private Context context;
    private Handler handler;
    private WaMonitor diagnostics;

    /**
     * config.check runs before anything else, and init must precede initDiagnostics, which reads
     * the context and config that init stores.
     */
    public StatManager(Context context, StatConfig config) {
        config.check();
        init(context, config);
        initDiagnostics();
    }

    /**
     * Batch uploads only: ids are recorded for the file contents, then pending diagnostic records
     * are appended unless the scan went over the size limit.
     */
    private List<String> prepareUpload(List<String> eventStrings, boolean batch) {
        if (config.isMonitorEnabled()) {
            diagnostics.recordFileIds(eventStrings);
        }
        return appendCachedEvents(eventStrings, batch);
    }

    private void notifyCallback(int code, String msg) {
        if (config.getCallback() != null) {
            config.getCallback().onFailure(code, msg);
        }
    }

    /**
     * One shared instance, so that scheduleFlush can cancel the delayed flush an earlier track
     * posted.
     */
    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            flushEvents();
        }
    };

    private void init(Context context, StatConfig config) {
        this.context = context;
        this.config = config;
        HandlerThread handlerThread = new HandlerThread(logTag, 0);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // The tag is extended only after the thread has started, so the thread keeps the base name
        // without the model.
        logTag = StatUtils.buildTag(logTag, config.getName());
        eventBuffer = new EventBuffer(config.getName());
        storage = new FileStatStore(this.context,
                this.config.getName(), this.config.getExpireTime(), this.config.getCodec());
        // The model name goes in as the uploader's configVersion, so it appears as cfg in every
        // payload line; this manager is the upload listener.
        uploader = new StatUploader(
                this.config.getName(),
                this.config.getLaunchTime(),
                this.config.getHost(),
                this.config.getAppId(),
                this.config.getUuid(),
                this.config.getExtraParams(),this.config.getCustomSender(),this.config.getEncryptor(),this.config.getEncryptKey(), this);
    }

    private List<String> appendCachedEvents(List<String> eventStrings, boolean batch) {
        List<String> toSend = new ArrayList<String>(eventStrings);
        // batch is true when the scan hit the size cap; the diagnostic records are then held back.
        if (!batch) {
            toSend.addAll(diagnostics.getPendingRecords());
        }
        return toSend;
    }

    private List<String> wrapEvent(HashMap<String, String> ev) {
        String evBase = this.formatEvent(ev);
        List<String> evss = new ArrayList<String>(1);
        evss.add(evBase);
        if (MonitorConfig.debug) {
            Log.d(logTag, "upload " + evBase);
        }
        return evss;
    }

    private void initDiagnostics() {
        diagnostics = new WaMonitor(context,config.getMonitorParam(),config.getName());
        diagnostics.sendInitEvent();
        if (config.isMonitorEnabled()) {
            diagnostics.markCacheSession();
            diagnostics.markFileSession();
        }
    }

    /**
     * 尝试将缓存数据，写入到文件 或 根据缓存过期时间（config.getFlushDelay()）,延时写入
     */
    private void scheduleFlush() {
        // Cancelling first turns the delay into a debounce: with a 5000 ms delay and events 3000
        // ms apart, the delayed flush never fires until the size threshold is reached or events
        // stop.
        handler.removeCallbacks(flushTask);
        // A buffer at or above flushSize is written at once on this thread.
        if (eventBuffer.size() >= config.getFlushSize()) {
            if (MonitorConfig.debug) {
                Log.d(logTag, "flush by config size");
            }
            flushEvents();
        } else {
            handler.postDelayed(flushTask, config.getFlushDelay());
        }
    }

    private void attachMetadata(HashMap<String, String> ev) {
        // Counted for every event; the mnt_id sequence and mnt_ts timestamp are added only with
        // monitoring on, and they go into the caller's own map.
        diagnostics.recordEventCount();
        if (config.isMonitorEnabled()) {
            ev.put("mnt_id", String.valueOf(diagnostics.nextSequenceId(context, config.getName())));
            ev.put("mnt_ts", StatUtils.getTimestamp());
        }
    }

    /**
     * Keys appear in HashMap order, followed by a fixed count of 1 and the timestamp: {a=x} gives
     * a=x`ev_vl=1`tm=T` plus a newline.
     */
    private String formatEvent(HashMap<String, String> ev) {
        String firstTime = StatUtils.getTimestamp();
        StringBuilder sb = new StringBuilder();
        for (String key : ev.keySet()) {
            sb.append(key).append("=").append(ev.get(key)).append("`");
        }
        sb.append("ev_vl").append("=").append(String.valueOf(1)).append("`").append("tm").append("=").append(firstTime).append("`").append("\n");
        return sb.toString();
    }

    /**
     * 当缓存日志数目达到阀值时，或 超过缓存过期时间时，
     * 将eventBuffer中的数据写入到文件中，然后清空eventBuffer
     */
    private void flushEvents() {
        try {
            // save returns false for an empty buffer, so nothing is recorded or cleared; if it
            // throws, the buffer is kept and its events are tried again at the next flush.
            if (storage.save(eventBuffer.getEvents())) {
                diagnostics.recordSaveFileCount(eventBuffer.getEvents());
                if (config.isMonitorEnabled()) {
                    diagnostics.recordCacheIds(eventBuffer.getEvents().keySet());
                }
                eventBuffer.clear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            diagnostics.sendModelException(ex);
        }
    }

    private boolean isReady() {
        return handler != null;
    }

    private boolean isUploadBlocked() {
        // Rate limit first: with a 60000 ms interval and a last upload 20000 ms ago, the call
        // reports -2 and stops; connectivity is checked next and reports -4.
        if (System.currentTimeMillis() - loadLastUploadTime() < config.getUploadInterval()) {
            notifyCallback(-2, "time limit");
            return true;
        }
        if (!StatUtils.isNetworkConnected(context)) {
            notifyCallback(-4, "network not connected");
            return true;
        }
        return false;
    }

    /**
     * 保存上次的上报时间
     */
    private void saveLastUploadTime() {
        if (context == null) {
            return;
        }
        // The preferences file and the <name>_uplt key are shared with loadLastUploadTime; commit
        // writes synchronously on the calling thread.
        SharedPreferences.Editor editor =
                context.getSharedPreferences(
                        "2285DB089745E9F5",
                        Context.MODE_PRIVATE
                ).edit();
        String uploadTimeKey = config.getName() + "_uplt";
        editor.putLong(uploadTimeKey, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * 读取上次上报的时间
     */
    private long loadLastUploadTime() {
        if (context == null) {
            return System.currentTimeMillis();
        }
        long lastUploadTime = context.getSharedPreferences("2285DB089745E9F5",
                Context.MODE_PRIVATE).getLong(config.getName() + "_uplt", -2);
        // -2 means no stored time: the current time is stored and returned, so on a fresh install
        // the first upload attempt is blocked whenever the interval is positive.
        if (lastUploadTime == -2) {
            saveLastUploadTime();
            lastUploadTime = System.currentTimeMillis();
        }
        return lastUploadTime;
    }

    @Override
    public void flush() {
        if (!isReady()) {
            return;
        }
        if (MonitorConfig.debug) {
            Log.d(logTag, "flush by manual");
        }
        // Its own runnable, so that scheduleFlush's removeCallbacks of a queued track cannot drop it.
        handler.post(new Runnable() {
            public void run() {
                flushEvents();
            }
        });
    }

    @Override
    public void onSuccess(int attempts, int bytes, boolean isReport) {
        if (MonitorConfig.debug) {
            Log.d(logTag, "upload success " + bytes + " : " + isReport);
        }
        // Only batch uploads advance the rate-limit clock; trackAndUpload reports do not.
        if (!isReport) {
            saveLastUploadTime();
        }
        diagnostics.sendUploadSuccess(bytes, attempts, isReport);
        // The store hears about every outcome, single-event reports included, and deletes or
        // forgets its pending files accordingly.
        storage.onSuccess(attempts, bytes, isReport);
        if (config.getCallback() != null) {
            config.getCallback().onSuccess(bytes);
        }
    }

    @Override
    public void onFailure(int code, String msg, boolean isReport) {
        if (MonitorConfig.debug) {
            Log.d(logTag, "upload fail " + code + ":" + msg);
        }
        diagnostics.sendUploadFailure(code, msg, isReport);
        storage.onFailure(code, msg, isReport);
        if (config.getCallback() != null) {
            config.getCallback().onFailure(code, msg);
        }
    }

    @Override
    public void track(final HashMap<String, String> ev) {
        if (!isReady()) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                if (ev == null || ev.isEmpty()) {
                    return;
                }
                attachMetadata(ev);
                eventBuffer.add(ev);
                scheduleFlush();
            }
        });
    }

    @Override
    public void uploadNow() {
        if (!isReady()) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                if (MonitorConfig.debug) {
                    Log.d(logTag, "action upload");
                }
                if (isUploadBlocked()) {
                    return;
                }
                // Flushed first so that events still in memory are in the files the scan reads.
                flushEvents();
                storage.scanAndSend(
                        new FileStatStore.BatchCallback() {
                            @Override
                            public void onBatchReady(List<String> pendingContents,
                                                     int emptyCount, int invalidCount,
                                                     List<String> overdueContents,
                                                     boolean overLimit) {
                                // An empty pending list reports -3; overdue files were already
                                // deleted by the scan.
                                if (pendingContents.isEmpty()) {
                                    notifyCallback(-3, "upload data empty");
                                    return;
                                }
                                diagnostics.sendModelStats(
                                        overdueContents, emptyCount,
                                        invalidCount, pendingContents, overLimit);
                                // overLimit is passed as batch, so a scan that hit the size cap
                                // skips the diagnostic records.
                                List<String> finalList = prepareUpload(pendingContents, overLimit);
                                try {
                                    // Runs synchronously: the listener methods above fire before
                                    // this returns, unless an exception escapes first, which is
                                    // reported with -1.
                                    uploader.upload(finalList, config.getExtraParams(), false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    diagnostics.sendUploadException(e);
                                    notifyCallback(-1, e.getMessage());
                                }
                            }
                        }
                );
            }
        });
    }

    @Override
    public void trackAndUpload(final HashMap<String, String> ev) {
        if (!isReady()) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                if (ev == null || ev.isEmpty()) {
                    return;
                }
                // Sent with isReport true, bypassing the buffer, the files and the rate-limit
                // check.
                List<String> eventStrings = wrapEvent(ev);
                try {
                    uploader.upload(eventStrings, config.getExtraParams(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                    diagnostics.sendUploadException(e);
                    notifyCallback(-1, e.getMessage());
                }
            }
        });
    }
}
