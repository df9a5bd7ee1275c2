/*
 * Serves a value as a signed JSON body: Gson pretty-prints the wrapped value with HTML escaping
 * turned off, and SignedResponse handles the header signing.
 */
package com.ralreza.license.util;

import com.ralreza.license.server.services.SignerService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

public class JsonResponse<T> extends SignedResponse
{

   private final T _value;
   
   public JsonResponse( T value, HttpServletRequest request, SignerService signerService )
   {
      super( request, signerService );
      _value = value;
   }
   
   @Override
   public String getContentType()
   {
      return "application/json";
   }

   @Override
   public InputStream getStream()
   {
      // Each call serializes the value again and returns a new unread stream.
      GsonBuilder gsonBuilder = new GsonBuilder();
      gsonBuilder.disableHtmlEscaping();
      Gson gson = gsonBuilder.setPrettyPrinting().create();
      String json = gson.toJson( _value );
      return IOUtils.toInputStream( json, StandardCharsets.UTF_8 );
   }

}
