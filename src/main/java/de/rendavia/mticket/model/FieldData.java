package de.rendavia.mticket.model;

import java.util.HashMap;

/**
 * A free-form JSON object as Java values (see JsonMapper).
 */
public class FieldData extends HashMap<String, Object> {
}
