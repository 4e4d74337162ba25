/*
 * A cursor page of notifications with an unread count. Each Item carries a type plus optional
 * nested objects (actor, track, thread, why, area, edit, message), which Gson leaves null when the
 * JSON omits them. TrackThreads reuses User, Track and Point.
 */
package dorvano.v2.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotificationsPage {
    @SerializedName("items") public List<Item> items;
    @SerializedName("unread") public int unread;
    /**
     * This cursor is a String, unlike the Long cursor of MyTracksPage, so the two cursors are not
     * interchangeable.
     */
    @SerializedName("nextCursor") public String nextCursor;

    public static class Item {
        @SerializedName("id") public long id;
        @SerializedName("type") public String type;
        @SerializedName("createdAt") public String createdAt;
        @SerializedName("updatedAt") public String updatedAt;
        @SerializedName("status") public String status;
        /**
         * Boxed, so an absent value stays null rather than 0.0.
         */
        @SerializedName("value") public Double value;
        /**
         * The primitive fields read and count default to false and 0 when their keys are missing.
         */
        @SerializedName("read") public boolean read;
        @SerializedName("count") public int count;
        @SerializedName("url") public String url;
        @SerializedName("actor") public User actor;
        @SerializedName("track") public Track track;
        @SerializedName("thread") public Thread thread;
        @SerializedName("why") public Why why;
        @SerializedName("area") public Area area;
        @SerializedName("edit") public Edit edit;
        @SerializedName("message") public Message message;
    }

    public static class Edit {
        @SerializedName("kind") public String kind;
        @SerializedName("action") public String action;
        @SerializedName("n") public int n;
    }

    public static class User {
        @SerializedName("id") public long id;
        @SerializedName("username") public String username;
        @SerializedName("name") public String name;
    }

    public static class Track {
        @SerializedName("id") public long id;
        @SerializedName("title") public String title;
        @SerializedName("tz") public String tz;
        @SerializedName("author") public User author;
    }

    /**
     * Inside NotificationsPage this nested name shadows java.lang.Thread, so code in this class
     * that needs the JDK type must qualify it.
     */
    public static class Thread {
        @SerializedName("id") public long id;
        /**
         * Boxed Long, so it is null when the thread has no t value.
         */
        @SerializedName("t") public Long t;
        @SerializedName("kind") public String kind;
        @SerializedName("point") public Point point;
    }

    public static class Point {
        /**
         * Both fields are boxed, so either can be absent independently of the other.
         */
        @SerializedName("n") public Integer n;
        @SerializedName("dose") public Double dose;
    }

    public static class Why {
        @SerializedName("tag") public String tag;
        @SerializedName("author") public boolean author;
    }

    public static class Area {
        @SerializedName("name") public String name;
    }

    public static class Message {
        @SerializedName("excerpt") public String excerpt;
    }
}
