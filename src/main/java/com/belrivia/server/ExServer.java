/*
 * Declares an empty public class with no declared fields or methods.
 */
package com.belrivia.server;

public class ExServer {
}
