package com.valdedex.emitter.network;

import android.content.Context;
import android.text.TextUtils;

import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.utils.NetworkUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.util.EntityUtils;

public class Request {

    private HttpRequestBase request;
    private OnRequestFinishListener listener;
    private Executor executor;
    private Context applicationContext;

    /**
     * Only the exact uppercase strings "PUT", "POST" and "GET" create a request. Any other type
     * leaves it null, and execute then reports success without sending anything.
     */
    public Request(Context context, String type, String url) {
        this.applicationContext = context.getApplicationContext();

        if ("PUT".equals(type)) {
            request = new HttpPut(url);
        } else if ("POST".equals(type)) {
            request = new HttpPost(url);
        } else if ("GET".equals(type)) {
            request = new HttpGet(url);
        }
    }

    /**
     * Sets the callback to be called after request finished.
     * 
     * @param listener - the callback
     */
    public void setOnRequestFinishListener(OnRequestFinishListener listener) {
        this.listener = listener;
    }

    /**
     * Executes the request in current thread.
     * 
     * @param httpClient - the client to be used for executing
     *            the request
     */
    public void execute(HttpClient httpClient) {
        // With no connection the listener gets an error before any configuration is read.
        if (!NetworkUtils.checkInternetConnection(applicationContext)) {
            if (listener != null) {
                listener.onFinishError();
            }

            return;
        }

        try {
            if (request != null) {
                String appId = R1PushConfig.getInstance(applicationContext).getAppId();
                String appKey = R1PushConfig.getInstance(applicationContext).getClientKey();
                // A missing app id or client key is reported to the listener as an error.
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                    if (listener != null) {
                        listener.onFinishError();
                    }
                    return;
                }

                // The single string "appId:appKey" is split at the colon into user and password,
                // then sent as a Basic Authorization header.
                UsernamePasswordCredentials creds = new UsernamePasswordCredentials(appId + ":" + appKey);

                BasicScheme basicScheme = new BasicScheme();

                request.setHeader(basicScheme.authenticate(creds, request));

                request.setHeader("Content-Type", "application/json");

                request.setHeader("Accept", "application/vnd.valdedex-v1+json");

                HttpResponse r = httpClient.execute(request);

                if (r != null) {
                    StatusLine status = r.getStatusLine();
                    if (status != null) {
                        // Only 2xx counts as success. For example, 204 is OK, while 199 and 300
                        // are errors.
                        boolean okNotError = status.getStatusCode() > 199 && status.getStatusCode() < 300;

                        if (okNotError) {
                            HttpEntity entity = r.getEntity();
                            if (entity != null) {
                                // The body is read and discarded; its content never reaches the
                                // listener.
                                EntityUtils.toString(entity);
                            }

                            if (listener != null) {
                                listener.onFinishOk();
                            }
                        } else {
                            if (listener != null) {
                                listener.onFinishError();
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onFinishError();
                        }
                    }

                    // Releases the response body for every response, whatever the status.
                    if (r.getEntity() != null) {
                        r.getEntity().consumeContent();
                    }
                }
            } else {
                if (listener != null) {
                    listener.onFinishOk();
                }
            }
        } catch (Exception ex) {
            // Exceptions thrown by the listener's own onFinishOk also land here, so that listener
            // then also gets onFinishError.
            ex.printStackTrace();

            if (listener != null) {
                listener.onFinishError();
            }
        }
    }

    /**
     * Executes the request async in own thread.
     * 
     * @param httpClient - the client to be used for executing
     *            the request
     */
    public void executeAsync(final HttpClient httpClient) {
        // Each Request lazily gets its own single-thread executor, so repeated executeAsync calls
        // on one instance run one after another; its thread ends after a minute without work.
        if (executor == null) {
            executor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }

        executor.execute(new Runnable() {

            @Override
            public void run() {
                execute(httpClient);
            }
        });
    }

    /**
     * Sets entity to be used for PUT and POST requests.
     * Must be called before execute() method.
     * 
     * @param entity - the request entity
     */
    public void setEntity(HttpEntity entity) {
        // An entity is kept only for PUT and POST. For GET or an unknown type it is ignored.
        if (request instanceof HttpPut) {
            ((HttpPut) request).setEntity(entity);
        } else if (request instanceof HttpPost) {
            ((HttpPost) request).setEntity(entity);
        }
    }
}
