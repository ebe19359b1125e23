/*
 * Builds outgoing byte frames for a drone link and parses one incoming telemetry frame into a
 * GpsInfo. Command setters store a function id and payload in shared fields (funcPosi, fData,
 * needNormalCmd). packaging() later turns these into a command frame followed by a stick-channel
 * frame, and prefixes a drone-info request on every third call. Until needInitialized is cleared,
 * packaging() returns only an initialization request. A separate group of methods builds
 * 0x99...0x55 update frames that carry a caller's buffer in 1024-byte chunks. Control-frame
 * checksums come from getChecksum, which mixes in the rxID bytes when verify is set.
 */
package com.fh.util;

import com.fh.hdutil.AppUtils;
import com.alrenia.bean.GpsInfo;

public class ProtocolOfGPS {

    /**
     * Every control frame starts with these two bytes.
     */
    private static final byte head = 0x46;
    private static final byte head2 = 0x48;

    /**
     * Filled in place by setPlaneData; callers read telemetry from this object.
     */
    public GpsInfo mgpsInfo = new GpsInfo();
    byte [] aBufferData;
    
    //Signal transmitted
    //---------------------------//
    private byte maxWaypoint = 20;//maximum waypoint
    private byte canStandTime = 0;//The drone can hover time, in seconds
    private byte maxHeight = 30;// maximum height
    private byte maxRadus = 30;//maximum radius
    //------------------//
    private byte funcData = 0x01;
    private byte funcPosi = 0x64;
    //------------------//

    //Controller signal
    private byte pitch = (byte) 0x80;
    private byte tran = (byte) 0x80;
    private byte direction = (byte) 0x80;// rudder
    private byte funcPosition = (byte) 0x80;
    private byte channel1 = (byte) 0x80;//Right and left
    private byte channel2 = (byte) 0x80;//forward and backward
    private byte channel3 = (byte) 0x80;//throttle
    private byte channel4 = (byte) 0x80;//turn
    private byte flag1 = 0x00;//Whether takeoff:foot stop,takeoff,landing, return;takeoff speed:height speed,resistant speed,normal speed
    private byte checkSum1 = 0x00;//Last computed checksum
    private byte flag2 = 0x00;
    public int sendNum;//Sending times

    /**
     * Built once during construction, when verify is still false and the function id is 0x64, so
     * its checksum is a plain XOR of bytes 3-6 and later changes to verify or the rxID bytes never
     * alter it.
     */
    private byte[] requestInitializedInfo = getGpsCmd((byte) 0x64, (byte) 0x01);

    /**
     * Also fixed at construction while verify is false, so this frame keeps a plain XOR checksum
     * even after verify or the rxID bytes change.
     */
    private byte[] requestDroneInfo = getGpsCmd((byte) 0x65, (byte) 0x01);
    /**
     * While true, packaging returns only the initialization request and sendNum does not advance;
     * nothing in this class sets it to false.
     */
    public boolean needInitialized = true;
    /**
     * Set by every command setter except initGpsInfo and requestGpsInfo; nothing in this class
     * resets it, so packaging resends the current command on each call until a caller clears it.
     */
    public boolean needNormalCmd = false;
    public boolean verify;


    /**
     * Returns one send cycle: an optional drone-info request (every third call), then the command
     * frame if needNormalCmd is set, then the 11-byte stick frame.
     */
    public byte[] packaging() {

        if (needInitialized) {
            return requestInitializedInfo;
        }
        else {
            sendNum++;
            byte[] pitchB = null;
            byte[] normalCmd = null;
            byte[] total = null;
            //Several groups of orders were sent
            if (needNormalCmd) {
                normalCmd = packageGpsLMessage();
            }
            pitchB = packagingRocker();
            if (normalCmd != null) {
                total = new byte[normalCmd.length + pitchB.length];
                System.arraycopy(normalCmd, 0, total, 0, normalCmd.length);
                System.arraycopy(pitchB, 0, total, normalCmd.length, pitchB.length);
            } else {
                total = pitchB;
            }

            // sendNum counts 1, 2, 3 and onward; 102 is the first multiple of 3 above 100, so on
            // that call the request is prepended and the counter drops to 0, and the next call
            // counts 1 again.
            if (sendNum % 3 == 0) {
                byte[] total2 = new byte[total.length + requestDroneInfo.length];
                System.arraycopy(requestDroneInfo, 0, total2, 0, requestDroneInfo.length);
                System.arraycopy(total, 0, total2, requestDroneInfo.length, total.length);

                if (sendNum > 100) {
                    sendNum = 0;
                }
                return total2;
            } else {
                return total;
            }
        }
    }

    private int packIndex = 0;

    /**
     * The checksum spans the 7 bytes from index 3 (id, two length bytes, four channels) and is
     * also kept in checkSum1; channels go out in the order 2, 1, 3, 4.
     */
    public byte[] packagingRocker() {
        byte[] pitchB;
        pitchB = new byte[11];
        pitchB[0] = head;
        pitchB[1] = head2;
        pitchB[2] = 0x3C;
        pitchB[3] = 0x6A;// Sending electronic device control commandID
        pitchB[4] = 0x04;//Byte length GPS signal data
        pitchB[5] = 0x00;
        pitchB[6] = channel2;
        pitchB[7] = channel1;
        pitchB[8] = channel3;
        pitchB[9] = channel4;
        pitchB[10] = (byte) ((checkSum1 = getChecksum(pitchB, 3, 7)) & 0xff);
        return pitchB;
    }

    //Send a command with only one byte
    public byte[] packageGpsSMessage() {
        // The only builder that reads funcData; the checksum covers bytes 3-6.
        byte[] gpsLMessageByte = new byte[8];
        gpsLMessageByte[0] = head;
        gpsLMessageByte[1] = head2;
        gpsLMessageByte[2] = 0x3C;
        gpsLMessageByte[3] = funcPosi;
        gpsLMessageByte[4] = 0x01;
        gpsLMessageByte[5] = 0x00;
        gpsLMessageByte[6] = funcData;
        gpsLMessageByte[7] = (byte) ((checkSum1 = getChecksum(gpsLMessageByte, 3, 4)) & 0xff);
        return gpsLMessageByte;
    }

    /**
     * Same 8-byte layout with id and data taken from the arguments; unlike the other builders it
     * leaves checkSum1 unchanged.
     */
    private byte[] getGpsCmd(byte funcNum, byte data) {
        byte[] requestPacket = new byte[8];
        requestPacket[0] = head;
        requestPacket[1] = head2;
        requestPacket[2] = 0x3C;
        requestPacket[3] = funcNum;
        requestPacket[4] = 0x01;
        requestPacket[5] = 0x00;
        requestPacket[6] = data;
        requestPacket[7] = (byte) (getChecksum(requestPacket, 3, 4) & 0xff);
        return requestPacket;
    }


    private byte dataLen;
    /**
     * Payload of the pending command, replaced by each setter; it stays null until one runs, and
     * packageGpsLMessage then throws NullPointerException.
     */
    private byte[] fData;
    /**
     * Set by setWaypointLen to the full length the waypoint frame will have: 6 header bytes, the
     * payload and 1 checksum byte.
     */
    private int pointLen;
    //Send commands that transmit different length of data
    public byte[] packageGpsLMessage() {
        int i = 0;
        // With a 1-byte payload this gives the same 8-byte layout as packageGpsSMessage.
        byte[] gpsLMessageByte = new byte[6 + fData.length + 1];
        gpsLMessageByte[i++] = head;
        gpsLMessageByte[i++] = head2;
        gpsLMessageByte[i++] = 0x3C;
        gpsLMessageByte[i++] = funcPosi;
        byte[] lenB = BufChangeHex.intToBytes1(fData.length);
        gpsLMessageByte[i++] = lenB[0];
        gpsLMessageByte[i++] = lenB[1];
        for (int j = 0; j < fData.length; j++) {
            gpsLMessageByte[i++] = fData[j];
        }
        // Covers the function id, both length bytes and the payload, i.e. fData.length + 3 bytes
        // from index 3; index 6 + fData.length is the last slot.
        checkSum1 = getChecksum(gpsLMessageByte, 3, fData.length + 3);
        gpsLMessageByte[6 + fData.length] = (byte) (checkSum1 & 0xff);
        return gpsLMessageByte;
    }


    /**
     * Mixed into every checksum computed while verify is true, except for frames whose function id
     * is 0x64.
     */
    public byte rxID0;
    public byte rxID1;
    public byte rxID2;
    public byte rxID3;

    public void setPackIndex(int i) {

        packIndex = i;
    }

    public void setFileData(byte[] buffData) {

    	// packagingUpdate slices this array into 1024-byte chunks; only the reference is stored.
    	aBufferData = buffData;
    }
    public void setDataLen(int totalLength) {
        this.totalLength = totalLength;
    }

    byte headUpdate = (byte) 0x99;
    byte tailUpdate = 0x55;
    /**
     * Set through setDataLen and sent by sendUpdateMsg.
     */
    int totalLength = 0;

    public byte[] packagingUpdate() {
        // With no buffer set, a one-element array is used, so chunk 0 carries one 0 byte followed
        // by 1023 bytes of 0xFF.
        if(null == aBufferData) {
        	aBufferData = new byte[1];
        }
        // 1032 bytes in all: 4 header bytes, 2 index bytes, 1024 data bytes, the checksum and the
        // tail.
        byte[] data = new byte[1024 * 1 + 8];
        data[0] = headUpdate;
        data[1] = (byte) 0xFD;
        data[2] = 0x02;
        data[3] = 0x04;
        byte[] index = BufChangeHex.intToBytes1(packIndex);
        data[4] = index[0];
        data[5] = index[1];
        // The checksum is the wrapping byte sum of both index bytes and all 1024 data bytes,
        // padding included; each += narrows back to a byte.
        checkSum1 = (byte) (data[4] + data[5]);
        for(int i = 0;i<1024;i++){
            // Example: a 1500-byte buffer with packIndex 1 copies bytes 1024-1499 (476 bytes) and
            // fills the last 548 slots with 0xFF; 1500 bytes therefore need indexes 0 and 1.
            if(packIndex*1024+i<aBufferData.length){
                data[6+i] = aBufferData[packIndex*1024+i];
            }else{
                data[6 + i] = (byte) 0xFF;
            }
            checkSum1+=data[6+i];
        }
        data[6 + 1024] = (byte) (checkSum1 & 0xff);
        data[7 + 1024] = tailUpdate;
        return data;
    }



    public byte[] sendUpdateNotify() {

        // A fixed frame with no variable content; byte 6 is 0xFE, computed as 0xFF - 1.
        byte[] notifyData = new byte[8];
        notifyData[0] = headUpdate;
        notifyData[1] = (byte) (0xFB);
        notifyData[2] = 0x02;
        notifyData[3] = 0x00;
        notifyData[4] = (byte) (0xff);
        notifyData[5] = (byte) 0xff;
        notifyData[6] = (byte) ((byte) (0xff - 1) & 0xff);
        notifyData[7] = tailUpdate;
        return notifyData;
    }

    public byte[] sendUpdateMsg() {
        byte[] notifyData = new byte[12];
        notifyData[0] = headUpdate;
        notifyData[1] = (byte) (0xFC);
        notifyData[2] = 0x06;
        notifyData[3] = 0x00;
        // The four bytes of totalLength go into bytes 4-7 in reverse array order, index 3 first.
        byte[] allLen = BufChangeHex.intToBytes2(totalLength);
        notifyData[4] = allLen[3];
        notifyData[5] = allLen[2];
        notifyData[6] = allLen[1];
        notifyData[7] = allLen[0];
        notifyData[8] = 0x00;
        notifyData[9] = 0x04;
        // Sums bytes 4-7 and byte 9; byte 8 is always 0, so leaving it out changes nothing.
        notifyData[10] = (byte) ((byte) (notifyData[4] + notifyData[5] + notifyData[6] + notifyData[7] + notifyData[9]) & 0xff);
        notifyData[11] = tailUpdate;
        return notifyData;
    }

    /**
     * Like requestGpsInfo, this sets only the id and payload and not needNormalCmd, so packaging
     * will not send it until that flag is set.
     */
    public void initGpsInfo() {
        funcPosi = 0x64;
        funcData = 0x01;
        fData = new byte[1];
        fData[0] = 0x01;
    }
    public void requestGpsInfo() {
        funcPosi = 0x65;
        funcData = 0x01;
        fData = new byte[1];
        fData[0] = 0x01;
    }
    /**
     * The calibration setters share function 0x66 and differ only in the payload byte, 0x01 to
     * 0x04, which funcData mirrors for packageGpsSMessage.
     */
    public void calibrateAccelerometer() {
        needNormalCmd = true;
        funcPosi = 0x66;
        funcData = 0x01;
        fData = new byte[1];
        fData[0] = 0x01;
    }

    public void calibrateMagnetometer() {
        needNormalCmd = true;
        funcPosi = 0x66;
        funcData = 0x02;

        fData = new byte[1];
        fData[0] = 0x02;
    }

    public void calibrateGyroscope() {
        needNormalCmd = true;
        funcPosi = 0x66;
        funcData = 0x03;
        fData = new byte[1];
        fData[0] = 0x03;
    }

    public void calibrateDiantiao() {
        needNormalCmd = true;
        funcPosi = 0x66;
        funcData = 0x04;
        fData = new byte[1];
        fData[0] = 0x04;
    }
    //Set whether it is locked
    public void setGpsUnlock() {
        needNormalCmd = true;
        funcPosi = 0x67;
        funcData = 0x00;
        fData = new byte[1];
        fData[0] = 0x00;
    }

    /**
     * Under function 0x67, setGpsLock sends payload 0x01 and setGpsUnlock sends 0x00.
     */
    public void setGpsLock() {
        needNormalCmd = true;
        funcPosi = 0x67;
        funcData = 0x01;
        fData = new byte[1];
        fData[0] = 0x01;
    }
    //Take off, stop, landing, return, start spinning
    public void setGpsTakeoff() {
        // Flight actions share function 0x68: setGpsTakeoff 0x01, setGpsLand 0x02, setGpsStop
        // 0x04, setGpsRth 0x08 and startFly 0x10.
        needNormalCmd = true;
        funcPosi = 0x68;
        funcData = 0x01;

        fData = new byte[1];
        fData[0] = 0x01;
    }
    public void setGpsLand() {
        needNormalCmd = true;
        funcPosi = 0x68;
        funcData = 0x02;
        fData = new byte[1];
        fData[0] = 0x02;
    }

    public void setGpsStop() {
        needNormalCmd = true;
        funcPosi = 0x68;
        funcData = 0x04;
        fData = new byte[1];
        fData[0] = 0x04;
    }

    public void setGpsRth() {
        needNormalCmd = true;
        funcPosi = 0x68;
        funcData = 0x08;
        fData = new byte[1];
        fData[0] = 0x08;
    }
    public void startFly() {
        needNormalCmd = true;
        funcPosi = 0x68;
        funcData = 0x10;
        fData = new byte[1];
        fData[0] = 0x10;
    }
    public void setHeadness(boolean openHeadness) {
        // Also uses 0x68, with payload 0x21 when openHeadness is true and 0x20 otherwise.
        needNormalCmd = true;
        funcPosi = 0x68;
        fData = new byte[1];
        if (openHeadness) {
            funcData =0x21;
            fData[0] = 0x21;
        } else {
            funcData = 0x20;
            fData[0] = 0x20;
        }
    }
    //Set the control mode
    public void setGpsHold(byte gpsHold) {
        // The caller's byte is sent as given under function 0x69.
        needNormalCmd = true;
        funcPosi = 0x69;
        funcData = gpsHold;
        fData = new byte[1];
        fData[0] = gpsHold;
    }
 //Set the pitch, roll angle
    public void setYun(int q, int w) {
        // The payload is the two bytes intToBytes1 gives for q, then the two for w; funcData is
        // not updated, so packageGpsSMessage would still send the previous value.
        needNormalCmd = true;
        funcPosi = 0x6B;
        fData = new byte[4];
        byte[] qB = BufChangeHex.intToBytes1(q);
        byte[] wB = BufChangeHex.intToBytes1(w);
        fData[0] = qB[0];
        fData[1] = qB[1];
        fData[2] = wB[0];
        fData[3] = wB[1];
    }
//Set the waypoint route: each point takes 10 bytes (latitude 4, longitude 4, height 1, stay time 1)
    public void setWaypointLen(int pointLen1){
    	
    	// Must run before setWaypoint, which fills the array sized here. Example: 3 points give a
    	// 31-byte payload and pointLen 38. The count is stored in one byte, so values above 127
    	// read back negative and values above 255 lose their high bits.
    	needNormalCmd = true;
    	funcPosi = 0x6c;
        fData = new byte[pointLen1*10+1];// first byte holds the number of points
        fData[0] = (byte) pointLen1;
        pointLen = pointLen1*10 + 8;
    }
    
    
    /**
     * packSort is the 0-based point index, so point n fills payload bytes 1+10n to 10+10n (n=2
     * writes bytes 21-30). An index at or beyond the count throws ArrayIndexOutOfBoundsException,
     * and any setter called in between replaces fData and drops the points.
     */
    public void setWaypoint(int latitude,int longitude,byte height,byte stopTime,int packSort) {
    	
        // Latitude and longitude bytes are copied from index 3 down to 0, the same order used by
        // sendFollow, sendSelf and sendUpdateMsg.
        byte[] latB = BufChangeHex.intToBytes2(latitude);
        byte[] lonB = BufChangeHex.intToBytes2(longitude);
       
        fData[1+packSort*10] = latB[3];
        fData[2+packSort*10] = latB[2];
        fData[3+packSort*10] = latB[1];
        fData[4+packSort*10] = latB[0];
        fData[5+packSort*10] = lonB [3];
        fData[6+packSort*10] = lonB [2];
        fData[7+packSort*10] = lonB [1];
        fData[8+packSort*10] = lonB [0];
        fData[9+packSort*10] = height;
        fData[10+packSort*10] = stopTime;
    }


    public void sendFollow(int lat, int lon) {
        needNormalCmd = true;
        // Function 0x6D with an 8-byte payload: latitude first, then longitude.
        funcPosi = 0x6D;
        fData = new byte [8];
        byte[] latB = BufChangeHex.intToBytes2(lat);
        byte[] lonB = BufChangeHex.intToBytes2(lon);
        fData[0] = latB[3];
        fData[1] = latB[2];
        fData[2] = latB[1];
        fData[3] = latB[0];
        fData[4] = lonB [3];
        fData[5] = lonB [2];
        fData[6] = lonB [1];
        fData[7] = lonB [0];
    }
    public void sendSelf(byte h, byte r, byte v, int lat, int lon) {
        needNormalCmd = true;
        // Function 0x6E with an 11-byte payload: h, r and v, then latitude and longitude laid out
        // as in sendFollow.
        funcPosi = 0x6E;
        fData = new byte[11];
        byte[] latB = BufChangeHex.intToBytes2(lat);
        byte[] lonB = BufChangeHex.intToBytes2(lon);
        fData[0] = h;
        fData[1] = r;
        fData[2] = v;
        fData[3] = latB[3];
        fData[4] = latB[2];
        fData[5] = latB[1];
        fData[6] = latB[0];
        fData[7] = lonB [3];
        fData[8] = lonB [2];
        fData[9] = lonB [1];
        fData[10] = lonB [0];
    }
    public void getWaypointParam() {
        needNormalCmd = true;
        funcPosi = 0x70;
        funcData = 0x01;
        fData = new byte[1];
        fData[0] = 0x01;
    }
    public void setWsaypointParam(byte v, byte t, byte h) {
        needNormalCmd = true;
        // Function 0x71 with v, t and h in argument order; getWaypointParam instead sends 0x70
        // with payload 0x01.
        funcPosi = 0x71;
        fData = new byte[3];
        fData[0] = v;
        fData[1] = t;
        fData[2] = h;
    }
    
    public void setSpeef(boolean isHight){
        needNormalCmd = true;
        // Function 0x72 with payload 0x01 when isHight is true and 0x02 otherwise.
        funcPosi = 0x72;
        fData = new byte[1];
        if(isHight){
        	funcData = 0x01;
        	fData[0] = 0x01;
        }else{
        	funcData = 0x02;
        	fData[0] = 0x02;
        }
    }
    
    public void setWaypointParam(byte v,byte t,byte h) {
        needNormalCmd = true;
        funcPosi = 0x70;
    	
    }
    
    
    public void cleartGpsFunc() {
        needNormalCmd = true;
        // Function 0x68 with payload 0x24.
        funcPosi = 0x68;
        funcData = 0x24;
        fData = new byte[1];
        fData[0] = 0x24;
    }
    

    //Controller
    //--------------------//
    public void setCmd(byte cmd) {
        flag1 = cmd;
    }
    //set Map Channel signal
    public void setChannel1(int channel1, double speed) {
        // Converted through AppUtils.changeXonSpeedB; the byte overloads below store the value as
        // given, and every stick frame from packagingRocker reads these channels.
        this.channel1 = AppUtils.changeXonSpeedB(channel1, speed);
    }

    public void setChannel2(int channel2, double speed) {
        this.channel2 = AppUtils.changeXonSpeedB(channel2, speed);
    }

    public void setChannel3(int channel3, double speed) {
        this.channel3 = AppUtils.changeXonSpeedB(channel3, speed);
    }

    public void setChannel4(int channel4, double speed) {
        this.channel4 = AppUtils.changeXonSpeedB(channel4, speed);
    }

    public void setChannel1(byte channel1) {
        this.channel1 = channel1;
    }

    public void setChannel2(byte channel2) {
        this.channel2 = channel2;
    }

    public void setChannel3(byte channel3) {
        this.channel3 = channel3;
    }

    public void setChannel4(byte channel4) {
        this.channel4 = channel4;
    }

    public void clearFlag1() {
        byte[] bool = BufChangeHex.getBooleanArray(flag2);
        bool[0] = 0;
        bool[1] = 0;
        bool[2] = 0;
        bool[4] = 0;
        bool[5] = 0;
        bool[6] = 0;
        bool[7] = 0;
        flag1 = BufChangeHex.getByteFromBit((byte) 0,(byte) 0,(byte) 0,bool[3],(byte) 0,(byte) 0,(byte) 0,(byte) 0);
    }

    public void clearFlag2() {
        // Clears entry 7 of the bit array and rebuilds flag2 from it in the same index order, so
        // the other seven entries are kept.
        byte[] bool = BufChangeHex.getBooleanArray(flag2);
        bool[7] = 0;
        flag2 = BufChangeHex.getByteFromBit(bool[0], bool[1], bool[2], bool[3], bool[4], bool[5], bool[6], (byte) 0);
    }

    private int speed = 0; //Speed 0:high speed 1:resistant speed 2:normal speed
    //set the speed
    public void setSpeed(int speed) {
        // Entries 5 and 4 become (0,1) for 0, (1,0) for 1 and (1,1) for 2; any other value is
        // stored in speed but leaves flag2 unchanged.
        byte[] bool = BufChangeHex.getBooleanArray(flag2);
        this.speed = speed;
        switch (speed) {
            case 0:
                bool[5] = 0;
                bool[4] = 1;
                break;
            case 1:
                bool[5] = 1;
                bool[4] = 0;
                break;
            case 2:
                bool[5] = 1;
                bool[4] = 1;
                break;
        }
        flag2 = BufChangeHex.getByteFromBit(bool[0], bool[1], bool[2], bool[3], bool[4], bool[5], bool[6], bool[7]);
    }
    
//--------------------//
    //set the trim data
    private int trim1 = 128;//turn
    private int trim2 = 128;//right/left
    private int trim4 = 128;//forward/backward     
//--------------------//
    public void setTrim1(int trim1) {
        this.trim1 = trim1;
        // Scales the offset from 128 by 0.4 and replaces channel4, including any value set by
        // setChannel4. Example: trim 228 gives 168.0, cast to 0xA8; trim 0 gives 76.8, truncated
        // to 76; trim 128 gives 0x80.
        this.channel4 = (byte) (((trim1 - 128) * 0.4 + 128));
    }

    public void setTrim2(int trim2) {
        this.trim2 = trim2;
        // Same mapping as setTrim1, written into channel1.
        this.channel1 = (byte) (((trim2 - 128) * 0.4 + 128));
    }

    public void setTrim4(int trim4) {
        this.trim4 = trim4;
        // Same mapping as setTrim1, written into channel2.
        this.channel2 = (byte) (((trim4 - 128) * 0.4 + 128));
    }
//--------------------//
    public void initPlane() {

    }
    /**
     * Reads fixed offsets up to index 29, so dataInfo needs at least 30 bytes or
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public void setPlaneData(byte[] dataInfo) {
        // attitude values are little-endian pairs in tenths of a degree
        int rollSpeed1 = BufChangeHex.byteToInt(dataInfo[7], dataInfo[6]);
        int pitchSpeed1 = BufChangeHex.byteToInt(dataInfo[9], dataInfo[8]);
        int yawSpeed1 = BufChangeHex.byteToInt(dataInfo[11], dataInfo[10]);

        byte flag = dataInfo[12];
        // The low nibble of byte 12 goes to planeFlagBit0 and the high nibble to planeFlagBit1.
        mgpsInfo.planeFlagBit0 = (byte)(flag&0xF);
        mgpsInfo.planeFlagBit1 = (byte)((flag>>4)&0xF);

        int distance1 = BufChangeHex.byteToInt(dataInfo[14], dataInfo[13]);
        // Integer division drops the remainder, so raw 1234 becomes 123.
        distance1 = distance1/10;
        // Bytes 15 and 18 are signed Java bytes: raw 0x96 reads as -106, giving -10.6.
        mgpsInfo.speedGpsH = dataInfo[15]/10.0;
        mgpsInfo.heigthGps = BufChangeHex.convertTwoSignInt(dataInfo[16],dataInfo[17])/10.0;
        mgpsInfo.speedGpsV = dataInfo[18]/10.0;
        // The low 6 bits of byte 19 give planeGpsNum, range 0-63.
        mgpsInfo.planeGpsNum = (byte)((dataInfo[19])&0x3F);
        byte[] bytes = BufChangeHex.getBooleanArray(dataInfo[19]);
        mgpsInfo.IsLowVtg1 = bytes[1];
        mgpsInfo.IsLowVtg2 = bytes[0];
        Dbug.i("RX\u534f\u8bae", "mgpsInfo.IsLowVtg1 = "+mgpsInfo.IsLowVtg1);
        Dbug.i("RX\u534f\u8bae", "mgpsInfo.IsLowVtg2 = "+mgpsInfo.IsLowVtg2);
        byte[] topBin =  BufChangeHex.getBooleanArray(dataInfo[20]);
        // planeGpsFine is recomputed only when byte 20 differs from the last stored value, so a
        // repeated byte keeps the previous flag.
        if(mgpsInfo.locationGpsBaseData != dataInfo[20]){
        	mgpsInfo.locationGpsBaseData = dataInfo[20];
            if(topBin[1] == 1){
            	mgpsInfo.planeGpsFine = true;
            }else{
            	mgpsInfo.planeGpsFine = false;
            }
        }
        
        int lat = (int) BufChangeHex.convertFoutUnsignLong(dataInfo[21],dataInfo[22],dataInfo[23],dataInfo[24]);
        int lon = (int) BufChangeHex.convertFoutUnsignLong(dataInfo[25],dataInfo[26],dataInfo[27],dataInfo[28]);
        mgpsInfo.planeBatVal = dataInfo[29];
        Dbug.i("RX\u534f\u8bae", "data[20] = "+BufChangeHex.toHex(topBin));
        // Coordinates are scaled by 10^7, so raw 225000000 becomes 22.5.
        mgpsInfo.latitudePlane = lat / 10000000.0;
        mgpsInfo.longitudePlane = lon / 10000000.0;

        // Raw values above 1800 (half of 3600 tenths) count as negative, and integer division
        // leaves whole degrees. For yaw, raw 900 gives 360 - 90 = 270 and raw 65000 gives (65535 -
        // 65000) / 10 = 53.
        mgpsInfo.yawGps = (yawSpeed1 > (360 * 10 / 2) ? (65535 - yawSpeed1) / 10 : 360 - yawSpeed1 / 10);
        // Raw 65000 gives -(535) / 10 = -53 and raw 450 gives 45; pitch follows the same rule.
        mgpsInfo.rollGps = (rollSpeed1 > (360 * 10 / 2) ? -(65535 - rollSpeed1) / 10 : rollSpeed1 / 10);
        mgpsInfo.pitchGps = (pitchSpeed1 > (360 * 10 / 2) ? -(65535 - pitchSpeed1) / 10 : pitchSpeed1 / 10);
        
        mgpsInfo.distanceGps = distance1;
    }







    /**
     * XORs len bytes from start. Frames with id 0x64, and all frames while verify is false, use
     * plain XOR; otherwise each byte is also XORed with the low 8 bits of rxID0 + rxID1 - rxID2 -
     * rxID3. Because that key enters once per byte, an even len cancels it: the 4-byte span of an
     * 8-byte frame yields plain XOR, while the 7-byte stick span yields plain XOR ^ key.
     */
    private byte getChecksum(byte[] dataInfo, int start, int len) {
        byte checksum = 0;
        if (dataInfo[3] == 0x64) {
            for (int i = 0; i < len; i++) {
                checksum = (byte) (checksum ^ (dataInfo[start + i] & 0xff));
            }
        }
        else if (! verify) {//Whether to verify the identification
            for (int i = 0; i < len; i++) {
                checksum = (byte) (checksum ^ (dataInfo[start + i] & 0xff));
            }
        }else {
            for (int i = 0; i < len; i++) {
                checksum = (byte) (checksum ^ (dataInfo[start + i] & 0xff) ^ (rxID0 + rxID1 - rxID2 - rxID3));
            }
        }
        return checksum;
    }
    

    public int length() {
        return PKG_LEN;
    }

    private static final int PKG_LEN = 13;

}
