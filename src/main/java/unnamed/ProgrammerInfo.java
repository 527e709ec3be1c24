/*
 * Decodes the programmer's identification reply from a ByteBuffer and classifies its firmware
 * against a supported range. The constructor reads little-endian fields from the buffer's start.
 * Getters and the string methods expose the parsed values, and VERSION_RANGE renders the same
 * bounds that getStatus checks.
 */
package unnamed;

import android.annotation.SuppressLint;

import com.wizardprog.mobile.R;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import su.norlarel.wizardprog.WPA9n;

public class ProgrammerInfo {
  
  /**
   * The version bounds print in decimal, so this reads "2.82 - 2.86".
   */
  public static final String VERSION_RANGE = buildVersionRange();
  
  private static final String TAG = "gz";
  
  private int magic;
  private short firmwareVersion;
  private short programmerType;
  private String deviceId;
  private String serialNumber;
  
  @SuppressWarnings("unused")
  private short checksum;
  
  public ProgrammerInfo(ByteBuffer buffer) {
    byte[] bytes = new byte[8];
    
    ((Buffer) buffer).rewind();
    magic = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
    firmwareVersion = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
    programmerType = (short) buffer.get();
    try {
      buffer.get(bytes);
      deviceId = new String(bytes, "US-ASCII");
      bytes = new byte[24];
      buffer.get(bytes);
      serialNumber = new String(bytes, "US-ASCII");      
    } catch (UnsupportedEncodingException x) {
      serialNumber = "ASCII ERROR!";
      deviceId = "ASCII ERROR!";
      WPA9n.handleCrash(x);
    }
    catch (BufferUnderflowException x) {
       throw new CodedException(HexFormat.getString(R.string.err_prog_hw), x);
    }

    checksum = (short) buffer.get();
  }
  
  public static enum FirmwareStatus {
    WP_OK, WP_NEWER, WP_OLDER, WP_BROKEN, WP_ERROR, WP_TIMEOUT;
  }
  
  public FirmwareStatus getStatus() {
     // A zero at index 1 of the bytes from intToBytes marks the firmware broken before any version
     // check.
     if (ByteUtils.intToBytes(magic)[1] == 0) {
        return FirmwareStatus.WP_BROKEN; 
      }
      short fVer = getFirmwareVersion();
      // For example, 0x254 is in range and gives WP_OK, 0x257 gives WP_NEWER, and 0x250 gives
      // WP_OLDER.
      if ((fVer >= 0x252 ) && (fVer <= 0x256)) {
        return FirmwareStatus.WP_OK;
      }
      if (fVer > 0x256) {
        return FirmwareStatus.WP_NEWER;
      }
      return FirmwareStatus.WP_OLDER;
  }
  
  public String getDeviceId() {
    return deviceId;
  }
  
  public String getSerialNumber() {
    return serialNumber;
  }
  
  private short getFirmwareVersion() {
    return firmwareVersion;
  }
 
  public short getProgrammerType() {
    return programmerType;
  }
  
  public String getProgrammerName() {
    // Type 0 means no programmer and type 2 gives the no-ICSP name. Every other value gives the
    // ICSP name.
    return  programmerType == 0 ? HexFormat.getString(R.string.info_firmware_no_prog): 
      programmerType==2 ? "TL866CS (no ICSP)" : "TL866A (ICSP)";
  }
  
  @SuppressLint("DefaultLocale")
  public String getFirmwareString() {
    // The high byte is the major part and the low byte the minor part, printed with two decimal
    // digits, so 0x254 gives "2.84".
    byte major =  (byte) (((firmwareVersion >> 8)) & 0xff);
    byte minor =  (byte) (firmwareVersion & 0xff);
    
    return String.format("%d.%02d", major, minor);
  }
  
  @SuppressLint("DefaultLocale")
  @Override
  public String toString() {
    if (programmerType == 0) {
      return HexFormat.getString(R.string.info_firmware_no_prog);
    }
    String type = programmerType == 2 ? "TL866CS" : "TL866A";
    byte major =  (byte) (((firmwareVersion >> 8)) & 0xff);
    byte minor =  (byte) (firmwareVersion & 0xff);
    
    return type + " ID=" + deviceId + " SN=" + serialNumber + " FW=" + String.format("%d.%02d", major, minor);
  }

  @SuppressLint("DefaultLocale") 
  private static String buildVersionRange() {
    byte major =  (byte) 2; 
    byte minor1 =  (byte) 0x52;
    byte minor2 =  (byte) 0x56;
    return String.format("%d.%02d", major, minor1) + " - " + String.format("%d.%02d", major, minor2);
  }
}
