package com.elvetra.libs.chooser;

/**
 * General class for handling chooser result
 */
public abstract class ChooserItem {

}
