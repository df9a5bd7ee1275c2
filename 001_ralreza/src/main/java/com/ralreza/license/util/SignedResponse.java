/*
 * Base for streamed responses whose headers are signed. prepareResponse hands the request, the
 * response and this object to SignerService.sign, which reads the subclass's content type and
 * stream.
 */
package com.ralreza.license.util;

import com.ralreza.license.server.services.SignerService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.tapestry5.StreamResponse;
import org.apache.tapestry5.http.services.Response;

public abstract class SignedResponse implements StreamResponse
{

   private final HttpServletRequest _request;
   private SignerService _signerService;
   
   public SignedResponse( HttpServletRequest request, SignerService signerService )
   {
      super();
      this._request = request;
      this._signerService = signerService;
   }

   @Override
   public final void prepareResponse( Response response )
   {
      try
      {
         _signerService.sign( _request, response, this );
      }
      catch( IOException e )
      {
         // The exception is only printed, so the response goes out without signature headers.
         e.printStackTrace();
      }
   }
}
