package com.ibm.sslite;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

/**
 * A ring of certificates: key items with their chains (flag 4) and trusted
 * certificates (flag 1).
 */
public class KeyRing
{
    /**
     * Flag bits. Chain certificates below a key item get flag 0, so neither mask finds them.
     */
    protected static final int TRUSTED = 1;
    protected static final int KEY = 4;

    /**
     * items and flags are parallel lists, and an item's index is the same in both.
     */
    private final ArrayList items = new ArrayList();
    private final ArrayList flags = new ArrayList();

    public KeyRing() {
    }

    /**
     * Reads the key store: key entries become key items with their chains,
     * certificate entries trusted items; a null password reads certificates only.
     */
    public void load(KeyStore keyStore, String password) throws SslStateException {
        open(keyStore, password, null);
    }

    /**
     * Reads the key store as load does, the one alias onlyAlias only when it is given.
     */
    public synchronized void open(KeyStore keyStore, String password, String onlyAlias) throws SslStateException {
        try {
            for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
                String alias = (String) e.nextElement();
                // onlyAlias is compared exactly, case included.
                if ((onlyAlias != null) && !onlyAlias.equals(alias)) continue;
                if (keyStore.isCertificateEntry(alias)) {
                    add(new SslDataStream(keyStore.getCertificate(alias).getEncoded(), alias), TRUSTED);
                } else if ((password != null) && keyStore.isKeyEntry(alias)) {
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    // A key entry with no chain has no leaf to present, so it is left out.
                    if ((chain == null) || (chain.length == 0)) continue;
                    addKey(new SslDataStream(chain[0].getEncoded(), alias),
                           (PrivateKey) keyStore.getKey(alias, password.toCharArray()), chain);
                }
            }
        } catch (UnrecoverableKeyException e) {
            throw new SslStateException(SslStateException.STATE_CODE_3);
        } catch (NoSuchAlgorithmException e) {
            throw new SslStateException(SslStateException.STATE_CODE_14);
        } catch (KeyStoreException e) {
            throw new SslStateException(SslStateException.STATE_CODE_1);
        } catch (Exception e) {
            throw new SslStateException(SslStateException.STATE_CODE_5);
        }
    }

    /**
     * Adds a key item with its key, and the rest of its chain as items without flags.
     */
    protected synchronized void addKey(SslDataStream item, PrivateKey key, Certificate[] chain) throws Exception {
        // keyId is taken before the item is added, so it equals the item's index in the list.
        item.key = key;
        item.state = 2;
        item.keyId = items.size();
        add(item, KEY);
        for (int i = 1; i < chain.length; i++) {
            // Each chain certificate is built with the label of the item before it.
            SslDataStream parent = new SslDataStream(chain[i].getEncoded(), item.keyLabel);
            // Links each chain certificate to the one before it, leaf first, the same way
            // readChain links a received chain.
            parent.link(item, true);
            // With flag 0 the item stays in the ring, and only getCertificates(-1) finds it.
            add(item = parent, 0);
        }
    }

    protected synchronized void add(SslDataStream item, int flag) {
        item.keyRing = this;
        items.add(item);
        flags.add(Integer.valueOf(flag));
    }

    /**
     * The items whose flags share a bit with the mask (-1: all items).
     */
    public synchronized SslDataStream[] getCertificates(int mask) {
        ArrayList found = new ArrayList();
        for (int i = 0; i < items.size(); i++)
            if ((mask == -1) || ((((Integer) flags.get(i)).intValue() & mask) != 0)) found.add(items.get(i));
        // Returns a new array, which is empty when nothing matches.
        return (SslDataStream[]) found.toArray(new SslDataStream[found.size()]);
    }

    public synchronized int getFlags(SslDataStream item) {
        int i = items.indexOf(item);
        // An item not in the ring reads as flag 0.
        return (i < 0) ? 0 : ((Integer) flags.get(i)).intValue();
    }

    public synchronized void setFlags(SslDataStream item, int flag) {
        int i = items.indexOf(item);
        // Unlike getFlags, an unknown item is an error here.
        if (i < 0) throw new SslStateException(SslStateException.STATE_CODE_1);
        flags.set(i, Integer.valueOf(flag));
    }

    /**
     * True when the chain's signatures hold up to a certificate this ring trusts.
     */
    public boolean verify(SslDataStream leaf, boolean serverSide) throws SslStateException {
        // Trust is settled first; contains also links the chain to its trusted issuer, so the walk
        // below reaches it.
        if (!contains(leaf, serverSide)) return false;
        SslDataStream y = leaf;
        // Walks issuer links from the leaf, verifying each certificate. A self-linked certificate
        // or a null issuer ends the walk.
        do {
            y.verify(true);
        } while ((y.issuer != y) && ((y = y.issuer) != null));
        return true;
    }

    /**
     * True when this ring trusts the chain; the chain is linked to the trusted
     * certificate that issued it.
     */
    public synchronized boolean contains(SslDataStream chain, boolean serverSide) {
        // Each certificate up the chain is tried. A self-linked one ends the walk so the loop
        // cannot repeat.
        for (SslDataStream y = chain; y != null; y = (y.issuer == y) ? null : y.issuer) {
            SslDataStream[] trusted = getCertificates(TRUSTED);
            for (int i = 0; i < trusted.length; i++) {
                // An exact byte match with a trusted certificate trusts the chain at once.
                if (Arrays.equals(trusted[i].data, y.data)) return true;
            }
            for (int i = 0; i < trusted.length; i++) {
                // Otherwise a trusted certificate whose subject equals this one's issuer name is
                // linked in as its issuer.
                if ((y.cert != null) && trusted[i].cert.getSubjectX500Principal().equals(y.cert.getIssuerX500Principal())) {
                    trusted[i].link(y, true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first key item of the key type.
     */
    public synchronized SslDataStream find(int keyType, boolean waitBind, boolean noNames) {
        SslDataStream[] keys = getCertificates(KEY);
        // The first matching item in the order added wins.
        for (int i = 0; i < keys.length; i++)
            if (keys[i].keyKind == keyType) return keys[i];
        return null;
    }

    /**
     * The key items of the key type whose chains name one of the CA names
     * (a list of two-byte lengths and DER names) as issuer; all of them when
     * no names are given. Null when none.
     */
    public synchronized SslDataStream[] findAll(byte[] caNames, int offset, int length, int keyType, boolean noNames) {
        SslDataStream[] keys = getCertificates(KEY);
        ArrayList found = new ArrayList();
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].keyKind != keyType) continue;
            // Only null names take every key item of the type; a non-null empty list matches none.
            if (caNames == null) { found.add(keys[i]); continue; }
            search:
            for (SslDataStream y = keys[i]; y != null; y = (y.issuer == y) ? null : y.issuer) {
                // Each entry is a two-byte big-endian length followed by that many DER bytes. For
                // example, 00 05 and 5 bytes, so the next entry starts 7 bytes on.
                for (int p = offset; p + 2 <= offset + length;) {
                    int n = ((caNames[p] & 0xFF) << 8) | (caNames[p + 1] & 0xFF);
                    byte[] name = Arrays.copyOfRange(caNames, p + 2, p + 2 + n);
                    // X500Principal equality compares canonical names, not raw bytes.
                    if (new X500Principal(name).equals(y.cert.getIssuerX500Principal())) {
                        found.add(keys[i]);
                        break search;
                    }
                    p += 2 + n;
                }
            }
        }
        // Returns null rather than an empty array when nothing matches.
        return found.isEmpty() ? null : (SslDataStream[]) found.toArray(new SslDataStream[found.size()]);
    }

    /**
     * Seed bytes this ring gives to the random source; none here.
     */
    public byte[] getSeed(int n) {
        return null;
    }

    public String getLabel(SslDataStream item, boolean flag) {
        return item.keyLabel;
    }
}
