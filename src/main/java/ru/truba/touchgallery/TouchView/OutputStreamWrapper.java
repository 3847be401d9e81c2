/*
 * Buffered output stream that tallies the bytes passed to its array write and reports the total,
 * and its fraction of an expected length, to an optional listener.
 */
package ru.truba.touchgallery.TouchView;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamWrapper extends BufferedOutputStream
{

    protected long mContentLen;
    protected long mBytesLoaded;
    protected InputStreamProgressListener mProgressListener;

    public OutputStreamWrapper(final OutputStream out, final int size,final long contentLen)
    {
        super(out, size);
        mContentLen = contentLen;
        mBytesLoaded = 0;
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int count)
            throws IOException
    {
        // Bytes are counted before buffering, so progress reflects bytes accepted rather than
        // flushed; e.g. with length 1000, writes of 400 and 100 report 0.5.
        mBytesLoaded += count;
        // An expected length of zero yields an infinite or NaN fraction.
        if (mProgressListener != null)
            mProgressListener.onProgress((mBytesLoaded * 1.0f) / mContentLen, mBytesLoaded, mContentLen);
        super.write(buffer, offset, count);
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
