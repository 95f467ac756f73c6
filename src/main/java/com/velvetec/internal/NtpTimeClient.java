package com.velvetec.internal;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Simple SNTP client that queries a single time host and reports the clock offset and round trip time.
 *
 * Existing security issue(s):
 * 1. no mechanism to authenticate the server - using SNTP without message authentication code
 */
public final class NtpTimeClient {
   private static final long NTP_MULTIPLIER = 1000L;
   /**
    * Fixed header size; the same buffer is reused for both the request and the response.
    */
   private static final int NTP_PACKET_SIZE = 48;

   private static final int NTP_PORT = 123;
   private static final int NTP_MODE_CLIENT = 3;
   private static final int NTP_VERSION = 3;

   private static final int INDEX_VERSION = 0;

   /**
    * Each timestamp field is 8 bytes: 32-bit seconds followed by a 32-bit fraction.
    */
   private static final int INDEX_TRANSMIT_TIME = 40;

   private static final int INDEX_ORIGINATE_TIME = 24;
   private static final int INDEX_RECEIVE_TIME = 32;

   // seconds between the NTP epoch (1900) and the Unix epoch (1970)
   private static final long OFFSET_1900_TO_1970 = 2208988800L;

   public final onBind helper = new onBind();

   /**
    * Sends an NTP request to the given host and reports the results to the helper
    * @param ntpHost time server host
    * @param timeout socket timeout in milliseconds
    * @param traceId trace id handed to the helper
    * @return true if success
    */
   public boolean requestTime(String ntpHost, int timeout, String traceId) {
      onBind helper = this.helper;
      // static helper call with the helper instance as argument
      Object[] helperArgs = new Object[1];
      helperArgs[0] = helper;
      onBind.BuildConfig(helperArgs, 7420266, -7420266, System.identityHashCode(helper));
      helper.BuildConfig(ntpHost);
      helper.valueOf(traceId);
      DatagramSocket socket = null;
      try {
         // validate the host through a reflectively resolved check
         boolean validHost;
         try {
            Object cachedMethod = valueOf.valueOf(-1237218615);
            Method checkHost = (Method) (cachedMethod == null
                ? valueOf.e1((ViewConfiguration.getWindowTouchSlop() >> 8) + 13552,
                    61 - View.resolveSize(0, 0), (char) View.combineMeasuredStates(0, 0), 48413837, false,
                    "Error", new Class[]{String.class})
                : cachedMethod);
            validHost = (Boolean) checkHost.invoke(null, ntpHost);
         } catch (Throwable t) {
            // rethrow the real cause of a reflective call failure
            Throwable cause = t.getCause();
            // The unwrapped cause is thrown, so an IllegalArgumentException from the check still
            // maps to 204 below.
            throw NtpTimeClient.<RuntimeException>sneakyThrow(cause != null ? cause : t);
         }
         if (!validHost)
            throw new IllegalArgumentException("SntpClient - Invalid NTP host");
         socket = new DatagramSocket();
         socket.setSoTimeout(timeout);
         InetAddress address = InetAddress.getByName(ntpHost);

         byte[] buffer = new byte[NTP_PACKET_SIZE];
         // The first byte becomes 3 | (3 << 3) = 27 (0x1B).
         DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);
         // set mode = 3 (client) and version = 3
         // mode is in low 3 bits of first byte
         // version is in bits 3-5 of first byte
         buffer[INDEX_VERSION] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

         // Wall time goes into the packet. Elapsed realtime is monotonic and measures the round
         // trip, so a clock change mid-request cannot skew it.
         long requestTime = System.currentTimeMillis();
         long requestElapsedTime = SystemClock.elapsedRealtime();

         // Get current time and write it to the request packet
         writeTimeStamp(buffer, INDEX_TRANSMIT_TIME, requestTime);
         byte[] requestStamp = Arrays.copyOfRange(buffer, INDEX_TRANSMIT_TIME, INDEX_TRANSMIT_TIME + 8);
         socket.send(request);

         // receive request
         DatagramPacket response = new DatagramPacket(buffer, buffer.length);
         // Blocks for at most timeout ms. A timeout throws and is reported as 203.
         socket.receive(response);
         // Only the host's reply to this request counts: it echoes the request's transmit time.
         if (!address.equals(response.getAddress()) || !Arrays.equals(requestStamp,
             Arrays.copyOfRange(buffer, INDEX_ORIGINATE_TIME, INDEX_ORIGINATE_TIME + 8)))
            throw new IOException("SntpClient - reply is not to this request");
         long responseTicks = SystemClock.elapsedRealtime();
         long responseTime = requestTime + (responseTicks - requestElapsedTime);
         // extract the results
         long originateTime = readTimeStamp(buffer, INDEX_ORIGINATE_TIME);     // T0
         // T3 is responseTime, derived from the request wall time plus the monotonic delta.
         long receiveTime = readTimeStamp(buffer, INDEX_RECEIVE_TIME);   // T1
         long transmitTime = readTimeStamp(buffer, INDEX_TRANSMIT_TIME);  // T2
         // Example: 120 ms elapsed locally, 20 ms spent inside the server, gives a round trip of
         // 100.
         long roundTripTime = responseTicks - requestElapsedTime - (transmitTime - receiveTime);

         // Example: T0=1000, T1=1600, T2=1610, T3=1110 gives ((600) + (500)) / 2 = 550 ms ahead.
         long timeOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

         helper.e1(requestElapsedTime);
         Object[] offsetArgs = new Object[2];
         offsetArgs[0] = helper;
         offsetArgs[1] = timeOffset;
         onBind.BuildConfig(offsetArgs, -703981026, 703981028, System.identityHashCode(helper));
         helper.values(responseTime + timeOffset);
         helper.BuildConfig(responseTicks);
         helper.BoundaryCalculationWorker(roundTripTime);

         return true;

      } catch (Exception e) {
         // 204 marks a rejected or unresolvable host; every other failure, including a timeout, is
         // 203.
         if (e instanceof IllegalArgumentException || e instanceof UnknownHostException) {
            helper.BoundaryCalculationWorker(204);
         } else {
            helper.BoundaryCalculationWorker(203);
         }
         helper.BoundaryCalculationWorker(e);
         return false;
      } finally {
         // The socket is closed on every path. It is still null if validation failed.
         if (socket != null)
            socket.close();
      }
   }

   /**
    * Reads an unsigned 32 bit big endian number from the given offset in the buffer.
    */
   private long readUnsignedInt(byte[] buffer, int offset) {
      // Java bytes are signed; each one is mapped to 0..255, so 0xF0 (-16) becomes 240.
      byte b1 = buffer[offset];
      byte b2 = buffer[offset + 1];
      byte b3 = buffer[offset + 2];
      byte b4 = buffer[offset + 3];

      // convert signed bytes to unsigned values
      int i1 = ((b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 0x80 : b1);
      int i2 = ((b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 0x80 : b2);
      int i3 = ((b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 0x80 : b3);
      int i4 = ((b4 & 0x80) == 0x80 ? (b4 & 0x7F) + 0x80 : b4);

      // Long shifts keep i1 << 24 positive when i1 >= 128.
      return ((long) i1 << 24) + ((long) i2 << 16) + ((long) i3 << 8) + (long) i4;
   }

   /**
    * Reads the NTP time stamp at the given offset in the buffer and returns it as a system time
    * (milliseconds since January 1, 1970).
    */
   private long readTimeStamp(byte[] buffer, int offset) {
      long seconds = readUnsignedInt(buffer, offset);
      long fraction = readUnsignedInt(buffer, offset + 4);
      // The fraction is in units of 1/2^32 s: 0x80000000 gives 500 ms.
      return ((seconds - OFFSET_1900_TO_1970)
          * NTP_MULTIPLIER)
          + ((fraction * NTP_MULTIPLIER) / 0x100000000L);
   }

   /**
    * Writes system time (milliseconds since January 1, 1970) as an NTP time stamp at the given
    * offset in the buffer
    */
   private void writeTimeStamp(byte[] buffer, int offset, long time) {
      long seconds = time / NTP_MULTIPLIER;
      long milliseconds = time - seconds * NTP_MULTIPLIER;
      seconds += OFFSET_1900_TO_1970;

      // write seconds in big endian format
      buffer[offset++] = (byte)(seconds >> 24);
      buffer[offset++] = (byte)(seconds >> 16);
      buffer[offset++] = (byte)(seconds >> 8);
      buffer[offset++] = (byte)(seconds >> 0);

      // 500 ms gives 0x80000000. Only the top 24 bits are written; the last byte is random in
      // 0..254, below millisecond precision.
      long fraction = milliseconds * 0x100000000L / NTP_MULTIPLIER;
      // write fraction in big endian format
      buffer[offset++] = (byte)(fraction >> 24);
      buffer[offset++] = (byte)(fraction >> 16);
      buffer[offset++] = (byte)(fraction >> 8);
      // low order bits should be random data
      buffer[offset++] = (byte)(Math.random() * 255.0);
   }

   /**
    * Throws any throwable without declaring it.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is erased, so the original checked type is thrown unchanged.
      throw (T) thrown;
   }

}
