/*
 * Checks NtpTimeClient against NtpResponder on the local port. A server ahead must give the
 * correct offset, bad hosts must give error 204, and a query with no matching reply must give
 * error 203 with its results cleared. try-with-resources closes each responder before the next one
 * binds the same port.
 */
package com.velvetec.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NtpTimeClientTest {
    private static final long AHEAD = 5000;

    @Test
    public void measuresTheOffsetOfAServerAhead() throws Exception {
        NtpTimeClient client = new NtpTimeClient();
        try (NtpResponder responder = new NtpResponder(AHEAD, true)) {
            // Arguments are host, timeout in milliseconds and trace id; true means the query
            // succeeded.
            assertTrue(client.requestTime("127.0.0.1", 2000, "trace"));
        }
        // Offset and network time are read from the client's onBind holder.
        assertEquals(AHEAD, client.helper.getOffset(), 500);
        assertEquals(System.currentTimeMillis() + AHEAD, client.helper.getNetworkTime(), 1000);
    }

    @Test
    public void rejectsBadHostsWith204() throws Exception {
        // A name that cannot resolve, a string that is not a host name, and null must all fail
        // with 204.
        for (String host : new String[]{"no-such-host.invalid", "not a host!", null}) {
            NtpTimeClient client = new NtpTimeClient();
            assertFalse(host, client.requestTime(host, 500, "trace"));
            assertEquals(host, 204, errorCode(client));
        }
    }

    @Test
    public void reportsASilentServerWith203AndDropsTheLastResults() throws Exception {
        NtpTimeClient client = new NtpTimeClient();
        try (NtpResponder responder = new NtpResponder(AHEAD, true)) {
            assertTrue(client.requestTime("127.0.0.1", 2000, "trace"));
        }
        try (NtpResponder responder = new NtpResponder(AHEAD, false)) {
            // The responder is bound but silent, so the 300 ms timeout runs out, and the 5000 ms
            // offset from the first query must be gone afterwards.
            assertFalse(client.requestTime("127.0.0.1", 300, "trace"));
        }
        assertEquals(203, errorCode(client));
        assertEquals(0, client.helper.getOffset());
    }

    @Test
    public void takesNoReplyThatIsNotToItsRequest() throws Exception {
        NtpTimeClient client = new NtpTimeClient();
        try (NtpResponder responder = new NtpResponder(AHEAD, true, false)) {
            // These replies do not echo the request's transmit time, so the client must refuse
            // them and end as if no reply had come.
            assertFalse(client.requestTime("127.0.0.1", 2000, "trace"));
        }
        assertEquals(203, errorCode(client));
        assertEquals(0, client.helper.getOffset());
    }

    private static int errorCode(NtpTimeClient client) throws Exception {
        // onBind has no getter for errorCode, so it is read by reflection.
        Field errorCode = onBind.class.getDeclaredField("errorCode");
        errorCode.setAccessible(true);
        return errorCode.getInt(client.helper);
    }
}
