/*
 * Defines a checked IOException that carries an SSL failure as plain public fields: a reason code,
 * an alert value and an optional cause, plus peer and correlator slots that the shown constructors
 * leave unset. The package-private constructor fills reason, alert and cause. getMessage joins
 * them into one string, with the fixed text pieces passed through decryptString, which XORs each
 * character with a constant chosen by its position.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;

/**
 * SSL Exception class.
 */
public class SslException extends IOException
{
    /**
     * Reason codes come in non-consecutive groups (10, 20-22, 30, 40-51, 60, 70-71, 80, 90); the
     * reason field is a plain int and is never checked against this list.
     */
    public static final int EXCEPTION_CODE_1 = 10;    
    public static final int EXCEPTION_CODE_2 = 20;    
    public static final int EXCEPTION_CODE_3 = 21;    
    public static final int EXCEPTION_CODE_4 = 22;    
    public static final int EXCEPTION_CODE_5 = 30;    
    public static final int EXCEPTION_CODE_6 = 40;    
    public static final int EXCEPTION_CODE_7 = 41;    
    public static final int EXCEPTION_CODE_8 = 42;    
    public static final int EXCEPTION_CODE_9 = 43;    
    public static final int EXCEPTION_CODE_10 = 44;    
    public static final int EXCEPTION_CODE_11 = 45;    
    public static final int EXCEPTION_CODE_12 = 46;    
    public static final int EXCEPTION_CODE_13 = 47;    
    public static final int EXCEPTION_CODE_14 = 48;    
    public static final int EXCEPTION_CODE_15 = 49;    
    public static final int EXCEPTION_CODE_16 = 50;    
    public static final int EXCEPTION_CODE_17 = 51;    
    public static final int EXCEPTION_CODE_18 = 60;    
    public static final int EXCEPTION_CODE_19 = 70;    
    public static final int EXCEPTION_CODE_20 = 71;    
    public static final int EXCEPTION_CODE_21 = 80;    
    public static final int EXCEPTION_CODE_22 = 90;    
    /**
     * Alert kinds run from 1 to 4, but the alert field takes any int the constructor is given.
     */
    public static final int ALERT_KIND_1 = 1;
    public static final int ALERT_KIND_2 = 2;
    public static final int ALERT_KIND_3 = 3;
    public static final int ALERT_KIND_4 = 4;
    public int alert;
    /**
     * Peer address
     */
    public InetAddress peer;  
    public Object correlator;
    public int reason;
    public Exception exception;
    /**
     * Creates a new instance of SslException.
     */
    public SslException() 
    {
    }    
    
    /**
     * Creates a new instance of SslException with reason, alert and cause.
     */
    SslException(int reason, int alert, Exception e) 
    {
        this.reason = reason;
        this.alert = alert;
        this.exception = e;
    }
    
    /**
     * Returns SslException string.
     */
    public String getMessage() 
    {   
        // Reason and alert print in decimal, and a null cause appears as the text null through
        // string concatenation.
        return decryptString("") + reason
            + decryptString("") + alert + decryptString("") + exception;
    }
    
    // Just for string obfuscation
    private static String decryptString(String data) {
        char[] decrypted = data.toCharArray();
        for(int n=0,l=decrypted.length;n<l;n++) {
            // The key repeats every five characters: index n uses the constant for n % 5, so
            // indexes 0 and 5 share one constant. Because XOR undoes itself, applying the method
            // twice returns the input.
            if(n % 5 == 0) decrypted[n] ^= 27;
            else if(n % 5 == 1) decrypted[n] ^= 100;
            else if(n % 5 == 2) decrypted[n] ^= 36;
            else if(n % 5 == 3) decrypted[n] ^= 5;
            else decrypted[n] ^= 5;
        }
        return new String(decrypted);
    }
    
}
