package secondble;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's second BLE chip and its system service, which are hardware and not
 * available off the device. It speaks the UART frame protocol of Util's SEC_BLE_* frames
 * (11 CMD LEN payload CRC 99): it keeps the payload that each set frame writes and answers the
 * read frames from it.
 */
public class SecondBleService {
    private static final int START = 0x11;
    private static final int END = 0x99;

    /** Read command -> the set command whose payload it answers with. */
    private static final Map<Integer, Integer> READ_OF = new HashMap<>();

    static {
        READ_OF.put(0x08, 0x07); // Tx power level
        READ_OF.put(0x04, 0x0D); // model number
        READ_OF.put(0x0C, 0x0B); // Tx power
    }

    private final Map<Integer, byte[]> mStored = new HashMap<>();
    private byte[] mResponse;
    private boolean mUartOpen;
    private int mPowerStatus;
    private int mDfuStatus;

    public SecondBleService() {
        mStored.put(0x07, new byte[]{0x08});
        mStored.put(0x0B, new byte[]{(byte) 0xC3});
        mStored.put(0x0D, new byte[0]);
    }

    public void setDfuStatus(int status) {
        mDfuStatus = status;
    }

    public void setPowerStatus(int status) {
        mPowerStatus = status;
    }

    public void openUart() {
        mUartOpen = true;
    }

    public void closeUart() {
        mUartOpen = false;
    }

    public void sendRequest(byte[] request) {
        mResponse = null;
        if (!mUartOpen || mPowerStatus != 1 || mDfuStatus != 0 || request == null || request.length < 5
                || (request[0] & 0xFF) != START || (request[request.length - 1] & 0xFF) != END) {
            return;
        }
        int command = request[1] & 0xFF;
        int length = request[2] & 0xFF;
        if (request.length != length + 5) {
            return;
        }
        byte[] payload = new byte[length];
        System.arraycopy(request, 3, payload, 0, length);
        Integer setCommand = READ_OF.get(command);
        if (setCommand != null) {
            mResponse = frame(command, mStored.get(setCommand));
        } else {
            mStored.put(command, payload);
            mResponse = frame(command, new byte[0]);
        }
    }

    public byte[] getResponse() {
        return mResponse;
    }

    private static byte[] frame(int command, byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        int crc = command ^ payload.length;
        frame[0] = (byte) START;
        frame[1] = (byte) command;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = payload[i];
            crc ^= payload[i] & 0xFF;
        }
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) END;
        return frame;
    }
}
