/*
 * Keeps the ordered list of tile sources, shared through a lazily created static instance, and
 * persists it as JSON in the app's files directory using Gson. loadFromFileOrLoadWithDefaults
 * fills the list from that file, or on first run installs the defaults and writes them.
 * writeSettingsToFile serializes the whole object, so the file holds the list plus the Filename
 * field.
 */
package model;

import android.content.Context;

import com.google.gson.Gson;
import com.mitavio.scid.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

public class TileProviderList {
    public final String Filename = "tile_providers.json";
    public ArrayList<TileProviderEntity> list;
    public static TileProviderList tileProviderList;
    public static final String TAG = TileProviderList.class.getSimpleName();

    public static TileProviderList instance()
    {
        if (tileProviderList == null){
            tileProviderList = new TileProviderList();
            return tileProviderList;
        } else {
            return tileProviderList;
        }
    }

    public TileProviderList()
    {
        list = new ArrayList<TileProviderEntity>();
    }

    /**
     * Takes a list position, not an entity id; getTileProviderbyId searches by id and returns null
     * when nothing matches.
     */
    public TileProviderEntity get(int id) {
        return list.get(id);
    }

    public TileProviderEntity getTileProviderbyId(int id) {
        for(int i=0;i<list.size();i++) {
            TileProviderEntity entity = list.get(i);
            if (entity.id == id) {
                return entity;
            }
        }
        return null;
    }

    public int getCount()
    {
        return list.size();
    }

    public boolean fileExists(Context context){
        File file = new File(context.getFilesDir(), Filename);
        return file.exists();
    }

    public synchronized TileProviderList loadFromFileOrLoadWithDefaults(Context context) {
        File file = new File(context.getFilesDir(), Filename);

        if (!fileExists(context))
        {
            // With no file yet, the defaults become the list and are saved at once, so the next
            // call reads the file instead.
            list = InitWithDefaults().list;
            writeSettingsToFile(context);
            return this;
        }

        try(FileReader fileReader = new FileReader(file)) {

            var gson = new Gson();
            var retvalue = gson.fromJson(fileReader, TileProviderList.class);

            // older settings files may lack the tile size
            for(var se : retvalue.list)
            {
                // Gson leaves an absent TileSize at 0, which is replaced here by 256.
                if (se.TileSize == 0)
                    se.TileSize = 256;
            }

            list = retvalue.list;
            return this;
        } catch (Exception ex) {
            Log.e(TAG, Arrays.toString(ex.getStackTrace()));
            // Any failure, including a file that parses to nothing, is logged and yields null, and
            // the current list stays as it was.
            return null;
        }
    }

    public synchronized void writeSettingsToFile(Context context) {
        File file = new File(context.getFilesDir(), Filename);
        try (FileWriter fileWriter = new FileWriter(file)) {
            var gson = new Gson();
            fileWriter.write(gson.toJson(this));
            fileWriter.flush();
        } catch (Exception ex) {
            Log.e(TAG, Arrays.toString(ex.getStackTrace()));
        }
    }

    public static TileProviderList InitWithDefaults(){
        var provlist = new TileProviderList();
        // Default ids 0 to 3 equal their list positions, so get and getTileProviderbyId agree
        // until the list is reordered or replaced. The arguments are transparency, max zoom, cache
        // days, tile size and Mercator type.
        provlist.list.add(new TileProviderEntity(0, "Dosemap.org tracks", "https://dosemap.org/xyz-tracks00/{z}/{x}/{y}.png", 0.2f, 17, 14, 256, 0));
        provlist.list.add(new TileProviderEntity(1, "Dosemap.org averages", "https://dosemap.org/xyz-hex00/{z}/{x}/{y}.png", 0.2f, 17, 14, 256, 0));
        provlist.list.add(new TileProviderEntity(2, "OpenStreetMap", "https://tile.openstreetmap.org/{z}/{x}/{y}.png", 0f, 19, 14, 256, 0));
        provlist.list.add(new TileProviderEntity(3, "Cs-137 map", "https://amba.cloud/cs137/{z}/{x}/{y}.png", 0.3f, 12, 365, 256, 0));
        return provlist;
    }
}
