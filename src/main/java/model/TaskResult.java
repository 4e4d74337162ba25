/*
 * Pairs a message with a status code; OK and ERROR are the codes declared here.
 */
package model;

public class TaskResult {
    public static final int OK = 0;
    public static final int ERROR = 1;
    public TaskResult(String message, int code) {
        this.message = message;
        this.code = code;
    }
    public String message;
    public int code;
}
