package de.rendavia.mticket.model;

import java.util.HashMap;

/**
 * The values of a form as its groups and fields wrote them (see FieldHandler.getFieldValues); a
 * favourite keeps them to fill the form again.
 */
public class FieldValues extends HashMap<String, Object> {
}
