package de.rendavia.mticket.model;

/**
 * Base of the shop's JSON models; it adds no fields.
 */
public abstract class BaseModel {
}
