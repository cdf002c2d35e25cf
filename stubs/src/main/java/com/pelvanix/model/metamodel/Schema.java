// Stand-in for the maker's model library (not available): annotation schema handed to the search utilities.
package com.pelvanix.model.metamodel;

public class Schema {
}
