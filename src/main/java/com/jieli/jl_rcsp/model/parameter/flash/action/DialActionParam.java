/*
 * Command parameter for watch-dial operations on external flash. The constructor hands operation
 * code 3, one of the FLAG_ values and the path bytes to ExternalFlashIOCtrlParam. parse reads a
 * reply back through the same superclass and rebuilds the path from its payload. printDialAction
 * turns a flag into a readable label for logging and for toString.
 */
package com.jieli.jl_rcsp.model.parameter.flash.action;

import com.jieli.jl_rcsp.model.parameter.ExternalFlashIOCtrlParam;

/**
 * 表盘操作的命令参数
 */
public class DialActionParam extends ExternalFlashIOCtrlParam {

    /**
     * 操作:查询正在使用的表盘
     */
    public static final int FLAG_GET_USING_DIAL = 0x00;

    /**
     * 操作:设置正在使用的表盘
     */
    public static final int FLAG_SET_USING_DIAL = 0x01;

    /**
     * 操作:正在使用的表盘发生变化
     */
    public static final int FLAG_NOTIFY_USING_DIAL = 0x02;

    /**
     * 操作:获取外挂Flash表盘信息
     */
    public static final int FLAG_GET_DIAL_EXTERNAL_INFO = 0x03;

    /**
     * 操作，设置或取消自定义表盘背景
     */
    public static final int FLAG_ENABLE_CUSTOM_DIAL_BG = 0x04;

    /**
     * 操作，获取表盘背景图片长宽信息
     */
    public static final int FLAG_GET_DIAL_BG = 0x05;

    /**
     * 文件路径
     */
    private String filePath;


    public DialActionParam(){
        // Defaults to querying the dial in use with an empty path, so the payload is zero bytes.
        this(FLAG_GET_USING_DIAL, "");
    }

    public DialActionParam(int flag, String filePath) {
        // getBytes uses the platform default charset, the same one parse decodes with. A null path
        // throws NullPointerException here, before the field is set.
        super(3, flag, filePath.getBytes());
        this.filePath = filePath;
    }


    /**
     * 获取文件路径（表盘路径）
     * @return 文件完整路径
     */
    public String getFilePath() {
        return filePath;
    }

    @Override
    public int parse(byte[] data) {
        int offset = super.parse(data);
        // If the superclass parse fails or the op is not 3, the method reports 0 bytes consumed
        // and leaves filePath untouched.
        if (offset <= 0) return 0;
        if (getOp() != 3) return 0;
        byte[] payload = getPayload();
        // An empty payload maps to an empty path instead of going through String decoding.
        if (payload.length == 0) {
            filePath = "";
            return offset;
        }
        try {
            this.filePath = new String(payload);
        } catch (Exception e) {
            this.filePath = "";
        }
        return offset;
    }

    @Override
    public String toString() {
        return "DialActionParam{" +
                "flag=" + printDialAction(getFlag()) +
                ", filePath='" + filePath + '\'' +
                '}';
    }

    /**
     * 获取指定操作的描述
     * @param action 操作命令号
     * @return 操作描述
     */
    public static String printDialAction(int action) {
        // Fallback for flags outside 0 to 5. For example, printDialAction(9) returns "UNKNOWN_FLAG
        // = 9".
        String str = "UNKNOWN_FLAG = " + action;
        switch (action) {
            case FLAG_GET_DIAL_BG:
                str = "FLAG_GET_DIAL_BG(5)";
                break;
            case FLAG_ENABLE_CUSTOM_DIAL_BG:
                str = "FLAG_ENABLE_CUSTOM_DIAL_BG(4)";
                break;
            case FLAG_GET_DIAL_EXTERNAL_INFO:

                str = "FLAG_GET_DIAL_EXTERNAL_INFO(3)";
                break;
            case FLAG_NOTIFY_USING_DIAL:
                str = "FLAG_NOTIFY_USING_DIAL(2)";
                break;
            case FLAG_SET_USING_DIAL:
                str = "FLAG_SET_USING_DIAL(1)";
                break;
            case FLAG_GET_USING_DIAL:
                str = "FLAG_GET_USING_DIAL(0)";
                break;
        }
        return str;
    }
}
