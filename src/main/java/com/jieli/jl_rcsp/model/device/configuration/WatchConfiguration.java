/*
 * Decodes a watch's capability payload into feature flags. The constructor builds the three
 * function groups and the health settings for the given version, then passes the raw bytes to
 * parsePayload. parsePayload walks the bytes in a fixed order: the basic, system and expand
 * groups, each a run of 2-byte units, and then whatever is left goes to HealthSettings. CfgData
 * holds the shared unit-splitting logic; each subclass reuses it and then maps bits of its first
 * one or two bytes to booleans. Only version 0 is decoded; any other version leaves the
 * function-group flags false.
 */
package com.jieli.jl_rcsp.model.device.configuration;

import com.jieli.jl_rcsp.interfaces.cmd.IDataOp;
import com.jieli.jl_rcsp.model.device.DeviceConfiguration;
import com.jieli.jl_rcsp.model.device.configuration.health.HealthSettings;
import com.jieli.jl_rcsp.util.CHexConver;
import com.jieli.jl_rcsp.util.JL_Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class WatchConfiguration extends DeviceConfiguration {

    /**
     * The three function groups are created once per instance and filled in place by parsePayload;
     * the getters return these same objects.
     */
    private final BasicFunction basicFunction;
    private final SystemFunction systemFunction;
    private final ExpandFunction expandFunction;

    private final HealthSettings healthSettings;

    /**
     * With version 0 and an empty array, parsePayload stops at its length check, so every
     * function-group flag stays false.
     */
    public WatchConfiguration() {
        this(0, new byte[0]);
    }

    public WatchConfiguration(int version, byte[] data) {
        super(0, version, data);
        // These fields must exist before parsePayload runs below, since it writes into them;
        // calling it before they are assigned would fail with a NullPointerException.
        basicFunction = new BasicFunction(version);
        systemFunction = new SystemFunction(version);
        expandFunction = new ExpandFunction(version);
        healthSettings = new HealthSettings(version);
        parsePayload(data);
    }

    public BasicFunction getBasicFunction() {
        return basicFunction;
    }

    public ExpandFunction getExpandFunction() {
        return expandFunction;
    }

    public HealthSettings getHealthSettings() {
        return healthSettings;
    }

    public SystemFunction getSystemFunction() {
        return systemFunction;
    }

    @Override
    public int parsePayload(byte[] payload) {
        // Any version other than 0 returns 0 without touching any group.
        if (getVersion() != 0) return 0;
        // Fewer than 2 bytes cannot hold even one unit.
        if (null == payload || payload.length < 2) return 0;
        int readLen = 0;
        CfgData cfgData;
        // Relies on TYPE_BASIC, TYPE_SYSTEM and TYPE_EXPAND being the consecutive values 1, 2 and
        // 3, which fixes the order the groups must appear in the payload.
        for (int i = TYPE_BASIC; i <= TYPE_EXPAND; i++) {
            // A throwaway CfgData only finds where the current group ends; the matching subclass
            // then parses the group's bytes again, splits them the same way and so consumes
            // exactly that group.
            cfgData = new CfgData(getVersion());
            // The copy starts at readLen so the group parser sees the unread tail from offset 0.
            // Example: with payload 01 00 02 00 03 00 followed by health bytes, each group reads 2
            // bytes, leaving readLen at 6 before the health parse.
            int rLen = cfgData.parse(Arrays.copyOfRange(payload, readLen, payload.length));
            // A group shorter than one unit aborts the whole parse with 0, but groups already
            // parsed in earlier passes keep their flags.
            if (rLen < 2) return 0;
            readLen += rLen;
            switch (i) {
                case TYPE_BASIC:
                    basicFunction.parse(cfgData.toData());
                    break;
                case TYPE_SYSTEM:
                    systemFunction.parse(cfgData.toData());
                    break;
                case TYPE_EXPAND:
                    expandFunction.parse(cfgData.toData());
                    break;
            }
        }
        // Everything after the three groups belongs to the health settings; when the groups used
        // the whole payload, this passes an empty array. The returned count adds the health
        // parser's own return value.
        int rLen = healthSettings.parse(Arrays.copyOfRange(payload, readLen, payload.length));
        readLen += rLen;
        return readLen;
    }

    @Override
    public String toString() {
        return "WatchConfiguration{" +
                "basicFunction=" + basicFunction +
                ", systemFunction=" + systemFunction +
                ", expandFunction=" + expandFunction +
                ", healthSettings=" + healthSettings +
                '}';
    }

    /**
     * Holds one group's raw bytes; parse splits a single self-delimiting group of 2-byte units off
     * the front of its input and keeps only those bytes.
     */
    public static class CfgData implements IDataOp {
        private final int version;
        private byte[] data;

        public CfgData() {
            this(0);
        }

        public CfgData(int version) {
            this(version, new byte[0]);
        }

        public CfgData(int version, byte[] data) {
            this.version = version;
            this.data = data;
        }

        /**
         * Subclasses override this with their group constant; the base class reports TYPE_NONE,
         * which is used only by toString here.
         */
        public int getType() {
            return TYPE_NONE;
        }

        public byte[] getData() {
            return data;
        }

        public int getVersion() {
            return version;
        }

        @Override
        public int parse(byte[] data) {
            // Keeps data non-null even when parse returns early below.
            if (this.data == null) this.data = new byte[0];
            if (null == data || data.length < 2)
                return 0;
            // An unknown version is logged and yields 0, leaving data as it was.
            if (version != 0) {
                JL_Log.w(CfgData.class.getSimpleName(), "parse", "Unknown version : " + version);
                return 0;
            }

            // The buffer's position counts the consumed bytes and is the return value, so on
            // success the result is even and at least 2.
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] temp = new byte[2];
            try {
                // Read 2-byte groups while bit 7 of the second byte marks a continuation
                do {
                    // The first unit is read unconditionally because the length check above
                    // guarantees 2 bytes. The loop stops once fewer than 2 bytes remain, even if
                    // the last unit has bit 7 set, so a trailing odd byte is never read. Example:
                    // 13 80 05 00 07 00 reads 13 80, sees bit 7 of 0x80, reads 05 00, stops on
                    // 0x00 and returns 4.
                    byteBuffer.get(temp);
                    // ByteArrayOutputStream.write(byte[]) is inherited from OutputStream, which
                    // declares IOException, hence the empty catch around the loop.
                    baos.write(temp);
                } while (byteBuffer.remaining() >= 2 && CHexConver.checkBitValue(temp[1], 7));
            } catch (IOException ignored) {
            }
            // Replaces any earlier data with just this group's units.
            this.data = baos.toByteArray();
            return byteBuffer.position();
        }

        @Override
        public byte[] toData() {
            // Callers get an empty array rather than null.
            return null == data ? new byte[0] : data;
        }

        @Override
        public String toString() {
            return "CfgData{" +
                    "version=" + version +
                    ", type=" + getType() +
                    ", data=" + CHexConver.byte2HexStr(data) +
                    '}';
        }
    }

    /**
     * The group that comes first in the payload; its flags come from bits 0 to 4 of the group's
     * first byte.
     */
    public static class BasicFunction extends CfgData {
        private boolean isSupportOTA;
        private boolean isSupportResourceUpdate;
        private boolean isSupportDialOp;
        private boolean isSupportDialSwitch;
        private boolean isSupportDialBrowse;

        public BasicFunction() {
            this(0);
        }

        public BasicFunction(int version) {
            super(version);
        }

        @Override
        public int getType() {
            return TYPE_BASIC;
        }

        public boolean isSupportDialBrowse() {
            return isSupportDialBrowse;
        }

        public boolean isSupportDialOp() {
            return isSupportDialOp;
        }

        public boolean isSupportDialSwitch() {
            return isSupportDialSwitch;
        }

        public boolean isSupportOTA() {
            return isSupportOTA;
        }

        public boolean isSupportResourceUpdate() {
            return isSupportResourceUpdate;
        }

        @Override
        public int parse(byte[] data) {
            // Delegates unit splitting to CfgData; on a return under 2, the flags keep whatever
            // values they held before.
            int readLen = super.parse(data);
            if (readLen < 2)
                return readLen;
            // Only the bytes of this group are examined, not the rest of the input passed in.
            byte[] val = getData();
            if (null == val || val.length < 2) return readLen;

            // Example: a first byte of 0x13 sets bits 0, 1 and 4, so OTA, resource update and dial
            // browse are true and the other two are false.
            isSupportOTA = CHexConver.checkBitValue(val[0], 0);
            isSupportResourceUpdate = CHexConver.checkBitValue(val[0], 1);
            isSupportDialOp = CHexConver.checkBitValue(val[0], 2);
            isSupportDialSwitch = CHexConver.checkBitValue(val[0], 3);
            isSupportDialBrowse = CHexConver.checkBitValue(val[0], 4);
            return readLen;
        }

        @Override
        public String toString() {
            return "BasicFunction{" +
                    "version=" + getVersion() +
                    ", isSupportOTA=" + isSupportOTA +
                    ", isSupportResourceUpdate=" + isSupportResourceUpdate +
                    ", isSupportDialOp=" + isSupportDialOp +
                    ", isSupportDialSwitch=" + isSupportDialSwitch +
                    ", isSupportDialBrowse=" + isSupportDialBrowse +
                    '}';
        }
    }

    /**
     * The second group in the payload; it has the same layout as BasicFunction, bits 0 to 4 of the
     * first byte.
     */
    public static class SystemFunction extends CfgData {
        private boolean isSupportScreenSetting;
        private boolean isSupportVibrationSetting;
        private boolean isSupportDNDMode;
        private boolean isSupportExerciseSetting;
        private boolean isSupportBtDisconnectSetting;

        public SystemFunction() {
            this(0);
        }

        public SystemFunction(int version) {
            super(version);
        }

        @Override
        public int getType() {
            return TYPE_SYSTEM;
        }

        public boolean isSupportBtDisconnectSetting() {
            return isSupportBtDisconnectSetting;
        }

        public boolean isSupportDNDMode() {
            return isSupportDNDMode;
        }

        public boolean isSupportExerciseSetting() {
            return isSupportExerciseSetting;
        }

        public boolean isSupportScreenSetting() {
            return isSupportScreenSetting;
        }

        public boolean isSupportVibrationSetting() {
            return isSupportVibrationSetting;
        }

        @Override
        public int parse(byte[] data) {
            // Same early-return rule as BasicFunction: a failed split leaves earlier flag values
            // unchanged.
            int readLen = super.parse(data);
            if (readLen < 2)
                return readLen;
            byte[] val = getData();
            if (null == val || val.length < 2) return readLen;

            // Example: a first byte of 0x06 sets bits 1 and 2, so only vibration setting and DND
            // mode are true.
            isSupportScreenSetting = CHexConver.checkBitValue(val[0], 0);
            isSupportVibrationSetting = CHexConver.checkBitValue(val[0], 1);
            isSupportDNDMode = CHexConver.checkBitValue(val[0], 2);
            isSupportExerciseSetting = CHexConver.checkBitValue(val[0], 3);
            isSupportBtDisconnectSetting = CHexConver.checkBitValue(val[0], 4);
            return readLen;
        }

        @Override
        public String toString() {
            return "SystemFunction{" +
                    "version=" + getVersion() +
                    ", isSupportScreenSetting=" + isSupportScreenSetting +
                    ", isSupportVibrationSetting=" + isSupportVibrationSetting +
                    ", isSupportDNDMode=" + isSupportDNDMode +
                    ", isSupportExerciseSetting=" + isSupportExerciseSetting +
                    ", isSupportBtDisconnectSetting=" + isSupportBtDisconnectSetting +
                    '}';
        }
    }

    /**
     * The third group; unlike the other two, it reads all eight bits of the first byte and bits 0
     * to 4 of the second.
     */
    public static class ExpandFunction extends CfgData {
        private boolean isSupportContacts;
        private boolean isSupportFileBrowse;
        private boolean isSupportMusicTransfer;
        private boolean isSupportAlarmSetting;
        private boolean isSupportMessageSync;
        private boolean isSupportWeatherSync;
        private boolean isSupportSearchDevice;
        private boolean isSupportAICloud;
        private boolean isSupportAIDial;
        private boolean isSupportPlatformInfo;
        private boolean isSupportNetworkModule;
        private boolean isSupportDialExpandInfo;
        private boolean isSupportStreamingTransmission;

        public ExpandFunction() {
            this(0);
        }

        public ExpandFunction(int version) {
            super(version);
        }

        @Override
        public int getType() {
            return TYPE_EXPAND;
        }

        public boolean isSupportAICloud() {
            return isSupportAICloud;
        }

        public boolean isSupportAIDial() {
            return isSupportAIDial;
        }

        public boolean isSupportAlarmSetting() {
            return isSupportAlarmSetting;
        }

        public boolean isSupportContacts() {
            return isSupportContacts;
        }

        public boolean isSupportDialExpandInfo() {
            return isSupportDialExpandInfo;
        }

        public boolean isSupportFileBrowse() {
            return isSupportFileBrowse;
        }

        public boolean isSupportMessageSync() {
            return isSupportMessageSync;
        }

        public boolean isSupportMusicTransfer() {
            return isSupportMusicTransfer;
        }

        public boolean isSupportNetworkModule() {
            return isSupportNetworkModule;
        }

        public boolean isSupportPlatformInfo() {
            return isSupportPlatformInfo;
        }

        public boolean isSupportSearchDevice() {
            return isSupportSearchDevice;
        }

        public boolean isSupportStreamingTransmission() {
            return isSupportStreamingTransmission;
        }

        public boolean isSupportWeatherSync() {
            return isSupportWeatherSync;
        }

        @Override
        public int parse(byte[] data) {
            int readLen = super.parse(data);
            if (readLen < 2)
                return readLen;
            byte[] val = getData();
            // This check is what guarantees that val[1] below exists.
            if (null == val || val.length < 2) return readLen;

            // The first byte supplies eight flags, from bits 0 to 7.
            isSupportContacts = CHexConver.checkBitValue(val[0], 0);
            isSupportFileBrowse = CHexConver.checkBitValue(val[0], 1);
            isSupportMusicTransfer = CHexConver.checkBitValue(val[0], 2);
            isSupportAlarmSetting = CHexConver.checkBitValue(val[0], 3);

            isSupportMessageSync = CHexConver.checkBitValue(val[0], 4);
            isSupportWeatherSync = CHexConver.checkBitValue(val[0], 5);
            isSupportSearchDevice = CHexConver.checkBitValue(val[0], 6);
            isSupportAICloud = CHexConver.checkBitValue(val[0], 7);
            // These flags use bits 0 to 4 of the second byte. Bit 7 of that byte is the
            // continuation marker CfgData reads, so it is not mapped to a flag here. Example: a
            // second byte of 0x11 sets AI dial and streaming transmission.
            isSupportAIDial = CHexConver.checkBitValue(val[1], 0);
            isSupportPlatformInfo = CHexConver.checkBitValue(val[1], 1);
            isSupportNetworkModule = CHexConver.checkBitValue(val[1], 2);
            isSupportDialExpandInfo = CHexConver.checkBitValue(val[1], 3);
            isSupportStreamingTransmission = CHexConver.checkBitValue(val[1], 4);

            return readLen;
        }

        @Override
        public String toString() {
            // The embedded newlines split the thirteen flags over three lines in log output.
            return "ExpandFunction{" +
                    "version=" + getVersion() +
                    ", isSupportContacts=" + isSupportContacts +
                    ", isSupportFileBrowse=" + isSupportFileBrowse +
                    ", isSupportMusicTransfer=" + isSupportMusicTransfer +
                    ", isSupportAlarmSetting=" + isSupportAlarmSetting +
                    ",\nisSupportMessageSync=" + isSupportMessageSync +
                    ", isSupportWeatherSync=" + isSupportWeatherSync +
                    ", isSupportSearchDevice=" + isSupportSearchDevice +
                    ", isSupportAICloud=" + isSupportAICloud +
                    ", isSupportAIDial=" + isSupportAIDial +
                    ",\nisSupportPlatformInfo=" + isSupportPlatformInfo +
                    ", isSupportNetworkModule=" + isSupportNetworkModule +
                    ", isSupportDialExpandInfo=" + isSupportDialExpandInfo +
                    ", isSupportStreamingTransmission=" + isSupportStreamingTransmission +
                    '}';
        }
    }

    /**
     * Group type codes. TYPE_BASIC to TYPE_EXPAND also serve as loop bounds in parsePayload, and
     * TYPE_NONE is the private default for a plain CfgData.
     */
    private static final int TYPE_NONE = 0;
    public static final int TYPE_BASIC = 1;
    public static final int TYPE_SYSTEM = 2;
    public static final int TYPE_EXPAND = 3;
    public static final int TYPE_HEALTH = 4;
}
