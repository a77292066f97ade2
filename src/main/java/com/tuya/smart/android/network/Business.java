/*
 * Runs API calls for code on the main thread. asyncRequest posts {a, postData} as JSON over HTTP
 * on a shared pool of daemon threads, parses the answer into a BusinessResponse, casts its result
 * to the requested type and posts the outcome back through a main-looper Handler. Each call is
 * tracked by a token in mPending, and onDestroy clears that set so answers still in flight find no
 * token and are dropped. Network failures become NETWORK_ERROR responses, parse or cast failures
 * PARSE_ERROR responses, and both reach onFailure.
 */
package com.tuya.smart.android.network;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.android.network.util.TimeStampManager;
import com.tuya.smart.sdk.TuyaSdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts one API action with its parameters as JSON to the TUYA_API_URL setting, off the main
 * thread, and answers the listener on the main thread. onDestroy drops the pending listeners.
 */
public class Business {
    public static final String ERROR_NETWORK = "NETWORK_ERROR";
    public static final String ERROR_PARSE = "PARSE_ERROR";

    /**
     * Threads are created on demand and reused when idle; as daemon threads they do not keep the
     * process alive while a request is open.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "business");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Tokens are added on the caller's thread and removed on the main thread, so the set is
     * synchronized.
     */
    private final Set<Object> mPending = Collections.synchronizedSet(new HashSet<>());

    public interface ResultListener<T> {
        void onFailure(BusinessResponse bizResponse, T bizResult, String apiName);

        void onSuccess(BusinessResponse bizResponse, T bizResult, String apiName);
    }

    public <T> void asyncRequest(final String apiName, final Map<String, Object> postData, final Type resultType, final ResultListener<T> listener) {
        final String url = TuyaSdk.getMetaData("TUYA_API_URL");
        // A fresh Object per call, so identity tells requests apart even when the api name and
        // parameters are the same.
        final Object request = new Object();
        mPending.add(request);
        EXECUTOR.execute(() -> {
            BusinessResponse response;
            T result = null;
            try {
                response = JSONObject.parseObject(post(url, apiName, postData), BusinessResponse.class);
                // TimeStampManager ignores a t of 0 or less, so an answer without t leaves the
                // clock unchanged.
                TimeStampManager.instance().setServerTimeStamp(response.getT());
                if (response.isSuccess()) {
                    // Only a successful answer has its result cast; on failure the listener gets a
                    // null result.
                    result = TypeUtils.cast(response.getResult(), resultType, ParserConfig.getGlobalInstance());
                }
            } catch (IOException e) {
                response = failure(ERROR_NETWORK, e.toString());
            } catch (RuntimeException e) {
                // A null parsed response fails on getT with a RuntimeException, so it also ends up
                // as PARSE_ERROR.
                response = failure(ERROR_PARSE, e.toString());
            }
            final BusinessResponse bizResponse = response;
            final T bizResult = result;
            mHandler.post(() -> {
                // remove both checks and consumes the token, so the listener runs at most once and
                // never after onDestroy.
                if (!mPending.remove(request) || listener == null) {
                    return;
                }
                if (bizResponse.isSuccess()) {
                    listener.onSuccess(bizResponse, bizResult, apiName);
                } else {
                    listener.onFailure(bizResponse, bizResult, apiName);
                }
            });
        });
    }

    public void onDestroy() {
        mPending.clear();
    }

    /**
     * The parameters of one request, given as name, value, name, value...
     */
    protected static Map<String, Object> postData(Object... namesAndValues) {
        Map<String, Object> postData = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // An odd count throws ArrayIndexOutOfBoundsException, a non-String name throws
            // ClassCastException, and a repeated name keeps its last value; postData("devId",
            // "d1", "name", "Lamp") gives {devId=d1, name=Lamp}.
            postData.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return postData;
    }

    private static String post(String url, String apiName, Map<String, Object> postData) throws IOException {
        JSONObject body = new JSONObject();
        body.put("a", apiName);
        body.put("postData", postData);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 10-second limits for connect and for each read; a timeout is an IOException and so
            // becomes NETWORK_ERROR.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            // HttpURLConnection throws an IOException here for an error status of 400 and up, so
            // such answers also become NETWORK_ERROR.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
                // The body is decoded only after all chunks are collected, so a multibyte
                // character split across two 4096-byte reads still decodes correctly.
                return answer.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs after success and after failure alike, releasing the connection.
            connection.disconnect();
        }
    }

    /**
     * success keeps its default of false, so isSuccess sends these responses to onFailure.
     */
    private static BusinessResponse failure(String errorCode, String errorMsg) {
        BusinessResponse response = new BusinessResponse();
        response.setErrorCode(errorCode);
        response.setErrorMsg(errorMsg);
        return response;
    }
}
