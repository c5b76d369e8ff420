/*
 * Sends a single HTTP request through HttpURLConnection and keeps the body of a successful answer
 * for getResponse. Execute clears the previous response, writes the JSON object as a UTF-8 body
 * for POST and PUT, and reads the body only for a status from 200 to 299. The connection is
 * disconnected in a finally block whether the call succeeds or throws. executePost and executePut
 * are shortcuts for Execute.
 */
package utilities;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request per call: GET, or POST/PUT of the given JSON object. getResponse() is the body
 * of a 2xx answer, and null when the request failed. Connection errors (e.g.
 * java.net.ConnectException for a refused connection) are thrown to the caller.
 */
public class RestClient {

    public enum RequestMethod {
        GET, POST, PUT
    }

    private static final String CHARSET = "UTF-8";

    private final String url;
    private final JSONObject jsonObject;
    private String response;

    public RestClient(String url, Context context) {
        this(url, null, context);
    }

    public RestClient(String url, JSONObject jsonObject, Context context) {
        this.url = url;
        this.jsonObject = jsonObject;
    }

    public String getResponse() {
        return response;
    }

    public void executePost() throws IOException {
        Execute(RequestMethod.POST);
    }

    public void executePut() throws IOException {
        Execute(RequestMethod.PUT);
    }

    public void Execute(RequestMethod method) throws IOException {
        // Cleared first, so a failed or non-2xx call leaves null rather than the body of an
        // earlier call.
        response = null;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Accept", "application/json");
            // GET never sends a body; with a null JSON object no body and no Content-Type are sent
            // either.
            if (method != RequestMethod.GET && jsonObject != null) {
                // Encoded with CHARSET, the same charset named in the Content-Type header.
                byte[] body = jsonObject.toString().getBytes(CHARSET);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=" + CHARSET);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            // getResponseCode sends the request if it has not gone yet and waits for the status;
            // e.g. 201 is read into response, while 404 or 500 leave it null.
            int responseCode = connection.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                response = readAll(connection.getInputStream());
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            // Bytes are collected first and decoded once, so a multi-byte UTF-8 character split
            // across two 4096-byte reads still decodes correctly.
            return bytes.toString(CHARSET);
        } finally {
            in.close();
        }
    }
}
