/*
 * Two jobs: starting the update service with action-named intents, and decoding packed version
 * values from the device. Formatting turns them into display strings, and the three checks compare
 * them with versions stored as integer resources. In a packed value, bits 8–23 hold the firmware
 * word, whose high byte is major and low byte minor. Bits 24–39 hold the hardware word. The intent
 * methods are fire-and-forget; nothing here tracks the service's reaction.
 */
package app.update;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.brinevan.tosstecupdater.R;
import com.brinevan.tosstecupdater.service.TosstecService;

import java.util.Locale;

import app.bluetooth.DeviceInfo;

import protocol.CommandMessage.CommandCode;
import protocol.CommandMessage.CommandType;

public class FirmwareVersionFormatter {
	////////////////////////////////////////////////////////////////

	public static void startConnect( Context context, final String deviceAddress, boolean deviceTypeBle ) {
		final Intent intent = new Intent( context, TosstecService.class );
		intent.setAction( "connect" );
		intent.putExtra( "device_address", deviceAddress );
		intent.putExtra( "device_type_ble", deviceTypeBle );
		context.startService( intent );
	}

	public static void startDisconnect( Context context, final String deviceAddress ) {
		final Intent intent = new Intent( context, TosstecService.class );
		intent.setAction( "disconnect" );
		intent.putExtra( "device_address", deviceAddress );
		context.startService( intent );
	}

	public static void startUpdate( Context context ) {
		final Intent intent = new Intent( context, TosstecService.class );
		intent.setAction( "start_update" );
		context.startService( intent );
	}

	public static void startCommProtocol( Context context ) {
		final Intent intent = new Intent( context, TosstecService.class );
		intent.setAction( "start_comm_protocol" );
		context.startService( intent );
	}

	/**
	 * The command code travels under cmd_param. The two enums go in as Serializable extras.
	 */
	public static void sendCommand( Context context, final CommandType cmdType, final CommandCode cmdCode, long cmdValue ) {
		final Intent intent = new Intent( context, TosstecService.class );
		intent.setAction( "send_command" );
		intent.putExtra( "cmd_type", cmdType );
		intent.putExtra( "cmd_param", cmdCode );
		intent.putExtra( "cmd_value", cmdValue );
		context.startService( intent );
	}

	////////////////////////////////////////////////////////////////

	public static String formatVersion( int motorVer, int robotVer ) {
		return robotVer > 0 ? String.format( "V%s/%s", formatVersion( motorVer ), formatVersion( robotVer ) ) : String.format( "V%s", formatVersion( motorVer ) );
	}

	/**
	 * Extracts the firmware word from each packed value first; e.g. a motor value of 0x010A00
	 * gives word 0x010A, shown as 1.10.
	 */
	public static String formatVersionInfo( DeviceInfo deviceInfo ) {
		final int motorVersion = middleWord( deviceInfo.getMotorVersion() );
		final int robotVersion = middleWord( deviceInfo.getRobotVersion() );
		return formatVersion( motorVersion, robotVersion );
	}

	/**
	 * Bits 8–15 are major and bits 0–7 minor, so 0x0205 becomes 2.05.
	 */
	public static String formatVersion( int version ) {
		return formatMajorMinor( ( version >> 8 ) & 0xFF, version & 0xFF );
	}

	private static String formatMajorMinor( int major, int minor ) {
		// Locale.US keeps ASCII digits whatever the device locale.
		return String.format( Locale.US, "%d.%02d", major, minor );
	}

	/**
	 * Keeps bits 0–7, e.g. 0x1234 gives 0x34.
	 */
	public static int lowByte( long value ) {
		return ( int )( value & 0xFF );
	}

	/**
	 * Bits 8–23, the firmware word; e.g. 0x00AB0102FF gives 0x0102.
	 */
	public static int middleWord( long value ) {
		return ( int )( ( value >> 8 ) & 0xFFFF );
	}

	/**
	 * Bits 24–39, the hardware word; 0x00AB0102FF gives 0x00AB.
	 */
	public static int highWord( long value ) {
		return ( int )( ( value >> 24 ) & 0xFFFF );
	}

	////////////////////////////////////////////////////////////////

	public static boolean isFirmwareOutdated( Context context, long motorVersion, long robotVersion ) {
		Resources resources = context.getResources();
		int firmwareMotorVersion = resources.getInteger( R.integer.update_version_firmware_motor );
		int firmwareRobotVersion = resources.getInteger( R.integer.update_version_firmware_robot );
		int packetMotorVersion = middleWord( motorVersion );
		int packetRobotVersion = middleWord( robotVersion );
		return packetMotorVersion < firmwareMotorVersion || ( packetRobotVersion > 0 && packetRobotVersion < firmwareRobotVersion );
	}

	/**
	 * Same comparison with greater-than. Matching versions make both this and the outdated check
	 * false.
	 */
	public static boolean isFirmwareTooNew( Context context, long motorVersion, long robotVersion ) {
		Resources resources = context.getResources();
		int firmwareMotorVersion = resources.getInteger( R.integer.update_version_firmware_motor );
		int firmwareRobotVersion = resources.getInteger( R.integer.update_version_firmware_robot );
		int packetMotorVersion = middleWord( motorVersion );
		int packetRobotVersion = middleWord( robotVersion );
		return packetMotorVersion > firmwareMotorVersion || ( packetRobotVersion > 0 && packetRobotVersion > firmwareRobotVersion );
	}

	/**
	 * Motor hardware must equal the resource after values below 50 are raised to 50. A
	 * robotVersion of exactly zero counts as no robot and passes. Here absence is tested on the
	 * whole packed value, not the firmware word. Otherwise the robot hardware word must match its
	 * resource unclamped.
	 */
	public static boolean isHardwareCompatible( Context context, long motorVersion, long robotVersion ) {
		Resources resources = context.getResources();
		int hardwareMotorVersion = resources.getInteger( R.integer.update_version_hardware_motor );
		int packetMotorVersion = clampToMinimum( highWord( motorVersion ) );
		if( hardwareMotorVersion != packetMotorVersion ) {
			return false;
		}
		if( robotVersion == 0 ) {
			return true;
		}
		int hardwareRobotVersion = resources.getInteger( R.integer.update_version_hardware_robot );
		int packetRobotVersion = highWord( robotVersion );
		return hardwareRobotVersion == packetRobotVersion;
	}

	/**
	 * Raises anything below 50 to 50 and leaves larger values alone; e.g. 12 gives 50, 63 stays
	 * 63.
	 */
	public static int clampToMinimum( int version ) {
		final int minimumVersion = 50;
		return Math.max( version, minimumVersion );
	}

	////////////////////////////////////////////////////////////////
}
