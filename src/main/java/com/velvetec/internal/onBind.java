/*
 * Mutable record of one time query, written field by field through overloaded setters and read
 * back only through getOffset, getNetworkTime and getResponseTicks. The static BuildConfig acts on
 * a holder passed in args[0], either wiping every field or setting the offset, so one instance can
 * be reused across queries.
 */
package com.velvetec.internal;

/**
 * Holds the results of one NtpTimeClient query: the host and trace id it was made with, its
 * times, and its error code and failure when it failed.
 */
public final class onBind {
   private String host;
   private String traceId;
   private long requestTicks;
   private long responseTicks;
   private long networkTime;
   private long roundTripTime;
   private long offset;
   /**
    * No getter reads this field; code outside the class reaches it only by reflection.
    */
   private int errorCode;
   private Exception failure;

   /**
    * The holder's other work, chosen by the sum of the two ints: 0 clears the holder's previous
    * results, 2 stores the clock offset args[1]. args[0] is the holder.
    */
   public static void BuildConfig(Object[] args, int first, int second, int hash) {
      onBind helper = (onBind) args[0];
      // Any sum other than 0 or 2, such as 1, leaves the holder untouched.
      switch (first + second) {
         // The wipe also resets errorCode to 0 and failure to null, so a reused holder shows no
         // stale error, and getOffset reads 0 until a new offset is stored.
         case 0:
            helper.host = null;
            helper.traceId = null;
            helper.requestTicks = 0;
            helper.responseTicks = 0;
            helper.networkTime = 0;
            helper.roundTripTime = 0;
            helper.offset = 0;
            helper.errorCode = 0;
            helper.failure = null;
            break;
         case 2:
            // args[1] must be a boxed Long: an Integer throws ClassCastException, and null throws
            // NullPointerException on unboxing.
            helper.offset = (Long) args[1];
            break;
      }
   }

   public void BuildConfig(String host) {
      this.host = host;
   }

   public void valueOf(String traceId) {
      this.traceId = traceId;
   }

   public void e1(long requestTicks) {
      this.requestTicks = requestTicks;
   }

   public void values(long networkTime) {
      this.networkTime = networkTime;
   }

   /**
    * The argument's static type picks the field among these same-named overloads: BuildConfig("a")
    * sets host, while BuildConfig(5L) or an int such as BuildConfig(5) sets responseTicks.
    */
   public void BuildConfig(long responseTicks) {
      this.responseTicks = responseTicks;
   }

   public void BoundaryCalculationWorker(long roundTripTime) {
      this.roundTripTime = roundTripTime;
   }

   /**
    * BoundaryCalculationWorker(5) with an int sets errorCode, while BoundaryCalculationWorker(5L)
    * sets roundTripTime, so a round trip held in an int must be widened to long first.
    */
   public void BoundaryCalculationWorker(int errorCode) {
      this.errorCode = errorCode;
   }

   public void BoundaryCalculationWorker(Exception failure) {
      this.failure = failure;
   }

   /**
    * The clock offset in milliseconds: how far the server's clock is ahead of this device's.
    */
   public long getOffset() {
      return offset;
   }

   /**
    * The network time, in milliseconds since the Unix epoch, when the response came.
    */
   public long getNetworkTime() {
      return networkTime;
   }

   /**
    * SystemClock.elapsedRealtime() when the response came.
    */
   public long getResponseTicks() {
      return responseTicks;
   }
}
