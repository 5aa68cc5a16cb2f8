/*
 * Defines an unchecked exception that holds one int reason code. getMessage prints the code as
 * unsigned hexadecimal after a prefix built by decryptString.
 */
package com.ibm.sslite;

/**
 * Runtime Exception Class
 */
public class SslRuntimeException extends RuntimeException {
    
    /**
     * Every error code has its top bit set, so as an int each one is negative.
     */
    public static final int ERROR_CODE_1 = 0x80000015;
    public static final int ERROR_CODE_2 = 0x80000001;
    public static final int ERROR_CODE_3 = 0x80000002;
    public static final int ERROR_CODE_4 = 0x80000003;
    public static final int ERROR_CODE_5 = 0x80000008;
    public static final int ERROR_CODE_6 = 0x80000005;
    public static final int ERROR_CODE_7 = 0x80000016;
    public static final int ERROR_CODE_8 = 0x80000017;
    public static final int ERROR_CODE_9 = 0x8000000C;
    public static final int ERROR_CODE_10 = 0x80000018;
    public static final int ERROR_CODE_11 = 0x80000019;
    public int reason;

    /** Creates a new instance of SslRuntimeException.  */
    public SslRuntimeException() {
    }

    /** Creates a new instance of SslRuntimeException with SSL reason code.  */
    public SslRuntimeException(int reason) {
        this.reason = reason;
    }

    /**
     * Returns String reason for SSL exception.
     */
    public String getMessage() {
        // The cast to long sign-extends, and the mask then keeps only the low 32 bits. For
        // example, ERROR_CODE_1 (0x80000015, the int -2147483627) becomes 2147483669 and prints as
        // 80000015 rather than -7fffffeb.
        return decryptString("") + Long.toString(((long)reason)&0xFFFFFFFFL, 16);
    }
    
    // Just for string obfuscation
    private static String decryptString(String data) {
        char[] decrypted = data.toCharArray();
        for(int n=0,l=decrypted.length;n<l;n++) {
            if(n % 5 == 0) decrypted[n] ^= 115;
            else if(n % 5 == 1) decrypted[n] ^= 17;
            else if(n % 5 == 2) decrypted[n] ^= 67;
            else if(n % 5 == 3) decrypted[n] ^= 103;
            else decrypted[n] ^= 15;
        }
        return new String(decrypted);
    }
}
