/*
 * Holds the settings for SSL connections: protocol version switches, cipher suite codes parsed
 * from names, timeouts per level in milliseconds, and an ordered list of KeyRing handlers.
 * findItem and attach walk the handlers to find a local key entry or to judge a peer chain. Along
 * the way they call protected hook methods whose defaults here return fixed answers, so a subclass
 * changes policy by overriding them. Adding a handler sets changed, which lets findItem repeat its
 * search. clone copies the timeouts and handlers arrays so that a copy's handler list and timeouts
 * can change independently.
 */
package com.ibm.sslite;

import java.util.StringTokenizer;

/**
 * This class contains the options that can be specified.
 */

public class SslOptions implements Cloneable
{
    /**
     * Returned directly by getProtocolNames, so callers share this array.
     */
    static final String[] names =                 { decode("")         };
    static final byte[] nullCompression = { 0 };
    /**
     * Parallel to codeNames: codeNames[i] names codes[i], and both nameOf and parseNames rely on
     * that pairing.
     */
    static final short[] codes =  { };
    static String[] codeNames;
    static {
    // With a null checkAgainst, parseNames returns a String[] of the whitespace-separated tokens.
    codeNames = (String[]) parseNames(decode(""), null, false);
    }
    /**
     * Ranges in seconds for each level. The upper bound Integer.MAX_VALUE / 1000 (2147483) keeps
     * seconds * 1000 within int, since 2147483000 is below 2147483647.
     */
    private static final int[][] timeoutRanges = { { 0, Integer.MAX_VALUE / 1000 },
            { 0, Integer.MAX_VALUE / 1000 }, { 0, Integer.MAX_VALUE / 1000 } };
    public static final String label = decode("");
    public static final int levelNone  = 0;
    public static final int levelLow   = 1;
    public static final int levelHigh  = 2;

    // flags
    public boolean complexEnabled;
    public boolean debug;
    public boolean strict;
    public boolean ready;
    public boolean check;
    public boolean enabled = true;
    public boolean verify;
    public int flags;
    public boolean allowV2 = true;
    public boolean allowV3 = true;
    public boolean allowTls = true;

    int id;
    /**
     * Set by addHandler and cleared at the start of each findItem pass. If a handler is added
     * during a pass, for example by createItem, the search runs again.
     */
    boolean changed;

    /**
     * Ids start at 0 and are assigned in construction order; the static synchronized method keeps
     * two constructors from getting the same id.
     */
    private static int idCounter;
    private static synchronized int nextId() {
        return (idCounter++);
    }

    /**
     * Milliseconds indexed by level: none is 0, levelLow is 3600000 (one hour) and levelHigh is
     * 120000 (two minutes).
     */
    int[] timeouts = { 0, 3600000, 120000 };
    /**
     * Starts out as the shared codes array; setCipherNames replaces the reference rather than
     * writing into it.
     */
    short[] cipherCodes = codes;
    byte[] compressionMethods = nullCompression;
    /**
     * Only the first handlerCount slots are live; addHandler grows the array by two when it fills.
     */
    KeyRing[] handlers;
    int handlerCount;

    public static final int version = 322;
    public static final String defaultLabel = Crypto.DEFAULT_LABEL;

    /**
     * With checkAgainst null, returns the tokens as a String[]. Otherwise each token is matched to
     * checkAgainst, and the code at the same index is collected into a short[] cut down to the
     * codes kept.
     */
    static final Object parseNames(String names, String[] checkAgainst, boolean defaultMode) {

        StringTokenizer tok = new StringTokenizer(names);
        int count = 0;

        if ((count = tok.countTokens()) > 0) {
            String[] nameBuf = null;
            short[] codeBuf = null;

            if (checkAgainst == null) {
                nameBuf = new String[count];
            } else {
                codeBuf = new short[count];
            }

            int k = 0;
            for (int i = 0; i < count; i++) {
                names = tok.nextToken();

                if (checkAgainst != null) {
                    // A token with one masked prefix has its first three characters replaced by
                    // another masked string before matching.
                    if (names.startsWith(decode("")))
                        names = new StringBuffer().append(decode("")).append(names.substring(3)).toString();
                    int j;
                    for (j = 0; j < checkAgainst.length; j++) {
                        if (names.equals(checkAgainst[j])) {
                            codeBuf[k] = codes[j];
                            // keep the code only if it is not already listed
                            int d;
                            for (d = k; --d > 0;)
                                if (codeBuf[d] == codeBuf[k])
                                    break;
                            if (d <= 0)
                                k++;
                            break;
                        }
                    }
                    // An unknown token fails the whole call, so setCipherNames leaves the old
                    // codes in place.
                    if (j == checkAgainst.length)
                        throw new SslStateException(SslStateException.STATE_CODE_1); // unknown name
                } else {
                    nameBuf[i] = names;
                }
            }

            if (checkAgainst == null) {
                return nameBuf;
            } else {
                // Trimming happens only when duplicates were dropped; for example, two distinct
                // known tokens give k = 2 and no copy.
                if (k < count) {
                    short[] temp;
                    System.arraycopy(codeBuf, 0, temp = new short[k], 0, k);
                    codeBuf = temp;
                }
                return codeBuf;
            }
        } else {
            // An empty or whitespace-only string gives an empty array of the type that mode
            // returns.
            return (checkAgainst == null) ? (Object) new String[0] : new short[0];
        }
    }

    /**
     * A linear search over codes; a code not found returns a fixed masked fallback name.
     */
    static final String nameOf(short code) {

        int i = 0;

        if (codes.length > 0) do {
            if (code == codes[i])
                return codeNames[i];
        } while (++i < codes.length);

        return (decode(""));
    }

    public static String getCipherSuiteName(int id) {
        // Only the low 16 bits are used, so 0x10005 is looked up as 5.
        return nameOf((short) id);
    }

    protected void onUpdate(Object correlator, long n) {
    }

    protected boolean allowAccess(Object correlator) {
        return (true);
    }

    protected boolean allowOpen(Object correlator, SessionKey s) {
        return (true);
    }

    protected boolean allowOpenWith(Object correlator, SessionKey s, byte[] certHash) {
        return (true);
    }

    protected boolean allowUse(Object correlator, SslDataStream peerChain) {
        // Refuses by default any peer chain that no handler recognises.
        return (false);
    }

    protected boolean allowRelease(Object correlator, SslDataStream peerChain) {
        return (true);
    }

    protected boolean onFailure(Object correlator, SslDataStream peerChain, SslDataStream y,
            SslStateException e) {
        return (false);
    }

    protected boolean shouldRetry(Object correlator) {
        return (false);
    }

    protected SslDataStream pickOne(Object correlator, SslDataStream[] candidates) {
        // Takes the first candidate by default; findItem calls it only with the non-null list it
        // built.
        return (candidates[0]);
    }

    protected SslDataStream createItem(Object correlator, byte[] caNames, int offset, int length, int keyType,
            boolean waitBind) {
        return (null);
    }

    /**
     * The first handler that contains the chain has each certificate verified, and a failure or
     * expiry goes to onFailure, which may return true to ignore it. STATE_CODE_2 is thrown
     * regardless of onFailure. allowRelease then decides. When no handler contains the chain, only
     * the leaf's expiry is checked and allowUse decides.
     */
    protected synchronized boolean attach(Object correlator, SslDataStream peerChain, boolean serverSide)
            throws SslStateException {

        for (int i = 0; i < handlerCount; i++)
            if (handlers[i].contains(peerChain, serverSide)) {
                SslDataStream y = peerChain;

                do {
                    try {
                        y.verify(true);
                    } catch (SslStateException t) {
                        if ((t.reason == SslStateException.STATE_CODE_2)
                                || !onFailure(correlator, peerChain, y, t)) {
                            throw (t);
                        }
                    }

                    SslStateException e;
                    // The expiry exception is built only when the certificate has expired, so the
                    // same instance is passed to onFailure and thrown.
                    if (y.isExpired() && !onFailure(correlator, peerChain, y, e = new SslStateException(SslStateException.STATE_CODE_16))) {
                        throw (e);
                    }
                } while ((y.issuer != y) && ((y = y.issuer) != null));

                return (allowRelease(correlator, peerChain));
            }

        SslStateException e;
        if (peerChain.isExpired() && !onFailure(correlator, peerChain, peerChain, e = new SslStateException(SslStateException.STATE_CODE_16))) {
            throw (e);
        }

        return (allowUse(correlator, peerChain));
    }

    /**
     * When ready is set, results from findAll on every handler are concatenated and passed to
     * pickOne. Otherwise the first non-null find result wins. Exceptions from a handler are
     * ignored, so the remaining handlers are still asked. If nothing is found, createItem is
     * tried, and the pass repeats while changed was set during it.
     */
    protected synchronized SslDataStream findItem(Object correlator, byte[] caNames, int offset, int length, 
                                                  int type, boolean waitBind) {

        SslDataStream[] items = null;
        SslDataStream[] found;
        SslDataStream item;

        do {
            changed = false;

            for (int i = 0; i < handlerCount; i++) {

                try {
                    if (ready) {
                        // The final argument is true exactly when no CA names were given.
                        if ((found = handlers[i].findAll(caNames, offset, length, type, (caNames == null))) != null) {
                            if (items == null) {
                                items = found;
                            } else {
                                SslDataStream[] temp;
                                int size = items.length;
                                System.arraycopy(items, 0, temp = new SslDataStream[size + found.length], 0, size);
                                System.arraycopy(found, 0, items = temp, size, found.length);
                            }
                        }
                    } else {
                        if ((item = handlers[i].find(type, waitBind, (caNames == null))) != null) {
                            return (item);
                        }
                    }
                } catch (Exception e) {
                }
            }

            if (items != null)
                return (pickOne(correlator, items));

            if ((item = createItem(correlator, caNames, offset, length, type, waitBind)) != null)
                return (item);
        } while (changed);
        return (null);
    }

    public SslOptions() {
        // Crypto is initialised before anything else; the handler array starts with room for two
        // entries.
        Crypto.initialize(null, new byte[0], 0, 0);
        handlers = new KeyRing[2];
        this.id = nextId();
    }

    public synchronized String[] getCipherNames() {
        String[] names = new String[cipherCodes.length];
        for (int i = 0; i < cipherCodes.length; i++) {
            names[i] = nameOf(cipherCodes[i]);
        }
        return (names);
    }

    public synchronized String[] getCompressionNames() {
        return null;
    }

    public synchronized void setCipherNames(String cipherNames)
            throws SslStateException {
        // The assignment happens only after parsing succeeds, so a bad name list leaves
        // cipherCodes unchanged.
        cipherCodes = (short[]) parseNames(cipherNames, codeNames, false);
    }

    public synchronized String[] getProtocolNames() {
        return names;
    }

    /**
     * The level must index timeouts (0 to 2) and seconds must lie in that level's range, so
     * negative values are rejected. For example, setTimeout(2, 300) stores 300000.
     */
    public synchronized void setTimeout(int level, int seconds)
            throws SslStateException {

        if ((level < levelNone) || (level >= timeouts.length)
                || (seconds < timeoutRanges[level][0])
                || (seconds > timeoutRanges[level][1])) {
            throw new SslStateException(SslStateException.STATE_CODE_1);
        } else {
            timeouts[level] = seconds * 1000;
        }
    }

    public synchronized int getTimeout(int level) {
        if ((level < levelNone) || (level >= timeouts.length)) {
            throw new SslStateException(SslStateException.STATE_CODE_1);
        }
        // Values stored by setTimeout are multiples of 1000, so this division gives back exactly
        // the seconds that were set.
        return (timeouts[level] / 1000);
    }

    /**
     * Identity comparison prevents adding the same handler twice, but the handler's 32-byte seed
     * is fed to Crypto even when it is already present. changed is set even for a null handler.
     */
    public synchronized void addHandler(KeyRing handler) {

        byte[] bytes;
        int i = 0;

        if (handler != null) {
            while ((i < handlerCount) && (handler != handlers[i]))
                i++;

            if (i == handlerCount) {
                if (handlers.length == handlerCount) {
                    KeyRing[] temp;
                    // Grows by two; for example, a full array of 2 becomes 4.
                    System.arraycopy(handlers, 0, temp = new KeyRing[i + 2], 0, i);
                    handlers = temp;
                }

                handlers[handlerCount++] = handler;
            }

            if ((bytes = handler.getSeed(32)) != null) {
                Crypto.seed(null, bytes, 0, 32);
            }
        }
        changed = true;
    }

    public synchronized void removeHandler(KeyRing handler) {

        int i = 0;

        if (handler != null) {
            for (; i < handlerCount; i++) {
                if (handler == handlers[i]) {
                    // The count drops before the comparison, so removing the last entry needs no
                    // copy. Example: with 3 entries, removing index 1 makes the count 2 and copies
                    // one entry from index 2 to index 1.
                    if (i != --handlerCount) {
                        System.arraycopy(handlers, i + 1, handlers, i, handlerCount - i);
                    }
                    return;
                }
            }
        }

        // A null handler, or one not in the list, raises STATE_CODE_1.
        throw new SslStateException(SslStateException.STATE_CODE_1);
    }

    public Object clone() throws CloneNotSupportedException {
        SslOptions x = (SslOptions) super.clone();
        x.timeouts = timeouts.clone();
        // The remaining fields are shared with the original, including cipherCodes; that is
        // harmless because setCipherNames replaces the array instead of modifying it.
        x.handlers = handlers.clone();
        return (x);
    }

    // highest enabled protocol version
    public final int getMode() {
        // Example: allowTls false and allowV3 true give 0x0300 whatever allowV2 is; all three
        // false give 0.
        return (this.allowTls ? 0x0301 : (this.allowV3 ? 0x0300 : (this.allowV2 ? 0x0200 : 0x0000)));
    }

    // undoes the XOR masking of embedded strings
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        if (length == 0) return s;
        do {
            int key;
            switch (i % 5) {
                case 0: key = 3; break;
                case 1: key = 41; break;
                case 2: key = 57; break;
                case 3: key = 119; break;
                default: key = 88; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars);
    }

}
