/*
 * Tests each HFES client job end to end against the HFESServer from stubs, which keeps real files
 * under a temporary root and answers over a loopback socket. Before each test, start makes the
 * root folder, and connect starts a server on a free port in its own thread and signs the client
 * in. After each test, stop closes that server, which ends its serve loop. Tests seed files under
 * root or under the temporary folder's own root, call one client method, then check the returned
 * value and the files on disk. The last test drives HFESSocketStream over a bare socket pair.
 */
package umsp.hfes.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.HFESServer;

/**
 * Each job through HFESUtil.connect against the stand-in server, with its ROOT in a temporary
 * folder.
 */
public class HFESClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private HFESServer server;
    private HFESClient client;

    @Before
    public void start() throws IOException {
        root = tmp.newFolder("root");
        client = connect("utf-8");
    }

    @After
    public void stop() throws IOException {
        server.close();
    }

    /**
     * Each call replaces the server field, so stop closes only the latest server. Both ends get
     * the same charset, so names and messages are encoded and decoded alike.
     */
    private HFESClient connect(String charset) throws IOException {
        server = new HFESServer(0, root, charset);
        // serve blocks in accept, so it needs its own thread; it returns once close() closes the
        // listening socket.
        new Thread(server::serve).start();
        return HFESUtil.connect("localhost", server.port(), "app", "token", charset);
    }

    /**
     * Missing parent folders are created first, e.g. docs for docs/a.txt, and an existing file is
     * overwritten.
     */
    private static File write(File folder, String path, byte[] bytes) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static void assertSuccess(IResult rs) {
        assertFalse(rs.toString(), rs.error());
        assertEquals("success.", rs.message());
    }

    /**
     * Takes Object because fileinfo returns a Map on success; the instanceof check turns a wrong
     * return type into a failed assertion rather than a ClassCastException.
     */
    private static void assertError(String message, Object rs) {
        assertTrue(rs instanceof IResult);
        assertTrue(((IResult) rs).error());
        assertEquals(message, ((IResult) rs).message());
    }

    @Test
    public void upload() throws IOException {
        byte[] bytes = "hello, file server".getBytes("utf-8");

        assertSuccess(client.upload(write(tmp.getRoot(), "a.txt", bytes).getPath(), "docs/a.txt"));

        // The server takes one connection at a time, so the upload is done once fileinfo answers.
        client.fileinfo("docs/a.txt");
        assertArrayEquals(bytes, Files.readAllBytes(new File(root, "docs/a.txt").toPath()));
    }

    @Test
    public void download() throws IOException {
        // Longer than one 2048-byte chunk, with every byte value.
        byte[] bytes = new byte[5000];
        // (byte) i wraps every 256, so 5000 bytes repeat 0..127 then -128..-1 and span three
        // 2048-byte chunks.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        write(root, "docs/b.bin", bytes);
        File copy = new File(tmp.getRoot(), "copies/b.bin");

        assertSuccess(client.download(copy.getPath(), "docs/b.bin"));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void rename() throws IOException {
        File from = write(root, "docs/c.txt", "c".getBytes("utf-8"));

        // The new name is bare; the server puts it beside the source, hence docs/d.txt.
        assertSuccess(client.rename("docs/c.txt", "d.txt"));
        assertFalse(from.exists());
        assertEquals("c", new String(Files.readAllBytes(new File(root, "docs/d.txt").toPath()), "utf-8"));
    }

    @Test
    public void delete() throws IOException {
        File file = write(root, "docs/e.txt", "e".getBytes("utf-8"));

        assertSuccess(client.delete("docs/e.txt"));
        assertFalse(file.exists());
    }

    @Test
    public void fileinfo() throws IOException {
        File file = write(root, "docs/f.txt", "12345".getBytes("utf-8"));

        Map<?, ?> info = (Map<?, ?>) client.fileinfo("docs/f.txt");

        assertEquals("docs/f.txt", info.get(HFESHeadKey.FILE_PATH));
        // Every info value travels as text, so a length of 5 arrives as "5".
        assertEquals("5", info.get(HFESHeadKey.CONTENT_LENGTH));
        assertEquals(String.valueOf(file.lastModified()), info.get("Last-Modified"));
    }

    @Test
    public void errorsCarryTheMessage() throws IOException {
        // The server never sends this message, so it comes from the client finding no local
        // none.txt; the other four come from the server's not-found reply.
        assertError("locale file is not found.", client.upload(new File(tmp.getRoot(), "none.txt"), "x.txt"));
        assertError("file not found: x/g.txt", client.download(new File(tmp.getRoot(), "g.txt"), "x/g.txt"));
        assertError("file not found: x/g.txt", client.rename("x/g.txt", "h.txt"));
        assertError("file not found: x/g.txt", client.delete("x/g.txt"));
        assertError("file not found: x/g.txt", client.fileinfo("x/g.txt"));
    }

    @Test
    public void errorMessageDecodedInTheClientsCharset() throws IOException {
        // The utf-8 server is closed first; the Chinese name only survives if both ends encode and
        // decode it in GBK.
        server.close();
        client = connect("GBK");

        assertError("file not found: 缺失.txt", client.delete("缺失.txt"));
    }

    @Test
    public void emptyFileDownloads() throws IOException {
        assertSuccess(client.upload(write(tmp.getRoot(), "empty.txt", new byte[0]), "empty.txt"));
        // The copy starts as "old", so a length of 0 shows the download truncated it.
        File copy = write(tmp.getRoot(), "copy.txt", "old".getBytes("utf-8"));

        assertSuccess(client.download(copy, "empty.txt"));
        assertEquals(0, copy.length());
    }

    @Test
    public void streamReadsCountFromTheOffsetAndStopAtTheEnd() throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        try (ServerSocket listener = new ServerSocket(0, 1, local);
             Socket socket = new Socket(local, listener.getLocalPort())) {
            try (Socket peer = listener.accept()) {
                // The peer closes after four bytes, so the stream meets its end after them.
                peer.getOutputStream().write(new byte[] {1, 2, 3, 4});
            }
            HFESSocketStream ss = new HFESSocketStream(socket, "utf-8");
            byte[] bytes = new byte[4];

            // Two bytes from index 2, then a long cut off after two bytes.
            assertTrue(ss.readFullBytes(bytes, 2, 2));
            // Offset 2 and count 2 fill indices 2 and 3 with 1 and 2; the two bytes left are fewer
            // than the eight a long needs.
            assertArrayEquals(new byte[] {0, 0, 1, 2}, bytes);
            assertThrows(EOFException.class, ss::readLong);
        }
    }
}
