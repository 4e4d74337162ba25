package model;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Journal of finished measures.
 * <p>
 * Disk ({@link #FILE_NAME}) holds the whole history; RAM keeps a sorted list
 * loaded on first access.
 * <p>
 * All access goes through a single-thread executor, so changes never overlap
 * one another. Public methods other than {@link #restoreFrom} return after
 * queuing; {@link #load} delivers its result through the callback on the
 * main thread.
 * <p>
 * {@link #ACTION_CHANGED} is sent after every change.
 */
public class MeasureJournal
{
  /**
   * The tag also prefixes ACTION_CHANGED, so renaming the class changes the broadcast action.
   */
  public static final String TAG = MeasureJournal.class.getSimpleName();
  public static final String FILE_NAME = "measure_journal.json";
  public static final String ACTION_CHANGED = TAG + "_action_changed";

  /** Written to the file as "version". */
  private static final int FORMAT_VERSION = 1;

  /** Receives the result on the main thread. */
  public interface LoadCallback
  {
    void onLoaded( List<MeasureJournalEntry> entries );
  }

  private static MeasureJournal instance;

  private final Context context;
  // never read the file outside of a task on this executor
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler( Looper.getMainLooper() );
  // lazily loaded; touched only on the executor
  private List<MeasureJournalEntry> entries;

  private MeasureJournal( Context context )
  {
    this.context = context.getApplicationContext();
  }


  /**
   * Synchronized so concurrent first calls still share one journal and one executor; later calls
   * ignore their context argument.
   */
  public static synchronized MeasureJournal instance( Context context )
  {
    if ( instance == null )
      instance = new MeasureJournal( context );
    return instance;
  }


  /**
   * Calls back on the main thread with a snapshot, newest first.
   * The snapshot is yours: sort or filter it without affecting the journal.
   */
  public void load( LoadCallback callback )
  {
    executor.execute( () ->
    {
      // Built on the executor, so the snapshot includes every change queued before this call.
      // Entries are copied, so the main thread never holds the live list.
      List<MeasureJournalEntry> snapshot =
          new ArrayList<>( ensureLoaded().size() );
      for ( MeasureJournalEntry entry : ensureLoaded() )
        snapshot.add( entry.copy() );
      mainHandler.post( () -> callback.onLoaded( snapshot ) );
    } );
  }


  /**
   * Records a new measure; its endTime becomes the id (bumped on collision).
   */
  public void add( MeasureJournalEntry entry )
  {
    // Copied on the caller's thread before queuing, so later edits to the caller's object never
    // reach the journal.
    MeasureJournalEntry snapshot = entry.copy();
    executor.execute( () ->
    {
      List<MeasureJournalEntry> list = ensureLoaded();
      long id = snapshot.endTime;
      // Ids stay unique within the list. Two measures ending at 1000 get ids 1000 and 1001; a
      // third gets 1002. Each probe scans the whole list.
      while ( indexOf( list, id ) >= 0 )
        id += 1;
      snapshot.id = id;
      list.add( snapshot );
      // The list stays newest first by startTime, so the position of a new entry does not depend
      // on its id.
      sort( list );
      saveAndNotify( list );
    } );
  }


  /** Attaches a comment; a null one becomes an empty string. */
  public void setComment( long id, String comment )
  {
    executor.execute( () ->
    {
      List<MeasureJournalEntry> list = ensureLoaded();
      int index = indexOf( list, id );
      // An unknown id changes nothing, skips the save and sends no broadcast.
      if ( index < 0 )
        return;
      list.get( index ).comment = comment != null ? comment : "";
      saveAndNotify( list );
    } );
  }


  public void delete( long id )
  {
    executor.execute( () ->
    {
      List<MeasureJournalEntry> list = ensureLoaded();
      int index = indexOf( list, id );
      // An unknown id changes nothing, skips the save and sends no broadcast.
      if ( index < 0 )
        return;
      list.remove( index );
      saveAndNotify( list );
    } );
  }


  /**
   * Merges a journal from a backup into the current one, replacing entries
   * with matching ids. Blocks until saved; throws {@link IOException}.
   */
  public void restoreFrom( InputStream in )
      throws IOException
  {
    final List<MeasureJournalEntry> restored;
    try
    {
      // The backup is parsed on the caller's thread before anything is queued, so a malformed
      // backup throws without touching the journal. The stream is read to the end but not closed
      // here.
      restored = parse( new String( readAll( in ), StandardCharsets.UTF_8 ) );
    }
    catch ( JSONException e )
    {
      throw new IOException( "Bad measure journal in backup", e );
    }
    Future<?> merged = executor.submit( () ->
    {
      List<MeasureJournalEntry> list = ensureLoaded();
      // Maps id to position; it is valid only until the sort below.
      Map<Long, Integer> index = new HashMap<>();
      for ( int i = 0; i < list.size(); i += 1 )
        index.put( list.get( i ).id, i );
      for ( MeasureJournalEntry entry : restored )
      {
        Integer at = index.get( entry.id );
        if ( at != null )
          list.set( at, entry );
        else
        {
          // Entries added from the backup are indexed too, so a later duplicate id in the same
          // backup replaces the earlier one. Restored ids are kept as they are, with no bumping as
          // in add.
          index.put( entry.id, list.size() );
          list.add( entry );
        }
      }
      sort( list );
      saveAndNotify( list );
    } );
    try
    {
      // An ExecutionException carries only unchecked errors from the task, because saveAndNotify
      // logs save failures instead of throwing.
      merged.get();
    }
    catch ( InterruptedException e )
    {
      // Restores the interrupt flag so the caller can still see the interrupt.
      Thread.currentThread().interrupt();
      throw new IOException( e );
    }
    catch ( ExecutionException e )
    {
      throw new IOException( e.getCause() );
    }
  }


  /// Runs only on the executor.
  private List<MeasureJournalEntry> ensureLoaded()
  {
    // After the first call entries is never null, even after a read failure, so the file is read
    // at most once per instance.
    if ( entries != null )
      return entries;
    // Set before the existence check, so a missing file yields a cached empty journal.
    entries = new ArrayList<>();
    File file = new File( context.getFilesDir(), FILE_NAME );
    if ( !file.exists() )
      return entries;
    try ( FileInputStream in = new FileInputStream( file ) )
    {
      entries = parse( new String( readAll( in ), StandardCharsets.UTF_8 ) );
      // The stored order is not relied on; sorting restores newest first.
      sort( entries );
    }
    catch ( IOException | JSONException e )
    {
      Log.e( TAG, "Measure journal is unreadable: " + e );
      // keep the bad file for inspection instead of overwriting it
      File broken = new File( context.getFilesDir(), FILE_NAME + ".broken" );
      // If the move fails, the next successful save replaces the unreadable file.
      if ( !file.renameTo( broken ) )
        Log.e( TAG, "Cannot move " + file + " aside" );
      entries = new ArrayList<>();
    }
    return entries;
  }


  private static List<MeasureJournalEntry> parse( String text )
      throws JSONException
  {
    // Requires a top-level object with an "entries" array; "version" is not read. A missing array
    // or an entry without "id" fails the whole parse.
    JSONArray array = new JSONObject( text ).getJSONArray( "entries" );
    List<MeasureJournalEntry> list = new ArrayList<>( array.length() );
    for ( int i = 0; i < array.length(); i += 1 )
      list.add( MeasureJournalEntry.fromJson( array.getJSONObject( i ) ) );
    return list;
  }


  /**
   * Writes atomically (temp + rename) and notifies listeners.
   * Keeps the in-memory copy on failure.
   */
  private void saveAndNotify( List<MeasureJournalEntry> list )
  {
    try
    {
      JSONArray array = new JSONArray();
      for ( MeasureJournalEntry entry : list )
        array.put( entry.toJson() );
      JSONObject root = new JSONObject();
      root.put( "version", FORMAT_VERSION );
      root.put( "entries", array );
      // A save failure leaves the in-memory list changed, so memory and file can differ until the
      // next successful save.
      byte[] data = root.toString().getBytes( StandardCharsets.UTF_8 );
      File temp = new File( context.getFilesDir(), FILE_NAME + ".tmp" );
      try ( FileOutputStream out = new FileOutputStream( temp ) )
      {
        out.write( data );
        // Syncing before the rename makes sure the renamed file already holds its data.
        out.getFD().sync();
      }
      // Replaces the old file in one step, so a reader sees either the old journal or the new one,
      // never a partly written file.
      if ( !temp.renameTo( new File( context.getFilesDir(), FILE_NAME ) ) )
        throw new IOException( "Cannot rename " + temp );
    }
    catch ( IOException | JSONException e )
    {
      Log.e( TAG, "Measure journal save failed: " + e );
    }
    // Sent even when the save failed, because the in-memory list has already changed.
    LocalBroadcastManager.getInstance( context )
        .sendBroadcast( new Intent( ACTION_CHANGED ) );
  }


  private static int indexOf( List<MeasureJournalEntry> list, long id )
  {
    for ( int i = 0; i < list.size(); i += 1 )
      if ( list.get( i ).id == id )
        return i;
    return -1;
  }


  /** Newest first. */
  private static void sort( List<MeasureJournalEntry> list )
  {
    // Collections.sort is stable, so entries with the same startTime keep their previous order.
    Collections.sort( list, (a, b) ->
        Long.compare( b.startTime, a.startTime ) );
  }


  private static byte[] readAll( InputStream in )
      throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    // Reads until end of stream in 8192-byte chunks; the whole content is held in memory.
    for ( int read; (read = in.read( buffer )) != -1; )
      out.write( buffer, 0, read );
    return out.toByteArray();
  }
}
