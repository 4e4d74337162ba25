package model;

import android.content.Context;

import com.mitavio.scid.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import heatmap.HPoint;

/**
 * Store of the recorded maps: one file per map in the app's files folder, named
 * map_&lt;id&gt;_&lt;name&gt;, holding the map's markers one record after another.
 * <p>
 * A record is its format number (1..7, see {@link HPoint#missingForFormat}) followed by the fields
 * that format carries, big-endian: formats 1 and 2 keep the accuracy as an int, format 2 and up
 * add altitude, speed and cp2s, 4 and up the magnetic field, 5 and up its accuracy, 7 the
 * temperature and pressure. Records are only appended, so a byte offset stays valid until the
 * file is rewritten.
 * <p>
 * An .atom file (the share and upload payload) is {@link #ATOM_MAGIC}, a version byte, the map id
 * and name, then the map's records as they stand in its file.
 * <p>
 * All methods are synchronized: callers may lock on the instance to read and rewrite a map in one
 * step.
 */
public class MapsDatabase {
    private static final String TAG = MapsDatabase.class.getSimpleName();

    private static final String PREFIX = "map_";
    private static final byte[] ATOM_MAGIC = {'A', 'T', 'O', 'M'};
    private static final int ATOM_VERSION = 1;

    /** Receives each marker read by {@link #readRecordsFrom}. */
    public interface MarkerConsumer {
        void accept(MMarker m);
    }

    /** Progress of {@link #bulkInsert}: current records written of count. */
    public interface ProgressCallback {
        void onProgress(int current, int count);
    }

    private static MapsDatabase instance;

    private MapsDatabase() {
    }

    public static synchronized MapsDatabase instance() {
        if (instance == null)
            instance = new MapsDatabase();
        return instance;
    }

    // region file names

    /** The file name of a map; "/" and "%" in the name are escaped so it stays one file. */
    public String createFileName(long id, String name) {
        String safe = name == null ? "" : name.replace("%", "%25").replace("/", "%2F");
        return PREFIX + id + "_" + safe;
    }

    /** The map name kept in a file name. */
    public String getMapName(String filename) {
        int start = filename.indexOf('_', PREFIX.length());
        String name = start < 0 ? "" : filename.substring(start + 1);
        return name.replace("%2F", "/").replace("%25", "%");
    }

    private static long idOf(String filename) {
        if (!filename.startsWith(PREFIX))
            return -1;
        int end = filename.indexOf('_', PREFIX.length());
        if (end < 0)
            return -1;
        try {
            return Long.parseLong(filename.substring(PREFIX.length(), end));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** File names of all maps. */
    public synchronized List<String> getFilesList(Context context) {
        List<String> files = new ArrayList<>();
        String[] names = context.getFilesDir().list();
        if (names != null) {
            for (String name : names) {
                if (idOf(name) >= 0)
                    files.add(name);
            }
        }
        return files;
    }

    /** Names of all maps (not their file names). */
    public synchronized List<String> getFilenamesList(Context context) {
        List<String> names = new ArrayList<>();
        for (String f : getFilesList(context))
            names.add(getMapName(f));
        return names;
    }

    public synchronized List<MMap> getMapsList(Context context) {
        List<MMap> maps = new ArrayList<>();
        for (String f : getFilesList(context))
            maps.add(toMap(f));
        return maps;
    }

    private MMap toMap(String filename) {
        MMap map = new MMap();
        map._id = idOf(filename);
        map.name = getMapName(filename);
        return map;
    }

    /** Null when no map has this id. */
    public synchronized MMap getMapById(Context context, long id) {
        String filename = getFilenameById(context, id);
        return filename == null ? null : toMap(filename);
    }

    /** Null when no map has this id. */
    public synchronized String getFilenameById(Context context, long mapId) {
        for (String f : getFilesList(context)) {
            if (idOf(f) == mapId)
                return f;
        }
        return null;
    }

    // endregion

    // region maps

    /** Creates an empty map; false if one with this id exists or the file can't be made. */
    public synchronized boolean createFile(Context context, long id, String name) {
        if (getFilenameById(context, id) != null)
            return false;
        try {
            return new File(context.getFilesDir(), createFileName(id, name)).createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "Cannot create map " + id + ": " + e);
            return false;
        }
    }

    public synchronized boolean renameFile(Context context, long mapId, String newName) {
        String filename = getFilenameById(context, mapId);
        if (filename == null)
            return false;
        File target = new File(context.getFilesDir(), createFileName(mapId, newName));
        if (target.exists())
            return target.getName().equals(filename);
        return new File(context.getFilesDir(), filename).renameTo(target);
    }

    public synchronized void deleteFile(Context context, long mapId) {
        String filename = getFilenameById(context, mapId);
        if (filename != null)
            deleteFile(context, filename);
    }

    public synchronized void deleteFile(Context context, String filename) {
        if (filename != null && !new File(context.getFilesDir(), filename).delete())
            Log.w(TAG, "Cannot delete " + filename);
    }

    /** Appends the markers of each child map to the parent map. */
    public synchronized void combineFiles(Context context, long parentMapId, List<MMap> childMaps) {
        String parent = getFilenameById(context, parentMapId);
        if (parent == null)
            return;
        for (MMap child : childMaps) {
            String filename = getFilenameById(context, child._id);
            if (filename == null || child._id == parentMapId)
                continue;
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
                 OutputStream out = new FileOutputStream(new File(context.getFilesDir(), parent), true)) {
                copy(in, out);
            } catch (IOException e) {
                Log.e(TAG, "Cannot combine " + filename + ": " + e);
            }
        }
    }

    // endregion

    // region records

    /** Appends one marker; a null file name (unknown map) stores nothing. */
    public synchronized void insert(Context context, String filename, MMarker marker) {
        if (filename == null) {
            Log.w(TAG, "No map to store the marker in");
            return;
        }
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(new File(context.getFilesDir(), filename), true)))) {
            writeRecord(out, marker);
        } catch (IOException e) {
            Log.e(TAG, "Cannot store a marker in " + filename + ": " + e);
        }
    }

    /**
     * Replaces the map's records with these markers, creating the file when there is none yet.
     * The callback may be null.
     */
    public synchronized boolean bulkInsert(Context context, String filename, List<MMarker> markers,
                                           ProgressCallback callback) {
        File file = new File(context.getFilesDir(), filename);
        File temp = new File(context.getFilesDir(), "tmp_" + filename);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            for (int i = 0; i < markers.size(); i++) {
                writeRecord(out, markers.get(i));
                if (callback != null)
                    callback.onProgress(i + 1, markers.size());
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + filename + ": " + e);
            temp.delete();
            return false;
        }
        if (callback != null && markers.isEmpty())
            callback.onProgress(0, 0);
        return temp.renameTo(file);
    }

    /** Removes the first stored marker at the point's place and time. */
    public synchronized void delete(Context context, String filename, HPoint point) {
        List<MMarker> markers = filename == null ? null : getRecords(context, filename, 0);
        if (markers == null)
            return;
        for (int i = 0; i < markers.size(); i++) {
            MMarker m = markers.get(i);
            if (m.timestamp == point.timestamp && m.lat == point.getLatLng().latitude
                    && m.lon == point.getLatLng().longitude) {
                markers.remove(i);
                bulkInsert(context, filename, markers, null);
                return;
            }
        }
    }

    /** All markers from the byte offset on, in file order; null when the map can't be read. */
    public synchronized List<MMarker> getRecords(Context context, String filename, long offset) {
        List<MMarker> markers = new ArrayList<>();
        return readRecordsFrom(context, filename, offset, Long.MIN_VALUE, markers::add) < 0 ? null : markers;
    }

    /**
     * Reads the records after startOffset and hands on those newer than minTimestamp. Returns the
     * offset after the last whole record (where the next read goes on), or -1 when the file is
     * missing or the offset doesn't start a record.
     */
    public synchronized long readRecordsFrom(Context context, String filename, long startOffset,
                                             long minTimestamp, MarkerConsumer consumer) {
        File file = new File(context.getFilesDir(), filename);
        if (!file.isFile() || startOffset < 0 || startOffset > file.length())
            return -1;
        long mapId = idOf(filename);
        try (CountingInput counting = new CountingInput(new FileInputStream(file))) {
            if (counting.skip(startOffset) != startOffset)
                return -1;
            DataInputStream in = new DataInputStream(counting);
            long offset = startOffset;
            while (true) {
                MMarker m;
                try {
                    m = readRecord(in);
                } catch (EOFException e) {
                    // A record cut short (still being written) is read again next time.
                    return offset;
                }
                if (m == null)
                    return offset == startOffset ? -1 : offset;
                offset = counting.count;
                m.mapId = mapId;
                if (m.timestamp > minTimestamp)
                    consumer.accept(m);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + filename + ": " + e);
            return -1;
        }
    }

    private static void writeRecord(DataOutputStream out, MMarker m) throws IOException {
        int format = m.format >= 1 && m.format <= 7 ? m.format : 7;
        out.writeByte(format);
        out.writeDouble(m.lat);
        out.writeDouble(m.lon);
        out.writeLong(m.timestamp);
        out.writeFloat(m.intensity);
        if (format < 3)
            out.writeInt(Math.round(m.accuracy));
        else
            out.writeFloat(m.accuracy);
        out.writeFloat(m.search_error);
        out.writeInt(m.searchMode);
        out.writeInt(m.sensitivity);
        out.writeInt(m.deviceType);
        out.writeInt(m.type);
        if (format >= 2) {
            out.writeFloat(m.wgs84_altitude);
            out.writeFloat(m.speed);
            out.writeFloat(m.cp_2s);
        }
        if (format >= 4)
            out.writeFloat(m.magnetic);
        if (format >= 5)
            out.writeInt(m.mag_accuracy);
        if (format >= 7) {
            out.writeFloat(m.temperature);
            out.writeFloat(m.pressure);
        }
    }

    /** Null when the next byte isn't a record format; EOFException when the record is cut short. */
    private static MMarker readRecord(DataInputStream in) throws IOException {
        int format = in.read();
        if (format < 0)
            throw new EOFException();
        if (format < 1 || format > 7)
            return null;
        MMarker m = new MMarker();
        m.format = format;
        m.lat = in.readDouble();
        m.lon = in.readDouble();
        m.timestamp = in.readLong();
        m.intensity = in.readFloat();
        m.accuracy = format < 3 ? in.readInt() : in.readFloat();
        m.search_error = in.readFloat();
        m.searchMode = in.readInt();
        m.sensitivity = in.readInt();
        m.deviceType = in.readInt();
        m.type = in.readInt();
        if (format >= 2) {
            m.wgs84_altitude = in.readFloat();
            m.speed = in.readFloat();
            m.cp_2s = in.readFloat();
        }
        if (format >= 4)
            m.magnetic = in.readFloat();
        if (format >= 5)
            m.mag_accuracy = in.readInt();
        if (format >= 7) {
            m.temperature = in.readFloat();
            m.pressure = in.readFloat();
        }
        return m;
    }

    // endregion

    // region .atom files

    /** Writes the map as an .atom file to dest. */
    public synchronized void writeExportFile(Context context, String mapFilename, File dest) throws IOException {
        try (InputStream in = new FileInputStream(new File(context.getFilesDir(), mapFilename));
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dest)))) {
            out.write(ATOM_MAGIC);
            out.writeByte(ATOM_VERSION);
            out.writeLong(idOf(mapFilename));
            out.writeUTF(getMapName(mapFilename));
            copy(in, out);
        }
    }

    /** The map as an .atom file in the cache folder, to share; null on failure. */
    public synchronized File createExportFile(Context context, String mapFileName) {
        File dir = new File(context.getCacheDir(), "export");
        File dest = new File(dir, createFileName(idOf(mapFileName), getMapName(mapFileName)) + ".atom");
        try {
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            writeExportFile(context, mapFileName, dest);
            return dest;
        } catch (IOException e) {
            Log.e(TAG, "Cannot export " + mapFileName + ": " + e);
            return null;
        }
    }

    private static final class AtomFile {
        long mapId;
        String name;
        List<MMarker> markers = new ArrayList<>();
    }

    /** Null when the file is not a whole .atom file. */
    private static AtomFile readAtom(File atomFile) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(atomFile)))) {
            byte[] magic = new byte[ATOM_MAGIC.length];
            in.readFully(magic);
            if (!Arrays.equals(magic, ATOM_MAGIC) || in.readUnsignedByte() != ATOM_VERSION)
                return null;
            AtomFile atom = new AtomFile();
            atom.mapId = in.readLong();
            atom.name = in.readUTF();
            while (true) {
                in.mark(1);
                if (in.read() < 0)
                    break;
                in.reset();
                MMarker m;
                try {
                    m = readRecord(in);
                } catch (EOFException e) {
                    return null;
                }
                if (m == null)
                    return null;
                atom.markers.add(m);
            }
            return atom;
        } catch (IOException e) {
            return null;
        }
    }

    /** Whether the map this .atom file was made from is on the device. */
    public synchronized boolean atomFileExists(Context context, File atomFile) {
        return atomFileName(context, atomFile) != null;
    }

    /** The file name of the map this .atom file was made from, or null. */
    public synchronized String atomFileName(Context context, File atomFile) {
        AtomFile atom = readAtom(atomFile);
        return atom == null ? null : getFilenameById(context, atom.mapId);
    }

    /**
     * Imports an .atom file: addNew stores it as a new map; otherwise it becomes the map it was
     * made from, replacing that map's records when it is on the device. Returns the map's file
     * name, or null when the file is not an .atom file.
     */
    public synchronized String writeAtomFile(Context context, File atomFile, boolean addNew) {
        AtomFile atom = readAtom(atomFile);
        if (atom == null)
            return null;
        String filename = addNew ? null : getFilenameById(context, atom.mapId);
        if (filename == null) {
            long id = addNew ? System.currentTimeMillis() : atom.mapId;
            while (addNew && getFilenameById(context, id) != null)
                id++;
            filename = createFileName(id, atom.name);
        }
        return bulkInsert(context, filename, atom.markers, null) ? filename : null;
    }

    // endregion

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; )
            out.write(buffer, 0, read);
    }

    /** Counts the bytes taken from the file, so readers know the offset of each record. */
    private static final class CountingInput extends BufferedInputStream {
        long count;

        CountingInput(InputStream in) {
            super(in);
        }

        @Override
        public synchronized int read() throws IOException {
            int b = super.read();
            if (b >= 0)
                count++;
            return b;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0)
                count += n;
            return n;
        }

        @Override
        public synchronized long skip(long n) throws IOException {
            long skipped = 0;
            while (skipped < n) {
                long s = super.skip(n - skipped);
                if (s <= 0)
                    break;
                skipped += s;
            }
            count += skipped;
            return skipped;
        }
    }
}
