/*
 * Declares an empty public class with no fields or methods.
 */
package com.galvonex.custservice.utils;

public class MyJobService {

}
