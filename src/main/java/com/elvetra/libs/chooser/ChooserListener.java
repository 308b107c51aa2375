/*
 * ImageChooser implements this for its processing task and forwards both calls to its
 * ChooserCallback.
 */
package com.elvetra.libs.chooser;

public interface ChooserListener {
    void onResult(ChooserResult res);
    void onError(String error);
}
