/*
 * Sends HTTP requests through a single shared instance, opening a new HttpURLConnection for each
 * call with a 5000 ms connect timeout and disconnecting it in a finally block. The send methods
 * use the default GET method or POST a JSON body, and report only whether the status was exactly
 * 200. One POST variant moves a URL's query string into the JSON body. Another returns the body
 * together with its status class. readStream and writeStream close the stream they are given.
 * Failures are logged through LemLog and become false, "" or null rather than exceptions.
 */
package co.garvalor.app.android;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ConnectionManager {
    /**
     * Created lazily by getInstance, which is synchronized so that two threads making the first
     * call concurrently still get one shared instance.
     */
    private static ConnectionManager instance = null;

    private ConnectionManager() {

    }

    public synchronized static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }

        return instance;
    }

    /**
     * Reads with the platform default charset and appends '\n' after every line, so "a\r\nb" comes
     * back as "a\nb\n". A null stream makes the reader constructor throw NullPointerException,
     * which the callers' catch (Exception) turns into a failure result.
     */
    private String readStream(InputStream in) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Encodes with the platform default charset. The flush pushes the buffered characters into out
     * before the finally block closes out, so none of the body is left in the writer.
     */
    private void writeStream(OutputStream out, String data) throws IOException {
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(out);
            writer.write(data);
            writer.flush();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Uses the default GET method. It returns true only for status 200, so a 204 or a 3xx code
     * that was not followed returns false.
     */
    public boolean sendDataToServer(String lem_url) {
        if (TextUtils.isEmpty(lem_url)) {
            LemLog.debug("sendDataToServer. empty url passed");
            return false;
        }
        LemLog.debug("sending data with url " + lem_url);
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(lem_url).openConnection();
            urlConnection.setConnectTimeout(5000);
            // Calling getResponseCode is what connects and sends the request. Connection failures
            // therefore surface here as an IOException.
            int respCode = urlConnection.getResponseCode();
            LemLog.debug("Response code of the data sent " + respCode);
            String response;
            if (respCode != HttpURLConnection.HTTP_OK) {
                response = readStream(urlConnection.getErrorStream());
                LemLog.error("Error response body " + response);
            } else {
                // The success body is read only to drain it. Its contents are discarded.
                readStream(urlConnection.getInputStream());
                return true;
            }
        } catch (IOException ex) {
            LemLog.error("IOExcetion while sending the data to server " + ex);
        } catch (Exception ex) {
            LemLog.error("Exception while sending the data to server " + ex);
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return false;
    }


    public boolean sendDataToServerPost(String lem_url, JSONObject reqBody) {
        if ((TextUtils.isEmpty(lem_url) || (reqBody == null))) {
            LemLog.debug("sendDataToServer. empty url or body passed");
            return false;
        }
        LemLog.debug("sending data with url " + lem_url);
        LemLog.debug("And body " + reqBody);

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(lem_url).openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // The body has to be written before getResponseCode, because once the response is
            // requested the connection no longer accepts output.
            writeStream(urlConnection.getOutputStream(), reqBody.toString());
            int respCode = urlConnection.getResponseCode();
            LemLog.debug("Response code of the data sent " + respCode);
            String response;
            if (respCode != HttpURLConnection.HTTP_OK) {
                response = readStream(urlConnection.getErrorStream());
                LemLog.error("Error response body " + response);
            } else {
                readStream(urlConnection.getInputStream());
                return true;
            }
        } catch (IOException ex) {
            LemLog.error("IOExcetion while sending the data to server " + ex);
        } catch (Exception ex) {
            LemLog.error("Exception while sending the data to server " + ex);
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return false;
    }

    public boolean sendDataToServerPost(String lem_url, Context context) {
        if (TextUtils.isEmpty(lem_url)) {
            LemLog.debug("sendDataToServer. empty url passed");
            return false;
        }
        LemLog.debug("before processing the url is: " + lem_url);
        int splitIndex = lem_url.indexOf("?");
        // A url without a query is posted with an empty body.
        if (splitIndex < 0) {
            return sendDataToServerPost(lem_url, new JSONObject());
        }
        return sendDataToServerPost(lem_url.substring(0, splitIndex), Utils.getInstance(context).getJsonFromUrl(lem_url.substring(splitIndex + 1), false));

    }


    /**
     * Posts reqBody and returns {response body, status class}, the class being "2xx", "4xx",
     * "5xx" and so on. Returns null when no response was had.
     */
    public String[] getDataFromServerPost(String lem_url, JSONObject reqBody) {
        // Has no argument checks. A null reqBody or a malformed URL throws inside the try, which
        // is logged and returns null.
        LemLog.debug("posting data with url " + lem_url);
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(lem_url).openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            writeStream(urlConnection.getOutputStream(), reqBody.toString());
            int respCode = urlConnection.getResponseCode();
            LemLog.debug("Response code of the data sent " + respCode);
            // Codes below 400 read the normal stream and codes from 400 up read the error stream.
            // An error stream can be null, for instance when there is no error body, and then the
            // response is "".
            InputStream in = respCode < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream();
            String response = in == null ? "" : readStream(in);
            // Integer division keeps the hundreds digit, so 201 becomes "2xx" and 503 becomes
            // "5xx".
            return new String[]{response, (respCode / 100) + "xx"};
        } catch (Exception ex) {
            LemLog.error("Exception while posting the data to server " + ex);
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return null;
    }

    /**
     * Returns the body of a 2xx response, or "" for any other outcome.
     */
    public String sendDataToServerPostWithResponse(String lem_url, JSONObject reqBody) {
        // A 404 or a failed request gives "". A 204 gives whatever body was read, usually "".
        // Callers therefore cannot tell an empty success from a failure.
        String[] response = getDataFromServerPost(lem_url, reqBody);
        return response != null && "2xx".equals(response[1]) ? response[0] : "";
    }

    /**
     * Returns the body of a 200 response with each line newline-terminated. An empty URL, a
     * non-200 status or any exception all return "".
     */
    public String getDataFromServer(String lem_url) {
        if (TextUtils.isEmpty(lem_url)) {
            LemLog.debug("getDataFromServer. empty url passed");
            return "";
        }
        LemLog.debug("getting data with url " + lem_url);
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(lem_url).openConnection();
            urlConnection.setConnectTimeout(5000);
            int respCode = urlConnection.getResponseCode();
            LemLog.debug("Response code of the data sent " + respCode);
            String response;
            // Any non-200 body is only logged, and control then falls through to the final return
            // of "".
            if (respCode != HttpURLConnection.HTTP_OK) {
                response = readStream(urlConnection.getErrorStream());
                LemLog.error("Error response body " + response);
            } else {
                return readStream(urlConnection.getInputStream());
            }
        } catch (IOException ex) {
            LemLog.error("IOExcetion while getting the data from server " + ex);
        } catch (Exception ex) {
            LemLog.error("Exception while getting the data from server " + ex);
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return "";
    }
}
