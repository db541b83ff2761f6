/*
 * Checked exception that wraps an IabResult. Every constructor funnels into the last one, which
 * uses the result's composed message as the exception message and keeps the result for
 * getResult().
 */
package me.zalrador.metronome.iap.billing;

public class IabException extends Exception {
    IabResult result;

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public IabResult getResult() {
        return result;
    }
}
