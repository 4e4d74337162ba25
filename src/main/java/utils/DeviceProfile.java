/*
 * Holds three integer values set by the constructor; the fields stay package-visible and mutable.
 */
package utils;

class DeviceProfile {
    int type;
    int sens;
    int fsm;

    public DeviceProfile(int type, int sens, int fsm) {
        this.type = type;
        this.sens = sens;
        this.fsm = fsm;
    }
}
