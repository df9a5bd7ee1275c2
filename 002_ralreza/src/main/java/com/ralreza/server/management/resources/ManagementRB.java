package com.ralreza.server.management.resources;

import com.ralreza.util.resources.BaseFsPrimaryResourceBundle;

/**
 * Resource bundle of management messages, keyed by {@link ManagementRBResourceEnum}.
 */
public class ManagementRB extends BaseFsPrimaryResourceBundle<ManagementRBResourceEnum>
{
}
