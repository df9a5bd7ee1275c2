/*
 * Builds a machine identifier once, at class load, by SHA-1 hashing the OS family, the hardware
 * model, a serial number and AppModule.WORK_PATH. A license identifier is the SHA-256 hash of that
 * identifier, a licenseId and a sentryUniqueId. The serial number comes from the Docker UUID when
 * DockerUtil returns one, otherwise from the hardware serial, and on Linux from the DMI
 * product_uuid file when the hardware serial is "unknown". main computes license identifiers from
 * comma-separated triples given on the command line.
 */
package com.ralreza.license.server.services.internal;

import com.ralreza.license.server.services.AppModule;
import com.ralreza.license.server.services.SystemInfoService;
import com.ralreza.util.DockerUtil;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.codec.digest.DigestUtils;

import oshi.PlatformEnum;
import oshi.SystemInfo;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;
import oshi.util.FileUtil;

public class SystemInfoServiceImpl implements SystemInfoService
{
   /**
    * This runs before the two constants below are declared. It works because those constants are
    * compile-time constant strings, which are inlined.
    */
   private static final String SYSTEM_IDENTIFIER = generateSystemIdentifier();

   private static final String SYSFS_SERIAL_PATH = "/sys/devices/virtual/dmi/id/";
   private static final String UNKNOWN = "unknown";
   
   private static String generateSystemIdentifier()
   {
      SystemInfo systemInfo = new SystemInfo();
      StringBuilder identifier = new StringBuilder();

      OperatingSystem operatingSystem = systemInfo.getOperatingSystem();
      identifier.append( operatingSystem.getFamily() );

      HardwareAbstractionLayer hardwareAbstractionLayer = systemInfo.getHardware();
      ComputerSystem computerSystem = hardwareAbstractionLayer.getComputerSystem();
      identifier.append( computerSystem.getModel() );

      String serialNumber = getSerialNumber(computerSystem);
      identifier.append( serialNumber );

      // Adding the work path gives two installations on the same host different identifiers.
      identifier.append( AppModule.WORK_PATH );

      MessageDigest messageDigest = DigestUtils.getSha1Digest();
      byte[] digest = messageDigest.digest( StringUtils.getBytesUtf8( identifier.toString() ) );

      // The uppercase hex form gives 40 characters for the 20-byte SHA-1 digest.
      return new String( Hex.encodeHex( digest, false ) );
   }


   private static String getSerialNumber( ComputerSystem computerSystem )
   {
      String dockerUUID = DockerUtil.getDockerUUID();
      String serialNumber;
      if( dockerUUID == null )
      {
         serialNumber = computerSystem.getSerialNumber();
         // Only the exact string "unknown" triggers the fallback.
         if( UNKNOWN.equals( serialNumber ) )
         {
            serialNumber = getProductUUID();
         }
      }
      else
         serialNumber = dockerUUID;
      return serialNumber;
   }

   private static String getProductUUID()
   {
      String productUUDI;
      if( SystemInfo.getCurrentPlatform() == PlatformEnum.LINUX )
      {
         productUUDI = FileUtil.getStringFromFile(SYSFS_SERIAL_PATH + "product_uuid" );
      }
      else
         productUUDI = UNKNOWN;
      return productUUDI;
   }

   @Override
   public String getSystemIdentifier()
   {
      return SYSTEM_IDENTIFIER;
   }

   @Override
   public String getLicenseIdentifier( String licenseId, String sentryUniqueId )
   {
      return getLicenseIdentifier( SYSTEM_IDENTIFIER, licenseId, sentryUniqueId );
   }
   
   private static String getLicenseIdentifier( String systemIdentifier, String licenseId, String sentryUniqueId )
   {
      MessageDigest messageDigest = DigestUtils.getSha256Digest();
      // The three values are hashed back to back with no separator, so the digest covers their
      // concatenation. The result is 64 uppercase hex characters.
      messageDigest.update( StringUtils.getBytesUtf8( systemIdentifier ) );
      messageDigest.update( StringUtils.getBytesUtf8( licenseId ) );
      messageDigest.update( StringUtils.getBytesUtf8( sentryUniqueId ) );

      byte[] digest = messageDigest.digest();
      
      return new String( Hex.encodeHex( digest, false ) );
   }
   
   public static void main( String[] args )
   {
      if( args.length == 0 )
      {
         System.out.println( "Please provide systemIdentifier,licenseId,serverId command delimited" );
      }
      else
      {
         for( String arg : args )
         {
            String[] splitArg = arg.split( "," );
            // Exactly three fields are required, so a value that itself contains a comma makes the
            // argument invalid.
            if( splitArg.length == 3 )
            {
               System.out.println( getLicenseIdentifier( splitArg[0], splitArg[1], splitArg[2] ) );
            }
            else
            {
               System.out.println( "Invalid argument: " + arg );
            }
         }
      }
   }
}
