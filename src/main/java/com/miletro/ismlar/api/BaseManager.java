/*
 * Fetches a URL through ConnectionManager, parses the response text into an object of a requested
 * class on a background task, and reports the outcome to a LoaderCallback. load starts the
 * request. An empty response or a network error goes straight to onError; otherwise JsonParseTask
 * parses the text off the main thread and routes the result to onError or onComplete. Both deliver
 * the callback through the Activity's UI thread when the stored Context is an Activity, and
 * through mHandler otherwise. A parsed JsonResult whose status is "error" is reported as a failure
 * carrying the server's message.
 */
package com.miletro.ismlar.api;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.gartavan.net.ConnectionListener;
import com.gartavan.net.ConnectionManager;
import com.gartavan.util.Strings;
import com.miletro.ismlar.api.exception.JsonResultException;

public class BaseManager {
    private Context context;
    /**
     * Created when the manager is constructed, so it posts to the Looper of the constructing
     * thread; Android's no-argument Handler constructor needs that thread to have a Looper.
     */
    private Handler mHandler = new Handler();

    public BaseManager(Context context) {
        this.context = context;
    }

    /**
     * type is the class the response is parsed into. loaderCallback may be null, in which case the
     * outcome is dropped; nothing is returned, and the result arrives only through the callback.
     */
    protected void load(String url, com.gartavan.net.Params params, final Class type, final LoaderCallback loaderCallback) {
        ConnectionManager cm = new ConnectionManager(getContext());
        cm.load(url, params, new ConnectionListener() {
            @Override
            public void onLoad(String result) {
                if (Strings.isEmpty(result)) {
                    BaseManager.this.onError(loaderCallback, new JsonResultException("Server send empty result"));
                } else {
                    // The arguments are passed by position and read back in doInBackground at
                    // indexes 0, 1 and 2, so their order must stay the same.
                    new JsonParseTask().execute(result, type, loaderCallback);
                }
            }

            @Override
            public void onError(Exception e) {
                BaseManager.this.onError(loaderCallback, e);
            }
        });
    }

    /**
     * Does nothing when loaderCallback is null; otherwise the callback runs through the Activity's
     * runOnUiThread or is posted to mHandler, not on the thread that reported the error.
     */
    private void onError(final LoaderCallback loaderCallback, final Exception ex) {
        if (loaderCallback != null) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loaderCallback.onError(ex);
                    }
                });
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loaderCallback.onError(ex);
                    }
                });
            }
        }
    }

    /**
     * Follows the same delivery rules as onError, with the parsed object as the payload.
     */
    private void onComplete(final LoaderCallback loaderCallback, final Object obj) {
        if (loaderCallback != null) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loaderCallback.onComplete(obj);
                    }
                });
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loaderCallback.onComplete(obj);
                    }
                });
            }
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns null for a non-Activity context such as an Application, which makes both callback
     * paths fall back to mHandler.
     */
    public Activity getActivity() {
        if (context instanceof Activity)
            return (Activity) context;
        else
            return null;
    }

    /**
     * Separate task for json parsing for keeping ui thread free
     */
    class JsonParseTask extends AsyncTask<Object, Void, Object> {
        /**
         * Taken from the params in doInBackground so that onPostExecute, which receives only the
         * result, knows which callback to notify.
         */
        private LoaderCallback loaderCallback;

        /**
         * Errors are returned as values rather than thrown, because AsyncTask hands only the
         * returned object to onPostExecute. A parse exception and a null parse result produce
         * different messages.
         */
        @Override
        protected Object doInBackground(Object... params) {
            String json = (String) params[0];
            Class type = (Class) params[1];
            Object result;
            loaderCallback = (LoaderCallback) params[2];
            try {
                result = Json.getFromJson(json, type);
                if (result != null)
                    return result;
            } catch (Exception e) {
                return new JsonResultException("Server result parse error");
            }
            return new JsonResultException("Server result malformed JSON");
        }

        /**
         * Runs on the main thread. An Exception result is an error. Anything else is a success
         * unless it is a JsonResult whose status is exactly "error"; a null status or any other
         * status string goes to onComplete.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (o instanceof Exception) {
                onError(loaderCallback, (Exception) o);
            } else {
                // if response in JsonResult format
                if (o instanceof JsonResult) {
                    JsonResult jsonResult = (JsonResult) o;
                    if (jsonResult.getStatus() != null) {
                        if ("error".equals(jsonResult.getStatus())) {
                            String errorMsg = Strings.optString(jsonResult.getMessage());
                            onError(loaderCallback, new JsonResultException(errorMsg));
                            return;
                        }
                    }
                }
                onComplete(loaderCallback, o);
            }
        }
    }

}
