/*
 * Stores measurement records in files named arch_ plus a day number in the app's private files
 * directory, with one file per local calendar day, and reads them back. Each record is a version
 * byte followed by big-endian fields. It is framed as START, payload, FINISH, and any payload byte
 * equal to one of the three markers is written as ESC followed by its bitwise inverse. insert and
 * bulk_insert append frames, getRecords parses a whole file, and getLocalHistory scans one day
 * file backwards for recent records. The parsing methods and insert share instance buffers, so
 * they are synchronized on the single instance handed out by instance().
 */
package model;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class ArchiveDatabase {
    /**
     * These are the frame markers. Inverting one with ~ gives 0x01, 0x5A or 0x02, none of which is
     * a marker, so an escaped byte never reads as a frame boundary.
     */
    private static final byte START = (byte) 0xFE;
    private static final byte FINISH = (byte) 0xA5;
    private static final byte ESC = (byte) 0xFD;
    public static final String TAG = ArchiveDatabase.class.getSimpleName();
    /**
     * This is the size of the decode buffer. The longest payload any reader accepts is 26 bytes
     * (version 4), and bytes past 29 in a frame are dropped.
     */
    public static final int RECORD_SIZE_BYTES = 29;
    private static final String ARCH_PREFIX = "arch_";
    private static final long msInDay = 86400000L;
    /**
     * insert sends this local broadcast when the day file does not exist yet; the extra "day"
     * carries the day number.
     */
    public static final String ACTION_FILE_CREATED = TAG + "_action_file_created";
    /**
     * insert sets this when it finds the day file missing, and isFileWasCreated reads and clears
     * it; both access it under the class lock.
     */
    private static boolean fileWasCreated = false;

    private static ArchiveDatabase database = null;

    /**
     * Lazily creates the one shared instance; it is synchronized so that concurrent first calls
     * cannot build two.
     */
    public static synchronized ArchiveDatabase instance() {
        if(database == null) {
            database = new ArchiveDatabase();
        }
        return database;
    }

    /**
     * day must be a start-of-day value computed as in insert, e.g. 86400000 gives arch_86400000.
     */
    public static String createFileName(long day) {
        return ARCH_PREFIX + Long.toString(day);
    }

    /**
     * Reports whether a file was created since the previous call and clears the flag, so several
     * creations between calls still yield a single true.
     */
    public static synchronized boolean isFileWasCreated() {
        boolean f = fileWasCreated;
        fileWasCreated = false;
        return f;
    }

    /**
     * Insert new record into local database. All records with the same unix day stays in the same
     * database file  called arch_'unix_day' (without quotes).
     */
    public synchronized void  insert(final Context context, long unixtime, float intensity, float cps, boolean alert_flag, float temperature, float pressure) {
        // Shifts to local standard time (raw offset, so daylight saving is ignored) before
        // truncating to a day, so the file follows the local date. With offset 0, unixtime
        // 90000000 gives day 86400000 and file arch_86400000.
        final long day_localized = unixtime + TimeZone.getDefault().getRawOffset();
        final long day = day_localized - day_localized % msInDay;
        String filename = ARCH_PREFIX + Long.toString(day);
        FileOutputStream fos = null;

        try {
            //record bytes ---
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The payload totals 1+8+4+4+1+4+4 = 26 bytes, the length both readers require of a
            // version 4 frame.
            DataOutputStream dataOutputStream = new DataOutputStream(baos);
            dataOutputStream.writeByte(4);//format version
            dataOutputStream.writeLong(unixtime);//8 bytes, offset 1
            dataOutputStream.writeFloat(intensity);//4 bytes, offset 9
            dataOutputStream.writeFloat(cps);//4 bytes, offset 13
            dataOutputStream.writeBoolean(alert_flag);//1 byte, offset 17
            dataOutputStream.writeFloat(temperature);//4 bytes, offset 18
            dataOutputStream.writeFloat(pressure);//4 bytes, offset 22
            dataOutputStream.close();
            byte[] bytes = baos.toByteArray();
            baos.close();
            //--------------------------

            //create new file callback ---
            File file = new File(context.getFilesDir(), filename);
            // The new-file event is raised before the append, while the file is still missing. The
            // flag is set under the class lock because isFileWasCreated is static synchronized and
            // locks the same object.
            if (!file.exists()) {
                Intent intent = new Intent(ACTION_FILE_CREATED); //EVENT here
                intent.putExtra("day", day);
                synchronized (ArchiveDatabase.class) {
                    fileWasCreated = true;
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            //----------------------------

            frameBuffer.reset();
            //escape bytes and write to file FORMAT START<data>FINISH
            frameBuffer.write(START);
            // Escapes payload bytes that equal a marker. For example, a timestamp byte 0xFE is
            // written as 0xFD 0x01, so the frame grows by one byte for each such byte.
            for (byte data : bytes) {
                if (data == START || data == FINISH || data == ESC) {
                    frameBuffer.write(ESC);
                    frameBuffer.write((byte) (~data & 0xFF)); // inverted byte
                } else {
                    frameBuffer.write(data);
                }
            }
            frameBuffer.write(FINISH);
            // Append mode keeps the frames already in the day file; on an IOException the record
            // is logged and dropped.
            fos = context.openFileOutput(filename, context.MODE_APPEND);
            frameBuffer.writeTo(fos);
            // Counts appended records; getLocalHistory lowers this count for each record it
            // returns.
            incoming_data_count++;
        } catch (IOException exc) {
            Log.e(TAG, exc.getMessage(), exc);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException exc) {
                    Log.e(TAG, exc.getMessage(), exc);
                }
            }
        }
    }

    /**
     * Прямая запись списка измерений
     * БЕЗ контрольных проверок!!!
     * Удаление дубликатов по таймштампу - выполняется в момент чтения.
     */
    public void bulk_insert(final Context context, final String filename, final List<MeasureResult> points) {
        // Writes every point as a frame in the same layout as insert, but sends no new-file
        // broadcast and leaves incoming_data_count unchanged. A lock already held within this
        // process on the file surfaces as OverlappingFileLockException, is rethrown as IOException
        // and logged, and nothing is written.
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        FileLock fileLock = null;

        try {
            try {
                fos = context.openFileOutput(filename, context.MODE_APPEND);
                try {
                    fileLock = fos.getChannel().tryLock();
                } catch (OverlappingFileLockException e) {
                    throw new IOException("File " + filename + " already opened");
                }

                bos = new BufferedOutputStream(fos);

                final BufferedOutputStream bosf = bos;
                // The DataOutputStream writes through this escaping stream, while START and FINISH
                // go straight to bos. Neither layer in between buffers, so payload bytes and
                // markers reach bos in the order they are written. Fields written as byte arrays
                // also pass through write(int) here, because only that method is overridden.
                DataOutputStream dataOutputStream = new DataOutputStream(new OutputStream() {
                    @Override
                    public void write(int data) throws IOException {
                        if ((byte) data == START || (byte) data == FINISH || (byte) data == ESC) {
                            bosf.write(ESC);
                            bosf.write((byte) (~data & 0xFF)); // inverted byte
                        } else {
                            bosf.write(data);
                        }
                    }
                });

                int count = points.size();
                for(int i = 0; i < count; i++){
                    MeasureResult point = points.get(i);

                    //body
                    bos.write(START);

                    dataOutputStream.writeByte(4);//version
                    dataOutputStream.writeLong(point.timestamp);//8 bytes, offset 1
                    dataOutputStream.writeFloat(point.intensity);//4 bytes, offset 9
                    dataOutputStream.writeFloat(point.cps);//4 bytes, offset 13
                    dataOutputStream.writeBoolean(point.alert_flag);//1 byte, offset 17
                    dataOutputStream.writeFloat(point.temperature);//4 bytes, offset 18
                    dataOutputStream.writeFloat(point.pressure);//4 bytes, offset 22

                    //foot
                    bos.write(FINISH);
                }
                // Flushes before the finally block releases the lock, so the data reaches the file
                // while it is still locked.
                bos.flush();
            } finally {
                if(fileLock != null){
                    fileLock.release();
                }
            }
        } catch (IOException exc) {
            Log.e(TAG, exc.getMessage(), exc);
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException exc) {
                Log.e(TAG, exc.getMessage(), exc);
            }
        }
    }

    /**
     * Returns the names in the files directory that contain arch_ anywhere, in the order File.list
     * gives them, without sorting.
     */
    public List<String> getArchiveFiles(Context context){
        List<String> names = new ArrayList<String>();
        File directory = context.getFilesDir();
        String[] albums = directory.list();
        int count = albums.length;
        for(int i=0; i<count; i++){
            if(albums[i].contains(ARCH_PREFIX)){
                names.add(albums[i]);
            }
        }
        return names;
    }

    /**
     * Deletes entire archive file arch_xxx_xxx_xxx
     * @return true if file was deleted
     */
    public synchronized boolean deleteFile(Context context, String filename){
        // Tries both a direct File delete and Context.deleteFile. The result is true if either
        // reports a deletion, so a file removed by the first step still yields true even though
        // the second step then finds nothing.
        boolean success = false;
        File file;

        file = new File(context.getFilesDir(), filename);
        if(file.exists()){
            success = file.delete();
        }

        //delete file through the context as well
        boolean exists = context.deleteFile(filename);
        if(exists){
            success = exists;
        }
        return success;
    }

    public boolean fileExists(Context context, String filename){
        File file = new File(context.getFilesDir(), filename);
        return file.exists();
    }

    /**
     * Parses every frame of the named file in file order and keeps duplicate timestamps. It
     * returns null when the file is missing and a possibly empty list otherwise.
     */
    public synchronized List<MeasureResult> getRecords(Context context, String filename){
        File file = new File(context.getFilesDir(), filename);
        if(!file.exists()){
            return null;
        }
        List<MeasureResult> records = new ArrayList<MeasureResult>();
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = context.openFileInput(filename);
            Log.d(TAG, "file size = "+(fis.getChannel().size()/1024)+" (kbytes)");
            bis = new BufferedInputStream(fis);

            // The decoder state persists across 1024-byte reads, so a frame split between two
            // reads is still assembled.
            boolean esc = false;
            int count = 0;
            int i;
            int read_count;
            byte[] buffer = this.buffer;
            byte[] buffer2 = this.buffer2;
            while ((read_count=bis.read(buffer2))!=-1) {
                for(i=0; i<read_count; i++) {
                    byte b = buffer2[i];
                    if (b == START) {
                        esc = false;
                        count = 0;
                    } else if (b == FINISH) {
                        // The accepted payload lengths are 13, 17, 18 and 26 bytes, and the
                        // version byte then decides which fields are read. For example, version 2
                        // with 17 bytes yields timestamp, intensity and cps, while the later
                        // fields keep their defaults.
                        if (count == 13 || count == 17 || count == 18 || count == 26) {//old version format = 13 bytes
                            MeasureResult m = new MeasureResult();
                            byte version = buffer[0];
                            m.timestamp = ByteBuffer.wrap(buffer, 1, 8).getLong();
                            m.intensity = ByteBuffer.wrap(buffer, 9, 4).getFloat();
                            if (version > 1) {
                                m.cps = ByteBuffer.wrap(buffer, 13, 4).getFloat();
                            }
                            if (version > 2) {//new version format = 17 bytes
                                m.alert_flag = (ByteBuffer.wrap(buffer, 17, 1).get() == 0) ? false : true;
                            }
                            if(version >= 4){
                                m.temperature = ByteBuffer.wrap(buffer, 18, 4).getFloat();
                                m.pressure = ByteBuffer.wrap(buffer, 22, 4).getFloat();
                            }
                            records.add(m);
                        } else {
                            // Frames of any other length are logged and skipped, and parsing
                            // resumes at the next START.
                            Log.e(TAG, "!!!! ERROR getRecords, count = " + count+" "+this.buffer.toString());
                        }
                    } else if (b == ESC) {
                        esc = true;
                    } else {
                        if (esc) {
                            esc = false;
                            // Undoes the escape, since inverting an inverted byte restores it,
                            // e.g. 0x01 back to 0xFE.
                            b = (byte)(~b);
                        }
                        // Frames longer than the buffer lose their excess bytes; their count then
                        // stops at 29, which no length check accepts.
                        if (count < buffer.length) {
                            buffer[count++] = b;
                        }
                    }
                }
            }
        } catch(IOException exc){
            Log.e(TAG, exc.getMessage(), exc);
        } finally {
            try {
                if(bis != null) {
                    bis.close();
                }
                if(fis != null) {
                    fis.close();
                }
            } catch(IOException exc){
                Log.e(TAG, Log.getStackTraceString(exc));
            }
        }

        return records;
    }

    /**
     * buffer holds one frame's unescaped payload and buffer2 holds the raw bytes of each read;
     * sharing them across calls is why the readers are synchronized.
     */
    private byte[] buffer = new byte[RECORD_SIZE_BYTES];//кол-во байт в одной единичной записи
    private byte[] buffer2 = new byte[1024];

    /**
     * Retrieves records from database after given time.
     */
    public synchronized List<MeasureResult> getLocalHistory(final long from_time, final Context context) {
        // Returns the records newer than from_time, taken only from the day file of from_time and
        // sorted by timestamp with duplicate timestamps removed. It returns an empty list when
        // that file is missing.
        long start = System.currentTimeMillis();
        long day_localized = from_time + TimeZone.getDefault().getRawOffset();
        long day = day_localized - day_localized % msInDay;//локальные дни = без проблем с перелетанием через границу даты

        String filename = createFileName(day);
        File file = new File(context.getFilesDir(), filename);
        List<MeasureResult> temp_results = new ArrayList<>();
        if(!file.exists()){
            return temp_results;
        }

        // Each window after the first reaches 60 bytes into the window read before it. An escaped
        // version 4 frame is at most 2 + 2*26 = 54 bytes, so a frame cut off at the start of one
        // window is read whole by the next, earlier window.
        final long block_size = 1007L;//bytes per step while reading the file from its end
        final long overlapped_step = 1067L;//step reaching into the previously read block

        FileInputStream fis = null;
        try {
            fis = context.openFileInput(filename);

            boolean search_in_kos = true;
            int count = 0;

            long f_size = fis.getChannel().size();
            long pos;
            long step;

            // A 3000-byte file is read as windows [1993,3000), [986,2053) and [0,1067), with
            // remnant going 3000, 1993, 986 and -21, which ends the loop. A file of at most 1007
            // bytes is mapped whole in one window.
            if(f_size > block_size) {
                pos = f_size - block_size;// from back
                step = block_size;
            } else {
                pos = 0;
                step = f_size;
            }
            long remnant = f_size;

            while(remnant > 0 && search_in_kos){
                if(pos+step < f_size){
                    step = overlapped_step;
                }else{
                    step = block_size;
                }
                if(step > f_size){
                    step = f_size;
                }
                MappedByteBuffer buf = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, pos, step);
                // pos moves back one full block each time while the mapped length is 1067, which
                // creates the overlap; the clamp to 0 sets the start of the last window.
                pos = pos - block_size;
                remnant = remnant - block_size;
                if(pos < 0){
                    pos = 0;
                }

                // Escape state and byte count restart with each window, since a window may begin
                // inside a frame.
                boolean esc = false;
                count = 0;
                while(buf.remaining() > 0) {
                    byte b = buf.get();

                    if (b == START) {
                        esc = false;
                        count = 0;
                    } else if (b == FINISH) {
                        byte[] buffer = this.buffer;

                        //body -------------------------
                        byte version = buffer[0];
                        // Only version 3 (18 bytes) and version 4 (26 bytes) frames are read here,
                        // so versions 1 and 2 are skipped, unlike in getRecords.
                        if ((count == 18 && version == 3) || (count == 26 && version == 4)) {
                            MeasureResult m = new MeasureResult();
                            m.timestamp = ByteBuffer.wrap(buffer, 1, 8).getLong();
                            m.intensity = ByteBuffer.wrap(buffer, 9, 4).getFloat();
                            m.cps = ByteBuffer.wrap(buffer, 13, 4).getFloat();
                            m.alert_flag = (ByteBuffer.wrap(buffer, 17, 1).get() == 0) ? false : true;
                            if(version >= 4){
                                m.temperature = ByteBuffer.wrap(buffer, 18, 4).getFloat();
                                m.pressure = ByteBuffer.wrap(buffer, 22, 4).getFloat();
                            }

                            // Within a window frames are read oldest first, so records after the
                            // first old one are still checked, and clearing search_in_kos only
                            // ends the scan after this window. Stopping early relies on the file
                            // holding records in ascending timestamp order.
                            if (m.timestamp > from_time) {//select all records newer than this one
                                temp_results.add(m);
                                // Lowers the pending count for each record returned, never below
                                // zero.
                                if(incoming_data_count > 0){
                                    incoming_data_count--;
                                }
                            } else {
                                search_in_kos = false;
                            }
                        }
                    } else if (b == ESC) {
                        esc = true;
                    } else {
                        if (esc) {
                            esc = false;
                            b = (byte) (~b);
                        }
                        if (count < buffer.length) {
                            buffer[count++] = b;
                        }
                    }
                }
            }
        } catch(IOException exc){
            Log.e(TAG, exc.getMessage(), exc);
        } finally {
            try {
                if(fis != null) {
                    fis.close();
                }
            } catch(IOException exc){
                Log.e(TAG, Log.getStackTraceString(exc));
            }
        }

        // Sorts ascending by timestamp. Sorting is needed because windows are collected newest
        // first and overlaps add repeats, and it puts equal timestamps next to each other for the
        // pass below.
        Collections.sort(temp_results, new Comparator<MeasureResult>() {
            @Override
            public int compare(MeasureResult lhs, MeasureResult rhs) {
                return lhs.timestamp > rhs.timestamp ? 1 : (lhs.timestamp < rhs.timestamp ) ? -1 : 0;
            }
        });

        // overlapping blocks yield the same record more than once
        int duplicates = 0;
        Iterator<MeasureResult> it = temp_results.iterator();
        long timestamp = 0;
        // Keeps the first record of each run of equal timestamps, e.g. 5, 5, 7 becomes 5, 7 with
        // duplicates = 1. Any records sharing a timestamp collapse to one, whether they came from
        // an overlap or were written twice.
        if(it.hasNext()){
            MeasureResult m = it.next();
            timestamp = m.timestamp;
        }
        while(it.hasNext()){
            MeasureResult m = it.next();
            if(m.timestamp == timestamp){
                it.remove();
                duplicates++;
            } else {
                timestamp = m.timestamp;
            }
        }

        Log.d(TAG, "q_time="+(System.currentTimeMillis()-start)+" duplicates found = "+duplicates);

        return temp_results;
    }

    /**
     * insert resets and reuses this buffer for each frame, and insert's synchronization keeps
     * calls from interleaving on it.
     */
    private final ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream(64);
    /**
     * Counts records appended by insert but not yet returned by getLocalHistory; it is volatile so
     * that getIncoming_data_count sees updates from other threads.
     */
    private volatile int incoming_data_count = 0;

    public int getIncoming_data_count() {
        return incoming_data_count;
    }
}
