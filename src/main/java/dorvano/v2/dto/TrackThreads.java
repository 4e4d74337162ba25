/*
 * Discussion threads on a track and the client's rights there. The list form comes with create
 * rights, Detail covers one thread with its messages and reply right, and Change pairs a thread
 * with a message. Users, points and tracks reuse the NotificationsPage types.
 */
package dorvano.v2.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Обсуждения трека и права клиента на эту переписку.
 */
public class TrackThreads {

    /**
     * Primitive, so a response without this key reads as false.
     */
    @SerializedName("supportsTrackThreads") public boolean supportsTrackThreads;

    @SerializedName("rights") public CreateRights rights;
    @SerializedName("threads") public List<Item> threads;

    public static class CreateRights {
        @SerializedName("create") public boolean create;
        @SerializedName("trackAuthor") public boolean trackAuthor;
    }

    public static class Item {
        @SerializedName("id") public long id;
        @SerializedName("trackId") public long trackId;
        @SerializedName("kind") public String kind;
        @SerializedName("status") public String status;
        @SerializedName("pointState") public String pointState;
        /**
         * Boxed Long, so it is null when the thread carries no t value, while the primitive
         * messages and authorOnly fields default to 0 and false.
         */
        @SerializedName("t") public Long t;
        @SerializedName("point") public NotificationsPage.Point point;
        @SerializedName("messages") public int messages;
        @SerializedName("first") public Message first;
        @SerializedName("authorOnly") public boolean authorOnly;
        @SerializedName("author") public NotificationsPage.User author;
    }

    public static class Detail {
        @SerializedName("thread") public Item thread;
        @SerializedName("track") public NotificationsPage.Track track;
        @SerializedName("rights") public ReplyRights rights;
        @SerializedName("messages") public List<Message> messages;
        /**
         * Primitive long, so an absent lastRead reads as 0.
         */
        @SerializedName("lastRead") public long lastRead;
    }

    public static class ReplyRights {
        @SerializedName("reply") public boolean reply;
    }

    public static class Message {
        @SerializedName("id") public long id;
        @SerializedName("author") public NotificationsPage.User author;
        @SerializedName("text") public String text;
        @SerializedName("createdAt") public String createdAt;
        /**
         * deleted is a String, not a flag. status holds a StatusChange object that is null unless
         * the JSON includes one.
         */
        @SerializedName("deleted") public String deleted;
        @SerializedName("status") public StatusChange status;
    }

    public static class StatusChange {
        @SerializedName("reason") public String reason;
        @SerializedName("status") public String status;
    }

    /**
     * Pairs one thread with one message; either may be null if the JSON lacks it.
     */
    public static class Change {
        @SerializedName("thread") public Item thread;
        @SerializedName("message") public Message message;
    }
}
