package dorvano.v2;

import com.google.gson.annotations.SerializedName;

/** Body of a new discussion thread or reply: {"text": ...}. */
public class CommentBody {
    @SerializedName("text") public final String text;

    public CommentBody(String text) {
        this.text = text;
    }
}
