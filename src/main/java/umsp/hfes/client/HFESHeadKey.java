/*
 * Header names, each written before its value in the requests that HFESClientImpl sends.
 */
package umsp.hfes.client;

public interface HFESHeadKey {
    String FILE_PATH = "File-Path";
    String TO_FILE_NAME = "To-File-Name";
    String CONTENT_LENGTH = "Content-Length";
    String TOKEN = "Token";
    String APPLICATION = "Application";
    String ENCRYPT_ALGORITHM = "Encrypt-Algorithm";
}
