/*
 * Wraps a day value so that entries are equal, and hash alike, exactly when their day fields
 * match; the hash XORs the two 32-bit halves.
 */
package model;

public class ArchiveRecordEntry {
    public long day;
    public ArchiveRecordEntry(long day){
        this.day = day;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ArchiveRecordEntry that = (ArchiveRecordEntry) o;

        return day == that.day;

    }

    @Override
    public int hashCode() {
        return (int) (day ^ (day >>> 32));
    }
}
