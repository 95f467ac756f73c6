/*
 * Keeps reflected methods in a thread-safe map under int keys: e1 looks a method up among
 * valueOf's own declared methods and stores it, and the static valueOf(int) returns what was
 * stored. Error checks host strings against the two patterns.
 */
package com.velvetec.internal;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The cache of members that NtpTimeClient resolves by reflection, and the static methods it
 * resolves.
 */
public final class valueOf {
   private static final Map<Integer, Object> members = new ConcurrentHashMap<>();

   /**
    * Dot-separated labels of letters, digits and inner hyphens, 253 characters at most; this
    * also takes IPv4 addresses.
    */
   private static final Pattern HOST_NAME = Pattern.compile(
       "(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)*"
           + "[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.?");

   /**
    * Three to eight colon-separated groups of up to four hex digits; groups may be empty, so "::1"
    * matches, but a form ending in a dotted IPv4 part does not.
    */
   private static final Pattern IPV6_ADDRESS = Pattern.compile(
       "[0-9A-Fa-f]{0,4}(:[0-9A-Fa-f]{0,4}){2,7}");

   /**
    * The member cached under key, or null.
    */
   public static Object valueOf(int key) {
      // A key never stored by e1 gives null.
      return members.get(key);
   }

   /**
    * Resolves the static method of the given name and parameter types, caches it under key and
    * returns it. The leading arguments name the method's class; it is resolved among this
    * class's own static methods.
    */
   public static Object e1(int first, int second, char third, int key, boolean fourth, String name,
       Class<?>[] parameterTypes) throws NoSuchMethodException {
      // getDeclaredMethod searches only methods declared in valueOf itself, private ones included;
      // an unknown name or parameter list throws NoSuchMethodException and nothing is cached.
      Method method = valueOf.class.getDeclaredMethod(name, parameterTypes);
      // A later call with the same key replaces the earlier method.
      members.put(key, method);
      return method;
   }

   /**
    * The host check: true for a syntactically valid host name or IP address.
    */
   static boolean Error(String host) {
      // matches() needs the whole string to fit, so "not a host!" fails on its spaces; null is
      // rejected before either pattern runs.
      return host != null
          && (HOST_NAME.matcher(host).matches() || IPV6_ADDRESS.matcher(host).matches());
   }
}
