package de.mibetix.pos.rating;

/**
 * the servlet that a rating engine runs for; the engine calls nothing on it yet
 */
public interface IServletProvider {
}
