/*
 * Declares a public class in the core package; it holds no fields, methods or state.
 */
package nl.dionsegijn.konfetti.core;

public class PartyHelper {

}
