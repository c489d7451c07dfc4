package de.norlalin.htd.android.lib.abo;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the JSON body with a bearer token on a background thread, then reports through
 * RegisterCallback from onPostExecute on the main thread.
 */
public class RegisterUserTask extends AsyncTask<Void, Void, String> {

    private String token;
    private String url;
    private RegisterCallback callback;
    private JSONObject body;

    public RegisterUserTask(String token, String url, JSONObject body, RegisterCallback callback) {
        this.token = token;
        this.url = url;
        this.callback = callback;
        this.body = body;

    }

    @Override
    protected String doInBackground(Void... params) {
        return sendRequest(params);
    }

    @Override
    protected void onPostExecute(String response) {
        handleResponse(response);
    }

    protected String sendRequest(Void... params){
        // Stays null after any exception, a status of 500 or above, a missing entity or an empty
        // body. handleResponse then reports onError(null).
        String response = null;
        try {
            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 30000;
            BasicHttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 45000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("Authorization", "Bearer " + token);
            httpPost.setHeader("Content-Type", "application/json");
            // The body is encoded as UTF-8 to match the JSON content type.
            StringEntity stringEntity = new StringEntity(body.toString(),"UTF8");
            httpPost.setEntity(stringEntity);
            HttpResponse httpResponse = httpClient.execute(httpPost);

            final int code = httpResponse.getStatusLine().getStatusCode();
            // Bodies of 4xx responses are still read, because they can carry "error" and
            // "error_description".
            if (code < 500) {
                // As long as the response code is not 500 or greater try to
                // extract the data.
                HttpEntity resEntity = httpResponse.getEntity();
                        if(resEntity != null){
                    String entityResponse = EntityUtils.toString(resEntity);
                    if (!TextUtils.isEmpty(entityResponse)) {
                        response = entityResponse;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return response;
    }

    /**
     * A "status" of "success" or "in_work" calls onMessage with "message". An "error" key calls
     * onError with "error_description", and anything else calls onError(null), as does
     * unparsable JSON or a missing "message" or "error_description".
     */
    protected void handleResponse(String response){
        if(response != null){
            try {
                JSONObject responseJsonObject = new JSONObject(
                        response);

                // Get informations from response
                if(responseJsonObject.has("status") && (responseJsonObject.getString("status").equals("success") || responseJsonObject.getString("status").equals("in_work"))) {
                    callback.onMessage(responseJsonObject
                            .getString("message"));
                } else if(responseJsonObject.has("error")){
                    callback.onError(responseJsonObject.getString("error_description"));
                } else {
                    callback.onError(null);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                callback.onError(null);
            }
        } else {
            callback.onError(null);
        }
    }

}
