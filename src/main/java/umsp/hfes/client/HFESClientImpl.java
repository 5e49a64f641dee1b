/*
 * Implements the file service client over TCP, opening a new socket for every call and closing it
 * before the method returns. Each operation writes the same prefix through writeRequest, then the
 * application, token and encryption headers plus its own headers through writeHeader, and ends the
 * header list with writeHeaderEnd. For download, rename, delete and fileinfo the reply starts with
 * a status byte where 'Y' means success; otherwise the server's message part is read and returned.
 * Failures during the exchange are caught and returned as a Result whose first argument marks an
 * error. Host, port, credentials and charset are fixed at construction and shared by all calls.
 */
package umsp.hfes.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

class HFESClientImpl implements HFESClient {
    /**
     * Two-byte marker written first in every request, ahead of the key short and the operation
     * byte.
     */
    private static final byte[] _flags = {0x05, 0x4a};
    /**
     * Sent as the Encrypt-Algorithm header on each request; nothing in this class changes it.
     */
    private String encrypt = "plain";
    private String _hostname;
    private int _port;

    private String _appname;
    private String _token;
    private String _charset;

    /**
     * The charset encodes header values and decodes fileinfo names and values; host and port are
     * used for a fresh connection on every call.
     */
    public HFESClientImpl(String hostname, int port, String appname, String token, String charset) {
        _hostname = hostname;
        _port = port;
        _token = token;
        _appname = appname;
        _charset = charset;
    }

    /**
     * Connects without a timeout argument, so the calling thread waits until the connection
     * succeeds or fails.
     */
    private Socket openSocket(String hostname, int port) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(hostname, port));
        return socket;
    }

    private int getRandomKey() {
        // TODO 未实现
        return 6;
    }

    /**
     * Request prefix, in this order: the marker bytes, a short from getRandomKey, then one byte
     * for the operation; the headers must come right after it.
     */
    private void writeRequest(HFESSocketStream stream, HFESTranslateType translateType) throws IOException {
        stream.write(_flags);
        stream.writeShort(getRandomKey());
        stream.writeByte(translateType.value());
    }

    /**
     * The header name is written without the configured charset and the value with it. Non-string
     * values go through String.valueOf, so a Content-Length of 1024L is sent as "1024" and a null
     * value as the text "null".
     */
    private void writeHeader(HFESSocketStream stream, String name, Object value) throws IOException {
        stream.writePart(name);

        if (value instanceof String) {
            stream.writePart((String) value, _charset);
        }
        else {
            stream.writePart(String.valueOf(value), _charset);
        }
    }

    /**
     * A zero short closes the header list, the same terminator fileinfo expects at the end of the
     * server's name/value list.
     */
    private void writeHeaderEnd(HFESSocketStream stream) throws IOException {
        stream.writeShort(0);
    }

    @Override
    public IResult upload(String localFile, String remoteFileLocation) {
        return upload(new File(localFile), remoteFileLocation);
    }

    private void close(HFESSocketStream stream) throws IOException {
        stream.close();
    }

    @Override
    public IResult upload(File localFile, String remoteFileLocation) {
        // A null path, a directory or a missing file is rejected before any connection is opened.
        if (localFile == null || !localFile.isFile()) {
            return new Result(true, "locale file is not found.");
        }

        HFESSocketStream ss = null;

        try {
            ss = new HFESSocketStream(openSocket(_hostname, _port), _charset);
            writeRequest(ss, HFESTranslateType.FILE_UPLOAD);

            writeHeader(ss, HFESHeadKey.APPLICATION, _appname);
            writeHeader(ss, HFESHeadKey.TOKEN, _token);
            writeHeader(ss, HFESHeadKey.ENCRYPT_ALGORITHM, encrypt);
            writeHeader(ss, HFESHeadKey.FILE_PATH, remoteFileLocation);
            // The size is taken at this moment, so the announced length can differ from the bytes
            // sent if the file changes during the upload.
            writeHeader(ss, HFESHeadKey.CONTENT_LENGTH, localFile.length());

            writeHeaderEnd(ss);

            // No reply byte is read after the file data; the outcome depends only on what
            // writeFile returns.
            boolean rs = ss.writeFile(localFile);

            // Closing here and nulling ss keeps the finally block from closing it again; that
            // block only acts on the exception paths.
            close(ss);
            ss = null;

            // The error flag is the inverse of the write result, so true from writeFile yields
            // Result(false, "success.").
            return new Result(!rs, rs ? "success." : "failed.");
        }
        catch (Exception e) {
            // Any failure, including a refused connection, becomes an error Result carrying the
            // exception message, which may be null.
            return new Result(true, e.getMessage());
        }
        finally {
            if (ss != null) {
                try {
                    ss.close();
                }
                catch (Exception e) {
                }

                ss = null;
            }
        }
    }

    @Override
    public IResult download(OutputStream stream, String remoteFileLocation) {
        HFESSocketStream ss = null;

        try {
            ss = new HFESSocketStream(openSocket(_hostname, _port), _charset);
            writeRequest(ss, HFESTranslateType.FILE_DOWNLOAD);

            writeHeader(ss, HFESHeadKey.APPLICATION, _appname);
            writeHeader(ss, HFESHeadKey.TOKEN, _token);
            writeHeader(ss, HFESHeadKey.ENCRYPT_ALGORITHM, encrypt);
            writeHeader(ss, HFESHeadKey.FILE_PATH, remoteFileLocation);

            writeHeaderEnd(ss);

            // 'Y' continues to the length, 'N' is followed by an error message part, and any other
            // value is reported as a bad response.
            int code = ss.read();

            if (code != 'Y') { // Y = ok, N = error
                if (code == 'N') {
                    String errmsg = ss.readPart(); // errmsg
                    ss.close();
                    ss = null;
                    return new Result(true, errmsg);
                }

                close(ss);
                ss = null;
                return new Result(true, "bad response.");
            }

            // The content length follows the 'Y' status, ahead of the file data.
            long contentLength = ss.readLong();

            // Negative lengths are rejected before anything is copied. Zero is an empty file:
            // nothing to copy.
            if (contentLength < 0L) {
                ss.close();
                ss = null;
                return new Result(true, "bad response content length: " + contentLength);
            }

            // The short-circuit skips readStream for an empty file, so a length of 0 succeeds
            // without touching the output stream.
            boolean rs = contentLength == 0L || ss.readStream(stream, contentLength);

            ss.close();
            ss = null;

            return new Result(!rs, rs ? "success." : "failed.");
        }
        catch (Exception e) {
            return new Result(true, e.getMessage());
        }
        finally {
            if (ss != null) {
                try {
                    ss.close();
                }
                catch (Exception e) {
                }

                ss = null;
            }
        }
    }

    @Override
    public IResult download(String localFile, String remoteFileLocation) {
        return download(new File(localFile), remoteFileLocation);
    }

    @Override
    public IResult download(File localFile, String remoteFileLocation) {
        // Parent directories are created first; if that fails, the FileOutputStream constructor
        // throws and the exception comes back as an error Result.
        File parent = localFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        FileOutputStream fos = null;

        try {
            // Opening the stream creates or truncates the local file before the server answers, so
            // an error reply still leaves an empty or partial file behind.
            fos = new FileOutputStream(localFile);
            IResult rs = download(fos, remoteFileLocation);
            // Closing inside the try means an IOException from close is reported as an error
            // instead of being swallowed by the finally block.
            fos.close();
            fos = null;
            return rs;
        }
        catch (Exception e) {
            return new Result(true, e.getMessage());
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (Exception e) {
                }

                fos = null;
            }
        }
    }

    @Override
    public IResult rename(String remoteFileLocation, String toFileName) {
        HFESSocketStream ss = null;

        try {
            ss = new HFESSocketStream(openSocket(_hostname, _port), _charset);
            writeRequest(ss, HFESTranslateType.RENAME);

            writeHeader(ss, HFESHeadKey.APPLICATION, _appname);
            writeHeader(ss, HFESHeadKey.TOKEN, _token);
            writeHeader(ss, HFESHeadKey.ENCRYPT_ALGORITHM, encrypt);

            writeHeader(ss, HFESHeadKey.FILE_PATH, remoteFileLocation);
            writeHeader(ss, HFESHeadKey.TO_FILE_NAME, toFileName);
            writeHeaderEnd(ss);

            // Any byte other than 'Y' counts as failure and is followed by the server's message
            // part.
            int code = ss.readByte();

            if (code == 'Y') {
                close(ss);
                ss = null;
                return new Result(false, "success.");
            }

            String errmsg = ss.readPart();

            ss.close();
            ss = null;

            return new Result(true, errmsg);
        }
        catch (Exception e) {
            return new Result(true, e.getMessage());
        }
        finally {
            if (ss != null) {
                try {
                    ss.close();
                }
                catch (Exception e) {
                }

                ss = null;
            }
        }
    }

    @Override
    public IResult delete(String remoteFileLocation) {
        HFESSocketStream ss = null;

        try {
            ss = new HFESSocketStream(openSocket(_hostname, _port), _charset);
            writeRequest(ss, HFESTranslateType.FILE_DELETE);

            writeHeader(ss, HFESHeadKey.APPLICATION, _appname);
            writeHeader(ss, HFESHeadKey.TOKEN, _token);
            writeHeader(ss, HFESHeadKey.ENCRYPT_ALGORITHM, encrypt);

            writeHeader(ss, HFESHeadKey.FILE_PATH, remoteFileLocation);
            writeHeaderEnd(ss);

            // The reply is handled as in rename: 'Y' alone for success, or an error message part.
            int code = ss.readByte();

            if (code == 'Y') {
                close(ss);
                ss = null;
                return new Result(false, "success.");
            }

            String errmsg = ss.readPart();

            close(ss);
            ss = null;

            return new Result(true, errmsg);
        }
        catch (Exception e) {
            return new Result(true, e.getMessage());
        }
        finally {
            if (ss != null) {
                try {
                    ss.close();
                }
                catch (Exception e) {
                }

                ss = null;
            }
        }
    }

    /**
     * Returns a LinkedHashMap in the server's order on success and a Result on any failure, so
     * callers must check the type.
     */
    @Override
    public Object fileinfo(String remoteFileLocation) {
        HFESSocketStream ss = null;

        try {
            ss = new HFESSocketStream(openSocket(_hostname, _port), _charset);
            writeRequest(ss, HFESTranslateType.FILE_INFO);

            writeHeader(ss, HFESHeadKey.APPLICATION, _appname);
            writeHeader(ss, HFESHeadKey.TOKEN, _token);
            writeHeader(ss, HFESHeadKey.ENCRYPT_ALGORITHM, encrypt);

            writeHeader(ss, HFESHeadKey.FILE_PATH, remoteFileLocation);
            writeHeaderEnd(ss);

            Map<String, String> infoMap = new LinkedHashMap<String, String>();
            int code = ss.readByte();

            if (code == 'Y') {
                // blocks read
                do {
                    int len = ss.readShort();

                    if (len == 0) {
                        close(ss);
                        ss = null;
                        return infoMap;
                    }
                    else if (len < 0) {
                        close(ss);
                        ss = null;
                        return new Result(true, "bad response.");
                    }

                    byte[] bytes = new byte[len];

                    // An incomplete read of any field discards the map collected so far and
                    // returns an error instead of partial data.
                    if (!ss.readFullBytes(bytes)) {
                        close(ss);
                        ss = null;
                        return new Result(true, "bad response.");
                    }

                    String name = new String(bytes, _charset);

                    len = ss.readShort();

                    // A zero-length value is valid and stored as an empty string; unlike a zero
                    // name length, it does not end the list.
                    if (len == 0) {
                        infoMap.put(name, "");
                    }
                    else if (len < 0) {
                        close(ss);
                        ss = null;
                        return new Result(true, "bad response.");
                    }
                    else {
                        bytes = new byte[len];

                        if (!ss.readFullBytes(bytes)) {
                            close(ss);
                            ss = null;
                            return new Result(true, "bad response.");
                        }

                        // A repeated name replaces the earlier value but keeps its first position
                        // in the map.
                        infoMap.put(name, new String(bytes, _charset));
                    }
                }
                while (true);
            }

            // For a status other than 'Y', the message part that follows is returned as the error
            // text.
            String errmsg = ss.readPart();

            close(ss);
            ss = null;

            return new Result(true, errmsg);
        }
        catch (Exception e) {
            return new Result(true, e.getMessage());
        }
        finally {
            if (ss != null) {
                try {
                    ss.close();
                }
                catch (Exception e) {
                }

                ss = null;
            }
        }
    }

    public static void main(String[] args) {
        System.out.println(32767);
    }
}
