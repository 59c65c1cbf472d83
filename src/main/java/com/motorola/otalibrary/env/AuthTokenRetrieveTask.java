/*
 * Fetches an account auth token off the main thread. The task is run with a user name and a server
 * id, and doInBackground asks GoogleAuthUtil for a token, using the running OtaLibraryService as
 * the Context. Any failure is logged and gives a null result. A separate helper sends a token to
 * Google's token-info endpoint through Volley and only logs the reply.
 */
package com.motorola.otalibrary.env;

import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.motorola.otalibrary.utils.Logger;

import org.json.JSONObject;

public class AuthTokenRetrieveTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        String amToken = null;

        try {

            // With fewer than two params, the array access throws inside the try, so that case
            // also ends as a logged null result.
            String userName = params[0];
            String serverId = params[1];
            amToken = GoogleAuthUtil.getToken(OtaLibraryService.getInstance(), userName, serverId);
        } catch (Exception e) {
            Logger.info("OtaLibrary", "GoogleAuthException: Exception" + e);
        }
        return amToken;
    }

    private void checkIfAuthtokenIsValid(String authToken) {
        // The token is added to the query string without URL encoding.
        String url = "https://www.googleapis.com/oauth2/v3/tokeninfo?id_token=" + authToken;
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.info("OtaLibrary", "response : " + response.toString());

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.info("OtaLibrary", "error response : " + error.toString());
                    }
                });
        // Creates a new request queue on each call. The callbacks only log, so no validity result
        // comes back.
        RequestQueue queue = Volley.newRequestQueue(OtaLibraryService.getInstance());
        queue.add(objectRequest);
    }
}
