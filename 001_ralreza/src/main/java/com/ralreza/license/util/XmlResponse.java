/*
 * Serves a byte array as an application/xml body. Each getStream call returns a new stream
 * starting at the first byte, so every reader sees the full content.
 */
package com.ralreza.license.util;

import com.ralreza.license.server.services.SignerService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public class XmlResponse extends SignedResponse
{

   private final byte[] _bytes;

   public XmlResponse( final byte[] bytes, HttpServletRequest request, SignerService signerService )
   {
      super( request, signerService );
      this._bytes = bytes;
   }
   
   @Override
   public String getContentType()
   {
      return "application/xml";
   }

   @Override
   public InputStream getStream()
   {
      return new ByteArrayInputStream( _bytes );
   }

}
