/*
 * Describes one map tile source with its transparency, zoom limits, tile size and cache lifetime,
 * and can travel through a Parcel. The constructor takes the cache lifetime in days but stores it
 * in milliseconds, and getCacheValidityPeriodInDays converts it back.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

public class TileProviderEntity implements Parcelable {
    /**
     * Milliseconds per day; because it is a long, multiplying an int day count by it cannot
     * overflow, so 365 days gives 31,536,000,000.
     */
    private static final long day = 1000*60*60*24;

    public int id;
    public String ProviderName;
    public String ProviderURL;
    public float Transparency;
    public int MaxZoomLevel;
    /**
     * The constructor leaves this at 0, yet the Parcel carries it like every other field.
     */
    public int MinZoomLevel = 0;
    public long CacheValidityPeriod;

    public int MercatorType;
    public int TileSize;

    public static final String TAG = TileProviderEntity.class.getSimpleName();

    public int getCacheValidityPeriodInDays()
    {
        // Integer division truncates, so 36 hours in milliseconds reports 1 day.
        return (int)(CacheValidityPeriod / day);
    }

    public TileProviderEntity(int id, String ProviderName, String ProviderURL, float Transparency,
                              int maxZoomLevel, int CacheValidityDays, int TileSize, int mercatorType) {
        this.id = id;
        this.ProviderName = ProviderName;
        this.ProviderURL = ProviderURL;
        this.Transparency = Transparency;
        this.MaxZoomLevel = maxZoomLevel;
        this.CacheValidityPeriod = CacheValidityDays * day;
        this.MercatorType = mercatorType;
        this.TileSize = TileSize;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every later value.
     */
    protected TileProviderEntity(Parcel in) {
        id = in.readInt();
        ProviderName = in.readString();
        ProviderURL = in.readString();
        Transparency = in.readFloat();
        MaxZoomLevel = in.readInt();
        MinZoomLevel = in.readInt();
        CacheValidityPeriod = in.readLong();
        MercatorType = in.readInt();
        TileSize = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(ProviderName);
        dest.writeString(ProviderURL);
        dest.writeFloat(Transparency);
        dest.writeInt(MaxZoomLevel);
        dest.writeInt(MinZoomLevel);
        dest.writeLong(CacheValidityPeriod);
        dest.writeInt(MercatorType);
        dest.writeInt(TileSize);
    }

    public static final Creator<TileProviderEntity> CREATOR = new Creator<TileProviderEntity>() {
        @Override
        public TileProviderEntity createFromParcel(Parcel in) {
            return new TileProviderEntity(in);
        }

        @Override
        public TileProviderEntity[] newArray(int size) {
            return new TileProviderEntity[size];
        }
    };
}
