/*
 * Plain mutable card for one nearby catalog track, filled by NearbyService.cards.
 */
package dorvano.v2;

import java.util.List;

public class NearbyTrack {
    public long id;
    public String title;
    public String author;
    public long dateMs;
    public String tz;
    public double km;

    public Double maxUsvh;
    public boolean flight;
    public List<String> modes;

    public String whereLabel;
    public String whereSource;
}
