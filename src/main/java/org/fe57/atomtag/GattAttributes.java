/*
 * Holds the Bluetooth LE service and characteristic identifiers the app uses, both as strings and
 * as parsed java.util.UUID values. The public UUID fields are parsed from the string fields when
 * the class loads, so a malformed string would make UUID.fromString throw during class
 * initialization. The OBSIDIAN UUIDs are not written out in full. Two private helpers build each
 * one from a 16-bit short code plus one of two shared tails, one tail for data characteristics and
 * one for settings characteristics.
 */
package org.fe57.atomtag;

import java.util.UUID;

public class GattAttributes {

	private static final String OBS_SETTINGS_TAIL = "-00b0-4240-ba50-05ca45bf8aaa";
	private static final String OBS_DATA_TAIL     = "-00b0-4240-ba50-05ca45bf8aab";

	/**
	 * 0x2902 on the Bluetooth base UUID is the standard Client Characteristic Configuration
	 * descriptor, the one written to turn notifications on.
	 */
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	public static String ATOMTAG_SERVICE = "63462a4a-c28c-4ffd-87a4-2d23a1c72581";

	public static String ATOMTAG_MEASUREMENT = "70bc767e-7a1a-4304-81ed-14b9af54f7bd";
	/**
	 * Some strings are upper case. UUID.fromString accepts either case and UUID.equals compares
	 * numeric values, so these still match the lower-case UUIDs reported by the Bluetooth stack.
	 */
	public static String ATOMTAG_MEASUREMENT2 = "8E26EDC8-A1E9-4C06-9BD0-97B97E7B3FB9";

	public static String ATOMTAG_THRESHOLD1 = "3F71E820-1D98-46D4-8ED6-324C8428868C";
	public static String ATOMTAG_THRESHOLD2 = "2E95D467-4DB7-4D7F-9D82-4CD5C102FA05";
	public static String ATOMTAG_THRESHOLD3 = "F8DE242F-8D84-4C12-9A2F-9C64A31CA7CA";
	public static String ATOMTAG_CONFIG = "EA50CFCD-AC4A-4A48-BF0E-879E548AE157";
	public static String ATOMTAG_CALIBRATION = "57F7031F-03C1-4016-8749-BAABAA58612D";
	public static String ATOMTAG_CONFIG2 = "E2423A67-7541-4080-8B5A-59449454A873";
	public static String ATOMTAG_TEXT = "BB6C9C06-C37D-49B0-94CA-83623622573B";

	/**
	 * 0x180A and 0x2A24 to 0x2A29 are the standard Device Information service and its
	 * characteristics on the Bluetooth base UUID.
	 */
	public static String ATOMTAG_DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
	public static String ATOMTAG_MODEL_NUMBER = "00002A24-0000-1000-8000-00805f9b34fb";
	public static String ATOMTAG_SERIAL_NUMBER = "00002A25-0000-1000-8000-00805f9b34fb";
	public static String ATOMTAG_FIRMWARE_REVISION = "00002A26-0000-1000-8000-00805f9b34fb";
	public static String ATOMTAG_HARDWARE_REVISION = "00002A27-0000-1000-8000-00805f9b34fb";
	public static String ATOMTAG_SOFTWARE_REVISION = "00002A28-0000-1000-8000-00805f9b34fb";
	public static String ATOMTAG_MANUFACTURER_NAME = "00002A29-0000-1000-8000-00805f9b34fb";

	public static final UUID UUID_MEASUREMENT = UUID.fromString( ATOMTAG_MEASUREMENT );
	public static final UUID UUID_MEASUREMENT2 = UUID.fromString( ATOMTAG_MEASUREMENT2 );
	/**
	 * Array positions 0, 1 and 2 hold THRESHOLD1, THRESHOLD2 and THRESHOLD3 in that order, so
	 * callers can index thresholds by level.
	 */
	static final UUID THRESHOLD_CHARS_UUID[] = { UUID.fromString( ATOMTAG_THRESHOLD1 ), UUID.fromString( ATOMTAG_THRESHOLD2 ),
			UUID.fromString( ATOMTAG_THRESHOLD3 ) };
	public static final UUID UUID_CONFIG = UUID.fromString( ATOMTAG_CONFIG );
	public static final UUID UUID_CALIBRATION = UUID.fromString( ATOMTAG_CALIBRATION );
	public static final UUID UUID_CONFIG2 = UUID.fromString( ATOMTAG_CONFIG2 );
	public static final UUID UUID_SERVICE = UUID.fromString( ATOMTAG_SERVICE );
	public static final UUID UUID_DEVICE_INFORMATION_SERVICE = UUID.fromString( ATOMTAG_DEVICE_INFORMATION_SERVICE );
	public static final UUID UUID_FIRMWARE_REVISION = UUID.fromString( ATOMTAG_FIRMWARE_REVISION );
	public static final UUID UUID_TEXT_DESCRIPTION = UUID.fromString( ATOMTAG_TEXT );

	public static String OBSIDIAN_SETTINGS_SERVICE = "fe641600-00b0-4240-ba50-05ca45bf8aaa";
	public static String OBSIDIAN_DATA_SERVICE = "fe641700-00b0-4240-ba50-05ca45bf8aab";

	/**
	 * The tails are compile-time string constants, so the helpers can be called here even though
	 * they are declared further down.
	 */
	public static final UUID OBSIDIAN_DOSERATE = obsData( 0x1701 );
	public static final UUID OBSIDIAN_DOSERATE_ERR = obsData( 0x1702 );
	public static final UUID OBSIDIAN_DOSE_U1 = obsData( 0x1703 );
	public static final UUID OBSIDIAN_DOSE_U2 = obsData( 0x1704 );
	public static final UUID OBSIDIAN_CPS = obsData( 0x1709 );
	public static final UUID OBSIDIAN_BATTERY = obsData( 0x1711 );
	public static final UUID OBSIDIAN_STATUS = obsData( 0x1712 );

	public static final UUID OBSIDIAN_UNITS = obsSettings( 0x1601 );
	public static final UUID OBSIDIAN_CURRENT_USER = obsSettings( 0x1613 );
	public static final UUID OBSIDIAN_FLAGS = obsSettings( 0x1614 );
	public static final UUID OBSIDIAN_THRESH_MED1 = obsSettings( 0x1605 );
	public static final UUID OBSIDIAN_THRESH_MED2 = obsSettings( 0x1606 );
	public static final UUID OBSIDIAN_THRESH_DOSE = obsSettings( 0x1607 );
	public static final UUID OBSIDIAN_RESET_DOSE = obsSettings( 0x1619 );

	private static UUID obsData( int shortUUID )
	{
		// The mask keeps only the low 16 bits, so %04x always yields exactly four hex digits. For
		// example, 0x1701 gives "fe641701" plus the data tail, which is
		// fe641701-00b0-4240-ba50-05ca45bf8aab.
		return UUID.fromString( String.format( "fe64%04x", 0xffff & shortUUID ) + OBS_DATA_TAIL );
	}

	private static UUID obsSettings( int shortUUID )
	{
		// This is the same layout as obsData but with the settings tail, whose last digit is a
		// instead of b. For example, 0x1601 gives fe641601-00b0-4240-ba50-05ca45bf8aaa.
		return UUID.fromString( String.format( "fe64%04x", 0xffff & shortUUID ) + OBS_SETTINGS_TAIL );
	}
}
