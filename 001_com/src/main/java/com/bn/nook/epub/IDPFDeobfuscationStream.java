package com.bn.nook.epub;

import java.io.IOException;
import java.io.InputStream;

/**
 * De-obfuscation stream for IDPF-encrypted data
 * which is read sequentially.
 *
 */
public class IDPFDeobfuscationStream extends InputStream {
    private byte[] mBuf = null;
    private int mPosition = 0;
    private int mLength = 0; /* bytes available in the raw stream at construction */
    private InputStream mRaw = null;


    public IDPFDeobfuscationStream(InputStream raw, byte[] keyHash)
	throws IOException {

	mRaw = raw;
	mLength = raw.available();
	convert(keyHash);
    }

    
    /**
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
	byte[] tmp = new byte[1];
	if (read(tmp, 0x0, 1) > 0) return tmp[0] & 0xFF;
	return -1;
    }


    /**
     * @see java.io.InputStream#read(byte[])
     */
    public int read(byte[] buffer) throws IOException {
	return read(buffer, 0x0, buffer.length);
    }


    public int read(byte[] buffer, int offset, int length) throws IOException, NullPointerException {
	if (buffer == null) throw new NullPointerException();
	if (offset+length > buffer.length) throw new IOException("bad arguments");
	if (length == 0) return 0;

	if (available() == 0) return -1;

	int loopOffset = offset;	/* iterates from offset to offset+length */
	int bufferRead = 0;		/* total bytes read into buffer */
	if (mPosition < mBuf.length) {
	    for (; (mPosition < mBuf.length) && ((loopOffset-offset)<length); mPosition++,loopOffset++,bufferRead++) {
		buffer[loopOffset] = mBuf[mPosition];
	    }
	}
	int rawRead = -1;		/* bytes read from unconverted stream */
	for (; (loopOffset-offset<length) && (available() > 0); loopOffset+=rawRead) {
	    rawRead = mRaw.read(buffer, loopOffset, length-bufferRead);
	    if (rawRead < 0) break;
	    bufferRead += rawRead;
	    mPosition += rawRead;
	}
	if ((rawRead < 0) && (bufferRead == 0)) return -1;
	return bufferRead;
    }


    /**
     * @see java.io.InputStream#available()
     */
    public int available() {
	return mLength - mPosition;
    }


    /**
     * @see java.io.InputStream#markSupported()
     */
    public boolean markSupported() {
	return false;
    }


    /**
     * @see java.io.InputStream#skip(long)
     */
    public long skip(long byteCount) {
	long toSkip = Math.min(byteCount, (long)available());
	mPosition += (int)toSkip;
	return toSkip;
    }


    /**
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException {
	mRaw.close();
	mRaw = null;
	mBuf = null;
    }


    /* Reads up to the first 1040 bytes of the raw stream into mBuf and
     * XORs them with the 20-byte key hash, repeated.
     */
    private void convert(byte[] masker) throws IOException {
	int length = Math.min(mRaw.available(), 1040);
	mBuf = new byte[length];
	for (int len = 0, rsum = 0; ((rsum += (len = mRaw.read(mBuf, rsum, length-rsum))) != length && (len > 0)); );
	int maskIdx = 0;
	for (int kk = 0; kk < 52; kk++) {
	    for (int ww = 0; (ww < 20) && (maskIdx < mBuf.length); ww++, maskIdx++) {
		mBuf[maskIdx] ^= masker[ww];
	    }
	}
    }
}
