/*
 * Declares the remote file operations: upload, download to a path, file or stream, rename, delete
 * and info lookup. All but fileinfo report their outcome through an IResult.
 */
package umsp.hfes.client;

import java.io.File;
import java.io.OutputStream;

public interface HFESClient {
    
    IResult upload(String localFile, String remoteFileLocation);

    IResult upload(File localFile, String remoteFileLocation);

    IResult download(String localFile, String remoteFileLocation);

    IResult download(File localFile, String remoteFileLocation);

    /**
     * The implementation in this package writes into the stream but never closes it, so the caller
     * keeps ownership.
     */
    IResult download(OutputStream stream, String remoteFileLocation);

    IResult rename(String remoteFileLocation, String toFileName);

    IResult delete(String remoteFileLocation);

    /**
     * 返回IResult(IsError=true) 或 HashMap（包含文件信息对）
     */
    Object fileinfo(String remoteFileLocation);
}
