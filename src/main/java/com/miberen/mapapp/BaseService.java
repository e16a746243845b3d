/*
 * Empty abstract type with no members for subclasses to inherit.
 */
package com.miberen.mapapp;

public abstract class BaseService {

}
