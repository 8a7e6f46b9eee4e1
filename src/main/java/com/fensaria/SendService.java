/*
 * Posts a small JSON event to a URL and logs the response body. As an AsyncTask it runs
 * SendEventLog in the background, taking the URL from params[0] and the message id from params[1],
 * for example new SendService().execute(url, id).
 */
package com.fensaria;

import android.os.AsyncTask;

import com.fensaria.fafafa.MyLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class SendService extends AsyncTask{

    private String TAG = "SendService";

    public void SendEventLog(String urlStr, String msgID) {

        MyLog.i(TAG, "SendService2 start");

        try {
            final URL url = new URL(urlStr);
            final HttpURLConnection con = (HttpURLConnection)url.openConnection();

            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setDoInput(true);

            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestMethod("POST");

            // For msgID "42" the body is {"msg_id": "42", "platform": "android"}; msgID goes in
            // unescaped.
            String strJsonBody = "{";
            strJsonBody += "\"msg_id\": ";
            strJsonBody += "\"";
            strJsonBody += msgID;
            strJsonBody += "\"";
            strJsonBody += ", \"platform\": \"android\"";
            strJsonBody += "}";

            // getBytes uses the platform default charset.
            final byte[] sendBytes = strJsonBody.getBytes();
            final OutputStream outputStream = con.getOutputStream();
            outputStream.write(sendBytes);
            outputStream.close();

            final int httpResponse = con.getResponseCode();

            String jsonResponse = "";

            if(con != null) {
                // Bodies of 2xx and 3xx responses are read from the input stream, all others from
                // the error stream.
                if (httpResponse >= HttpURLConnection.HTTP_OK &&
                        httpResponse < HttpURLConnection.HTTP_BAD_REQUEST) {

                    Scanner scanner = new Scanner(con.getInputStream(), "UTF-8");
                    // The "\A" delimiter makes next() return the whole stream; an empty body
                    // leaves jsonResponse as "".
                    if (scanner.useDelimiter("\\A").hasNext()) {
                        jsonResponse = scanner.next();
                    }
                    scanner.close();
                }
                else{
                    Scanner scanner = new Scanner(con.getErrorStream(), "UTF-8");
                    if (scanner.useDelimiter("\\A").hasNext()) {
                        jsonResponse = scanner.next();
                    }
                    scanner.close();
                }
            }

            con.disconnect();
            MyLog.i(TAG, "jsonResponse:\n"+jsonResponse);

        }
        catch(Throwable t) {

            // Any failure, such as a malformed URL or a network error, is only printed, and the
            // end log still runs.
            t.printStackTrace();
        }

        MyLog.i(TAG, "SendService2 end");
    }
    @Override
    protected Object doInBackground(Object[] params) {
        MyLog.i(TAG, "doInBackground start");

        // Both parameters are cast to String; other types throw ClassCastException out of
        // doInBackground.
        String url = (String) params[0];
        String msgID = (String) params[1];
        SendEventLog( url,  msgID);

        MyLog.i(TAG, "doInBackground end");
        return null;
    }


}
