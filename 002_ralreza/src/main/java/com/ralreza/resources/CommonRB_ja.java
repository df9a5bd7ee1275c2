package com.ralreza.resources;

/**
 * The Japanese common messages; keys it lacks come from CommonRB.
 */
public class CommonRB_ja extends CommonRB {
}
