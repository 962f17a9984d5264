/*
 * Records app state reports as encrypted files, one per time window, and later moves each file's
 * contents into an event queue. sendStateDataToHost packs a key, code and value into a push
 * message for the host. serializeData takes such a message, stamps it with the start of its window
 * via computeIntervalStamp, and appends it to a file named by that stamp through writeStateFile.
 * sendStateDataToServer scans the app files directory and passes finished files to
 * sendFileToQueue, which reads them back with readStateFile, merges their records into one
 * AppeaseStateRecord JSON, queues it on the EventSender and deletes the file. Each writeStateFile
 * call also appends the file's decoded contents to a log file via archiveFile.
 */
package com.obretor.appease;

import android.content.Context;
import android.text.TextUtils;

import com.obretor.log.Logger;
import com.obretor.util.ResultMessage;
import com.obretor.util.SdkUtils;
import com.obretor.util.SystemInfo;
import com.obretor.push.AppInfo;
import com.obretor.push.EventSender;
import com.obretor.push.MessageSender;
import com.obretor.push.PushHelper;
import com.obretor.push.PushMessage;
import com.obretor.push.RequestHandler;
import com.obretor.store.RequestStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public final class AppeaseState {
    /**
     * Window length that computeIntervalStamp divides the current time by; all times in the same
     * window map to one stamp.
     */
    private static long intervalMillis = 300000L;
    /**
     * Multiplier applied to the whole number of windows, so the stamp is in seconds when
     * intervalMillis is the same span in milliseconds.
     */
    private static long intervalSeconds = 300L;

    /**
     * Sends one state report to the host process. Returns false without sending when value or code
     * is 0 or key is empty, and also when building or sending the message throws, including for a
     * null context. True means only that MessageSender.send returned without an exception.
     */
    public static boolean sendStateDataToHost(Context context, String key, int code, int value) {
        if (value != 0 && !TextUtils.isEmpty(key) && code != 0) {
            try {
                // Keys longer than 20 chars are cut to their first 20, e.g. a 25-char key keeps
                // chars 0 to 19.
                String shortKey = key.length() > 20 ? key.substring(0, 20) : key;

                AppeaseStateData stateData = new AppeaseStateData();
                stateData.key = shortKey;
                stateData.code = code;
                stateData.value = value;
                // serializeData copies this type into the stored record's state, and
                // AppeaseStateRecord.isEmpty treats state 0 as empty, so a nonzero type is needed
                // for the record to be read back.
                stateData.type = 1;
                final PushMessage pushMessage = new PushMessage();
                pushMessage.type = "appease_state";
                pushMessage.packageName = context.getPackageName();
                pushMessage.payload = stateData;
                MessageSender.send(context, pushMessage, PushHelper.getDefaultSender());
                return true;
            } catch (Exception e) {
                Logger.warn("AppeaseState, sendStateDataToHost UncaughtException");
                Logger.error(e);
            }
        }
        return false;
    }


    /**
     * Stores one state report from a push message; the message must have a non-empty id and an
     * AppeaseStateData payload, otherwise false. A payload of another type throws
     * ClassCastException, which is caught and also gives false.
     */
    public static boolean serializeData(Context context, PushMessage data) {
        if (data == null || TextUtils.isEmpty(data.getId())){
            Logger.warn("AppeaseState, serializeData,data is null.");
            return false;
        }
        try {
            AppeaseStateData stateData = (AppeaseStateData) data.payload;
            if (stateData == null) {
                Logger.warn("AppeaseState, serializeData,stateData is null.");
                return false;
            }

            final AppeaseStateJson stateStorageData = new AppeaseStateJson();
            long currentTime = SystemInfo.getCurrentTime(context);
            // Reports within the same window get the same stamp and so are appended to the same
            // file, which is how several reports end up merged in one upload.
            stateStorageData.timeStamp = computeIntervalStamp(currentTime);
            stateStorageData.type = stateData.type;
            // appId and channel come from the app info registered for the message's package; if
            // none is found both keep their defaults, and an empty channel is not copied.
            AppInfo appInfo = PushHelper.getAppInfo(data.packageName);
            if (appInfo != null) {
                stateStorageData.appId = appInfo.appId;
                if (!TextUtils.isEmpty(appInfo.channel)) {
                    stateStorageData.channel = appInfo.channel;
                }
            }
            stateStorageData.code = stateData.code;
            stateStorageData.key = stateData.key;
            stateStorageData.value = stateData.value;

            // The file name is the decimal window stamp, e.g. 999900; the file is created if
            // missing.
            String stateDataFilePath = getStateDataFilePath(context, String.valueOf(stateStorageData.timeStamp));

            if (TextUtils.isEmpty(stateDataFilePath)) {
                return false;
            }

            File file = new File(stateDataFilePath);
            Logger.info("AppeaseState", "stateStorageData.toJson() is " + stateStorageData.toJsonString());
            // Appends rather than overwrites; the result is writeStateFile's, true only if the
            // encrypted record was written and flushed.
            return writeStateFile(stateStorageData.toJsonString(), file);
        } catch (Exception e) {
            Logger.warn("AppeaseState, serializeData UncaughtException");
            Logger.error(e);
        }

        return false;
    }


    /**
     * Appends one encrypted record to file and returns whether writing and flushing succeeded; an
     * encryption or I/O failure is logged and gives false.
     */
    private static boolean writeStateFile(String data, File file) {
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            fileOutputStream = new FileOutputStream(file, true);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            // The length written is that of the encrypted text, because readStateFile reads
            // exactly that many chars back before decrypting.
            data=SdkUtils.encrypt(data);
            // each record is written as one length char followed by the encrypted text
            bufferedWriter.write(data.length());
            bufferedWriter.write(data);
            bufferedWriter.flush();
            outputStreamWriter.flush();
            fileOutputStream.flush();
            return true;
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            // Close failures are ignored so that the remaining streams still get closed.
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {

                }
            }

            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {

                }
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {

                }
            }
            // Runs after every attempt, successful or not, re-reading the whole file and appending
            // its merged contents to the log file in the same directory.
            archiveFile(file);
        }
        return false;
    }


    /**
     * Reads all records from a state file and merges them into one AppeaseStateRecord, returning
     * its JSON, or null for an empty path or when nothing mergeable was read. An I/O error stops
     * reading, but whatever was merged so far is still returned.
     */
    private static String readStateFile(String filePath) {

        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        AppeaseStateRecord stateData = new AppeaseStateRecord();

        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileInputStream = new FileInputStream(filePath);
            inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);

            // The buffer size acts as the parser state: a one-char buffer means the next read is a
            // length char, and any other size means the next read is a record body of that length.
            char[] result = new char[1];
            while (-1 != bufferedReader.read(result)) {
                if (result.length == 1) {
                    int length = result[0];
                    // A zero length keeps the one-char buffer, so the next char is again taken as
                    // a length.
                    if (length > 0) {
                        result = new char[length];
                    }
                } else {
                    String s = new String(result);
                    if (!TextUtils.isEmpty(s)){
                        // Records that decrypt to an empty string are skipped, but the buffer is
                        // still reset for the next length char.
                        s=SdkUtils.decrypt(s);
                    }
                    if (!TextUtils.isEmpty(s)){
                    AppeaseStateJson data = new AppeaseStateJson();
                    data.parseJson(s);
                    AppeaseStateRecord record = new AppeaseStateRecord();
                    record.timestamp = data.timeStamp;
                    record.state = data.type;
                    AppeaseStateEntry entry = new AppeaseStateEntry();
                    entry.appId = data.appId;
                    entry.channel = data.channel;
                    entry.code = data.code;
                    entry.key = data.key;
                    // Each record counts its value once, keyed by the value's decimal text; merge
                    // adds these counts up across records with the same key.
                    Map<String, Integer> countData = new HashMap<String, Integer>();
                    countData.put(String.valueOf(data.value), 1);
                    entry.counts = countData;
                    record.entries = new HashMap<AppeaseStateKey, AppeaseStateEntry>();
                    AppeaseStateKey stateKey = new AppeaseStateKey(entry.appId, entry.key, entry.channel, entry.code);
                    record.entries.put(stateKey, entry);
                    // merge keeps the first record's timestamp and state and folds this record's
                    // single entry into the accumulated entries.
                    stateData.merge(record);}
                    result = new char[1];
                }

            }
            bufferedReader.close();
            inputStreamReader.close();
            fileInputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {


            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {

                }
            }

            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {

                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {

                }
            }
        }
        // Empty means timestamp 0, state 0 or no entries, as defined by
        // AppeaseStateRecord.isEmpty.
        return stateData.isEmpty() ? null : stateData.toJsonString();
    }


    /**
     * Returns the absolute path of fileName inside the app files directory, creating the directory
     * and the file when missing. Returns null if the directory cannot be made, the file cannot be
     * created, or an exception occurs.
     */
    private static String getStateDataFilePath(Context context, String fileName) {
        String statePath = null;

        try {
            File fileDir = context.getFilesDir();

            if (!fileDir.exists()) {
                boolean isSuccess = fileDir.mkdirs();
                if (!isSuccess) {
                    Logger.info("AppeaseState", "create file :" + fileName + " failed!");
                    Logger.warn("AppEaseState, create file :" + fileDir.getName() + " failed!");
                    return null;
                }
            }

            File file = new File(context.getFilesDir(), fileName);

            if (!file.exists()) {
                boolean newFile = file.createNewFile();
                if (newFile) {
                    statePath = file.getAbsolutePath();
                }
            } else {
                statePath = file.getAbsolutePath();
            }
        } catch (Exception ex) {
            Logger.warn("AppeaseState, getStateDataFilePath UncaughtException, fileName is:" + fileName);
            Logger.error(ex);
        }

        return statePath;
    }


    /**
     * Truncates the time to a whole number of intervalMillis and scales that by intervalSeconds,
     * e.g. 1,000,123,456 gives 3333 windows and then 999,900. Returns 0 if the arithmetic throws.
     */
    private static long computeIntervalStamp(long currentTime) {
        try {
            BigDecimal bd1 = new BigDecimal(currentTime);
            BigDecimal bd2 = new BigDecimal(intervalMillis);
            return bd1.divideToIntegralValue(bd2).multiply(new BigDecimal(intervalSeconds)).longValue();
        } catch (Exception e) {
            Logger.warn("AppeaseState, getTimeStamp UncaughtException, time is:" + currentTime);
            Logger.error(e);
        }
        return 0;
    }


    /**
     * Moves finished state files into the event queue of client, which is cast to EventSender.
     * Returns true if at least one file was handed to sendFileToQueue, and also once the per-call
     * limit on counted files is passed. Returns false for a null client, an empty directory or an
     * outer failure.
     */
    public static boolean sendStateDataToServer(RequestHandler client) {
        boolean sentSucc = false;
        Logger.info("AppeaseState", "sendStateDataToServer is start ");

        try {
            if (client == null) {
                Logger.info("AppeaseState", "requestHandler is null ");
                return false;
            }

            File[] files = PushHelper.getContext().getFilesDir().listFiles();
            long currentTime = SystemInfo.getCurrentTime(PushHelper.getContext());
            // In the first branch only windows strictly before this stamp are sent, so the file
            // for the current window can keep receiving appends.
            long timeStamp = computeIntervalStamp(currentTime);
            Logger.info("AppeaseState", "timeStamp is ： " + timeStamp);
            if (files == null || files.length == 0) {
                return false;
            }

            int retryCount = 0;
            for (int i = 0; i < files.length; i++) {
                Logger.info("AppeaseState", "files.length is ： " + files.length);

                try {
                    File file = files[i];
                    if (file == null || !file.exists() || file.isDirectory()) {
                        continue;
                    }

                    String name = file.getName();

                    // Each of the first two branches counts toward the limit checked by
                    // isOverRetryLimit; once it is exceeded the call returns, leaving the
                    // remaining files for a later call.
                    if (!TextUtils.isEmpty(name) && name.startsWith("")) {
                        retryCount++;
                        if (isOverRetryLimit(retryCount)) {
                            return true;
                        }
                        // The timestamp is taken from the name after its first six chars. A
                        // shorter name, or a remainder that is not a number, throws, and the
                        // handlers below then delete the file.
                        String fileTime = name.substring(6, name.length());
                        if (Long.valueOf(fileTime) < timeStamp) {
                            Logger.info("AppeaseState", "aLong is ok ");
                            String newName = "" + fileTime;
                            File newFile = new File(file.getParent(), newName);
                            // If renaming fails, nothing is sent and the file stays for a later
                            // call.
                            if (file.renameTo(newFile)) {
                                Logger.info("AppeaseState", "FILE_PREFIX_READY is ok ");
                                sendFileToQueue((EventSender) client, newFile, fileTime);
                                sentSucc = true;
                            }
                        }

                    } else if (!TextUtils.isEmpty(name) && name.startsWith("")) {
                        retryCount++;
                        if (isOverRetryLimit(retryCount)) {
                            return true;
                        }
                        Logger.info("AppeaseState", "file name is FILE_PREFIX_READY ");
                        String fileTime = name.substring(6, name.length());
                        // Files reaching this branch are sent without the time check.
                        sendFileToQueue((EventSender) client, file, fileTime);
                        sentSucc = true;
                    } else if (!TextUtils.isEmpty(name) && name.startsWith("")) {
                        file.delete();
                    }
                } catch (NumberFormatException ex) {
                    File file = files[i];
                    if (file != null && file.exists() && !file.isDirectory()) {
                        file.delete();
                    }
                    Logger.error(ex);
                } catch (Exception ex) {
                    File file = files[i];
                    if (file != null && file.exists() && !file.isDirectory()) {
                        Logger.warn("AppeaseState, sendStateDataToServer, Inner loop, file name is :" + file.getName());
                        Logger.error(ex);
                        file.delete();
                    }
                }
            }
        } catch (Exception ex) {
            Logger.warn("AppeaseState, sendStateDataToServer, Out loop");
            Logger.error(ex);
        }
        return sentSucc;
    }

    /**
     * True from the 61st counted file onward.
     */
    private static boolean isOverRetryLimit(int retryCount) {
        if (retryCount > 60) {
            return true;
        }
        return false;
    }


    /**
     * Reads and merges file; an empty result deletes the file and queues nothing. Otherwise the
     * file is renamed, its JSON is added under RequestStore.eventKey(timeStamp), and the renamed
     * file is deleted once the add succeeds. A failed add leaves it on disk after another rename
     * attempt.
     */
    private static void sendFileToQueue(EventSender eventSender, File file, String timeStamp) {
        Logger.info("AppeaseState", "file path  is :" + file.getAbsolutePath());
        String fileText = readStateFile(file.getAbsolutePath());
        Logger.info("AppeaseState", "fileText is :" + fileText);
        if (TextUtils.isEmpty(fileText)) {
            boolean delete = file.delete();
            if (delete) {
                Logger.info("AppeaseState", "getFileText is null, delete file " + file.getName() + "  success ");
            } else {
                Logger.info("AppeaseState", "getFileText is null, delete file " + file.getName() + "  failed ");
            }
            return;
        }
        Logger.info("AppeaseState", "FILE_PREFIX_READY , fileText is : " + fileText);
        String newName = "" + timeStamp;
        File newFile = new File(file.getParent(), newName);
        if (file.renameTo(newFile)) {
            Logger.info("AppeaseState", "sendStateDataToServer， fileText = " + fileText);
            boolean addSucceed = eventSender.addEvent(RequestStore.eventKey(timeStamp), fileText);
            Logger.info("AppeaseState", "addEventStateState， id = " + RequestStore.eventKey(timeStamp) + ", state = " + fileText + "写入队列成功");
            if (addSucceed) {
                boolean delete = newFile.delete();
                if (delete) {
                    Logger.info("AppeaseState", "delete file " + file.getName() + "  success ");
                } else {
                    Logger.info("AppeaseState", "delete file " + file.getName() + "  failed ");
                }
            } else {
                if (!newFile.renameTo(new File(file.getParent(), "" + timeStamp))) {
                    Logger.warn("AppeaseState, addEventStatData file :" + file.getName() + "add failed, rename failed.");
                }
            }
        }
    }


    /**
     * Reports the outcome of an action with the given id through Logger.sendResult; nothing is
     * sent for an empty id or a null context.
     */
    public static void sendActionResult(Context context, int code, String id, String message) {
        if (TextUtils.isEmpty(id) || context == null) {
            return;
        }
        ResultMessage resultMessage = new ResultMessage();
        resultMessage.code = code;
        resultMessage.message = message;
        resultMessage.type = "easeaction_state_result";
        resultMessage.id = id;
        Logger.sendResult(context, resultMessage);
    }

    /**
     * Appends the file name, a blank line, the file's merged JSON and another blank line to the
     * log file beside it. When readStateFile gives null, StringBuilder writes the text null.
     * Failures are logged and otherwise ignored.
     */
    private static void archiveFile(File file) {
        String rawData = readStateFile(file.getAbsolutePath());
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(file.getName()).append("\n").append("\n");
        stringBuilder.append(rawData).append("\n").append("\n");
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        // The log file is opened in append mode, so entries accumulate across calls.
        File logFile = new File(file.getParent(), "aaa");
        try {
            fileOutputStream = new FileOutputStream(logFile, true);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            outputStreamWriter.write(stringBuilder.toString());
            outputStreamWriter.flush();
            fileOutputStream.flush();
            outputStreamWriter.close();
            fileOutputStream.close();
        } catch (Exception ex) {
            Logger.error(ex);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {

                }
            }

            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {

                }
            }
        }
    }


}
