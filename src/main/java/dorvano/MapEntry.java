package dorvano;

import dorvano.v2.CloudAccountScope;
import dorvano.v2.LocalTrackLink;
import dorvano.v2.TrackMatcher;

/**
 * One map row shared by the cloud and device lists; the constructor sets only the title, so every
 * other field starts null or false.
 */
public class MapEntry
{

    /**
     * Boxed ids and timestamp: a null map_id_local means no local copy, and the cloud list unboxes
     * timestamp, so it must be set before binding.
     */
    public Long map_id_local, map_id_cloud, timestamp;
    public String title, url, hash, visibility;
    // Place label shown under the title, and the source it came from.
    public String whereLabel;
    public String whereSource;

    // Discussion link saved for this cloud map.
    public LocalTrackLink discussionLink;
    // Moderation state.
    public boolean moderated;
    public String moderationReason;
    public String duplicateOfMap;
    // Whether the server state of this map is known.
    public boolean serverChecked;

    // Runtime values
    public boolean selected = false;
    public boolean inCloud = false;
    public boolean onDevice = false;
    public boolean hidden = false;
    public boolean alreadyUploaded = false;

    // Own-account scope and server-side overlap match.
    public CloudAccountScope cloudScope;
    public TrackMatcher.Match serverMatch;
    
    public MapEntry(String _title)
    {
        title = _title;
    }
    
}
