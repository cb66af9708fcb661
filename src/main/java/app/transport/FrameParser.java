/*
 * Assembles protocol frames from a byte stream and hands any bytes it cannot use to an optional
 * next parser, which forms a chain. appendBytes buffers bytes from a start byte onward until
 * isValidFrame accepts them. It then passes the result of buildFrame to the listener that the
 * whole chain shares. Stray bytes outside a frame go to the next parser, and so do partial frames
 * left idle for longer than the timeout.
 */
package app.transport;

import com.util.tools.GLog;

public abstract class FrameParser {
    private static final String TAG = "c";

    private FrameParser nextParser;
    private ParseListener listener;
    private int bufferCount = 0;
    private long lastReceivedTime = System.currentTimeMillis();
    /**
     * Fixed 262-byte buffer for one candidate frame; bufferCount is the number of bytes it holds.
     */
    private byte[] buffer = new byte[262];
    private final int timeoutMillis;

    protected FrameParser(FrameParser nextParser, int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        this.nextParser = nextParser;
    }

    protected abstract byte getStartByte();
    protected abstract boolean isValidFrame(byte[] data, int dataLen);
    protected abstract int getStartIndex();
    protected abstract Frame buildFrame(byte[] data, int dataLen);

    public void setListener(ParseListener listener) {
        this.listener = listener;
        // The listener is passed down the whole chain, so every parser reports its frames.
        if (this.nextParser != null) {
            this.nextParser.setListener(listener);
        }
    }

    /**
     * Synchronized so that concurrent callers cannot interleave bytes in the buffer; forwarding to
     * the next parser also takes that parser's own lock.
     */
    public synchronized void appendBytes(byte[] data) {
        int dataLen = data != null ? data.length : 0;
        long currentTimeMillis = System.currentTimeMillis();
        // Because the difference is taken as an absolute value, a clock that moved backwards by
        // more than the timeout also counts as a gap.
        if (StrictMath.abs(currentTimeMillis - this.lastReceivedTime) > timeoutMillis) {

            if (bufferCount != 0) {
                GLog.d(TAG, "appendGNetPlus: timeout: " + (currentTimeMillis - this.lastReceivedTime) + "ms");

                byte[] buf = new byte[bufferCount];

                System.arraycopy(buffer, 0, buf, 0, bufferCount);
                GLog.d(TAG, "appendGNetPlus: Discard data", buf);

                if (nextParser != null) {
                    this.nextParser.appendBytes(buf);
                }

                bufferCount = 0;
            }
        }
        this.lastReceivedTime = currentTimeMillis;
        for (int i = 0; i < dataLen; ++i) {
            // Buffer full: move the data from the next start byte to the front, or drop it all
            if (bufferCount >= buffer.length) {
                GLog.v(TAG, "mBufferCount: " + bufferCount + ", max buffer length: " + buffer.length);
                // The search starts after the current frame's start position. For example, with
                // start index 0 and another start byte at j = 100, bytes 100 to 261 move to
                // positions 0 to 161 and bufferCount becomes 162.
                for (int j = getStartIndex() + 1; j < bufferCount; ++j) {
                    if (buffer[j] == getStartByte()) {
                        int newIndex = 0;
                        int newCount = bufferCount - j;

                        for (int k = getStartIndex(); k < newCount; ++k) {
                            buffer[newIndex + k] = buffer[k + j];
                        }
                        bufferCount = newCount;
                        break;
                    }
                }


                if (bufferCount >= buffer.length) {
                    bufferCount = 0;
                }
            }

            if (bufferCount > 0) {
                buffer[bufferCount++] = data[i];
                if (buffer[getStartIndex()] == getStartByte() && isValidFrame(buffer, bufferCount)) {
                    if (this.listener != null) {
                        this.listener.onFrame(buildFrame(buffer, bufferCount));
                    }
                    bufferCount = 0;
                    // A new array is allocated, so this parser never writes again to the array it
                    // handed to buildFrame.
                    buffer = new byte[262];
                }
            } else {
                if (data[i] == getStartByte()) {
                    buffer[getStartIndex()] = getStartByte();
                    bufferCount = 1;
                } else {
                    if (nextParser != null) {
                        this.nextParser.appendBytes(new byte[] { data[i] });
                    }
                }
            }
        }
    }

    public interface ParseListener {
        void onFrame(Frame frame);
    }
}
