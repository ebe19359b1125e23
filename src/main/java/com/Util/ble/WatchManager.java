/*
 * Supplies the transport that RcspOpImpl needs: outgoing commands go through sendDataToDevice to
 * the Bluetooth core, incoming bytes come back through mDataCallback into notifyReceiveData. A
 * connect event registers that data callback and sends the target-info command; only when its
 * reply parses are deviceInfo and deviceConfiguration set, listeners told and streaming started. A
 * disconnect clears both fields and stops streaming. File pushes run in FileTransfer as a chain of
 * callbacks, with a single command in flight at a time, each sent from the previous reply.
 */
package com.Util.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.fh.util.Dbug;
import com.jieli.bluetooth_connect.interfaces.callback.BluetoothEventCallback;
import com.jieli.bluetooth_connect.util.BluetoothUtil;
import com.jieli.bluetooth_connect.util.UuidUtil;
import com.jieli.jl_fatfs.utils.ZipUtil;
import com.jieli.jl_rcsp.impl.RcspOpImpl;
import com.jieli.jl_rcsp.interfaces.rcsp.RcspCommandCallback;
import com.jieli.jl_rcsp.interfaces.watch.OnUpdateResourceCallback;
import com.jieli.jl_rcsp.interfaces.watch.OnWatchCallback;
import com.jieli.jl_rcsp.model.base.BaseError;
import com.jieli.jl_rcsp.model.base.CommandBase;
import com.jieli.jl_rcsp.model.device.DeviceConfiguration;
import com.jieli.jl_rcsp.model.device.DeviceInfo;
import com.jieli.jl_rcsp.model.device.configuration.WatchConfiguration;
import com.jieli.jl_rcsp.util.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * RCSP link to the BLE camera over BluetoothHelper. Once the link is up it reads the camera's target info and then
 * starts StreamingCtrlManager; it also pushes firmware and resource files to the camera.
 * Target info answer: flags, expand mode (see DeviceInfo), configuration version, configuration (WatchConfiguration).
 * File push: FILE_START (type, size (4), CRC16 (2), name), FILE_DATA (offset (4), bytes) per block, FILE_END;
 * every step waits for status 0.
 */
public class WatchManager extends RcspOpImpl {
    private static final String TAG = "WatchManager";
    /**
     * Opcodes of the only commands this class sends.
     */
    private static final int CMD_GET_TARGET_INFO = 0x03;
    private static final int CMD_FILE_START = 0xE0;
    private static final int CMD_FILE_DATA = 0xE1;
    private static final int CMD_FILE_END = 0xE2;
    /**
     * Payload bytes per FILE_DATA command; a 1300-byte file goes as blocks of 512, 512 and 276.
     */
    private static final int FILE_BLOCK_SIZE = 512;
    // RCSP link states given to OnRcspCallback.onConnectStateChange.
    private static final int RCSP_STATE_DISCONNECTED = 0;
    /**
     * The single state sent after the link comes up, once target info has been parsed.
     */
    private static final int RCSP_STATE_READY = 3;

    /**
     * First byte of FILE_START; public because OTAManager pushes firmware, while resource files
     * are sent only from updateWatchResource.
     */
    public static final int FILE_TYPE_FIRMWARE = 0;
    private static final int FILE_TYPE_RESOURCE = 1;

    /**
     * volatile for the double-checked lock in getInstance.
     */
    private static volatile WatchManager instance;

    private final BluetoothHelper mBluetoothHelper = BluetoothHelper.getInstance();
    private final List<OnWatchCallback> watchCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Set together from one target-info reply and cleared together on disconnect; volatile because
     * callback threads write them while other threads read them.
     */
    private volatile DeviceInfo deviceInfo;
    private volatile DeviceConfiguration deviceConfiguration;

    // RCSP bytes come on the data-notification characteristic (BLE) or on the SPP channel.
    private final BluetoothEventCallback mDataCallback = new BluetoothEventCallback() {
        @Override
        public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicsUuid, byte[] data) {
            // Notifications on any other characteristic are dropped; SPP data is passed on
            // whatever its UUID.
            if (UuidUtil.equalUUID(ConfigHelper.UUID_DATA_NOTIFICATION, characteristicsUuid)) {
                notifyReceiveData(device, data);
            }
        }

        @Override
        public void onSppDataNotification(BluetoothDevice device, UUID sppUUID, byte[] data) {
            notifyReceiveData(device, data);
        }
    };

    private final BluetoothEventListener mConnectionListener = new BluetoothEventListener() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            if (status == BluetoothProfile.STATE_CONNECTED) {
                // The data callback has to be in place before readTargetInfo, or the reply to that
                // command would not reach notifyReceiveData.
                mBluetoothHelper.getBluetoothOp().registerBluetoothCallback(mDataCallback);
                readTargetInfo(device);
            } else if (status == BluetoothProfile.STATE_DISCONNECTED) {
                // The connecting state is ignored. Clearing deviceInfo makes OTAManager.startOTA
                // refuse until the next camera has been read.
                deviceInfo = null;
                deviceConfiguration = null;
                notifyConnectStateChange(device, RCSP_STATE_DISCONNECTED);
                StreamingCtrlManager.getInstance().destroy();
            }
        }
    };

    private WatchManager() {
        // Added once, when the singleton is built.
        mBluetoothHelper.addBluetoothEventListener(mConnectionListener);
    }

    public static WatchManager getInstance() {
        if (instance == null) {
            synchronized (WatchManager.class) {
                if (instance == null) {
                    instance = new WatchManager();
                }
            }
        }
        return instance;
    }

    public BluetoothHelper getBluetoothHelper() {
        return mBluetoothHelper;
    }

    public BluetoothDevice getConnectedDevice() {
        return mBluetoothHelper.getConnectedBtDevice();
    }

    // The device RCSP commands go to.
    public BluetoothDevice getTargetDevice() {
        return getConnectedDevice();
    }

    public boolean isDeviceConnected(BluetoothDevice device) {
        return BluetoothUtil.deviceEquals(device, getConnectedDevice());
    }

    // Null until the target info of the connected camera has been read.
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public DeviceConfiguration getDeviceConfiguration(BluetoothDevice device) {
        // Only the camera that is connected now gets a configuration; any other device gets null.
        return isDeviceConnected(device) ? deviceConfiguration : null;
    }

    @Override
    public boolean sendDataToDevice(BluetoothDevice device, byte[] data) {
        // Goes through getBluetoothOp(), so the core is set up if this is its first use.
        return mBluetoothHelper.getBluetoothOp().sendDataToDevice(device, data);
    }

    public void registerOnWatchCallback(OnWatchCallback callback) {
        if (callback != null && !watchCallbacks.contains(callback)) watchCallbacks.add(callback);
    }

    public void unregisterOnWatchCallback(OnWatchCallback callback) {
        watchCallbacks.remove(callback);
    }

    // Unpacks the resource zip next to itself and pushes every file but the firmware (.ufw), which onStop hands back
    // (null when the zip holds none).
    public void updateWatchResource(String filePath, OnUpdateResourceCallback callback) {
        // The unzip folder is the path up to its last dot: "/sdcard/res.zip" unpacks into
        // "/sdcard/res". The path must contain a dot.
        String dir = filePath.substring(0, filePath.lastIndexOf('.'));
        try {
            ZipUtil.unZipFolder(filePath, dir);
        } catch (IOException e) {
            // The same code 4097 is used when FileTransfer cannot read a file.
            callback.onError(4097, "Failed to unzip: " + e.getMessage());
            return;
        }
        List<File> files = new ArrayList<>();
        String firmwarePath = null;
        File[] unzipped = new File(dir).listFiles();
        // listFiles returns null when the folder cannot be listed, which is handled as an empty
        // folder; subfolders are skipped, so only top-level files are sent.
        for (File file : unzipped == null ? new File[0] : unzipped) {
            if (!file.isFile()) continue;
            // If several .ufw files are present, the last one listed is the one kept.
            if (file.getName().endsWith(".ufw")) {
                firmwarePath = file.getPath();
            } else {
                files.add(file);
            }
        }
        final String otaFilePath = firmwarePath;
        transferFiles(FILE_TYPE_RESOURCE, files, new OnUpdateResourceCallback() {
            @Override
            public void onStart(String path, int total) {
                // The caller is given the zip path, not the first unpacked file.
                callback.onStart(filePath, total);
            }

            @Override
            public void onProgress(int index, String path, float progress) {
                callback.onProgress(index, path, progress);
            }

            @Override
            public void onStop(String path) {
                // transferFiles always stops with null; it is swapped here for the firmware path
                // found above so the caller can go on to the upgrade.
                callback.onStop(otaFilePath);
            }

            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        });
    }

    // Pushes the files one after the other; progress is per file in percent, onStop(null) follows the last one.
    public void transferFiles(int type, List<File> files, OnUpdateResourceCallback callback) {
        // onStart comes before any command; for an empty list the path is null and nextFile calls
        // onStop(null) at once.
        callback.onStart(files.isEmpty() ? null : files.get(0).getPath(), files.size());
        new FileTransfer(type, files, callback).nextFile();
    }

    private void readTargetInfo(BluetoothDevice device) {
        sendRcspCommand(device, new CommandBase(CMD_GET_TARGET_INFO, true), new RcspCommandCallback<CommandBase>() {
            @Override
            public void onCommandResponse(BluetoothDevice device, CommandBase cmd) {
                byte[] data = cmd.getResponseData();
                // Byte 2 is the configuration version and the rest the configuration, so fewer
                // than 3 bytes cannot be parsed; such replies and non-zero statuses go through
                // onErrCode with 12289, so listeners still hear a result.
                if (cmd.getStatus() != 0 || data == null || data.length < 3) {
                    onErrCode(device, new BaseError(12289));
                    return;
                }
                deviceInfo = new DeviceInfo(data);
                // For a 10-byte reply the version is data[2] and the configuration bytes 3 to 9 (7
                // bytes); DeviceInfo is given the whole array.
                deviceConfiguration = new WatchConfiguration(data[2] & 0xFF, Arrays.copyOfRange(data, 3, data.length));
                Dbug.i(TAG, "BluetoothTEST target info " + deviceInfo + ", " + deviceConfiguration);
                // READY goes out before the watch callbacks, and streaming starts only after all
                // callbacks have been told.
                notifyConnectStateChange(device, RCSP_STATE_READY);
                for (OnWatchCallback callback : watchCallbacks) {
                    callback.onWatchSystemInit(0);
                    if (deviceInfo.isMandatoryUpgrade()) callback.onMandatoryUpgrade(device);
                }
                StreamingCtrlManager.getInstance().init();
            }

            @Override
            public void onErrCode(BluetoothDevice device, BaseError error) {
                Dbug.e(TAG, "readTargetInfo failed: " + error);
                for (OnWatchCallback callback : watchCallbacks) {
                    // The sub code is reported as the init result, where the success path above
                    // reports 0.
                    callback.onWatchSystemInit(error.getSubCode());
                }
            }
        });
    }

    /**
     * One instance per transferFiles call; fileIndex, data and offset are changed only from the
     * reply chain, which keeps one command outstanding at a time.
     */
    private class FileTransfer {
        private final int type;
        private final List<File> files;
        private final OnUpdateResourceCallback callback;
        /**
         * Starts at -1 so the first nextFile moves to index 0.
         */
        private int fileIndex = -1;
        private byte[] data;
        private int offset;

        FileTransfer(int type, List<File> files, OnUpdateResourceCallback callback) {
            this.type = type;
            this.files = files;
            this.callback = callback;
        }

        void nextFile() {
            fileIndex++;
            if (fileIndex >= files.size()) {
                callback.onStop(null);
                return;
            }
            File file = files.get(fileIndex);
            // The whole file is held in memory; its length is cast to int.
            data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            } catch (IOException e) {
                callback.onError(4097, "Failed to read " + file + ": " + e.getMessage());
                return;
            }
            offset = 0;
            // CRC16 over the whole file with seed 0.
            short crc = CryptoUtil.CRC16(data, (short) 0);
            byte[] name = file.getName().getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream param = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the type and each CRC
            // half take one byte.
            param.write(type);
            writeInt(param, data.length);
            // High byte first: a CRC of 0x1234 is written as 0x12 then 0x34.
            param.write(crc >> 8);
            param.write(crc);
            // The name is raw UTF-8 after the CRC, with no length byte or terminator; its length
            // is what remains of the parameters.
            param.write(name, 0, name.length);
            send(CMD_FILE_START, param.toByteArray(), this::nextBlock);
        }

        void nextBlock() {
            // Also taken at once for an empty file, so START is followed straight by END with no
            // DATA.
            if (offset >= data.length) {
                send(CMD_FILE_END, new byte[0], this::nextFile);
                return;
            }
            // For 1300 bytes this gives offsets 0, 512 and 1024 with lengths 512, 512 and 276.
            int len = Math.min(FILE_BLOCK_SIZE, data.length - offset);
            ByteArrayOutputStream param = new ByteArrayOutputStream();
            writeInt(param, offset);
            param.write(data, offset, len);
            // offset moves only after the camera accepts the block, so progress counts confirmed
            // bytes.
            send(CMD_FILE_DATA, param.toByteArray(), () -> {
                offset += len;
                // After the first of 1300 bytes' blocks: 512 * 100 / 1300 is about 39.4.
                callback.onProgress(fileIndex, files.get(fileIndex).getPath(), offset * 100f / data.length);
                nextBlock();
            });
        }

        /**
         * Each command goes to whatever device is connected at the moment it is sent.
         */
        private void send(int op, byte[] param, Runnable next) {
            sendRcspCommand(getTargetDevice(), new CommandBase(op, param, true), new RcspCommandCallback<CommandBase>() {
                @Override
                public void onCommandResponse(BluetoothDevice device, CommandBase cmd) {
                    // Any non-zero status ends the whole transfer: next is not run and nothing is
                    // retried.
                    if (cmd.getStatus() != 0) {
                        callback.onError(12293, "Device Reply an bad state: " + cmd.getStatus());
                        return;
                    }
                    next.run();
                }

                @Override
                public void onErrCode(BluetoothDevice device, BaseError error) {
                    callback.onError(error.getSubCode(), error.getMessage());
                }
            });
        }

        /**
         * Big-endian: 1300 (0x514) is written as 00 00 05 14.
         */
        private void writeInt(ByteArrayOutputStream out, int value) {
            out.write(value >> 24);
            out.write(value >> 16);
            out.write(value >> 8);
            out.write(value);
        }
    }
}
