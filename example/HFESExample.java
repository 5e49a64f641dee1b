/*
 * Uploads LOCALFILE to REMOTEPATH, prints its info, downloads it back to LOCALFILE.copy, renames
 * it and deletes it, printing each result.
 *
 * Run: java -cp target/classes example/HFESExample.java HOST PORT LOCALFILE REMOTEPATH
 */
import umsp.hfes.client.HFESClient;
import umsp.hfes.client.HFESUtil;

public class HFESExample {
    public static void main(String[] args) {
        HFESClient client = HFESUtil.connect(args[0], Integer.parseInt(args[1]), "example", "token", "utf-8");
        String remote = args[3];
        String name = remote.substring(remote.lastIndexOf('/') + 1);

        System.out.println("upload:   " + client.upload(args[2], remote));
        System.out.println("info:     " + client.fileinfo(remote));
        System.out.println("download: " + client.download(args[2] + ".copy", remote));
        // The new name stays in the same folder.
        System.out.println("rename:   " + client.rename(remote, name + ".renamed"));
        System.out.println("delete:   " + client.delete(remote + ".renamed"));
    }
}
