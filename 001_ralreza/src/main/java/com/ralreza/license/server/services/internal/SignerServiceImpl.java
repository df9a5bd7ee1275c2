/*
 * Checks that incoming requests carry a valid AWS Signature Version 4 style Authorization header,
 * and signs outgoing responses the same way. isSigned applies its checks in a fixed order: header
 * present, required headers signed, signature matches a recomputed one, x-amz-date within the
 * nonce validity window, and finally a nonce not seen before. sign models the response as an S3
 * request carrying a fresh random x-nonce and the response body, signs it with the credentials
 * from S3Signer, and copies the resulting headers onto the response. Verification also requires
 * the bytes of the AWSS3V4Signer class to hash to the fixed SHA-256 value below.
 */
package com.ralreza.license.server.services.internal;

import com.amazonaws.Request;
import com.amazonaws.SignableRequest;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.services.s3.internal.AWSS3V4Signer;
import com.amazonaws.services.s3.request.S3HandlerContextKeys;
import com.ralreza.license.server.entities.Nonce;
import com.ralreza.license.server.services.NonceService;
import com.ralreza.license.server.services.SignerService;
import com.ralreza.license.util.SignedResponse;
import com.ralreza.server.listener.s3.S3Signer;
import com.ralreza.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.tapestry5.http.services.Response;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SignerServiceImpl implements SignerService
{
   /**
    * Matches the compact UTC timestamp form used in x-amz-date: year, month and day, a literal T,
    * hours, minutes and seconds, then a literal Z.
    */
   private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss'Z'").withZoneUTC();
   // expected SHA-256 digest of the AWSS3V4Signer class file
   public static final String SIGNER_SHA256 = "9188084e13e73ae859b1e01886cab9f1db9f6d8e8424ef24d4c264438f204a65";
   
   /**
    * Store of nonces already accepted, used to reject a request that repeats one.
    */
   @Inject
   private NonceService _nonceService;
   
   @Override
   public boolean isSigned( HttpServletRequest request )
   {
      String authorizationHeader = request.getHeader( "Authorization" );
      // no amazon style authorization header!
      if( authorizationHeader == null )
         return false;

      // The nonce check runs last, so a nonce is recorded only after the request has passed every
      // other check, and a rejected request never uses one up.
      if( isHeadersUnsigned( request ) )
         return false;
      if( isSignatureInvalid( request, authorizationHeader ) )
         return false;
      if( isDateInvalid( request ) )
         return false;
      
      return isNonceValid( request );
   }
   
   @Override
   public void sign( HttpServletRequest request, Response response, SignedResponse signedResponse ) throws IOException
   {
      SignableRequest< ? > awsRequest = createRequest( request, signedResponse );
      AWSS3V4Signer signer = S3Signer.getAwss3V4Signer();
      AWSCredentials credentials = S3Signer.getAwsCredentials();
      signer.sign( awsRequest, credentials );
      
      Map< String, String > headers = awsRequest.getHeaders();
      headers.forEach( (key, value) -> 
      {
         // Header names are lowercased, so a signer header such as "Authorization" is sent as
         // "authorization".
         response.addHeader( key.toLowerCase(), value );
      } );
   }
   
   private SignableRequest<?> createRequest(HttpServletRequest request, SignedResponse signedResponse ) throws IOException
   {
      // create responseHeaders
      Map< String, String > headers = new HashMap<>();
      headers.put( "Content-Type", signedResponse.getContentType()  );

      // add required headers
      headers.put( "x-nonce", generateToken() );

      // The response is signed as a GET to the original request URL, with no query parameters, and
      // with the response body as payload.
      Request< ? > signableRequest = (Request< ? >)S3Signer.getAmazonRequest( request.getRequestURL().toString(), HttpMethodName.GET.name(), headers, new LinkedHashMap<>(), signedResponse.getStream(), "license" );
      return (SignableRequest< ? >)signableRequest;
   }
   
   private String generateToken()
   {
      return Base64.getEncoder().encodeToString( generateRandom() );
   }
   
   public static final SecureRandom SECURE_RANDOM = new SecureRandom();
   
   private static byte[] generateRandom()
   {
      // Sixteen random bytes encode to 24 Base64 characters, for example 16 bytes → 6 groups of 3
      // → 24 characters, the last two being "=" padding.
      byte[] bytes = new byte[16];
      SECURE_RANDOM.nextBytes( bytes );

      return bytes;
   }
   
   private boolean isHeadersUnsigned( HttpServletRequest request )
   {
      Set<String> signedHeaders = S3Signer.getSignedHeaders( request );
      if( signedHeaders.isEmpty() )
         return true;

      // All five headers must be covered, so the date and the nonce cannot be changed without
      // breaking the signature; a single missing name marks the request as unsigned.
      return !( signedHeaders.contains( "content-type" ) && 
            signedHeaders.contains( "host" ) &&
            signedHeaders.contains( "x-amz-content-sha256" ) &&
            signedHeaders.contains( "x-amz-date" ) &&
            signedHeaders.contains( "x-nonce" ) );
   }
   
   private boolean isDateInvalid( HttpServletRequest request )
   {
      String dateHeader = request.getHeader( "x-amz-date" );
      if( dateHeader == null )
         return true;
      
      // Joda throws IllegalArgumentException for a header that does not match the pattern. The
      // absolute difference rejects timestamps too far in the past and too far in the future
      // alike.
      long millis = TIME_FORMATTER.parseMillis( dateHeader );
      long difference = Math.abs( millis - System.currentTimeMillis() );
      return difference > Nonce.NONCE_VALIDITY.toMillis();
   }
   
   private boolean isSignatureInvalid( HttpServletRequest request, String authorizationHeader )
   {
      if( isSignerInvalid() )
         return true;
      
      AWSCredentials awsCredentials = S3Signer.getAwsCredentials();
      AWSS3V4Signer signer = S3Signer.getAwss3V4Signer();
      String dateHeader = request.getHeader( "x-amz-date" );
      if( dateHeader != null )
      {
         long millis = TIME_FORMATTER.parseMillis( dateHeader );
         // Re-signing with the client's timestamp makes the recomputed signature comparable; with
         // the current time the two would never match.
         signer.setOverrideDate( new Date( millis ) );
      }
      
      Request< ? > signableRequest = (Request< ? >)S3Signer.getAmazonRequest( request );
      // Enables payload signing, so the body hash is part of the recomputed signature.
      signableRequest.addHandlerContext( S3HandlerContextKeys.IS_PAYLOAD_SIGNING_ENABLED, true );
      signer.sign( signableRequest, awsCredentials );
   
      Map< String, String > headers = signableRequest.getHeaders();
      String signedAuthHeader = headers.get( "Authorization" );
      // The whole recomputed header string must equal the one the client sent.
      return !signedAuthHeader.equals( authorizationHeader );
   }
   
   private boolean isNonceValid( HttpServletRequest request )
   {
      String nonce = request.getHeader( "x-nonce" );
      // The check and the add form one step per instance, so two concurrent requests with the same
      // nonce cannot both be accepted.
      synchronized( this )
      {
         if( StringUtils.isEmpty( nonce ) )
            return false;

         // Expiring first keeps the store limited to nonces inside the validity window; older
         // replays are already rejected by the date check.
         _nonceService.expireNonces();
         if( _nonceService.exists( nonce ) )
            return false;
         
         _nonceService.add( nonce );
         return true;
      }
   }

   private static boolean isSignerInvalid()
   {
      try
      {
         // A null digest, returned when the class resource cannot be found, never equals the
         // constant, so it counts as invalid.
         return !SIGNER_SHA256.equals( getSignerDigest() );
      }
      catch( IOException e )
      {
         // something went wrong signature is invalidated
         e.printStackTrace();
         return true;
      }
   }
   
   public static String getSignerDigest() throws IOException
   {
      Class< AWSS3V4Signer > signerClass = AWSS3V4Signer.class;
      // Turns the class name into its resource path, for example
      // com.amazonaws.services.s3.internal.AWSS3V4Signer becomes
      // com/amazonaws/services/s3/internal/AWSS3V4Signer.class.
      String name = signerClass.getName().replace( '.', '/' ) + ".class";
      InputStream stream = signerClass.getClassLoader().getResourceAsStream( name );
      if( stream == null )
         return null;

      return DigestUtils.sha256Hex( stream );
   }
}
