/*
 * Tests how SslOptions checks its input. Timeouts and levels out of range are refused, and a clone
 * keeps its own timeouts. A handler added twice counts once, and cipher name lists accept an empty
 * string but not an unknown name.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SslOptionsTest
{
    @Test
    void timeouts() throws Exception {
        SslOptions options = new SslOptions();
        options.setTimeout(SslOptions.levelLow, 60);
        assertEquals(60, options.getTimeout(SslOptions.levelLow));
        // A negative timeout and Integer.MAX_VALUE are both refused, as are level 3 on set and
        // level -1 on get.
        assertThrows(SslStateException.class, () -> options.setTimeout(SslOptions.levelLow, -1));
        assertThrows(SslStateException.class, () -> options.setTimeout(SslOptions.levelLow, Integer.MAX_VALUE));
        assertThrows(SslStateException.class, () -> options.setTimeout(3, 1));
        assertThrows(SslStateException.class, () -> options.getTimeout(-1));

        // Changing the clone's timeout leaves the original at 60, so the two do not share timeout
        // state.
        SslOptions copy = (SslOptions) options.clone();
        copy.setTimeout(SslOptions.levelLow, 5);
        assertEquals(60, options.getTimeout(SslOptions.levelLow));
        assertEquals(5, copy.getTimeout(SslOptions.levelLow));
    }

    @Test
    void handlers() {
        SslOptions options = new SslOptions();
        KeyRing ring = new KeyRing();
        options.addHandler(ring);
        options.addHandler(ring);
        assertEquals(1, options.handlerCount);
        options.removeHandler(ring);
        assertEquals(0, options.handlerCount);
        assertThrows(SslStateException.class, () -> options.removeHandler(ring));
    }

    @Test
    void emptyNameLists() {
        SslOptions options = new SslOptions();
        options.setCipherNames("");
        assertEquals(0, options.getCipherNames().length);
        assertThrows(SslStateException.class, () -> options.setCipherNames("NO_SUCH_SUITE"));
    }
}
