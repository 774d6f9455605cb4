/*
 * Performs one blocking HTTP or HTTPS POST of a text/xml body to a web service whose protocol,
 * host and path come from GNConfig, then hands the body, status code and message to a
 * GNPostHandler. Each path through webservicesBlockingPost ends in one postResult call, with a
 * null result and status 408 or 500 on failure. Because the class is a TimerTask, the same
 * instance can also be scheduled as a watchdog: if it fires, run reports a 408 to the same
 * handler. Request and response text go to FPXCallback's debug log, with identifiers masked when
 * debugEnabled is set.
 */
package com.ixdavan.mmid.MobileSDK;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class FpxWebService extends TimerTask {
    GNConfig config;
    GNPostHandler postHandler;
    FPXCallback fpxCallback;
    /**
     * Sent unmasked as the request body; only the logged copy is masked.
     */
    String postData;
    /**
     * When true, the post is refused unless registration information is available in the config.
     */
    boolean isOperationXML;
    /**
     * Each instance owns its own Timer, because a TimerTask can be scheduled only once.
     */
    Timer timer;

    FpxWebService(String postData, boolean isOperationXML, GNConfig config, GNPostHandler postHandler, FPXCallback fpxCallback) {
        this.postData = postData;
        this.config = config;
        this.postHandler = postHandler;
        this.isOperationXML = isOperationXML;
        this.fpxCallback = fpxCallback;
        timer = new Timer();
    }

    /**
     * Masks the text after the hyphen inside the first CLIENT and USER elements. For
     * "<USER>a-b</USER>", split gives ["a","b"], and every occurrence of "b" in the whole string
     * becomes 32 X characters. Null input, or content that does not split into exactly two parts,
     * returns "".
     */
    String getClassifiedPostData(String data) {
        String postData = data;

        if (postData == null) {
            return "";
        }

        int openIdx = postData.indexOf("<CLIENT>");
        if (openIdx > -1) {
            int closeIdx = postData.indexOf("</CLIENT>");
            String userB64 = postData.substring(openIdx + "<CLIENT>".length(), closeIdx);
            if (!TextUtils.isEmpty(userB64)) {
                String[] tmp = userB64.split("-");
                // ignore error data
                if (tmp.length != 2)
                    return "";
                postData = postData.replace(tmp[1], "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
            }
        }

        openIdx = postData.indexOf("<USER>");
        if (openIdx > -1) {
            int closeIdx = postData.indexOf("</USER>");
            String userB64 = postData.substring(openIdx + "<USER>".length(), closeIdx);
            if (!TextUtils.isEmpty(userB64)) {
                String[] tmp = userB64.split("-");
                // ignore error data
                if (tmp.length != 2)
                    return "";
                postData = postData.replace(tmp[1], "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
            }
        }

        return postData;
    }

    /**
     Registers an https scheme whose socket factory injects the requested hostname
     into the socket's InetAddress, so that the certificate check compares against
     the requested host instead of a reverse DNS lookup of the IP address.

     @param client
     */
    private void workAroundReverseDnsBugInHoneycombAndEarlier(HttpClient client) {
        // Every call is delegated to the default SSL factory; only the layered createSocket adds
        // hostname injection.
        LayeredSocketFactory sf = new LayeredSocketFactory() {
            SSLSocketFactory delegate = SSLSocketFactory.getSocketFactory();

            @Override
            public Socket createSocket()
                    throws IOException {
                return delegate.createSocket();
            }

            @Override
            public Socket connectSocket(Socket sock, String host, int port,
                                        InetAddress localAddress, int localPort, HttpParams params)
                    throws IOException {
                return delegate.connectSocket(sock, host, port, localAddress,
                        localPort, params);
            }

            @Override
            public boolean isSecure(Socket sock)
                    throws IllegalArgumentException {
                return delegate.isSecure(sock);
            }

            @Override
            public Socket createSocket(Socket socket,
                                       String host, int port, boolean autoClose)
                    throws IOException {
                // The hostname must be set before the delegate wraps the socket, because the SSL
                // layer reads it from the socket's InetAddress.
                injectHostname(socket, host);
                return delegate.createSocket(socket, host, port, autoClose);
            }

            private void injectHostname(Socket socket, String host) {
                try {
                    Field field = InetAddress.class.getDeclaredField("hostName");
                    field.setAccessible(true);
                    // Any reflection failure is ignored, so the socket is still created, just
                    // without the injected name.
                    field.set(socket.getInetAddress(), host);
                } catch (Exception ignored) {
                }
            }
        };

        // The registration replaces the https scheme on port 443 for this client only.
        client.getConnectionManager().getSchemeRegistry()
                .register(new Scheme("https", sf, 443));
    }

    void webservicesBlockingPost() {

        // The start time is used only for the duration written to Log.d at the end.
        long startTime = System.currentTimeMillis();
        int statusCode = 500;
        String result = "";
        String statusMessage = "";
        try {
            // Check network connectivity.
            if (config.getBooleanProperty("network.checking") && !config.isNetworkConnected()) {
                postHandler.postResult(null, 408, "This device is not connected to the Internet.");
                return;
            }
        } catch (SecurityException e) {
            statusMessage = "Security exception occurred. Please check the AndroidManifest.xml";
            if (fpxCallback != null)
                fpxCallback.fpxDebugMsg(statusMessage + GNOperations.stackTraceToString(e));
            postHandler.postResult(null, 408, statusMessage);
            return;
        } catch (Exception e) {
            statusMessage = "Unexpected network error while connecting to webservices";
            if (fpxCallback != null)
                fpxCallback.fpxDebugMsg(statusMessage + GNOperations.stackTraceToString(e));
        }

        // This is the only early return that also cancels the watchdog timer.
        if (isOperationXML && !config.isUserInfoAvailable()) {
            postHandler.postResult(null, 500, "Can't find registration information.");
            timer.cancel();
            return;
        }


        if (fpxCallback != null) {
            // This local shadows the field and is used only for the log line.
            String postData = "";
            if (config.getBooleanProperty("debugEnabled"))
                postData = getClassifiedPostData(this.postData);
            else
                postData = this.postData;
            fpxCallback.fpxDebugMsg("\n<<<<<query webservices>>>>>" + postData);
        }

        try {
            String protocolStr = "http";
            if (config.getProtectedBooleanProperty("webservices.httpsEnabled"))
                protocolStr = "https";

            String hostname = config.getProtectedProperty("webservices.hostname");
            String urlPath = config.getProtectedProperty("webservices.path");
            String webserviceUrl = String.format("%s://%s%s", protocolStr, hostname, urlPath);
            if (fpxCallback != null)
                fpxCallback.fpxDebugMsg("\nwebservices url: " + webserviceUrl);
            HttpPost httpRequest = new HttpPost(webserviceUrl);

            httpRequest.addHeader("Content-Type", "text/xml");
            StringEntity se = new StringEntity(this.postData, "UTF-8");
            httpRequest.setEntity(se);
            // The gzip requested here is decoded by hand below, when the response declares it.
            httpRequest.addHeader("Accept-Encoding", "gzip");//request gzip format

            // Check time-out configuration.
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int connectionTimeout, socketTimeout;
            // Connection setup may take 40 s and each wait for data 60 s; both are independent of
            // the watchdog's timeoutSeconds.
            connectionTimeout = 40000;
            socketTimeout = 60000;
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout);
            HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);

            HttpClient client = new DefaultHttpClient(httpParameters);
            // The scheme is registered before execute so that it applies to this request.
            workAroundReverseDnsBugInHoneycombAndEarlier(client);
            HttpResponse httpResponse = client.execute(httpRequest);

            // Any status code is accepted here; non-2xx responses are still read and posted as
            // normal results.
            statusCode = httpResponse.getStatusLine().getStatusCode();

            HttpEntity entity = httpResponse.getEntity();
            Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
            // Only a Content-Encoding of gzip, in any letter case, is decompressed; any other
            // value is read as plain text.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                InputStream instream = entity.getContent();
                GZIPInputStream gzipInputStream = new GZIPInputStream(instream);

                ByteArrayOutputStream output = new ByteArrayOutputStream(4096 /* #buffer size */);

                int read;
                byte[] buffer = new byte[4096];
                // The stream is read in 4096-byte chunks until read returns -1 at end of stream.
                while ((read = gzipInputStream.read(buffer, 0, 4096)) != -1)
                    output.write(buffer, 0, read);

                gzipInputStream.close();
                output.close();
                result = new String(output.toByteArray(), "UTF8");

            } else
                result = EntityUtils.toString(entity, "UTF8");


        } catch (SocketTimeoutException e) {
            statusMessage = "Socket timeout error while connecting to webservices";
            if (fpxCallback != null)
                fpxCallback.fpxDebugMsg(statusMessage + GNOperations.stackTraceToString(e));
            postHandler.postResult(null, 408, statusMessage);
            return;
        } catch (IOException e) {
            statusMessage = "IO exception while connecting to webservices";
            if (fpxCallback != null)
                fpxCallback.fpxDebugMsg(statusMessage + GNOperations.stackTraceToString(e));
            postHandler.postResult(null, 408, statusMessage);
            return;
        } catch (Exception e) {
            statusMessage = "Unexpected network error while connecting to webservices";
            if (fpxCallback != null)
                fpxCallback.fpxDebugMsg(statusMessage + GNOperations.stackTraceToString(e));
            postHandler.postResult(null, 408, statusMessage);
            return;
        }

        if (fpxCallback != null) {
            String postData = "";
            // The response is masked the same way as the request before it is logged.
            if (config.getBooleanProperty("debugEnabled"))
                postData = getClassifiedPostData(result);
            else
                postData = result;
            fpxCallback.fpxDebugMsg("\n<<<<<webservices result>>>>>\nHTTP STATUS: " + statusCode + postData);
        }

        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        Log.d("PROCESS TIME", Long.toString(duration));
        // This is the only call that posts a non-null result; the watchdog timer is not cancelled
        // on this path.
        postHandler.postResult(result, statusCode, statusMessage);
    }

    /**
     * Only schedules this task as a one-shot watchdog; the post itself runs through
     * webservicesBlockingPost. For example, 30 seconds becomes a 30000 ms delay.
     */
    void setTimerAndWebservicesBlockingPost(int timeoutSeconds){
        try {
            // A negative delay makes Timer.schedule throw IllegalArgumentException, which is not
            // caught here.
            timer.schedule(this, timeoutSeconds * 1000);
        }
        catch(IllegalStateException e){
            //do nothing
        }
    }
    /**
     * Stops the watchdog and the timer's thread; after this the timer cannot schedule again.
     */
    void cancelTimer(){timer.cancel();}

    /**
     * Runs on the timer's thread when the timeout elapses. It does not stop a request already in
     * progress, so the handler can get this result and a later one from webservicesBlockingPost.
     */
    @Override
    public void run() {
        //timeouted while trying to connect to webservices
        postHandler.postResult(null, 408, "Network timed out.");
        // Cancelling lets the timer's background thread end after this one-shot task.
        timer.cancel();
    }
}
