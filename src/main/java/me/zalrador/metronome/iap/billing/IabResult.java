/*
 * Immutable pair of a billing response code and a readable message. Success means code 0, and
 * every other code counts as failure.
 */
package me.zalrador.metronome.iap.billing;

public class IabResult {
    int responseCode;
    String message;

    public IabResult(int response, String message) {
        responseCode = response;
        // A null or blank message falls back to the description alone. Otherwise the description
        // is appended, e.g. "timeout" becomes "timeout (response: <description>)".
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return responseCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
