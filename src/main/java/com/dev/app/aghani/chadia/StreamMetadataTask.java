/*
 * doInBackground derives the status URL from the stream's scheme, host and port, reads the start
 * of the answer and parses it with StreamMetadata.parse. On failure it records the kind in
 * errorType. onPostExecute reports any error first and then always calls onMetadataReady,
 * substituting StreamMetadata.empty() for a failed result. uri and errorType are written in
 * doInBackground and read in onPostExecute, so a task instance serves one request.
 */
package com.dev.app.aghani.chadia;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status line (scheme://host:port/7.html) of a live stream;
 * execute(streamUri).
 */
public class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {

    public interface Callback {
        void onMetadataReady(StreamMetadata m);

        /** errorType -1: the connection failed; -3: the answer was not a status line. */
        void onLoadError(String uri, int errorType);
    }

    private static final int ERROR_CONNECTION = -1;
    private static final int ERROR_NOT_STATUS = -3;
    /** 7.html is one short line; a server that sends its audio stream instead is cut off here. */
    private static final int MAX_LENGTH = 8192;

    private final Callback callback;
    private String uri;
    private int errorType;

    public StreamMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        uri = params[0];
        String body;
        try {
            URL stream = new URL(uri);
            body = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            errorType = ERROR_CONNECTION;
            return null;
        }
        StreamMetadata metadata = StreamMetadata.parse(body);
        if (metadata == null) {
            // A 200 answer that is not a status line, such as an error page, is reported as -3
            // rather than as a connection error.
            errorType = ERROR_NOT_STATUS;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            callback.onLoadError(uri, errorType);
            // Callers thus always get onMetadataReady, after onLoadError on failure, and can test
            // for empty() by identity.
            metadata = StreamMetadata.empty();
        }
        callback.onMetadataReady(metadata);
    }

    /** The start of the answer body; SHOUTcast answers browsers only. */
    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            // The length check runs before each read, so the body can exceed MAX_LENGTH by up to
            // one buffer: 8191 characters plus 1024 gives 9215.
            while (body.length() < MAX_LENGTH && (count = reader.read(buffer)) != -1) {
                body.append(buffer, 0, count);
            }
            reader.close();
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }
}
