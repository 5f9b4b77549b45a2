/*
 * Queues analytics requests, saves them encrypted across restarts and posts them to the service
 * URL from one low-priority background thread. Callers go through send or sendEvent. Ordinary
 * requests get device, app and session fields once an openUDID arrives, then land in sendBuffer.
 * addMetric requests collect in metricsBuffer and are merged into one multimetrics request. The
 * sender thread, started once by initialize, loops under sendLock: it moves sendBuffer into
 * pendingQueue, posts each entry, then waits up to five seconds or until wakeUp signals it; failed
 * entries are re-stamped and queued again unless marked DONT_RESEND.
 */
package ru.pelraro.mrgservice.internal;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.mrgservice.AppConfig;
import ru.pelraro.mrgservice.AppUtils;
import ru.pelraro.mrgservice.CrashReporter;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.support.DeviceIdentifiers;
import ru.pelraro.mrgservice.metrics.MetricsReporter;
import ru.pelraro.mrgservice.tracker.MRGSTrackerImpl;
import ru.pelraro.mrgservice.utils.FileUtils;
import ru.pelraro.mrgservice.utils.StringUtils;
import ru.pelraro.mrgservice.utils.ThreadUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * All state is static, so the class acts as one process-wide sender; nothing is sent until
 * initialize has started the thread, and wakeUp has no effect before that.
 */
public class MRGSTransferManager {

    /**
     * Created once by initialize and never replaced; a non-null value stops a second initialize
     * call from starting another loop.
     */
    private static Thread sendingThread;
    /**
     * Held by the sender thread for each whole pass, network calls included, and released only
     * while it awaits sendCondition; null until initialize runs.
     */
    private static ReentrantLock sendLock;
    /**
     * Signalled by wakeSendThread so the sender's five-second await ends early.
     */
    private static Condition sendCondition;
    /**
     * Written on the handler's thread when checkReferrer succeeds and read on the sender thread,
     * hence volatile; while it is false, every allowed send pass posts another check message.
     */
    private static volatile boolean referrerChecked;
    /**
     * active and activeStartTime are set by activate and cleared by deactivate; sendIfReady
     * compares the current time with activeStartTime.
     */
    private static volatile boolean active;
    private static long activeStartTime;
    private static TransferListener listener;
    /**
     * Time of the last metrics flush by checkMetricsDue, in AppUtils.getCurrentTime units;
     * starting at 0 makes the first pass flush as soon as the current time is at least 300.
     */
    private static int lastMetricsCheckTime;
    private static SessionHelper sessionHelper = new SessionHelper();
    public static class MRGSTransferException extends Exception
    {
        public MRGSTransferException(String format) {
        super(format);
     }
   }

    /**
     * onLoaded gets the response body and the request's params; onError gets the failed entry
     * (null when a 200 response had an empty body), the message and the params, on whatever thread
     * ran the request callback.
     */
    public interface TransferListener {
         void onLoaded(final String response, final MRGSMap params);
         void onError(final MRGSMap send, final String message, MRGSMap params);
    }

    /**
     * Entries waiting to be sent, each a map holding status and params; guarded by its own
     * monitor, and the entry at index 0 goes out first.
     */
    private final static List<MRGSMap> sendBuffer = new ArrayList<MRGSMap>();
    /**
     * Entries handed to sendRequest and not yet answered; each callback removes its entry, and
     * saveBuffer stores these together with sendBuffer.
     */
    private final static LinkedBlockingQueue<MRGSMap> pendingQueue = new LinkedBlockingQueue<MRGSMap>();
    /**
     * addMetric requests waiting to be merged; guarded by the class lock and swapped for a new
     * list by collectMetrics, which is why it is not final.
     */
    private static List<MRGSMap> metricsBuffer = new ArrayList<MRGSMap>();
    /**
     * Bound to the thread that called initialize; runs the referrer checks posted by
     * sendReadyMessage.
     */
    private static Handler handler = null;
    /**
     * Time of the last pass that reached the network step; 0 means none yet and keeps sendPending
     * from adding an online ping.
     */
    private static long lastSendTime = 0;


    /**
     * Flushes any buffered metrics as one request right away rather than at the next periodic
     * check, then saves the buffers in the background.
     */
    static void activate(){
        active = true;
        activeStartTime = AppUtils.getCurrentTime();
        final MRGSMap params = collectMetrics();
        if(params != null && params.size() > 0) {
            enqueueRequest(params);
        }
        updateSessionHelper(true);
        saveBufferAsync();
    }

    /**
     * Only clears the flags and stops the session helper; queued requests stay in memory, and the
     * sender thread keeps running and, with active false, sends on every pass.
     */
    static void deactivate(){
        active = false;
        activeStartTime = 0;
        sessionHelper.stop();
    }

    @SuppressWarnings("unchecked")
    static void loadSendBuffer(){
        // Reverses saveBuffer: the same file name and key, decrypted, then the list deserialized.
        byte[] storageBuffer = FileUtils.readFile(FileUtils.getCacheDir() + "sendBuf.buf");
        if(storageBuffer != null){
            byte[] bytes = AppUtils.decrypt(storageBuffer, ServiceKeys.getKey(ServiceKeys.KEY).getBytes());

            if(bytes == null) return;

            List<MRGSMap> _sendBuffer = null;
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                ObjectInputStream ois = new ObjectInputStream(bais);
                // An unreadable or mismatched file is only logged here and leaves sendBuffer
                // unchanged.
                _sendBuffer = (List<MRGSMap>) ois.readObject();
            } catch (Exception e) {
                Log.e("MRGService", e.getMessage(), e);
            }
            if(_sendBuffer != null){
                synchronized (sendBuffer) {
                    // Restored entries go in front of any queued since start-up, so older requests
                    // are sent first.
                    sendBuffer.addAll(0, _sendBuffer);
                }
            }
        }
    }


    /**
     * Posts one queued entry and reports the outcome through callback; success and every failure
     * path pass the original sendObject, the object held in pendingQueue, so the callback can
     * remove it.
     */
    private static void sendRequest(final MRGSMap sendObject, final SendCallback callback){

        @SuppressWarnings("unchecked")
        MRGSMap copyObject = (MRGSMap)sendObject.clone();

        // status is 1 when enqueueRequest builds the entry; a larger value is only logged and the
        // send still goes ahead, while a missing status throws a NullPointerException here.
        int statusReady = Integer.parseInt(copyObject.get("status").toString());
        if (statusReady > 1){
            MRGSLog.d("status > 1");
        }

        final MRGSMap params = (MRGSMap)copyObject.get("params");

        if(params == null)
        {
            // An entry without params or without GET cannot be sent; it fails at once and the
            // failure callback decides whether to queue it again.
            copyObject.put("status", 3);
            callback.onFailure(sendObject, new MRGSTransferException("Send object hasn't params"));
            return;
        }

        // Load params

        final MRGSMap GETObject = (MRGSMap)params.get("GET");
        if(GETObject == null)
        {
            copyObject.put("status", 3);
            callback.onFailure(sendObject, new MRGSTransferException("Send object hasn't in params GET"));
            return;
        }

        // The rest of the work runs once an openUDID is known, either straight away or when
        // MRGSDevice calls back, so it may run on another thread.
        MRGSDevice.CallbackOpenUDID cb = new PendingRequest(params, sendObject, callback) {

            @Override
            public void result(String openUDID) {

                // openUDID, idfa and idfv travel only in POST, so any copies in GET are dropped
                // before the query string and hash are built.
                final MRGSMap GETObject = (MRGSMap)params.get("GET");

                if(GETObject.containsKey("idfa")){
                    GETObject.remove("idfa");
                }

                if(GETObject.containsKey("idfv")){
                    GETObject.remove("idfv");
                }

                if(GETObject.containsKey("openUDID")){
                    GETObject.remove("openUDID");
                }

                // SENDING_PARAMS.SECURE picks the secure base URL; when it is absent the plain URL
                // is used.
                Boolean isSecure = false;

                final MRGSMap sendingParamsMap = (MRGSMap) params.get("SENDING_PARAMS");
                if(sendingParamsMap != null) {
                    Object secureParams = sendingParamsMap.get("SECURE");
                    if (secureParams != null) {
                        isSecure = (Boolean) secureParams;
                    }
                }

                final String reff = AppUtils.getRequestPrefix();

                final MRGSMap POSTObject = (MRGSMap)params.get("POST");
                if(POSTObject != null){
                    // A freshly fetched openUDID replaces the stored one; idfa and idfv are added
                    // only when POST lacks them, so ids stamped at enqueue time are kept.
                    if(openUDID != null){
                        POSTObject.put("openUDID", openUDID);
                    }

                    if(!POSTObject.containsKey("idfa") && DeviceIdentifiers.hasValidDeviceId()){
                        POSTObject.put("idfa", DeviceIdentifiers.getValidDeviceId());
                    }

                    if(!POSTObject.containsKey("idfv") && DeviceIdentifiers.hasValidSecondaryId()){
                        POSTObject.put("idfv", DeviceIdentifiers.getValidSecondaryId());
                    }
                }

                final String getString = AppUtils.toQueryString(GETObject, null);
                final String postString = AppUtils.toQueryString(POSTObject, null);

                final String action = GETObject.get("action").toString();

                final UrlProvider urlProvider = ((MRGServiceImpl)MRGService.getInstance()).getUrlProvider();
                // The hash is built from the same getString and postString that are sent, with the
                // app secret appended; see computeHash.
                final String urlString = (isSecure ? urlProvider.getSecureUrl() : urlProvider.getUrl()) +
                        "?" + getString + "&hash=" + computeHash(action, getString, postString);

                final MRGSRestClient rest = new MRGSRestClient(urlString);
                rest.addHeader("User-Agent", "MRGSHTTPRequest");
                rest.addHeader("ref", reff);
                rest.addHeader("action", action);
                // The encoded POST string is passed as a single parameter named POST.
                rest.addParam("POST", postString);

                try {
                    // Runs on the current thread; a network error becomes a failure whose message
                    // carries the URL.
                    rest.performRequest(MRGSRestClient.RequestMethod.POST);
                } catch (IOException e) {
                    callback.onFailure(request, new MRGSTransferException("IOException url = " + urlString + " message = " + e.getMessage()));
                    return;
                }

                final String response = rest.getResponseBody();
                final int res = rest.getResponseCode();

                // Only code 200 counts as success; any other code, other 2xx codes included, fails
                // with the code and body in the message.
                if(res == 200){
                    callback.onSuccess(request, response);
                } else {

                    MRGSLog.d("request url = " + urlString);
                    MRGSLog.d("responseCode = " + res);
                    MRGSLog.d("response = " + response);

                    callback.onFailure(request, new MRGSTransferException("ResponseCode = " + res + " url = " + urlString + " response = " + response));
                }
            }
        };

        // An openUDID already in GET skips the device lookup and calls result with null, so POST
        // keeps whatever openUDID it already holds.
        Object openUDIDObject = GETObject.valueForKey("openUDID");

        if(openUDIDObject == null){
            MRGSDevice.getInstance()
                    .getOpenUDID(cb);
        } else {
            cb.result(null);
        }
    }


    /**
     * Can be called more than once: only the first call builds the handler and the sender thread,
     * while later calls just replace the listener and reread referrerChecked.
     */
    static synchronized void initialize(  TransferListener transferListener ){

        MRGSTransferManager.listener = transferListener;

        // A test device always rechecks the referrer, whatever was stored.
        referrerChecked = AppUtils.getBoolean("MRGSIsRefferChecked", false);

        if(MRGService.getInstance().isTestDevice()){
            referrerChecked = false;
        }

        if(MRGSTransferManager.sendingThread == null)
        {
            // A Handler made without a Looper argument binds to the calling thread's Looper, so
            // this must be called from a thread that has one, such as the main thread.
            MRGSTransferManager.createHandler();

            Runnable runnable = new Runnable()
            {
                public void run()
                {
                    // Stored requests are restored on the sender thread before its first pass,
                    // keeping file work off the caller.
                    MRGSTransferManager.loadSendBuffer();

                    // wait for advertisingId for 5 seconds
                    for (int i = 0; i < 5 && !MRGSDevice.getInstance().isAdvertisingIdSet(); i++) {
                        try {
                            // An interrupt only cuts that one-second sleep short; the loop still
                            // gives up after five tries.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // pass
                        }
                    }

                    // Each pass holds sendLock throughout, so a signal from wakeSendThread can
                    // only be delivered while this thread is inside await and is never missed
                    // during a pass.
                    while(true)
                    {
                        MRGSTransferManager.sendLock.lock();
                        try
                        {
                            // Load metrics
                            MRGSTransferManager.checkMetrics();
                            MRGSTrackerImpl.getInstance().flushIfDue();
                            MetricsReporter.getInstance().flushIfDue();
                            MRGSTransferManager.updateSessionHelper(false);
                            MRGSTransferManager.sendIfReady();
                            // Wait Send result or next send signal
                            MRGSTransferManager.sendCondition.await(5, TimeUnit.SECONDS);
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupt during the wait triggers an immediate send attempt that
                            // skips sendIfReady's activity check and the referrer message.
                            MRGSTransferManager.sendPending();
                        }
                        finally
                        {
                            MRGSTransferManager.sendLock.unlock();
                        }
                    }
                }
            };
            MRGSTransferManager.sendingThread = new Thread(runnable, "MRGSTransferManagerThread");

            // The lock and condition are set before start(), so the new thread always finds them;
            // until then wakeSendThread sees null and does nothing.
            MRGSTransferManager.sendLock = new ReentrantLock();
            MRGSTransferManager.sendCondition = MRGSTransferManager.sendLock.newCondition();

            MRGSTransferManager.sendingThread.setPriority(Thread.MIN_PRIORITY);
            MRGSTransferManager.sendingThread.start();

            if(MRGService.getInstance().isCrashReportEnabled()){
                CrashReporter.registerThread(MRGSTransferManager.sendingThread);
            }
        }
    }

    // The metrics buffer is shared by callers' threads and the sender thread, so it is used under
    // the class lock.
    private static synchronized void addToMetrics(MRGSMap params){
        MRGSTransferManager.metricsBuffer.add(params);
    }

    /**
     * Saves on a background thread so callers such as activate do not wait for serialization or
     * disk; any error is only logged.
     */
    private static void saveBufferAsync() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    saveBuffer();
                } catch (Throwable err) {
                    Log.e("MRGService", err.getMessage(), err);
                }
            }
        });
    }

    /**
     * Writes one encrypted snapshot of all unsent work to sendBuf.buf, in-flight entries first and
     * then the queue.
     */
    static void saveBuffer() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        // Holding sendBuffer's monitor keeps sendPending from moving entries between the two
        // collections mid-snapshot; callbacks remove from pendingQueue without this lock.
        synchronized (sendBuffer) {
            int bufferSize = sendBuffer.size() + pendingQueue.size();
            List<MRGSMap> requests = new ArrayList<MRGSMap>(bufferSize);
            requests.addAll(pendingQueue);
            requests.addAll(sendBuffer);
            List<MRGSMap> valid = new ArrayList<MRGSMap>(bufferSize);
            for (MRGSMap request : requests) {
                MRGSMap params = (MRGSMap) request.get("params");
                boolean doNotSave = false;
                if (params != null) {
                    MRGSMap sendingParams = (MRGSMap) params.get("SENDING_PARAMS");
                    if (sendingParams != null) {
                        // Only the presence of NOT_STORE counts; its value is ignored, so
                        // NOT_STORE set to false still keeps the request out of the file.
                        doNotSave = sendingParams.containsKey("NOT_STORE");
                    }
                }
                if (!doNotSave) {
                    valid.add(request);
                }
            }
            oos.writeObject(valid);
        }
        // Encrypts with the same key that loadSendBuffer decrypts with.
        byte[] data = AppUtils.encrypt(baos.toByteArray(), ServiceKeys.getKey(ServiceKeys.KEY).getBytes());
        FileUtils.writeFile(data, FileUtils.getCacheDir() + "sendBuf.buf");
    }


    /**
     * One send pass: it may add an online ping, then, if reachability is above 0, moves sendBuffer
     * into pendingQueue and posts each entry.
     */
    private static void sendPending(){
        AppConfigImpl profile = (AppConfigImpl) AppConfig.getInstance();
        profile.refresh();

        boolean sendBufferIsEmpty;
        synchronized (sendBuffer) {
            sendBufferIsEmpty = sendBuffer.isEmpty();
            if (sendBufferIsEmpty) {
                // Example: lastSendTime 1000 and now 1181 give diff 181, so with an empty buffer
                // an online ping is queued; while lastSendTime is still 0 no ping is made.
                long diff = (AppUtils.getCurrentTime() - lastSendTime);
                if (lastSendTime > 0 && diff > 180) {
                    MRGSMap params = new MRGSMap();
                    params.put("GET", new MRGSMap("action", "online"));
                    // Add ping sending request to local buffer
                    send(params);
                    // send queues the ping through enqueueRequest, which adds it to sendBuffer
                    // only when the openUDID callback runs, yet the flag is set now so this pass
                    // goes on to the network step.
                    sendBufferIsEmpty = false;
                }
            }
        }
        if(!sendBufferIsEmpty) {
            int reach = MRGSDevice.getInstance().getReachability();
        
            // Reachability of 0 or less leaves everything in sendBuffer for a later pass, and
            // lastSendTime is not updated.
            if (reach > 0) {

                SendCallback callback = new SendCallback() {
                        @Override
                        public void onFailure(MRGSMap send, Exception exception) {
                            // Removing the entry is what lets the peek loop below move on; the
                            // same entry may then be queued again in sendBuffer.
                            pendingQueue.remove(send);
                            listener.onError(send, exception.getMessage(), (MRGSMap) send.get("params"));
                            MRGSLog.d("exception = " + exception.getLocalizedMessage());
                            //add to storage and sending manager
                            synchronized (MRGSTransferManager.getSendBuffer()){
                                // SEND_NOW puts a retried entry at the front; DONT_RESEND drops it
                                // after the error has been reported.
                                boolean sendNow = false;
                                boolean dontResend = false;

                                final MRGSMap params = (MRGSMap)send.get("params");
                                if(params != null) {
                                    final MRGSMap sendingParamsMap = (MRGSMap)params.get("SENDING_PARAMS");
                                    if(sendingParamsMap != null)
                                    {
                                        Object sendNowParam = sendingParamsMap.get("SEND_NOW");
                                        Object dontResendParam = sendingParamsMap.get("DONT_RESEND");
                                        sendNow = (sendNowParam != null ? (Boolean)sendNowParam : false);
                                        dontResend = (dontResendParam != null ? (Boolean)dontResendParam : false);
                                    }
                                }

                                if(!dontResend) {
                                    if(params != null) {
                                        final MRGSMap POSTObject = (MRGSMap) params.get("POST");
                                        if (POSTObject != null) {
                                            // Each retry links to the attempt it replaces: the old
                                            // requestUniqueId moves into previousRequestIdentifier
                                            // beside the failure message, and a fresh id is set.
                                            POSTObject.addObject("previousRequestIdentifier", (String) POSTObject.get("requestUniqueId", ""));
                                            POSTObject.addObject("previousRequestFailReason", exception.getMessage());
                                            POSTObject.addObject("requestUniqueId", createRequestId());
                                        }
                                    }
                                    if (sendNow) {
                                        getSendBuffer().add(0, send);
                                    } else {
                                        getSendBuffer().add(send);
                                    }
                                }
                            }
                        }
    
                        @Override
                        public void onSuccess(MRGSMap send, String response) {
                            // Success removes the entry and hands the body and params to
                            // notifyLoaded, which treats an empty body as an error.
                            pendingQueue.remove(send);
                            MRGSTransferManager.notifyLoaded(response, (MRGSMap) send.get("params"));
                        }
                    };
    
                //collect send buffer objects
                synchronized (sendBuffer) {
                    // Moving under sendBuffer's lock means saveBuffer, which takes the same lock,
                    // never catches an entry half-moved between the two collections.
                    pendingQueue.addAll(sendBuffer);
                    sendBuffer.clear();
                }
                //send collected objects
                MRGSMap toSend;
                // The loop peeks rather than polls, so it moves on only when a callback removes
                // the head entry; failed entries return through sendBuffer for a later pass.
                while ((toSend = pendingQueue.peek()) != null) {
                    sendRequest(toSend, callback);
                }
                // Recorded only after the network step, this drives the online-ping timer above.
                lastSendTime = AppUtils.getCurrentTime();
            } else {
                MRGSLog.function();
                MRGSLog.d("can`t send, no internet connection");
            }
        }
        // While active, the queue state after this pass is saved in the background.
        if (active) {
            saveBufferAsync();
        }
    }

    /**
     * Signals from a background thread because the sender holds sendLock for its whole pass;
     * lock() here waits until the sender is inside await, so the signal ends that wait.
     */
    private static void wakeSendThread(){
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (sendLock != null && sendCondition != null) {
                    MRGSTransferManager.sendLock.lock();
                    // Condition.signal needs the lock held, hence the lock and unlock around it.
                    MRGSTransferManager.sendCondition.signal();
                    MRGSTransferManager.sendLock.unlock();
                }
            }
        });
    }

    private static void checkMetricsDue() {
        // Example: lastMetricsCheckTime 600 and now 900 differ by 300, so buffered metrics go out
        // as one request and the mark moves to 900.
        if (AppUtils.getCurrentTime() - lastMetricsCheckTime >= 300) {
            lastMetricsCheckTime = AppUtils.getCurrentTime();
            MRGSMap metricRequest = collectMetrics();
            if(metricRequest != null && metricRequest.size() > 0) {
                enqueueRequest(metricRequest);
            }
        }
    }

    private static void sendIfReady() {
        // Sends only while inactive or during the first 15 seconds after activate.
        if(!active || (active && (AppUtils.getCurrentTime() - activeStartTime < 15))){
            // Each allowed pass also asks the handler to check the referrer until one check has
            // succeeded.
            MRGSTransferManager.sendReadyMessage();
            MRGSTransferManager.sendPending();
        }
    }

    /**
     * Called with false on every sender pass and with true from activate.
     */
    private static void updateSessionHelper(boolean isActive) {
        MRGSTransferManager.sessionHelper.update(isActive);
    }

    // region Static methods

    static List getSendBuffer(){
        // Returns the live list, not a copy; code that changes it synchronizes on it, as the
        // failure callback does.
        return sendBuffer;
    }

    /**
     * Has no effect until initialize has created the lock.
     */
    static void wakeUp(){
        wakeSendThread();
    }

    static void checkMetrics(){
        checkMetricsDue();
    }

    /**
     * addMetric requests are held until five have built up; the call that reaches five turns the
     * batch into one multimetrics request, while other requests go straight to enqueueRequest.
     * Example: four addMetric calls return without queuing, and the fifth queues one request whose
     * metrics list has five entries.
     */
    public static void send(MRGSMap params) {
        if(isAddMetric(params)) {
            addToMetrics(params);
            if (!isMetricsFull()) {
                return;
            }
            params = collectMetrics();
        }
        enqueueRequest(params);
    }

    public static void sendEvent(TransferEvent event) {
        send(event.toParams());
    }

    /**
     * addFirst puts the entry ahead of everything queued, as enqueueRequest does for SEND_NOW.
     */
    static void addToSendBuffer(MRGSMap params, boolean addFirst){
        synchronized (sendBuffer) {
            if(addFirst){
                sendBuffer.add(0, params);
            } else {
                sendBuffer.add(params);
            }

            MRGSLog.d("addToSendingBufferReadyObject: " + sendBuffer.size());
        }
    }

    /**
     * Posts message 1000 to the handler, which runs checkReferrer on the handler's thread.
     */
    static private void sendReadyMessage(){
        if(!referrerChecked){
            Message m = new Message();
            m.arg1 = 1000;
            handler.sendMessage(m);
        }
    }

    private static synchronized boolean isMetricsFull(){
        // Five or more buffered metrics count as full, and send then flushes them.
        return (metricsBuffer != null && metricsBuffer.size() >= 5);
    }

    private static String createRequestId()
    {
        // The request prefix followed by the millisecond clock: a prefix "p" at 123 ms gives
        // "p123".
        return AppUtils.getRequestPrefix() + System.currentTimeMillis();
    }

    private static String computeHash(String action, String getString, String postString)
    {
        // LogToServer requests skip the debug dump of their query strings.
        if (!action.equals("LogToServer")) {
            MRGSLog.d("GETString = " + getString);
            MRGSLog.d("--------------------------");
            MRGSLog.d("POSTString = " + postString);
            // the app secret is masked so it never reaches the log
            MRGSLog.d("getHashString = " + String.format("%s&%s&%s", getString, postString, "***"));
        }

        // Example: GET "a=1", POST "b=2" and secret S give the md5 of "a=1&b=2&S", the same layout
        // as the log line but with the real secret.
        return AppUtils.md5(String.format("%s&%s&%s", getString, postString, AppConfig.getInstance().getAppSecret()));
    }
    // endregion

    private static void notifyLoaded(String loadedData, MRGSMap send) {
        // A null or empty body is reported as an error with a null send entry and the request's
        // params.
        if(loadedData != null && loadedData.length() != 0) {
            listener.onLoaded(loadedData, send);
        } else {
            listener.onError(null, "Load Data is null", send);
        }

    }

    private static void createHandler() {
        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
                // Only arg1 1000 is handled; returning false hands other messages to the Handler's
                // own handleMessage, and a failed check leaves the flag false so the next pass
                // tries again.
                if(msg.arg1 == 1000) {
                    if(((MRGServiceImpl)MRGService.getInstance()).checkReferrer()) {
                        MRGSTransferManager.referrerChecked = true;
                    }
                    return true;
                }
                return false;
            }
        };
        MRGSTransferManager.handler = new Handler(callback);
    }

    /**
     * Both methods receive the original queued entry, which sendPending's callback removes from
     * pendingQueue.
     */
    static interface SendCallback {

        void onFailure(MRGSMap send, Exception exception);
        void onSuccess(MRGSMap send, String response);
    }

    /**
     * Carries the params, the original entry and the callback into the openUDID callback, so
     * result reports on the entry the queue holds.
     */
    abstract static class PendingRequest implements MRGSDevice.CallbackOpenUDID {

        final MRGSMap params;
        final MRGSMap request;
        final SendCallback callback;

        PendingRequest(MRGSMap params, MRGSMap request, SendCallback callback) {
            this.params = params;
            this.request = request;
            this.callback = callback;
        }
    }

    /**
     * Stamps a request with session, device, app and user fields once the openUDID is known, wraps
     * it as an entry with status 1 and queues it; if getOpenUDID answers later, the entry reaches
     * sendBuffer after this call returns.
     */
    private static void enqueueRequest(final MRGSMap params) {

        MRGSDevice.CallbackOpenUDID cb = new MRGSDevice.CallbackOpenUDID() {

            @Override
            public void result(String openUDID) {

                MRGSMap copyObject = new MRGSMap();
                copyObject.put("status", 1);

                // GET is required here, while POST becomes an empty map when the caller gave none.
                MRGSMap GETObject = (MRGSMap) params.get("GET");
                MRGSMap POSTObject = (MRGSMap) params.get("POST", new MRGSMap());

                boolean ASAPRequest = false;
                // SENDING_PARAMS.SEND_NOW queues the entry at the front and wakes the sender.
                Object sendNowParam = params.getFromPath("SENDING_PARAMS", "SEND_NOW");
                if (sendNowParam != null) {
                    ASAPRequest = (Boolean) sendNowParam;
                }

                Optional gdprHash = GdprHashProvider.getGdprHash();
                if (gdprHash.isPresent()) {
                    GETObject.put("gdprHash", gdprHash.get());
                }

                AppConfigImpl profileHelper = (AppConfigImpl) AppConfig.getInstance();

                GETObject.put("sessionId", profileHelper.getSessionId());

                POSTObject.put("openUDID", openUDID);
                POSTObject.put("udid", MRGSDevice.getInstance().getAndroidId());
                GETObject.put("deviceName", MRGSDevice.getInstance().getName());
                POSTObject.put("localizedModel", MRGSDevice.getInstance().getModel());
                GETObject.put("platform", MRGSDevice.getInstance().getPlatform());

                GETObject.put("currentTime", AppUtils.getCurrentTime());

                GETObject.put("libVersion", "5.3.3:11358");
                GETObject.put("protocol", "5.0");

                GETObject.put("appId", AppConfig.getInstance().getAppId());

                if (DeviceIdentifiers.hasValidDeviceId()) {
                    POSTObject.put("idfa", DeviceIdentifiers.getValidDeviceId());
                }

                if (DeviceIdentifiers.hasValidSecondaryId()) {
                    POSTObject.put("idfv", DeviceIdentifiers.getValidSecondaryId());
                }

                GETObject.put("appVersion", AppConfig.getInstance().getAppVersion());
                GETObject.put("appBuild", AppConfig.getInstance().getAppBuild());

                GETObject.put("systemVersion", MRGSDevice.getInstance().getSystemVersion());
                GETObject.put("country", MRGSDevice.getInstance().getCountry());
                GETObject.put("language", MRGSDevice.getInstance().getLanguage());


                // A userId supplied by the caller is kept; otherwise the current user, if any, is
                // added.
                if (POSTObject.objectForKey("userId") == null) {
                    MRGSUsers.getInstance().getCurrentUserIdOptional().ifPresent(new Consumer<String>() {
                        @Override
                        public void accept(String currentUserId) {
                            POSTObject.put("userId", currentUserId);
                        }
                    });
                }

                String af_id = ((MRGServiceImpl)MRGService.getInstance()).getAppsFlyerId();
                if(StringUtils.isNotEmpty(af_id)){
                    POSTObject.put("appsflyerId", af_id);
                }

                POSTObject.put("memoryMax", MRGSDevice.getInstance().getHwMemoryMax());
                POSTObject.put("memoryUse", MRGSDevice.getInstance().getHwMemoryUse());
                if (DeviceIdentifiers.isTestDevice()) {
                    POSTObject.put("testDevice", 1);
                }
                POSTObject.put("reachability", MRGSDevice.getInstance().getReachability());
                // A new entry starts with a fresh id and empty previous-request fields, which the
                // failure callback fills on retry.
                POSTObject.put("requestUniqueId", MRGSTransferManager.createRequestId());
                POSTObject.put("previousRequestIdentifier", "");
                POSTObject.put("previousRequestFailReason", "");

                String sourceUTM = AppUtils.readString("MRGSUtmSource", "");
                if (sourceUTM.length() > 0) {
                    POSTObject.put("tracking", new MRGSMap("utm_source", sourceUTM));
                }

                params.put("POST", POSTObject);
                params.put("GET", GETObject);

                copyObject.put("params", params);
                MRGSTransferManager.addToSendBuffer(copyObject, ASAPRequest);

                if (ASAPRequest) {
                    wakeUp();
                }
            }
        };
        MRGSDevice.getInstance().getOpenUDID(cb);
    }

    /**
     * Only a GET action exactly equal to addMetric counts; a missing GET or action makes it an
     * ordinary request.
     */
    private static boolean isAddMetric(MRGSMap send) {
        boolean isAddMetric = false;
        MRGSMap get = (MRGSMap)send.get("GET");
        if(get != null) {
            String action = (String)get.get("action");

            if(!StringUtils.isEmpty(action)) {
                if(action.equals("addMetric")) {
                    isAddMetric = true;
                }
            }
        }
        return isAddMetric;
    }

    private static synchronized MRGSMap collectMetrics() {
        // The buffer is swapped for a new list under the class lock, so metrics added afterwards
        // go into the next batch.
        List<MRGSMap> metrics = metricsBuffer;
        metricsBuffer = new ArrayList<MRGSMap>();

        MRGSMap collectMetric = new MRGSMap();
        // With nothing buffered an empty map comes back, which activate and checkMetricsDue skip
        // by checking its size.
        if(metrics.size() > 0) {
            MRGSMap POSTObject = new MRGSMap();

            MRGSList metricsArray = new MRGSList();
            for(HashMap<Object,Object> metric:metrics) {
                if(metric != null) {
                    HashMap<Object,Object> get = (MRGSMap)metric.get("GET");
                    if (get != null) {
                        // Each metric's own action is removed in place, since the merged request
                        // carries addMetric once with multimetrics set to 1.
                        get.remove("action");
                        metricsArray.add(get);
                    }
                }
            }
            POSTObject.addObject("metrics", metricsArray);

            HashMap<Object,Object> getMetric = new MRGSMap();
            getMetric.put("action", "addMetric");
            getMetric.put("multimetrics", 1);

            collectMetric.put("GET", getMetric);
            collectMetric.put("POST", POSTObject);
        }
        return collectMetric;
    }
}
