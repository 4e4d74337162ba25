/*
 * Holds a drive's path, label and removable flag, all set in the constructor and exposed only
 * through getters, with no setters.
 */
package utils;

public class Drive {
    private String Path;
    private String Label;
    private boolean Removable;

    public Drive(String path, String label, boolean removable) {
        Path = path;
        Label = label;
        Removable = removable;
    }

    public String getPath() {
        return Path;
    }

    public String getLabel() {
        return Label;
    }

    public boolean isRemovable() {
        return Removable;
    }
}
