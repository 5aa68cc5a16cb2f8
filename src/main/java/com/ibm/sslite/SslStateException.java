/*
 * Specializes the runtime exception for state errors. It reuses the inherited reason field, sets
 * it in its own constructor, and overrides getMessage to print the reason in decimal instead of
 * hexadecimal.
 */
package com.ibm.sslite;

/**
 * SSL State Exception class
 */
public class SslStateException extends SslRuntimeException
{
    /**
     * State codes are small positive values in groups (1-4, 10-15, 20-26). The socket class throws
     * STATE_CODE_1 for null options and for a mode value it rejects.
     */
    public static final int STATE_CODE_1 = 1;    
    public static final int STATE_CODE_2 = 2;    
    public static final int STATE_CODE_3 = 3;    
    public static final int STATE_CODE_4 = 4;    
    public static final int STATE_CODE_5 = 10;    
    public static final int STATE_CODE_6 = 11;
    public static final int STATE_CODE_7 = 12;    
    public static final int STATE_CODE_8 = 13;    
    public static final int STATE_CODE_9 = 14;    
    public static final int STATE_CODE_10 = 15;
    public static final int STATE_CODE_11 = 20;    
    public static final int STATE_CODE_12 = 21;    
    public static final int STATE_CODE_13 = 22;    
    public static final int STATE_CODE_14 = 23;
    public static final int STATE_CODE_15 = 24;    
    public static final int STATE_CODE_16 = 25;    
    public static final int STATE_CODE_17 = 26;
    /** Creates a new instance of SslStateException */
    public SslStateException() {
    }
    
    /**
     * Creates a new instance of SslStateException.
     */
    public SslStateException(int reason)
    {
        // The implicit no-argument superclass constructor runs first and leaves reason at zero, so
        // this assignment is what sets it.
        this.reason = reason;
    }

    /** Returns SslStateException string */
    public String getMessage()
    {
        // Unlike the parent class, the reason prints in decimal; for example, STATE_CODE_5 prints
        // as 10.
        return decryptString("") + reason;
    }
    
    // Just for string obfuscation
    private static String decryptString(String data) {
        char[] decrypted = data.toCharArray();
        for(int n=0,l=decrypted.length;n<l;n++) {
            // This is the same position-cycled XOR used by the other exception classes, but with
            // this class's own five constants.
            if(n % 5 == 0) decrypted[n] ^= 17;
            else if(n % 5 == 1) decrypted[n] ^= 29;
            else if(n % 5 == 2) decrypted[n] ^= 88;
            else if(n % 5 == 3) decrypted[n] ^= 27;
            else decrypted[n] ^= 45;
        }
        return new String(decrypted);
    }
}
