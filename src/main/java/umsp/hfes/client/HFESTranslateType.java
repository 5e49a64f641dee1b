/*
 * Numbers five operation kinds 1 to 5. value() gives a constant's number, and get scans every
 * constant to map a number back, returning null when none matches.
 */
package umsp.hfes.client;

public enum HFESTranslateType {
    FILE_UPLOAD(1), // 文件上传类型
    FILE_DOWNLOAD(2), // 文件下载类型
    FILE_DELETE(3), // 文件删除类型
    FILE_INFO(4), // 文件信息类型
    RENAME(5); // 改名
    private final int value;

    private HFESTranslateType(final int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static HFESTranslateType get(final int value) {
        for (final HFESTranslateType type : HFESTranslateType.values())
            if (type.value == value) return type;

        return null;
    }
}
