/*
 * Declares an empty type with no fields or methods.
 */
package com.daltetra.android.model;

public class RegisterModel {
}
