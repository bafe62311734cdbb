/*
 * Sends HTTP POST requests through Apache HttpClient, either as a URL-encoded form or as a
 * multipart body carrying one file, and can read the response body into a string. Each
 * String-returning method calls the matching stream method and passes its result to
 * inputStreamToString. Overloads without HttpParams use defaultHttpParameters, which is built once
 * when Http is first used. Any failure is printed and reported as a null result, which
 * inputStreamToString passes on as null.
 */
package com.elnorio.abcde.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Net {
    /**
     * Reads line by line, and readLine drops line terminators, so "a\nb" comes back as "ab"; if an
     * IOException occurs partway, the text read so far is returned.
     */
    public static StringBuilder inputStreamToString(InputStream is) {
        String line;
        StringBuilder total = null;
        if (is == null) {
            return null;
        }

        total = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        try {
            while ((line = rd.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return total;
    }
    public static class Http {
        /**
         * Shared by every overload that takes no HttpParams argument.
         */
        public static final HttpParams defaultHttpParameters = initHttpParameters();

        private static HttpParams initHttpParameters() {
            HttpParams httpParameters = new BasicHttpParams();
            // 15000 ms, so connecting gives up after 15 seconds.
            int timeoutConnection = 15000;
            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 15000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
            // Without the Expect: 100-continue handshake, the body goes out with the headers
            // instead of waiting for the server's interim reply.
            HttpProtocolParams.setUseExpectContinue(httpParameters, false);

            ConnManagerParams.setMaxTotalConnections(httpParameters, 10);
            return httpParameters;
        }


        public static String getUrlPost(String url, HttpParams params, Params vars) {
            StringBuilder sb = inputStreamToString(getUrlPostStream(url, params, vars));
            return sb == null ? null : sb.toString();
        }
        public static String getUrlPost(String url, Params vars)
        {
            return getUrlPost(url,defaultHttpParameters,vars);
        }
        public static InputStream getUrlPostStream(String url, HttpParams params,  Params vars) {
            // A new client is made on each call, so connections are not reused between requests.
            HttpClient httpclient = new DefaultHttpClient(params);
            HttpPost httppost = new HttpPost(url);
            try {
                // Each value is sent as its toString text, form-encoded in UTF-8.
                httppost.setEntity(new UrlEncodedFormEntity(vars.toNameValuePairs(), "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                // The caller gets the raw response stream and must read it; the HTTP status is not
                // checked.
                return response.getEntity().getContent();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        public static InputStream getUrlPostStream(String url,  Params vars)
        {
            return getUrlPostStream(url, defaultHttpParameters, vars);
        }
        public static String getUrlPostFile(String url, HttpParams params, String filevar, File file, Params vars) {
            StringBuilder sb = inputStreamToString(getUrlPostFileStream(url, params, filevar, file, vars));
            return sb == null ? null : sb.toString();
        }
        public static String getUrlPostFile(String url, String filevar, File file, Params vars)
        {
            return getUrlPostFile(url, defaultHttpParameters, filevar, file, vars);
        }
        public static InputStream getUrlPostFileStream(String url, HttpParams params, String filevar, File file, Params vars) {
            HttpClient httpclient = new DefaultHttpClient(params);
            // Sets HTTP/1.1 again on the client's own parameters, on top of what the passed params
            // hold.
            httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            try {
                HttpPost httppost = new HttpPost(url);
                MultipartEntity mpEntity =  new MultipartEntity();
                ContentBody cbFile = new FileBody(file);
                // The file part goes first under filevar, and each Params entry follows as a plain
                // text part.
                mpEntity.addPart(filevar, cbFile);
                List<NameValuePair> nameValuePairs = vars.toNameValuePairs();
                for(int index=0; index < nameValuePairs.size(); index++) {
                    mpEntity.addPart(nameValuePairs.get(index).getName(), new StringBody(nameValuePairs.get(index).getValue()));
                }

                httppost.setEntity(mpEntity);
                System.out.println("executing request " + httppost.getRequestLine());
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();

                System.out.println(response.getStatusLine());
                return resEntity.getContent();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }
    }
}
