/*
 * Carries one chooser outcome: path, title and folder are set through setters, but only the path
 * can be read back.
 */
package com.elvetra.libs.chooser;

public class ChooserResult extends ChooserItem {
    private String path;
    private String title;
    private String folder;

    public String getPath() {
        return path;
    }
    public void setTitle(String title) { this.title = title;}
    public void setPath(String path) { this.path = path;}
    public void setFolder(String folder) {this.folder = folder; }
}
