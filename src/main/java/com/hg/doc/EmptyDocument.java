/*
 * Declares a class with no fields, constructors or methods.
 */
package com.hg.doc;

public class EmptyDocument {

}
