package com.ibm.security.x509;

import java.io.IOException;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * An X.500 distinguished name read from its string form.
 */
public class X500Name
{
    private final LdapName name;

    public X500Name(String dn) throws IOException {
        try {
            name = new LdapName(dn);
        } catch (InvalidNameException e) {
            // Only the message is kept when converting to IOException.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * The most specific common name, or null when there is none.
     */
    public String getCommonName() {
        // LdapName numbers RDNs from the right, so counting down from the end visits the leftmost,
        // most specific RDN first.
        for (int i = name.size() - 1; i >= 0; i--) {
            Rdn rdn = name.getRdns().get(i);
            if (rdn.getType().equalsIgnoreCase("CN")) return rdn.getValue().toString();
        }
        return null;
    }
}
