/*
 * Receives a chooser's outcome, either a ChooserResult on success or an error message.
 */
package com.elvetra.libs.chooser;

public interface ChooserCallback {
    public void onResult(ChooserResult result);
    public void onError(String error);
}
