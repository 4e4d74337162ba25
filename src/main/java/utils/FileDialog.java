/*
 * Browses folders one level per dialog. Each showDialog call fills parallel name and target lists
 * for the current folder, or for the drive list when current is null, so a tapped index maps
 * straight to a File. Tapping a drive, a folder or ".." sets current and calls showDialog again,
 * so navigation is a chain of fresh dialogs sharing the current field. Tapping a file calls every
 * listener in the order they were added and opens nothing further. Listeners must be added before
 * the file is picked.
 */
package utils;

import android.app.Activity;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A file browser over the storage roots: folders, then the files whose names end with one of the
 * extensions. Picking a file tells the listeners and closes the browser.
 */
public class FileDialog
{
	public interface FileSelectedListener
	{
		void fileSelected(File file);
	}

	private static final String PARENT = "..";

	private final Activity activity;
	private final Drive[] drives;
	private final List<String> extensions;
	private final List<FileSelectedListener> listeners = new ArrayList<>();
	/** Null while the list of drives is shown. */
	private File current;

	/** Without drives the browser starts at the external storage folder. */
	public FileDialog(Activity activity, Drive[] drives, ArrayList<String> extensions)
	{
		this.activity = activity;
		// An empty drive array is treated like null, so the browser starts in a folder rather than
		// in an empty drive list.
		this.drives = drives != null && drives.length > 0 ? drives : null;
		this.extensions = extensions;
		if(this.drives == null)
			current = Environment.getExternalStorageDirectory();
	}

	public void addFileListener(FileSelectedListener listener)
	{
		listeners.add(listener);
	}

	public void showDialog()
	{
		List<String> names = new ArrayList<>();
		List<File> targets = new ArrayList<>();
		if(current == null)
		{
			for(Drive drive : drives)
			{
				names.add(drive.getLabel());
				targets.add(new File(drive.getPath()));
			}
		}
		else
		{
			// With drives, ".." is offered even at a drive root, where it leads back to the drive
			// list. Without drives, it is offered only while a parent folder exists.
			if(drives != null || current.getParentFile() != null)
			{
				names.add(PARENT);
				// A null target means "show the drives" and is turned into current = null when
				// tapped.
				targets.add(isDriveRoot(current) ? null : current.getParentFile());
			}
			// listFiles returns null for an unreadable folder; the dialog then lists only "..", if
			// that applies.
			File[] files = current.listFiles();
			if(files != null)
			{
				// Sorting by path makes both the folder group and the file group alphabetical,
				// with folders always listed first.
				Arrays.sort(files);
				for(File f : files)
					if(f.isDirectory())
					{
						names.add(f.getName() + "/");
						targets.add(f);
					}
				for(File f : files)
					if(f.isFile() && accepted(f))
					{
						names.add(f.getName());
						targets.add(f);
					}
			}
		}
		new AlertDialog.Builder(activity)
				.setTitle(current == null ? "" : current.getPath())
				.setItems(names.toArray(new String[0]), (dialog, which) -> {
					File target = targets.get(which);
					// A null target or a folder falls through to the navigation branch below.
					if(target != null && target.isFile())
					{
						for(FileSelectedListener listener : listeners)
							listener.fileSelected(target);
						return;
					}
					current = target;
					showDialog();
				})
				.show();
	}

	private boolean isDriveRoot(File dir)
	{
		if(drives == null)
			return false;
		for(Drive drive : drives)
			if(new File(drive.getPath()).equals(dir))
				return true;
		return false;
	}

	private boolean accepted(File file)
	{
		String name = file.getName().toLowerCase(Locale.ROOT);
		// Both sides are lowercased, so an extension ".CSV" matches "log.csv". An empty extension
		// list rejects every file.
		for(String extension : extensions)
			if(name.endsWith(extension.toLowerCase(Locale.ROOT)))
				return true;
		return false;
	}
}
