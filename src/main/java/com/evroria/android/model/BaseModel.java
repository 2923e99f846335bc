/*
 * Empty common supertype for model classes; it declares no fields or methods.
 */
package com.evroria.android.model;

public class BaseModel {
}
