/*
 * Wraps an already opened InputStream as a Retrofit TypedOutput, so it can be sent as a request
 * body or multipart part without first reading it into memory. The name, MIME type and length are
 * reported exactly as given to the constructor. writeTo copies the stream once and then closes it.
 */
package com.dalderel.letsapp.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.mime.TypedOutput;

/**
 * A multipart part whose content is streamed from an InputStream, e.g. a picked photo
 */
public class TypedInputStream implements TypedOutput {

    private final InputStream mInputStream;
    private final String mMimeType;
    private final String mFileName;
    private final long mLength;

    public TypedInputStream(InputStream inputStream, String mimeType, String fileName, long length) {
        mInputStream = inputStream;
        mMimeType = mimeType;
        mFileName = fileName;
        mLength = length;
    }

    @Override
    public String fileName() {
        return mFileName;
    }

    @Override
    public String mimeType() {
        return mMimeType;
    }

    @Override
    public long length() {
        return mLength;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        try {
            while ((read = mInputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Closing here, even when copying throws, means this part can be written out only
            // once.
            mInputStream.close();
        }
    }
}
