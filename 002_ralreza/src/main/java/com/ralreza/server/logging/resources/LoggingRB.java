package com.ralreza.server.logging.resources;

import com.ralreza.util.resources.BaseFsPrimaryResourceBundle;

/**
 * Resource bundle of logging messages, keyed by {@link LoggingRBResourceEnum}.
 */
public class LoggingRB extends BaseFsPrimaryResourceBundle<LoggingRBResourceEnum>
{
}
