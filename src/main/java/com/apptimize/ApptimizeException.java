/*
 * Checked exception type that hands its message straight to Exception.
 */
package com.apptimize;

public class ApptimizeException extends Exception
{
    public ApptimizeException(String message) {
        super(message);
    }
}
