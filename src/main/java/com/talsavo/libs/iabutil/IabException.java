package com.talsavo.libs.iabutil;

/*
* Exception thrown when something went wrong with in-app billing.
* An IabException has an associated Result (error).
* To get the error that caused this exception, use {@link getResult}.
*/
public class IabException extends Exception {
    /**
     * Set once by the constructors and read through getResult.
     */
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r, Exception cause) {
        // The result's message becomes the exception message.
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /* Returns the IAB Result (error) that this exception signals. */
    public IabResult getResult() { return mResult; }

}
