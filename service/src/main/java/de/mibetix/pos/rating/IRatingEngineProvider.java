/*
 * Gives access to the PosRatingEngine that an implementor holds.
 */
package de.mibetix.pos.rating;

public interface IRatingEngineProvider {

  PosRatingEngine getRatingEngine();
}
