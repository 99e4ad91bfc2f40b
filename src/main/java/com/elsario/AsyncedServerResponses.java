/*
 * Sends an HTTP POST to a URL off the main thread, then passes the reply to
 * MainActivity.manageAsyncResults on the main thread, tagged with the phase given at construction.
 * doInBackground stores the body in the result field and onPostExecute reads that field after the
 * background work ends, so the two share state instead of passing a value. A failed request leaves
 * result as "" rather than throwing. Each instance can run once, as AsyncTask allows a single
 * execute per object.
 */
package com.elsario;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncedServerResponses extends AsyncTask<String, String, Void> {

    // This class is used to send Http-Post requests and send back the responses.

    Context localContext;
    MainActivity mainActivity;
    InputStream inputStream = null;
    String result = "";
    private static final String TAG = "com.autotaxi";
    String phase = "";

    /**
     * The context must be a MainActivity, since this cast throws otherwise; phase decides in
     * onPostExecute how the reply is parsed.
     */
    public AsyncedServerResponses(Context context, String phase){
        this.localContext = context;
        mainActivity = (MainActivity)localContext;
        this.phase=phase;
    }

    @Override
    protected void onPreExecute() {

    }



    @Override
    protected Void doInBackground(String... params) {
        // Only the first argument is used, as the URL; calling execute with no arguments throws
        // here.
        String url_select = params[0];

        // Http Post
        ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();

        try {
            HttpClient httpClient =new DefaultHttpClient();
            Log.d("URL",url_select);

            HttpPost httpPost = new HttpPost(url_select);
            // The form entity is built from an empty list, so the POST carries no fields and any
            // data has to be in the URL.
            httpPost.setEntity(new UrlEncodedFormEntity(param));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            inputStream = httpEntity.getContent();

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }

        // Convert response to string

        try {
            // When the request above failed, inputStream is still null, this constructor throws,
            // and the generic catch leaves result as "". Every line gets "\n" appended, so a body
            // "a\r\nb" becomes "a\nb\n".
            BufferedReader reader=new BufferedReader(new InputStreamReader(inputStream,"utf-8"),8);
            StringBuilder sb=new StringBuilder();
            String line=null;
            while ((line=reader.readLine())!=null){
                sb.append(line+"\n");
            }
            inputStream.close();
            result=sb.toString();

        } catch (Exception e) {
            Log.e(TAG, "Error converting result " + e.toString());
        }
        return null;
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        try {
            // getAgents replies are passed on raw. Every other phase except noResults is parsed as
            // JSON and reduced to status and userpin, each empty when absent. An empty or non-JSON
            // reply, as after a failed request, reaches MainActivity with both empty.
            if(phase.equals("getAgents")) {
                mainActivity.manageAsyncResults(result,null,phase);
            }else {

                // For phase "noResults" MainActivity is not called at all.
                if (!phase.equals("noResults")) {

                    JSONObject jsonObject = new JSONObject(result);

                    String status = "";
                    String userpin = "";

                    if (jsonObject.has("status"))
                        status = jsonObject.getString("status");
                    if (jsonObject.has("userpin"))
                        userpin = jsonObject.getString("userpin");

                    Log.d(TAG, "status: " + status + ",phase: " + phase);

                    mainActivity.manageAsyncResults(status, userpin, phase);
                }
            }
        }catch (JSONException e){
            Log.e("JSONException","Error: " + e.toString());
            mainActivity.manageAsyncResults("", "", phase);
        }




    }

}
