/*
 * A buffered stream that adds up the bytes read through read(byte[], int, int). After each read
 * that returns data, it reports progress to the listener if one is set, using the running total
 * and the length given to the constructor.
 */
package ru.truba.touchgallery.TouchView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamWrapper extends BufferedInputStream
{

    protected long mContentLen;
    protected long mBytesLoaded;
    protected InputStreamProgressListener mProgressListener;

    public InputStreamWrapper(final InputStream in, final int size, final long contentLen)
    {
        super(in, size);
        mContentLen = contentLen;
        mBytesLoaded = 0;
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int count)
            throws IOException
    {
        int read = super.read(buffer, offset, count);
        if (read > 0) {
            mBytesLoaded += read;
            if (mProgressListener != null)
                mProgressListener.onProgress((mBytesLoaded * 1.0f) / mContentLen, mBytesLoaded, mContentLen);
        }
        return read;
    }

    public void setProgressListener(InputStreamProgressListener imageProgressListener)
    {
        mProgressListener = imageProgressListener;
    }

    public interface InputStreamProgressListener
    {
        void onProgress(float progressValue, long bytesLoaded, long bytesTotal);
    }

}
