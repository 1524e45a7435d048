package com.Renrivo.android.NTPLibrary;

import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * An SNTP client (RFC 4330): asks the time server set by {@link #setHost}/{@link #setPort} and keeps how far the
 * device's clock is off.
 */
public class NTPManager {
    private static final String TAG = NTPManager.class.getName();

    /** Where the last {@link #getTime()} took the time from: the server, or the device's clock when the server failed. */
    public enum NTPSTATE { SERVER, LOCAL }

    /** The result of the last query. */
    public static class NTPModel {
        private long m_diff;

        /** Seconds to add to the device's clock to get the server's time. */
        public long getDiff() {
            return m_diff;
        }
    }

    private static final int TIMEOUT_MS = 5000;
    /** Seconds from 1900 (NTP's era) to 1970 (Unix time). */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    /**
     * Created lazily by getInstance, so host, port and the last diff are shared by every caller.
     */
    private static NTPManager INSTANCE;

    private String m_host;
    /**
     * 123 is the standard NTP port; setPort overrides it.
     */
    private int m_port = 123;
    private final NTPModel m_model = new NTPModel();

    public static synchronized NTPManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NTPManager();
        }
        return INSTANCE;
    }

    public void setHost(String host) {
        m_host = host;
    }

    public void setPort(int port) {
        m_port = port;
    }

    public NTPModel getModel() {
        return m_model;
    }

    /**
     * Queries the server (blocking: call it off the main thread). On an answer the model's diff is updated.
     */
    public NTPSTATE getTime() {
        try (DatagramSocket socket = new DatagramSocket()) {
            // The timeout bounds only the wait in receive; a timeout throws and getTime returns
            // LOCAL.
            socket.setSoTimeout(TIMEOUT_MS);
            socket.connect(InetAddress.getByName(m_host), m_port);

            // 48 bytes is an NTP packet without extension fields, both for the request and the
            // answer.
            byte[] buffer = new byte[48];
            buffer[0] = 0x1B; // LI 0, version 3, mode 3 (client)
            long requestTime = System.currentTimeMillis();
            // The client's send time goes into the transmit field at offset 40.
            writeTimestamp(buffer, 40, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length));

            DatagramPacket response = new DatagramPacket(new byte[48], 48);
            socket.receive(response);
            // Taken right after receive, so the local wait counts in the round trip and not in the
            // offset.
            long responseTime = System.currentTimeMillis();
            byte[] data = response.getData();

            // The mode is the low three bits of the first byte; 4 means a server's answer.
            int mode = data[0] & 0x7;
            // A short packet, a wrong mode or an unset transmit time is rejected, and the model
            // keeps its previous diff.
            if (response.getLength() < 48 || mode != 4 || readTimestamp(data, 40) == 0) {
                Log.e(TAG, "Invalid NTP answer", new LogData().add("mode", mode));
                return NTPSTATE.LOCAL;
            }
            long receiveTime = readTimestamp(data, 32);
            long transmitTime = readTimestamp(data, 40);
            // Standard SNTP offset. Example: request 1000, receive 1600, transmit 1610, response
            // 1210 gives (600 + 400) / 2 = 500 ms.
            long offsetMs = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            // Rounded to whole seconds: 500 ms gives 1, and -500 ms gives 0, since Math.round
            // rounds halves up.
            m_model.m_diff = Math.round(offsetMs / 1000d);
            Log.v(TAG, "getTime", new LogData().add("host", m_host).add("diff", m_model.m_diff));
            return NTPSTATE.SERVER;
        } catch (Exception e) {
            Log.e(TAG, e, "NTP query failed", new LogData().add("host", m_host).add("port", m_port));
            return NTPSTATE.LOCAL;
        }
    }

    /** An NTP timestamp (seconds since 1900 and a 32-bit fraction) as Unix milliseconds. */
    static long readTimestamp(byte[] data, int offset) {
        long seconds = readUnsigned32(data, offset);
        long fraction = readUnsigned32(data, offset + 4);
        // An all-zero timestamp means the field is unset, so it maps to 0 and not to a time in
        // 1900.
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        // The 32-bit fraction becomes milliseconds by multiplying by 1000 and shifting right by
        // 32. Example: 0x80000000 gives 500 ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000L >>> 32);
    }

    /** Unix milliseconds as an NTP timestamp. */
    static void writeTimestamp(byte[] data, int offset, long timeMs) {
        long seconds = timeMs / 1000 + OFFSET_1900_TO_1970;
        // The milliseconds become a 32-bit fraction. Example: 1500 ms gives 1 s and a fraction of
        // 500 * 2^32 / 1000 = 0x80000000.
        long fraction = (timeMs % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            // Big-endian, as NTP sends it; the byte cast keeps only the low 8 bits of each shift.
            data[offset + i] = (byte) (seconds >>> (24 - 8 * i));
            data[offset + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }

    private static long readUnsigned32(byte[] data, int offset) {
        // The & 0xFFL stops negative bytes from sign-extending, so the result stays in 0..2^32-1.
        return ((data[offset] & 0xFFL) << 24) | ((data[offset + 1] & 0xFFL) << 16)
                | ((data[offset + 2] & 0xFFL) << 8) | (data[offset + 3] & 0xFFL);
    }
}
