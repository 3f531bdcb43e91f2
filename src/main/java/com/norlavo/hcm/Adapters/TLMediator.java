/*
 * Declares an empty class with no fields or methods.
 */
package com.norlavo.hcm.Adapters;

public class TLMediator {
}
