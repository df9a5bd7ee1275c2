package com.ralreza.server.webadmin.resources;

import com.ralreza.util.resources.BaseFsPrimaryResourceBundle;

/**
 * Resource bundle of web administration messages, keyed by {@link WebAdminRBResourceEnum}.
 */
public class WebAdminRB extends BaseFsPrimaryResourceBundle<WebAdminRBResourceEnum>
{
}
