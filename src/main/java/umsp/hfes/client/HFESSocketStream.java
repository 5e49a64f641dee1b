/*
 * Wraps one connected socket and speaks a big-endian binary protocol over its raw input and output
 * streams: fixed-width integers and floats, "parts" (strings prefixed by a 2-, 3- or 4-byte
 * length), CRLF-terminated lines, and file contents prefixed by an 8-byte length. Writers and
 * readers come in matching pairs (writePart/readPart, writeMediumPart/readMediumPart,
 * writeMaximizationPart/readMaximizationPart, writePartFile/readPartFile), and both peers must
 * agree on header width and charset. The class does no buffering or flushing of its own; each
 * write goes straight to the socket output stream, and each read pulls bytes from the socket input
 * stream. The socket position is the only shared state, so calls must follow the exact field order
 * the peer uses.
 */
package umsp.hfes.client;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

final class HFESSocketStream {
    /**
     * Terminator appended by every writeLine overload.
     */
    private final static byte[] BCRLF = new byte[] {'\r', '\n'};

    public boolean isClosed() {
        return socket.isClosed();
    }

    public boolean isConnected() {
        return socket.isConnected();
    }

    public boolean isInputShutdown() {
        return socket.isInputShutdown();
    }

    public boolean isOutputShutdown() {
        return socket.isOutputShutdown();
    }

    private final Socket socket;
    private final InputStream ins;
    private final OutputStream ous;
    /**
     * The constructor always overwrites this default; only the no-argument readPart decodes with
     * it.
     */
    private String charset = "utf-8";

    /**
     * Both streams are fetched once and reused; Socket.getInputStream throws if the socket is not
     * yet connected.
     */
    public HFESSocketStream(final Socket socket, final String charset) throws IOException {
        this.socket = socket;
        this.charset = charset;
        this.ins = socket.getInputStream();
        this.ous = socket.getOutputStream();
    }

    public void writeByte(final int value) throws IOException {
        // Only the low 8 bits are sent, e.g. 0x1FF goes out as 0xFF.
        ous.write(value & 0xff);
    }

    public void writeBytes(final byte[] bytes) throws IOException {
        ous.write(bytes);
    }

    public void writeBytes(final byte[] bytes, final int off, final int len)
                                                                            throws IOException {
        ous.write(bytes, off, len);
    }

    /**
     * High byte first and only the low 16 bits, e.g. 0x1234 sends 0x12 then 0x34. Part lengths
     * above 65535 lose their upper bits here.
     */
    public void writeShort(final int value) throws IOException {
        final byte[] bytes = new byte[2];
        bytes[0] = (byte) (value >>> 8);
        bytes[1] = (byte) (value >>> 0);
        ous.write(bytes, 0, bytes.length);
    }

    /**
     * Three bytes, high first; values 0..16777215 read back unchanged through readMediumInt.
     */
    public void writeMediumInt(final int value) throws IOException {
        final byte[] bytes = new byte[3];
        bytes[0] = (byte) (value >>> 16);
        bytes[1] = (byte) (value >>> 8);
        bytes[2] = (byte) (value >>> 0);
        ous.write(bytes, 0, bytes.length);
    }

    /**
     * Four bytes, high first, e.g. 1 sends 00 00 00 01; readInt reverses it.
     */
    public void writeInt(final int value) throws IOException {
        final byte[] bytes = new byte[4];
        bytes[0] = (byte) (value >>> 24);
        bytes[1] = (byte) (value >>> 16);
        bytes[2] = (byte) (value >>> 8);
        bytes[3] = (byte) (value >>> 0);
        ous.write(bytes, 0, bytes.length);
    }

    /**
     * Eight bytes, high first; readLong reverses it.
     */
    public void writeLong(final long value) throws IOException {
        final byte[] bytes = new byte[8];
        bytes[0] = (byte) (value >>> 56);
        bytes[1] = (byte) (value >>> 48);
        bytes[2] = (byte) (value >>> 40);
        bytes[3] = (byte) (value >>> 32);
        bytes[4] = (byte) (value >>> 24);
        bytes[5] = (byte) (value >>> 16);
        bytes[6] = (byte) (value >>> 8);
        bytes[7] = (byte) (value >>> 0);
        ous.write(bytes, 0, bytes.length);
    }

    /**
     * Sends the IEEE 754 bit pattern as an int, so readFloat restores the exact value, NaN
     * included.
     */
    public void writeFloat(final float value) throws IOException {
        writeInt(Float.floatToIntBits(value));
    }

    public void writeDouble(final double value) throws IOException {
        writeLong(Double.doubleToLongBits(value));
    }

    /**
     * Sends a 2-byte length, then the bytes in the platform default charset. Null and "" both send
     * length 0 and no body, so the reader gets "" for either.
     */
    public void writePart(final String value) throws IOException {
        if (value == null) {
            writeShort(0);
            return;
        }

        final byte[] bytes = value.getBytes();
        writeShort(bytes.length);

        if (bytes.length > 0) writeBytes(bytes);
    }

    /**
     * Same layout as writePart(String), but with a named charset; an unknown name throws
     * UnsupportedEncodingException before anything is written.
     */
    public void writePart(final String value, final String charset)
                                                                    throws IOException {
        if (value == null) {
            writeShort(0);
            return;
        }

        final byte[] bytes = value.getBytes(charset);
        writeShort(bytes.length);

        if (bytes.length > 0) writeBytes(bytes);
    }

    public void writePart(final StringBuffer value) throws IOException {
        if (value == null) {
            writeShort(0);
            return;
        }

        final byte[] bytes = value.toString().getBytes();
        writeShort(bytes.length);

        if (bytes.length > 0) writeBytes(bytes);
    }

    public void writePart(final StringBuffer value, final String charset)
                                                                         throws IOException {
        if (value == null) {
            writeShort(0);
            return;
        }

        final byte[] bytes = value.toString().getBytes(charset);
        writeShort(bytes.length);

        if (bytes.length > 0) writeBytes(bytes);
    }

    /**
     * Like writePart but with a 3-byte length, so bodies up to 16777215 bytes fit.
     */
    public void writeMediumPart(final String value) throws IOException {
        if (value == null) {
            writeMediumInt(0);
            return;
        }

        final byte[] bytes = value.getBytes();
        writeMediumInt(bytes.length);

        if (bytes.length > 0) writeBytes(bytes);
    }

    public void writeMediumPart(final String value, final String charset)
                                                                         throws IOException {
        if (value == null) {
            writeMediumInt(0);
            return;
        }

        final byte[] bytes = value.getBytes(charset);
        writeMediumInt(bytes.length);

        if (bytes.length > 0) writeBytes(bytes);
    }

    public void writeMediumPart(final StringBuffer value) throws IOException {
        if (value == null) {
            writeMediumInt(0);
            return;
        }

        final byte[] bytes = value.toString().getBytes();
        writeMediumInt(bytes.length);

        if (bytes.length > 0) writeBytes(bytes);
    }

    public void writeMediumPart(final StringBuffer value, final String charset)
                                                                               throws IOException {
        if (value == null) {
            writeMediumInt(0);
            return;
        }

        final byte[] bytes = value.toString().getBytes(charset);
        writeMediumInt(bytes.length);

        if (bytes.length > 0) writeBytes(bytes);
    }

    /**
     * Like writePart but with a 4-byte length; readMaximizationPart reads that length as a signed
     * int.
     */
    public void writeMaximizationPart(final String value) throws IOException {
        if (value == null) {
            writeInt(0);
            return;
        }

        final byte[] bytes = value.getBytes();
        writeInt(bytes.length);

        if (bytes.length > 0) writeBytes(bytes);
    }

    public void writeMaximizationPart(final String value, final String charset)
                                                                               throws IOException {
        if (value == null) {
            writeInt(0);
            return;
        }

        final byte[] bytes = value.getBytes(charset);
        writeInt(bytes.length);

        if (bytes.length > 0) writeBytes(bytes);
    }

    public void writeMaximizationPart(final StringBuffer value)
                                                               throws IOException {
        if (value == null) {
            writeInt(0);
            return;
        }

        final byte[] bytes = value.toString().getBytes();
        writeInt(bytes.length);

        if (bytes.length > 0) writeBytes(bytes);
    }

    public void writeMaximizationPart(final StringBuffer value,
                                      final String charset)
                                                           throws IOException {
        if (value == null) {
            writeInt(0);
            return;
        }

        final byte[] bytes = value.toString().getBytes(charset);
        writeInt(bytes.length);

        if (bytes.length > 0) writeBytes(bytes);
    }

    /**
     * Sends only the bytes, with no length and no terminator, so the reader must already know
     * where the text ends; null sends nothing.
     */
    public void writeString(final String value) throws IOException {
        if (value == null) return;

        final byte[] bytes = value.getBytes();

        if (bytes.length > 0) this.write(bytes, 0, bytes.length);
    }

    public void writeString(final String value, final String charset)
                                                                     throws IOException {
        if (value == null) return;

        final byte[] bytes = value.getBytes(charset);

        if (bytes.length > 0) this.write(bytes, 0, bytes.length);
    }

    public void writeString(final StringBuffer value) throws IOException {
        if (value == null) return;

        final byte[] bytes = value.toString().getBytes();

        if (bytes.length > 0) this.write(bytes, 0, bytes.length);
    }

    public void writeString(final StringBuffer value, final String charset)
                                                                           throws IOException {
        if (value == null) return;

        final byte[] bytes = value.toString().getBytes(charset);

        if (bytes.length > 0) this.write(bytes, 0, bytes.length);
    }

    /**
     * These overloads pick the width from the argument's static type: write(5) sends four bytes
     * through writeInt, while write((byte) 5) sends one.
     */
    public void write(final byte value) throws IOException {
        writeByte(value);
    }

    public void write(final short value) throws IOException {
        writeShort(value);
    }

    public void write(final int value) throws IOException {
        writeInt(value);
    }

    public void write(final long value) throws IOException {
        writeLong(value);
    }

    public void write(final float value) throws IOException {
        writeFloat(value);
    }

    public void write(final double value) throws IOException {
        writeDouble(value);
    }

    public void write(final byte[] bytes) throws IOException {
        ous.write(bytes);
    }

    public void write(final byte[] bytes, final int off, final int length)
                                                                          throws IOException {
        ous.write(bytes, off, length);
    }

    /**
     * No length header; this is writeString, not writePart.
     */
    public void write(final String value) throws IOException {
        writeString(value);
    }

    public void write(final String value, final String charset)
                                                               throws IOException {
        writeString(value, charset);
    }

    public void write(final StringBuffer value) throws IOException {
        writeString(value);
    }

    public void write(final StringBuffer value, final String charset)
                                                                     throws IOException {
        writeString(value, charset);
    }

    /**
     * A null string still sends the CRLF, so the peer sees an empty line.
     */
    public void writeLine(final String str) throws IOException {
        write(str);
        write(BCRLF);
    }

    public void writeLine(final StringBuffer str) throws IOException {
        write(str);
        write(BCRLF);
    }

    public void writeLine(final String str, final String charset)
                                                                 throws IOException {
        write(str, charset);
        write(BCRLF);
    }

    public void writeLine(final StringBuffer str, final String charset)
                                                                       throws IOException {
        write(str, charset);
        write(BCRLF);
    }

    /**
     * The 8-byte header comes from File.length(), which is 0 for a missing file; the header is
     * then already sent when writeFile throws on opening it.
     */
    public boolean writePartFile(final String file) throws IOException {
        final File f = new File(file);
        writeLong(f.length());

        return writeFile(f);
    }

    public boolean writePartFile(final File file) throws IOException {
        writeLong(file.length());
        return writeFile(file);
    }

    public boolean writeFile(final String file) throws IOException {
        return writeFile(new File(file));
    }

    /**
     * Copies the file to the socket in 2048-byte chunks. Any IOException is stored, the file is
     * closed in finally, and the stored exception is rethrown there, so callers get either true or
     * an exception, never false.
     */
    public boolean writeFile(final File file) throws IOException {
        InputStream fis = null;
        IOException err = null;

        try {
            fis = new FileInputStream(file);
            final byte[] bytes = new byte[2048];
            int len = 0;

            while ((len = fis.read(bytes)) > 0) {
                write(bytes, 0, len);
            }

            fis.close();
            // Clearing the reference stops finally from closing the file a second time.
            fis = null;

            return true;
        } catch (IOException e) {
            err = e;

            return false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {}

                fis = null;
            }

            if (err != null) throw err;
        }
    }

    /**
     * Returns 0..255, or -1 at end of stream.
     */
    public int read() throws IOException {
        return ins.read();
    }

    /**
     * End of stream is not detected here: -1 casts to byte -1, the same value as a 0xFF data byte.
     */
    public byte readByte() throws IOException {
        return (byte) read();
    }

    public short readShort() throws IOException {
        final int ch1 = ins.read(), ch2 = ins.read();

        // Valid bytes are 0..255, so the OR is negative only when at least one read returned -1.
        if ((ch1 | ch2) < 0) throw new EOFException();

        // The cast makes the value signed, e.g. 0xFF 0xFE gives 65534, which becomes -2.
        return (short) ((ch1 << 8) + (ch2 << 0));
    }

    public final int readUnsignedShort() throws IOException {
        final int ch1 = ins.read(), ch2 = ins.read();

        if ((ch1 | ch2) < 0) throw new EOFException();

        // No cast, so 0xFF 0xFE stays 65534; readPart uses this for part lengths.
        return (ch1 << 8) + (ch2 << 0);
    }

    public int readMediumInt() throws IOException {
        final int ch1 = ins.read(), ch2 = ins.read(), ch3 = ins.read();

        if ((ch1 | ch2 | ch3) < 0) throw new EOFException();

        // Always 0..16777215, never negative.
        return (ch1 << 16) + (ch2 << 8) + (ch3 << 0);
    }

    public int readInt() throws IOException {
        final int ch1 = ins.read(), ch2 = ins.read(), ch3 = ins.read(), ch4 = ins.read();

        if ((ch1 | ch2 | ch3 | ch4) < 0) throw new EOFException();

        // Negative when the first byte is 0x80 or more, e.g. 80 00 00 00 gives Integer.MIN_VALUE;
        // readCountedBytes rejects such counts.
        return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public long readLong() throws IOException {
        final byte[] bytes = new byte[8];

        // readFullBytes blocks until all 8 bytes arrive, or reports end of stream.
        if (!readFullBytes(bytes)) throw new EOFException();

        // Byte 0 stays signed and supplies the sign bit; the other bytes are masked with 255 so
        // their sign extension cannot spill into higher bits. E.g. seven zero bytes then 0x01 0x00
        // give 256.
        return (((long) bytes[0] << 56) + ((long) (bytes[1] & 255) << 48)
                + ((long) (bytes[2] & 255) << 40) + ((long) (bytes[3] & 255) << 32)
                + ((long) (bytes[4] & 255) << 24) + ((bytes[5] & 255) << 16)
                + ((bytes[6] & 255) << 8) + ((bytes[7] & 255) << 0));
    }

    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * A single read: it may fill less than the array and returns -1 at end of stream.
     */
    public int readBytes(final byte[] bytes) throws IOException {
        return ins.read(bytes);
    }

    /**
     * Reads one byte at a time until the array is full; at end of stream it returns false and
     * leaves the bytes read so far in place.
     */
    public boolean readFullBytes(final byte[] bytes) throws IOException {
        final int len = bytes.length;
        int b = 0;

        for (int i = 0; i < len; ++i) {
            b = ins.read();

            if (b == -1) return false;

            bytes[i] = (byte) b;
        }

        return true;
    }

    /**
     * Fills only indexes off through off + len - 1.
     */
    public boolean readFullBytes(final byte[] bytes,
                                 final int off,
                                 final int len)
                                               throws IOException {
        int b = 0;

        for (int i = off; i < off + len; ++i) {
            b = ins.read();

            if (b == -1) return false;

            bytes[i] = (byte) b;
        }

        return true;
    }

    public int readBytes(final byte[] bytes, final int off, final int length)
                                                                             throws IOException {
        return ins.read(bytes, off, length);
    }

    /**
     * Reads the unsigned 2-byte length, exactly that many bytes, then decodes them with the
     * constructor's charset; length 0 yields "".
     */
    public String readPart() throws IOException {
        final int count = readUnsignedShort();

        final byte[] bytes = readCountedBytes(count);

        return new String(bytes, charset);
    }

    public String readPart(final String charset) throws IOException {
        final int count = readUnsignedShort();

        final byte[] bytes = readCountedBytes(count);

        return new String(bytes, charset);
    }

    /**
     * Decodes with the platform default charset, not the constructor's.
     */
    public String readMediumPart() throws IOException {
        final int count = readMediumInt();

        final byte[] bytes = readCountedBytes(count);

        return new String(bytes);
    }

    public String readMediumPart(final String charset) throws IOException {
        final int count = readMediumInt();

        final byte[] bytes = readCountedBytes(count);

        return new String(bytes, charset);
    }

    /**
     * The length is signed, so a header of 0x80000000 or more makes readCountedBytes throw
     * IOException.
     */
    public String readMaximizationPart() throws IOException {
        final int count = readInt();

        final byte[] bytes = readCountedBytes(count);

        return new String(bytes);
    }

    public String readMaximizationPart(final String charset)
                                                            throws IOException {
        final int count = readInt();

        final byte[] bytes = readCountedBytes(count);

        return new String(bytes, charset);
    }

    /**
     * Loops because one read may return fewer bytes than asked for. Each read is capped at both
     * the remaining count and 2048, so bytes of the next field are never consumed. E.g. count 5000
     * takes reads of at most 2048, 2048 and 904. Count 0 returns an empty array without reading.
     */
    private byte[] readCountedBytes(final int count) throws IOException {
        if (count < 0) throw new IOException("bad part length: " + count);

        // Capping the starting capacity keeps a large announced count from allocating memory
        // before any data arrives.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(count, 2048));
        final byte[] buf = new byte[2048];
        int recv = 0;

        while (recv < count) {
            final int len = ins.read(buf, 0, Math.min(count - recv, buf.length));

            // The stream ended before count bytes arrived.
            if (len < 1) throw new EOFException();

            baos.write(buf, 0, len);
            recv += len;
        }

        return baos.toByteArray();
    }

    /**
     * Stops only at '\n'. The returned text keeps the '\n' and any '\r' before it, and is decoded
     * with the platform default charset. At end of stream it returns whatever was read, "" if
     * nothing, and never null.
     */
    public String readLine() throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b = 0;

        while (true) {
            b = ins.read();

            if (b == -1) return new String(baos.toByteArray());

            baos.write(b);

            if (b == '\n') break;
        }

        return new String(baos.toByteArray());
    }

    /**
     * Same line reading as readLine, then the line is parsed by LinePacker. End of stream with
     * nothing read yields count -1.
     */
    public LinePacker readLinePacker() throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int b = 0;

        while (true) {
            b = ins.read();

            // Both the decoded text, used to parse the count, and the raw bytes, including any CR
            // LF, are handed to the packer.
            if (b == -1) return new LinePacker(new String(baos.toByteArray()), baos.toByteArray());

            baos.write(b);

            if (b == '\n') break;
        }

        return new LinePacker(new String(baos.toByteArray()), baos.toByteArray());
    }

    /**
     * Reads until length bytes arrive or the stream ends. An early end gives a shorter string;
     * when nothing was read, including length 0, it returns null.
     */
    public String readString(final int length) throws IOException {
        final byte[] bytes = new byte[length];
        int len = 0;
        int recv = 0;

        for (; recv < length;) {
            len = ins.read(bytes, recv, length - recv);

            if (len <= 0) break;

            recv += len;
        }

        if (recv > 0) return new String(bytes, 0, recv);

        return null;
    }

    public String readString(final int length, final String charset)
                                                                    throws IOException {
        final byte[] bytes = new byte[length];
        int len = 0;
        int recv = 0;

        for (; recv < length;) {
            len = ins.read(bytes, recv, length - recv);

            if (len <= 0) break;

            recv += len;
        }

        if (recv > 0) return new String(bytes, 0, recv, charset);

        return null;
    }

    /**
     * Reads the 8-byte length that writePartFile sent, then exactly that many bytes into the file.
     */
    public boolean readPartFile(final String file) throws IOException {
        final long contentLength = this.readLong();

        return readFile(new File(file), contentLength);
    }

    public boolean readPartFile(final File file) throws IOException {
        final long contentLength = this.readLong();

        return readFile(file, contentLength);
    }

    public boolean readFile(final String file, final long contentLength)
                                                                        throws IOException {
        return readFile(new File(file), contentLength);
    }

    /**
     * Copies exactly contentLength bytes from the socket into stream, in reads of at most 2048
     * bytes, and does not close stream. It returns false only when the socket ends early; an
     * IOException goes through catch but is rethrown by finally. A length of zero or less throws
     * RuntimeException before anything is read.
     */
    public boolean readStream(final OutputStream stream, final long contentLength)
                                                                                  throws IOException {
        if (contentLength <= 0) throw new RuntimeException("bad content length: " + contentLength);

        IOException err = null;

        try {
            long recv = 0;
            int len = 0;
            final byte[] bytes = new byte[2048];

            while (true) {
                // The cast cannot overflow because the minimum is at most 2048; capping at the
                // remaining length keeps the next field's bytes unread.
                len = (int) Math.min(contentLength - recv, 2048L);
                len = ins.read(bytes, 0, len);

                // stream ended before the announced length arrived
                if (len < 0) return false;

                // A zero-byte read just loops again.
                if (len > 0) {
                    stream.write(bytes, 0, len);
                    recv += len;

                    if (recv >= contentLength) break;
                }
            }

            return true;
        } catch (IOException e) {
            err = e;

            return false;
        } finally {
            if (err != null) throw err;
        }
    }

    /**
     * Writes into the file, replacing its old contents, and creates any missing parent directories
     * first. Returns true only after all bytes have arrived and the file is closed. On an early
     * end of stream it returns false, and finally closes the file, so the partial file stays on
     * disk.
     */
    public boolean readFile(final File file, final long contentLength)
                                                                      throws IOException {
        if (contentLength <= 0) throw new RuntimeException("bad content length: " + contentLength);

        final File parent = file.getParentFile();

        if (parent != null && !parent.exists()) parent.mkdirs();

        // This local shadows the socket output field, so the close in finally acts on the file,
        // not on the socket.
        OutputStream ous = null;
        IOException err = null;

        try {
            ous = new FileOutputStream(file);

            if (this.readStream(ous, contentLength)) {
                ous.close();
                ous = null;

                return true;
            } else return false;
        } catch (IOException e) {
            err = e;

            return false;
        } finally {
            if (ous != null) {
                try {
                    ous.close();
                } catch (Exception e) {}

                ous = null;
            }

            if (err != null) throw err;
        }
    }

    /**
     * Closing the socket also closes both streams held in ins and ous.
     */
    public void close() throws IOException {
        this.socket.close();
    }

    /**
     * Prints both flags to standard output on each call. isConnected stays true after close once a
     * connection has been made, so the closed check is also needed.
     */
    public boolean isAlive() {
        System.out.println("isconnected:" + this.socket.isConnected());
        System.out.println("isclosed:" + this.socket.isClosed());

        return this.socket.isConnected() && !this.socket.isClosed();
    }

    /**
     * Holds one line's raw bytes with a read cursor (offset) and a counter (recv) that is checked
     * against the count parsed from the line. E.g. "3\r\n" gives count 3, three bytes ('3', CR,
     * LF), and needMore is true until up has been called three times.
     */
    public static final class LinePacker {
        private final int _count;
        private final byte[] _bytes;
        private int offset = 0, recv = 0;

        public LinePacker(String line, final byte[] bytes) {
            // Trimming strips the CR LF and spaces, so "1a\r\n" parses as 26. Text that is not
            // hexadecimal makes the constructor throw NumberFormatException.
            line = line.trim();

            // the line carries a hexadecimal count; an empty line means -1
            if (line.length() == 0) _count = -1;
            else _count = Integer.parseInt(line, 16);

            _bytes = bytes;
        }

        public byte[] bytes() {
            return _bytes;
        }

        public int count() {
            return _count;
        }

        public int read() {
            // Returns 0..255. There is no bounds check, so reading past the end throws
            // ArrayIndexOutOfBoundsException; call readable first.
            return 255 & _bytes[offset++];
        }

        /**
         * Rewinds only the cursor; recv keeps its value.
         */
        public void reset() {
            offset = 0;
        }

        public boolean readable() {
            return offset < _bytes.length;
        }

        public void up() {
            ++recv;
        }

        public boolean needMore() {
            // A count of 0 or -1 makes this false from the start.
            return _count > 0 && recv < _count;
        }
    }
}
