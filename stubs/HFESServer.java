/*
 * Stand-in for the file server that the HFES client talks to; the real one can't be had here.
 * It stores real files under ROOT and answers the protocol as HFESClientImpl writes and reads it,
 * one connection at a time. Application and Token are not checked: sign-in is not rebuilt.
 *
 * Run alone: java stubs/HFESServer.java PORT ROOT [CHARSET]
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class HFESServer {
    private final ServerSocket _server;
    private final File _root;
    private final String _charset;

    /**
     * Listens on localhost. Port 0 takes a free port, see port().
     */
    public HFESServer(int port, File root, String charset) throws IOException {
        _server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        _root = root;
        _charset = charset;
    }

    public int port() {
        return _server.getLocalPort();
    }

    /**
     * Serves one connection after another until close(). A bad request ends only its connection.
     */
    public void serve() {
        while (!_server.isClosed()) {
            try (Socket socket = _server.accept()) {
                handle(socket);
            }
            catch (Exception e) {
            }
        }
    }

    public void close() throws IOException {
        _server.close();
    }

    private void handle(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

        // The flag bytes 0x05 0x4A, a 2-byte key that is not used, then the type byte.
        if (in.read() != 0x05 || in.read() != 0x4a) return;

        in.readUnsignedShort();
        int type = in.read();

        if (type < 1 || type > 5) return;

        // Name/value parts, ended by a zero-length name. A value may be empty.
        Map<String, String> headers = new HashMap<String, String>();
        int len;

        while ((len = in.readUnsignedShort()) > 0) {
            String name = readText(in, len);
            headers.put(name, readText(in, in.readUnsignedShort()));
        }

        String path = headers.get("File-Path");
        File file = new File(_root, path);

        if (type == 1) {
            // upload: Content-Length bytes follow; the client reads no reply.
            file.getParentFile().mkdirs();
            long length = Long.parseLong(headers.get("Content-Length"));
            OutputStream fos = new FileOutputStream(file);

            try {
                byte[] buf = new byte[2048];

                for (long left = length; left > 0; ) {
                    int n = in.read(buf, 0, (int) Math.min(left, buf.length));

                    if (n < 0) throw new IOException("upload ended early: " + path);

                    fos.write(buf, 0, n);
                    left -= n;
                }
            }
            finally {
                fos.close();
            }

            return;
        }

        if (!file.isFile()) {
            fail(out, "file not found: " + path);
            return;
        }

        if (type == 2) {
            // download
            out.write('Y');
            out.writeLong(file.length());
            Files.copy(file.toPath(), out);
        }
        else if (type == 3) {
            if (!file.delete()) {
                fail(out, "cannot delete: " + path);
                return;
            }

            out.write('Y');
        }
        else if (type == 4) {
            // info: name/value parts, ended by a zero-length name.
            out.write('Y');
            writeText(out, "File-Path");
            writeText(out, path);
            writeText(out, "Content-Length");
            writeText(out, String.valueOf(file.length()));
            writeText(out, "Last-Modified");
            writeText(out, String.valueOf(file.lastModified()));
            out.writeShort(0);
        }
        else {
            // rename: To-File-Name is the new name in the same folder.
            File to = new File(file.getParentFile(), headers.get("To-File-Name"));

            if (to.exists() || !file.renameTo(to)) {
                fail(out, "cannot rename: " + path);
                return;
            }

            out.write('Y');
        }

        out.flush();
    }

    private void fail(DataOutputStream out, String message) throws IOException {
        out.write('N');
        writeText(out, message);
        out.flush();
    }

    private String readText(DataInputStream in, int len) throws IOException {
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        return new String(bytes, _charset);
    }

    private void writeText(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(_charset);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    public static void main(String[] args) throws IOException {
        HFESServer server = new HFESServer(Integer.parseInt(args[0]), new File(args[1]),
                                           args.length > 2 ? args[2] : "utf-8");
        System.out.println("HFES stand-in serving " + args[1] + " on localhost:" + server.port());
        server.serve();
    }
}
