package com.ralreza.server.cli.resources;

import com.ralreza.util.resources.BaseFsPrimaryResourceBundle;

/**
 * Resource bundle of command line messages, keyed by {@link CliRBResourceEnum}.
 */
public class CliRB extends BaseFsPrimaryResourceBundle<CliRBResourceEnum>
{
}
